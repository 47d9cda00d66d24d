/*
 * Shows the audio playlist in a full-height bottom sheet and turns list gestures into repository
 * and partner calls. The sheet is only built when a partner was passed in; otherwise onResume
 * dismisses it. onStart reloads the list from AudioPlaylistRepository into PlaylistAdapter, and
 * the public update methods then patch item fields in place from playback, preparing and download
 * events, each followed by refreshAdapter. Drag-and-drop reorders are saved when the drag ends,
 * start swipes ask to remove an item, end swipes retry its download, and the partner is told about
 * pending changes when the sheet stops.
 */
package de.tordevo.android.app.spon.audio.ui

import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.audio.AudioRequest
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.color.MaterialColors
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.audio.database.DownloadState
import de.tordevo.android.app.spon.audio.database.ListenState
import audio.download.AudioDownloadInfo
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import app.audio.playlist.Dimmable
import app.audio.playlist.PlaylistAdapter
import app.audio.playlist.PlaylistListener
import app.audio.playlist.TimeFormatter
import app.audio.session.AudioPlaybackState
import app.audio.session.AudioPlaylistItem
import app.audio.session.AudioPlaylistRepository
import app.audio.session.AudioPositionData
import app.audio.session.AudioPreparingState
import app.analytics.PreferenceKeys
import ui.AudioPlaylistDialogPartner
import app.util.DialogSizer
import app.util.ScreenUtils
import app.util.ToastHelper

class AudioPlaylistBottomSheetDialog() : BottomSheetDialogFragment(), PlaylistListener {

    /**
     * Held weakly so the sheet does not keep its partner alive. It stays null when the fragment is
     * built through the no-argument constructor, which leaves the sheet uninitialized.
     */
    private var partnerRef: WeakReference<AudioPlaylistDialogPartner>? = null
    private lateinit var itemTouchHelper: ItemTouchHelper

    /**
     * The swipe icons and backgrounds are created lazily on the first onChildDraw and then reused
     * for every later frame.
     */
    private var swipeIconDelete: Drawable? = null
    private var swipeIconDownload: Drawable? = null
    private var swipeBackgroundDelete: ColorDrawable? = null
    private var swipeBackgroundDownload: ColorDrawable? = null
    /**
     * Ensures onResume expands and stretches the sheet only once.
     */
    private var layoutInitialized = false
    /**
     * Set only when onCreateView has a partner; if it is still false in onResume, the sheet
     * dismisses itself.
     */
    private var sheetInitialized = false
    /**
     * Set by onPlaylistChanged and consumed in onStop.
     */
    private var playlistHasChanged = false
    /**
     * Tracks whether a finger is still driving the current swipe; refreshAdapter reads it to
     * decide whether to send a synthetic touch-up first.
     */
    private var enableItemTouch: Boolean = false
    /**
     * Set while refreshAdapter sends its synthetic touch-up, so that onSwiped ignores a swipe that
     * this event completes. It is cleared again as soon as a real finger swipe is drawn.
     */
    private var isSwipeOnDragNudge: Boolean = false

    /**
     * Runs repository calls on the main thread. onDestroyView cancels it.
     */
    private val dialogScope = CoroutineScope(Dispatchers.Main)

    private lateinit var adapter: PlaylistAdapter

    constructor(audioPlaylistDialogPartner: AudioPlaylistDialogPartner) : this() {
        partnerRef = WeakReference(audioPlaylistDialogPartner)
    }

    /**
     * The layout is always inflated, but the list, preferences and dismiss-on-tap are set up only
     * when a partner exists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_playlist, container)
        if (partnerRef != null) {
            val mainLayout: LinearLayout = view.findViewById(R.id.dialog_mainLayout)
            mainLayout.setOnClickListener { dismiss() }

            // Set up recycler view
            setupRecyclerView(view)

            // Load user preferences
            loadPreferences()
            sheetInitialized = true
        }
        return view
    }

    /**
     * The adapter starts with an empty list; reloadPlaylist later fills it. The ItemTouchHelper
     * callback decides per item which drags and swipes are allowed and draws the swipe
     * backgrounds.
     */
    private fun setupRecyclerView(view: View) {
        // Set up recycler view
        val recyclerView: RecyclerView = view.findViewById(R.id.dialog_playlistRecyclerView)
        val playlistContent = ArrayList<AudioPlaylistItem>()
        adapter = PlaylistAdapter(requireContext(), viewLifecycleOwner, this, playlistContent)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        // Set up touch handling for recycler view
        val itemTouchHelperCallback: ItemTouchHelper.SimpleCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            // Edge items, as reported by the adapter, can't be dragged, so the first and last
            // slots stay fixed.
            private fun getDragFlags(position: Int): Int {
                if (adapter.isEdgePosition(position)) {
                    return 0
                }
                return ItemTouchHelper.UP or ItemTouchHelper.DOWN
            }

            // Edge items can't be swiped either. A started item only gets START, so it can't
            // trigger the download retry.
            private fun getSwipeFlags(position: Int): Int {
                if (adapter.isEdgePosition(position)) {
                    return 0
                }
                // A started item can only be swiped towards the start (removal)
                if (adapter.isItemStarted(position)) {
                    return ItemTouchHelper.START
                }
                return ItemTouchHelper.START or ItemTouchHelper.END
            }

            // On ACTION_STATE_IDLE after a drag, the new order is saved only if the adapter
            // reports a reorder. The flag is cleared after saving so the next idle without a move
            // does not save again.
            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                when (actionState) {
                    ItemTouchHelper.ACTION_STATE_DRAG -> {
                        // Dim view while dragging
                        (viewHolder as? Dimmable)?.dim()
                    }

                    ItemTouchHelper.ACTION_STATE_SWIPE -> {}
                    ItemTouchHelper.ACTION_STATE_IDLE -> {
                        // Handle reordering of items after drop (if the items have been reordered)
                        if (adapter.reordered) {
                            persistAudioOrder()
                            adapter.reordered = false
                        }
                    }
                }
                super.onSelectedChanged(viewHolder, actionState)
            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                // Undim view once the interaction is complete
                (viewHolder as? Dimmable)?.restore()
                super.clearView(recyclerView, viewHolder)
            }

            // Drag and swipe flags both depend on the holder's current adapter position, so they
            // follow the item after moves.
            override fun getMovementFlags(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder): Int {
                val position = holder.adapterPosition  // Get the position of the item
                return makeMovementFlags(getDragFlags(position), getSwipeFlags(position))
            }

            // Paints a coloured strip behind the moving row: download on the left for positive dX,
            // delete on the right otherwise. A dX of exactly zero takes the delete branch with a
            // zero-width strip.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                // Check whether user has initiated swipe through touch
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    enableItemTouch = isCurrentlyActive

                    // While the user is actively swiping, the swipe is not a nudge
                    if (enableItemTouch) {
                        isSwipeOnDragNudge = false
                    }
                }

                if (swipeBackgroundDelete == null) {
                    swipeBackgroundDelete = ColorDrawable(MaterialColors.getColor(recyclerView, R.attr.spOnColorBackgroundDeletion))
                }
                if (swipeIconDelete == null) {
                    swipeIconDelete = ContextCompat.getDrawable(requireContext(), R.drawable.ic_delete)!!
                }
                if (swipeBackgroundDownload == null) {
                    swipeBackgroundDownload = ColorDrawable(MaterialColors.getColor(recyclerView, R.attr.spOnColorBackgroundDownload))
                }
                if (swipeIconDownload == null) {
                    swipeIconDownload = ContextCompat.getDrawable(requireContext(), R.drawable.ic_download)!!
                }

                // Get the item view being swiped
                val itemView = viewHolder.itemView

                // This is going to be the offset for the icon.
                val iconMarginInDp = 30
                // The 30 dp margin is turned into pixels so the icon sits the same visual distance
                // from the row edge on any screen density.
                val iconMarginInPixels = ScreenUtils.dpToPx(iconMarginInDp.toFloat(), requireContext())
                val iconLeft: Int
                val iconRight: Int
                val iconTop: Int
                val iconBottom: Int
                val background: Drawable?
                val icon: Drawable?
                if (dX > 0) {
                    // Swiping to the right (Download action)
                    iconTop = itemView.top + (itemView.height - swipeIconDownload!!.intrinsicHeight) / 2
                    iconBottom = itemView.bottom - (itemView.height - swipeIconDownload!!.intrinsicHeight) / 2

                    // Set the bounds for the background
                    swipeBackgroundDownload!!.setBounds(itemView.left, itemView.top, itemView.left + dX.toInt(), itemView.bottom)

                    // Set the bounds for the download icon; center the icon vertically in the left swipe view.
                    iconLeft = itemView.left + iconMarginInPixels
                    iconRight = itemView.left + iconMarginInPixels + swipeIconDownload!!.intrinsicWidth
                    swipeIconDownload!!.setBounds(iconLeft, iconTop, iconRight, iconBottom)
                    background = swipeBackgroundDownload
                    icon = swipeIconDownload
                } else {
                    // Swiping to the left (Delete action)
                    iconTop = itemView.top + (itemView.height - swipeIconDelete!!.intrinsicHeight) / 2
                    iconBottom = itemView.bottom - (itemView.height - swipeIconDelete!!.intrinsicHeight) / 2

                    // Set the bounds for the background
                    swipeBackgroundDelete!!.setBounds(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom)

                    // Set the bounds for the delete icon; center the icon vertically in the right swipe view.
                    iconRight = itemView.right - iconMarginInPixels
                    iconLeft = itemView.right - iconMarginInPixels - swipeIconDelete!!.intrinsicWidth
                    swipeIconDelete!!.setBounds(iconLeft, iconTop, iconRight, iconBottom)
                    background = swipeBackgroundDelete
                    icon = swipeIconDelete
                }
                // Draw the background
                background!!.draw(c)

                // Clip the canvas to the boundaries of the swiped item view
                val save = c.save()
                try {
                    if (dX > 0) {
                        c.clipRect(
                            itemView.left, itemView.top, itemView.left + dX.toInt(), itemView.bottom
                        )
                    } else {
                        c.clipRect(
                            (itemView.right + dX.toInt()), itemView.top, itemView.right, itemView.bottom
                        )
                    }

                    // Draw the icon on top of the background within the clipped region
                    icon!!.draw(c)
                } finally {
                    // Restore the canvas state to remove the clip
                    c.restoreToCount(save)
                }
                // The super call runs last so the row itself is translated and drawn over the
                // background just painted.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }

            // START asks the adapter to prompt for removal. END retries the download only when the
            // item has a URL and shows a toast first. Swipes ending while isSwipeOnDragNudge is
            // set do nothing.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Swipes caused by the manually dispatched touch event are ignored
                if (!isSwipeOnDragNudge) {
                    if (direction == ItemTouchHelper.START) {
                        adapter.promptRemoveItem(viewHolder.adapterPosition)
                    } else if (direction == ItemTouchHelper.END) {
                        val url = adapter.getItemUrl(viewHolder.adapterPosition)
                        if (null != url) {
                            ToastHelper.INSTANCE.showLongToast(requireContext(), R.string.download_retry)
                            dialogScope.launch { AudioPlaylistRepository.retryAudioDownload(url) }
                        }
                    }
                }
            }

            // Returning true tells ItemTouchHelper the move was applied; the adapter records the
            // reorder that onSelectedChanged later saves.
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                adapter.moveItem(viewHolder.adapterPosition, target.adapterPosition)
                return true
            }
        }
        itemTouchHelper = ItemTouchHelper(itemTouchHelperCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * If a finger swipe is in progress, a synthetic ACTION_UP is sent to the root view before the
     * data refresh, and isSwipeOnDragNudge is set so onSwiped ignores it. A failure here, such as
     * no view being attached, is only logged, and the list is still refreshed.
     */
    private fun refreshAdapter() {
        if (enableItemTouch) {
            try {
                isSwipeOnDragNudge = true

                requireView().dispatchTouchEvent(
                    MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_UP, 1.6842924E7f, 1.6842924E7f, 0)
                )
            } catch (e: Exception) {
                Log.e("logging_audio", "Exception when requiring view and dispatching manual touch event: $e")
            }
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Runs on the fragment's lifecycle scope. Both flags default to false when unset, and the list
     * is redrawn once they are applied.
     */
    private fun loadPreferences() {
        lifecycleScope.launch {
            val mainApplication = MainApplication.getInstance()
            val preferences = mainApplication.dataStoreManager
            adapter.autoDownload = (preferences.getBoolean(PreferenceKeys.autoDownloadKey(), false, mainApplication))
            adapter.autoContinue = (preferences.getBoolean(PreferenceKeys.autoContinueKey(), false, mainApplication))
            refreshAdapter()
        }
    }

    /**
     * Maps each item id to its index in the current adapter order. If an id occurs twice, the
     * later index wins: [a, b, a] gives a = 2 and b = 1. The map is then handed to the repository
     * asynchronously.
     */
    private fun persistAudioOrder() {
        val greatestPositionById: HashMap<String, Int> = HashMap()
        for (itemIndex in 0..<adapter.items.size) {
            greatestPositionById.put(adapter.items[itemIndex].id, itemIndex)
        }
        dialogScope.launch { AudioPlaylistRepository.updateDownloadPositions(greatestPositionById) }
    }

    /**
     * The adapter is released only if onCreateView got far enough to create it. Cancelling the
     * scope stops any repository calls still pending.
     */
    override fun onDestroyView() {
        if (::adapter.isInitialized) adapter.release()
        dialogScope.cancel()
        super.onDestroyView()
    }

    /**
     * A trackIndex of -1 clears the track indicator on every item. Pass refresh = false to batch
     * this with further changes and refresh once.
     */
    fun resetIndicators(refresh: Boolean = true) {
        for (item in adapter.items) {
            item.trackIndex = -1
        }
        if (refresh) refreshAdapter()
    }

    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
        itemTouchHelper.startDrag(viewHolder)
    }

    /**
     * Updates only the first item whose id matches the label. Progress is stored and the list
     * redrawn only when the formatted label changes or the remaining time crosses 60 seconds in
     * either direction. Going from 61 s to 59 s redraws, 120 s to 119 s without a label change
     * does not, and later calls compare against the last stored progress.
     */
    fun updatePlaybackPosition(audioPositionData: AudioPositionData) {
        for (item in adapter.items) {
            if (item.id == audioPositionData.label) {
                val changeLabel: Boolean = TimeFormatter.isLabelChanged(item.duration, audioPositionData.position, item.progress)
                val remainingTime: Int = TimeFormatter.remainingSeconds(item.duration, audioPositionData.position)
                val prevRemainingTime: Int = TimeFormatter.remainingSeconds(item.duration, item.progress)

                if (changeLabel || remainingTime < 60 && prevRemainingTime >= 60 || remainingTime >= 60 && prevRemainingTime < 60) {
                    item.progress = audioPositionData.position
                    refreshAdapter()
                }
                break
            }
        }
    }

    /**
     * Without an adapter, the call is logged, reported to Crashlytics and ignored. Otherwise items
     * with a matching id take the track index and state, and every other item is reset to -1.
     */
    fun updatePlayState(audioPlayState: AudioPlaybackState) {
        if (!::adapter.isInitialized) {
            val errorMsg = "Error: Unexpectedly encountered uninitialized adapter when trying to update playlist UI."
            Log.e("logging_audio", errorMsg)
            FirebaseCrashlytics.getInstance().recordException(Throwable(errorMsg))
            return
        }
        for (item in adapter.items) {
            if (audioPlayState.label == item.id) {
                item.trackIndex = (audioPlayState.position)
                item.playState = (audioPlayState.state)
                // Once a track completes, its progress goes back to 0 so it starts from the
                // beginning next time.
                if (audioPlayState.state == ListenState.COMPLETED) {
                    item.progress = 0
                }
            } else {
                item.trackIndex = -1
            }
        }
        refreshAdapter()
    }

    /**
     * Same adapter guard as updatePlayState. While preparing, track indicators are cleared without
     * redrawing, and isFavorite is set true only on items matching the label. When preparing ends,
     * it is cleared on all items. The list is redrawn once at the end.
     */
    fun updatePreparingState(audioIsPreparingState: AudioPreparingState) {
        Log.d("logging_audio", "Playlist: updateIsPreparingState: " + audioIsPreparingState.isPreparing + " | " + audioIsPreparingState.label)
        if (!::adapter.isInitialized) {
            val errorMsg = "Error: Unexpectedly encountered uninitialized adapter when trying to update audioIsPreparingState."
            Log.e("logging_audio", errorMsg)
            FirebaseCrashlytics.getInstance().recordException(Throwable(errorMsg))
            return
        }
        if (audioIsPreparingState.isPreparing) {
            resetIndicators(false)
        }
        for (item in adapter.items) {
            item.isFavorite = audioIsPreparingState.isPreparing && audioIsPreparingState.label == item.id
        }
        refreshAdapter()
    }

    /**
     * Writes the download state and progress into the first item with a matching audio id. The
     * list is redrawn even when no item matched.
     */
    fun updateDownloadProgress(audioDownloadData: AudioDownloadInfo) {
        for (item in adapter.items) {
            if (item.id == audioDownloadData.audioId) {
                item.downloadState = audioDownloadData.downloadState
                item.sortIndex = audioDownloadData.progress
                break
            }
        }
        refreshAdapter()
    }

    /**
     * The entries are loaded and converted inside the coroutine, then swapped into the adapter.
     * The adapter's dialogs are cancelled before the swap, and the partner gets its loaded,
     * updated and refreshed callbacks in that order once the new list is shown.
     */
    fun reloadPlaylist() {
        // Without a set-up adapter there is nothing to show.
        if (!::adapter.isInitialized) return
        val updatedPlaylist = ArrayList<AudioPlaylistItem>()

        dialogScope.launch {
            // Load plain data entries
            val lastEntries = AudioPlaylistRepository.getAllAudioEntries()

            // Convert to UI wrapper items
            for (audio in lastEntries) {
                updatedPlaylist.add(AudioPlaylistItem.companion.fromPlaylistEntry(audio))
            }

            adapter.cancelDialogs()
            adapter.items = updatedPlaylist
            refreshAdapter()

            // Notify parent
            if (partnerRef != null) {
                val partner = partnerRef?.get()
                partner?.onPlaylistLoaded()
                partner?.onPlaylistUpdated()
                partner?.onPlaylistRefreshed()
            }
        }
    }

    /**
     * Sizing and reloading run on every start, so the list is current each time the sheet becomes
     * visible again.
     */
    override fun onStart() {
        super.onStart()

        // Apply dialog layout
        DialogSizer.INSTANCE.applyDialogLayout(this)
        reloadPlaylist()
    }

    /**
     * An uninitialized sheet dismisses itself with state loss allowed, since it may be resuming
     * after its state was saved. Otherwise, on the first resume only, the sheet is expanded and
     * its container set to full height.
     */
    override fun onResume() {
        super.onResume()
        if (!sheetInitialized) {
            dismissAllowingStateLoss()
            return
        }
        if (!layoutInitialized) {
            // The fragment's root view sits inside the sheet container, so its parent is what
            // BottomSheetBehavior is attached to.
            val bottomSheetInternal = requireView().parent as View?
            val behavior: BottomSheetBehavior<View?> = BottomSheetBehavior.from(bottomSheetInternal!!)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED

            // Stretch the bottom sheet to the full height
            if (dialog != null) {
                val bottomSheet: View = dialog!!.findViewById(R.id.design_bottom_sheet)
                bottomSheet.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            }
            layoutInitialized = true
        }
    }

    /**
     * Sizing is applied again so the sheet follows orientation and size changes.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        DialogSizer.INSTANCE.applyDialogLayout(this)
    }

    /**
     * Copies the item's display and metadata fields into a new AudioRequest. It counts as
     * downloaded only when the download state is FINISHED.
     */
    override fun onAudioRequested(playlistAudio: AudioPlaylistItem) {
        val audioRequest = AudioRequest()
        audioRequest.id = (playlistAudio.id)
        audioRequest.title = (playlistAudio.title)
        audioRequest.subtitle = (playlistAudio.subtitle)
        audioRequest.author = (playlistAudio.author)
        audioRequest.fileName = (playlistAudio.fileName)
        audioRequest.downloaded = (playlistAudio.downloadState == DownloadState.FINISHED)
        audioRequest.tags = (playlistAudio.tags)
        audioRequest.categories = (playlistAudio.categories)
        partnerRef?.get()?.onAudioRequested(audioRequest)
    }

    /**
     * Clears the repository's audio data first, then tells the partner only when a non-empty id
     * was given.
     */
    override fun onPlayingAudioChanged(currentlyPlayingAudioId: String) {
        // Launch on the dialog's scope (cancelled in onDestroyView)
        dialogScope.launch {
            AudioPlaylistRepository.clearAudioData()
            if (currentlyPlayingAudioId.isNotEmpty()) {
                partnerRef?.get()?.onAudioSelected(currentlyPlayingAudioId)
            }
        }
    }

    /**
     * The partner hears about the removed id only after the repository has removed and reindexed.
     */
    override fun onAudioRemoved(audioId: String) {
        // Launch on the dialog's scope (cancelled in onDestroyView)
        dialogScope.launch {
            AudioPlaylistRepository.removeAudioAndReindex(audioId)
            partnerRef?.get()?.onAudioSelected(audioId)
        }
    }

    /**
     * Restarting failed downloads runs in the background. The list is updated through the progress
     * and reload calls above.
     */
    override fun onRetryDownloads() {
        // Launch on the dialog's scope (cancelled in onDestroyView)
        dialogScope.launch { AudioPlaylistRepository.restartFailedDownloads() }
    }

    override fun getTheme(): Int {
        return R.style.sp_on_audio_ThemeOverlay_BottomSheetDialog
    }

    override fun onPlaylistShown() {
        partnerRef?.get()?.onPlaylistShown()
    }

    override fun onPlaylistHidden() {
        partnerRef?.get()?.onPlaylistHidden()
    }

    /**
     * Only marks the change; the partner is told once in onStop.
     */
    override fun onPlaylistChanged() {
        playlistHasChanged = true
    }

    /**
     * The flag is cleared before the callback, so several changes produce one flush per stop.
     */
    override fun onStop() {
        super.onStop()

        if (playlistHasChanged) {
            playlistHasChanged = false
            partnerRef?.get()?.onPendingChangesFlushed()
        }
    }
}
