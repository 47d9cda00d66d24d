/*
 * Backs a RecyclerView playlist screen with a header row, one row per AudioPlaylistItem, and a
 * footer row holding two switches. Display rows map to list indices by an offset of one. Binding
 * fills each row from the item's listen and download state, starts spinner animations and a shared
 * 100 ms timer that cycles an icon span in titles, and routes touches to the PlaylistListener.
 * Removing and clearing run in coroutines that read a stored setting and either show a
 * confirmation dialog or act at once, then change items, notify the adapter and report to the
 * listener. Animators, title views and spannables are kept in maps keyed by view hashCode;
 * onViewRecycled removes one view's entries and release drops them all.
 */
package app.audio.playlist

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withStateAtLeast
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.audio.database.DownloadState
import de.tordevo.android.app.spon.audio.database.ListenState
import app.audio.session.AudioPlaylistItem
import app.analytics.SettingsKeyRegistry
import app.util.BundleSizes
import app.util.DialogStyler
import app.util.ToastHelper
import kotlinx.coroutines.launch
import java.util.Collections

/**
 * audioHandler receives every user action and list change. items holds the initialData reference
 * itself, so changes made here are seen by whoever passed the list in.
 */
class PlaylistAdapter(
    val context: Context,
    val viewLifecycleOwner: LifecycleOwner,
    private val audioHandler: PlaylistListener,
    initialData: MutableList<AudioPlaylistItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Held while a confirmation dialog exists so cancelDialogs can cancel it. Each dialog button
     * clears its field before acting.
     */
    private var deleteDialog: AlertDialog? = null
    private var clearDialog: AlertDialog? = null
    /**
     * Spinner animators keyed by the hashCode of the rotated view, so startRotation and
     * stopRotation can find the animator for a reused view.
     */
    private val animators = HashMap<Int, ObjectAnimator>()
    /**
     * textViews and spannedStrings share the title TextView's hashCode as key. The highlight timer
     * walks textViews and looks up the matching spannable to swap its icon span.
     */
    val textViews = HashMap<Int, TextView>()
    val spannedStrings = HashMap<Int, SpannableString?>()

    /**
     * Rows 1..size map to these items. Any change must be followed by the matching notify call,
     * because the item count and the footer position both derive from size.
     */
    var items: MutableList<AudioPlaylistItem> = initialData
    /**
     * Set by moveItem and not reset within this adapter.
     */
    var reordered = false
    /**
     * Mirror the switch states: bound into the footer row, and updated together with the stored
     * setting when a switch is clicked.
     */
    var autoDownload = false
    var autoContinue = false

    /**
     * Frames filled by SpanHighlighter.prepareSpans. highlightIndex picks the frame currently
     * shown and advances modulo the list size on each timer tick.
     */
    val highlightSpans = ArrayList<ImageSpan>()
    var highlightIndex = 0
    /**
     * Created on the first bind of a trackIndex 1 row. Its non-null value is what keeps
     * startHighlightTimer from posting a second loop.
     */
    var handler: Handler? = null
        private set

    // ========================================================================
    // Row layout:
    //   row 0                     = header (empty state or the clear link)
    //   row 1..N                  = list items (row r shows items[r - 1])
    //   row N+1                   = switches (auto-download, auto-continue)
    // ========================================================================

    private fun toItemIndex(displayRow: Int) = displayRow - 1
    /**
     * The footer follows the last item, so it moves whenever items changes size; with 3 items it
     * is row 4.
     */
    private fun getFooterPosition() = items.size + 1

    /**
     * Two extra rows for the header and the footer, so an empty list still shows 2 rows.
     */
    override fun getItemCount(): Int = items.size + 2

    /**
     * View types 0, 1 and 2 are the same numbers that onCreateViewHolder switches on.
     */
    override fun getItemViewType(position: Int): Int = when {
        position == 0 -> 0 // Header
        position == getFooterPosition() -> 1 // Auto-download/auto-continue switches
        else -> 2 // Regular item
    }

    /**
     * True for the header and the footer, the two rows that hold no item.
     */
    fun isEdgePosition(position: Int): Boolean = position == 0 || position == getFooterPosition()

    /**
     * Returns false for the header, the footer or any out-of-range row. Otherwise it returns true
     * only when the item's download is in progress or finished.
     */
    fun isItemStarted(position: Int): Boolean {
        val index = toItemIndex(position)
        if (index < 0 || index >= items.size) return false
        val item = items[index]
        return item.downloadState == DownloadState.IN_PROGRESS || item.downloadState == DownloadState.FINISHED
    }

    /**
     * Moves the item by adjacent swaps, which shifts the rows in between. Example: from row 2 to
     * row 4 gives indices 1 and 3, so it swaps (1,2) then (2,3); the moved item lands at index 3
     * and the two items after it move up by one.
     */
    fun moveItem(from: Int, to: Int) {
        // A target on the header or the footer is ignored, so an item never leaves rows 1..size.
        if (to == 0 || to == getFooterPosition()) return

        val implicitFrom = toItemIndex(from)
        val implicitTo = toItemIndex(to)
        if (implicitFrom < implicitTo) {
            for (i in implicitFrom until implicitTo)
                Collections.swap(items, i, i + 1)
        } else {
            for (i in implicitFrom downTo implicitTo + 1)
                Collections.swap(items, i, i - 1)
        }
        // The adapter is notified only after items is already reordered; the listener hears of the
        // change last.
        reordered = true
        notifyItemMoved(from, to)
        audioHandler.onPlaylistChanged()
    }

    // Removes the item at display row [position]. Unless the user turned it off, a confirmation
    // dialog is shown first; cancelling it rebinds all rows.
    fun promptRemoveItem(position: Int) = checkAndShowRemoveDialog(position)

    // ========================================================================
    // Binding row data into a ViewHolder
    // ========================================================================

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Empty list: icon, title and subtitle are visible and the hint is hidden. Otherwise it is
        // the reverse, and the hint gets the clear link.
        if (holder is HeaderViewHolder) {
            holder.iconView.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            holder.titleView.visibility = holder.iconView.visibility
            holder.subtitleView.visibility = holder.iconView.visibility
            holder.hintView.visibility = if (!items.isEmpty()) View.VISIBLE else View.GONE
            if (holder.hintView.visibility == View.VISIBLE)
                applyClearLink(holder.hintView)
            return
        }

        if (holder is ItemViewHolder) {
            // Row r binds items[r - 1]. The holder keeps the item for onPlayClick.
            holder.item = items[toItemIndex(position)]
            val item = holder.item!!

            // Subtitle line: author, plus the minutes when known and the size once downloaded.
            val isFinished = item.downloadState == DownloadState.FINISHED
            // Size text exists only for finished downloads and is formatted from item.sortIndex by
            // formatKilobytes; otherwise it stays unused.
            val size = if (isFinished) BundleSizes.INSTANCE.formatKilobytes(item.sortIndex) else ""
            // Each listen state picks a string resource. The variants differ only in whether they
            // include minutes and size.
            when (item.playState) {
                ListenState.UNPLAYED -> {
                    // Under one minute, the minutes are left out of the subtitle.
                    val minutes = TimeFormatter.minutesOf(item.duration)
                    holder.subtitleView.text =
                        if (minutes < 1) {
                            if (isFinished) {
                                context.getString(R.string.playlist_audio_subtitle_author_kbytes, item.author, size)
                            } else {
                                context.getString(R.string.playlist_audio_subtitle_author, item.author)
                            }
                        } else {
                            if (isFinished) {
                                context.getString(R.string.playlist_audio_subtitle, item.author, minutes, size)
                            } else {
                                context.getString(R.string.playlist_audio_subtitle_author_minutes, item.author, minutes)
                            }
                        }
                    // Unplayed and in-progress rows get full opacity through dimmed = false;
                    // completed rows are drawn at half opacity.
                    holder.dimmed = false
                    holder.applyDimmedAlpha()
                }
                ListenState.IN_PROGRESS -> {
                    // With less than 60 seconds left, only the author is shown. Otherwise the
                    // remaining minutes from TimeFormatter.minutesLeft are added.
                    val seconds = TimeFormatter.secondsLeft(item.duration, item.progress)
                    if (seconds < 60) {
                        holder.subtitleView.text =
                            if (isFinished) {
                                context.getString(R.string.playlist_audio_state_in_progress_kbytes, item.author, size)
                            } else {
                                context.getString(R.string.playlist_audio_state_in_progress, item.author)
                            }
                    } else {
                        val minutes = TimeFormatter.minutesLeft(item.duration, item.progress)
                        holder.subtitleView.text =
                            if (isFinished) {
                                context.getString(R.string.playlist_audio_state_in_progress_minutes_kbytes, item.author, minutes, size)
                            } else {
                                context.getString(R.string.playlist_audio_state_in_progress_minutes, item.author, minutes)
                            }
                    }
                    holder.dimmed = false
                    holder.applyDimmedAlpha()
                }
                ListenState.COMPLETED -> {
                    holder.subtitleView.text =
                        if (isFinished) {
                            context.getString(R.string.playlist_audio_state_completed_kbytes, item.author, size)
                        } else {
                            context.getString(R.string.playlist_audio_state_completed, item.author)
                        }
                    holder.dimmed = true
                    holder.applyFadedAlpha()
                }
            }

            // Title: animated icon for the item with trackIndex 1, plus an icon from PlaybackSpeed.
            val rawTitle = item.subtitle
            // The title gets leading spaces as placeholders for icon spans: three for one icon,
            // six for two. When neither icon applies, title stays null and only rawTitle is used.
            var title: SpannableString? = null
            // Both icons apply when trackIndex is 1 and the speed is highlighted.
            if (item.trackIndex == 1 &&
                PlaybackSpeed.isHighlighted(item)
            ) {
                // Room for both icons
                title = SpannableString("      $rawTitle")
            } else if ((item.trackIndex == 1) !=
                PlaybackSpeed.isHighlighted(item)
            ) {
                // Room for one icon
                title = SpannableString("   $rawTitle")
            }
            // The highlight frame replaces the first placeholder character, range 0..1.
            if (item.trackIndex == 1) {
                SpanHighlighter.prepareSpans(highlightSpans)
                // Alpha 128 out of 255 is about half opacity; the timer sets the same value on
                // every frame.
                highlightSpans[highlightIndex].drawable.alpha = 128
                title!!.setSpan(
                    highlightSpans[highlightIndex],
                    0,
                    1, Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                holder.titleView.text = title
                // Remember this TextView so its span can be animated
                val hashCode = holder.titleView.hashCode()
                textViews[hashCode] = holder.titleView
                spannedStrings[hashCode] = title
                // Starts the shared timer only once; later calls find handler already set.
                startHighlightTimer()
            }
            // The speed icon goes at 3..4, after the highlight icon's placeholders, when both are
            // present; otherwise it goes at 0..1. Example: the title "      Name" gets the
            // highlight at 0 and the speed icon at 3.
            if (PlaybackSpeed.isHighlighted(item)) {
                title!!.setSpan(
                    ImageSpan(
                        context,
                        PlaybackSpeed.iconResource(item)
                    ),
                    if (item.trackIndex == 1) 3 else 0,
                    if (item.trackIndex == 1) 4 else 1,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                holder.titleView.text = title
            }
            // With no icons, plain text replaces any spannable left from an earlier bind of this
            // reused holder.
            if (item.trackIndex != 1
                && !PlaybackSpeed.isHighlighted(item)
            ) {
                holder.titleView.text = rawTitle
            }

            // Leading control: spinner while downloading or while item.isFavorite, else play button or trailing icon.
            val downloading = item.downloadState == DownloadState.IN_PROGRESS
            val added = item.isFavorite

            // The first view of the Triple gets the drag-start touch listener and the other two
            // lose theirs, so only the control being shown starts a drag. Downloading is checked
            // before isFavorite, so a downloading item always shows the download icon.
            val (touchView, otherView1, otherView2) = when {
                downloading -> {
                    holder.progressContainer.visibility = View.VISIBLE
                    holder.downloadIcon.visibility = View.VISIBLE
                    startRotation(holder.statusIcon)
                    holder.playButton.visibility = View.INVISIBLE
                    holder.trailingIcon.visibility = View.GONE
                    Triple(holder.progressContainer, holder.playButton, holder.trailingIcon)
                }
                added -> {
                    holder.progressContainer.visibility = View.VISIBLE
                    holder.downloadIcon.visibility = View.GONE
                    startRotation(holder.statusIcon)
                    holder.playButton.visibility = View.INVISIBLE
                    holder.trailingIcon.visibility = View.GONE
                    Triple(holder.progressContainer, holder.playButton, holder.trailingIcon)
                }
                // Not downloaded or finished shows the play button; any other download state shows
                // the trailing icon.
                item.downloadState == DownloadState.NOT_DOWNLOADED ||
                        item.downloadState == DownloadState.FINISHED -> {
                    holder.progressContainer.visibility = View.GONE
                    holder.playButton.visibility = View.VISIBLE
                    holder.trailingIcon.visibility = View.GONE
                    Triple(holder.playButton, holder.progressContainer, holder.trailingIcon)
                }
                else -> {
                    holder.progressContainer.visibility = View.GONE
                    holder.playButton.visibility = View.INVISIBLE
                    holder.trailingIcon.visibility = View.VISIBLE
                    Triple(holder.trailingIcon, holder.progressContainer, holder.playButton)
                }
            }
            // Listeners are set on every bind because the holder may now show a different item and
            // a different control.
            touchView.setOnTouchListener { view, event ->
                onItemTouch(holder, view, event)
            }
            holder.container.setOnClickListener {
                onPlayClick(holder)
            }
            otherView1.setOnTouchListener(null)
            otherView2.setOnTouchListener(null)
            return
        }

        if (holder is SwitchViewHolder) {
            // The click listener is detached while the checked state is synced from the field,
            // then attached again and bound to this holder.
            holder.autoDownloadSwitch.setOnClickListener(null)
            holder.autoDownloadSwitch.isChecked = autoDownload
            holder.autoDownloadSwitch.setOnClickListener {
                onAutoDownloadClick(holder)
            }
            holder.autoContinueSwitch.setOnClickListener(null)
            holder.autoContinueSwitch.isChecked = autoContinue
            holder.autoContinueSwitch.setOnClickListener {
                onAutoContinueClick(holder)
            }
        }
    }

    /**
     * viewType matches getItemViewType; the header row uses the playlist_footer layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)

        return when (viewType) {
            0 -> HeaderViewHolder(
                inflater.inflate(R.layout.playlist_footer, parent, false)
            )
            1 -> SwitchViewHolder(
                inflater.inflate(R.layout.playlist_switches, parent, false)
            )
            else -> ItemViewHolder(
                inflater.inflate(R.layout.playlist_item, parent, false)
            )
        }
    }

    /**
     * Drops the touch listeners, stops the spinner and unregisters the title, so the timer and
     * animator maps no longer reference this holder's views.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is ItemViewHolder) {
            holder.playButton.setOnTouchListener(null)
            holder.progressContainer.setOnTouchListener(null)
            holder.trailingIcon.setOnTouchListener(null)
            stopRotation(holder.statusIcon)
            forgetTextView(holder.titleView)
        }
        super.onViewRecycled(holder)
    }

    // ========================================================================
    // View holders
    // ========================================================================

    class HeaderViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        val iconView: ImageView = view.findViewById(R.id.empty_icon)
        val titleView: TextView = view.findViewById(R.id.empty_title)
        val subtitleView: TextView = view.findViewById(R.id.empty_subtitle)
        val hintView: TextView = view.findViewById(R.id.hint)
    }

    /**
     * Footer row whose two switches reflect autoDownload and autoContinue.
     */
    class SwitchViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        val autoDownloadSwitch: SwitchMaterial = view.findViewById(R.id.auto_download_switch)
        val autoContinueSwitch: SwitchMaterial = view.findViewById(R.id.auto_continue_switch)
    }

    // Row that corresponds to one entry in items[]
    class ItemViewHolder(private val view: View) : RecyclerView.ViewHolder(view),
        Dimmable {
        val container: View = view.findViewById(R.id.container)
        val playButton: ImageView = view.findViewById(R.id.play_button)
        val progressContainer: RelativeLayout = view.findViewById(R.id.progress_container)
        val downloadIcon: ImageView = view.findViewById(R.id.download_icon)
        val statusIcon: ImageView = view.findViewById(R.id.status_icon)
        val trailingIcon: ImageView = view.findViewById(R.id.trailing_icon)
        /**
         * Set in onBindViewHolder before any listener on this holder can fire; onPlayClick relies
         * on it being non-null.
         */
        var item: AudioPlaylistItem? = null
        val titleView: TextView = view.findViewById(R.id.title)
        val subtitleView: TextView = view.findViewById(R.id.subtitle)
        /**
         * Only applyDimmedAlpha reads this; applyFadedAlpha uses 0.5 whatever its value.
         */
        var dimmed = false

        /**
         * Sets title, subtitle, progress and trailing icon to half opacity regardless of dimmed.
         * The play button is left as it is.
         */
        fun applyFadedAlpha() {
            titleView.alpha = 0.5f
            subtitleView.alpha = 0.5f
            progressContainer.alpha = 0.5f
            trailingIcon.alpha = 0.5f
        }

        /**
         * Opacity comes from dimmed: 0.5 when dimmed, otherwise 1.0.
         */
        fun applyDimmedAlpha() {
            val alpha = if (dimmed) 0.5f else 1.0f
            titleView.alpha = alpha
            subtitleView.alpha = alpha
            progressContainer.alpha = alpha
            trailingIcon.alpha = alpha
        }

        /**
         * dim and restore let a Dimmable caller fade the row and then return it to the opacity
         * that dimmed sets.
         */
        override fun dim() {
            applyFadedAlpha()
        }

        override fun restore() {
            applyDimmedAlpha()
        }
    }

    // ========================================================================
    // Touch and click handling
    // ========================================================================

    private fun onItemTouch(
        holder: RecyclerView.ViewHolder,
        view: View,
        event: MotionEvent
    ): Boolean {
        // Only ACTION_DOWN starts a drag. Returning false leaves the event unconsumed, so the
        // view's own handling still runs.
        if (event.action == MotionEvent.ACTION_DOWN) {
            audioHandler.onStartDrag(holder)
        }
        return false
    }

    private fun onPlayClick(holder: ItemViewHolder) {
        val item = holder.item!!
        // trackIndex 0 and 1 go to onPlaylistShown and onPlaylistHidden; any other value requests
        // playback of the item.
        when (item.trackIndex) {
            0 -> audioHandler.onPlaylistShown()
            1 -> audioHandler.onPlaylistHidden()
            else -> audioHandler.onAudioRequested(item)
        }
    }

    /**
     * Stores the new state in the field and in the data store. Only turning it on shows a toast
     * and asks the listener to retry downloads.
     */
    private fun onAutoDownloadClick(holder: SwitchViewHolder) {
        autoDownload = holder.autoDownloadSwitch.isChecked
        MainApplication.instance.dataStoreManager.putBoolean(
            SettingsKeyRegistry.autoDownloadKey(),
            holder.autoDownloadSwitch.isChecked,
            context
        )
        if (holder.autoDownloadSwitch.isChecked) {
            ToastHelper.INSTANCE.showLongToast(context, R.string.settings_auto_download_enabled)
            audioHandler.onRetryDownloads()
        }
    }

    /**
     * Turning auto-continue on builds a non-cancelable notice with a single close button and
     * passes it to DialogStyler.styleDialog. Turning it off only saves the setting.
     */
    private fun onAutoContinueClick(holder: SwitchViewHolder) {
        autoContinue = holder.autoContinueSwitch.isChecked
        MainApplication.instance.dataStoreManager.putBoolean(
            SettingsKeyRegistry.autoContinueKey(),
            holder.autoContinueSwitch.isChecked,
            context
        )
        if (holder.autoContinueSwitch.isChecked) {
            val builder = MaterialAlertDialogBuilder(context)
                .setTitle(R.string.autocontinue_dialog_title)
                .setMessage(R.string.autocontinue_dialog_text)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.autocontinue_close), null)
            val dialog: AlertDialog = builder.create()
            DialogStyler.INSTANCE.styleDialog(dialog)
        }
    }

    private fun applyClearLink(view: TextView) {
        val clearString = context.getString(R.string.playlist_clear)
        val text = SpannableString(clearString)
        // The ClickableSpan covers the whole text, and updateDrawState adds an underline on top of
        // the default link style.
        val clickable = object : ClickableSpan() {
            override fun onClick(v: View) {
                checkAndShowClearDialog()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
            }
        }
        text.setSpan(clickable, 0, clearString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        view.text = text
        // LinkMovementMethod routes taps to the ClickableSpan; the transparent highlight hides the
        // pressed-link tint.
        view.movementMethod = LinkMovementMethod.getInstance()
        view.highlightColor = Color.TRANSPARENT
    }

    // ========================================================================
    // Dialogs
    // ========================================================================

    private fun checkAndShowClearDialog() {
        // The stored flag is read in a coroutine tied to the view lifecycle. It defaults to true,
        // so the dialog shows until the user opts out.
        viewLifecycleOwner.lifecycleScope.launch {
            val showClearDialog = MainApplication.instance.dataStoreManager.getBoolean(
                SettingsKeyRegistry.clearDialogKey(),
                true, context
            )
            if (showClearDialog) {
                // The dialog is built only once the view lifecycle is at least RESUMED.
                viewLifecycleOwner.lifecycle.withStateAtLeast(Lifecycle.State.RESUMED) {
                    val checkView = View.inflate(context, R.layout.remember, null)
                    val remember = checkView.findViewById<View>(R.id.checkbox) as CheckBox
                    // Checked means do not ask again. The stored flag becomes !isChecked, so
                    // checking the box writes false and the next clear skips the dialog.
                    remember.setOnClickListener {
                        MainApplication.instance.dataStoreManager.putBoolean(
                            SettingsKeyRegistry.clearDialogKey(),
                            !remember.isChecked,
                            context
                        )
                    }
                    remember.text = context.getString(R.string.remember)
                    val builder = MaterialAlertDialogBuilder(context)
                        .setTitle(context.getString(R.string.playlist_clear_dialog_title))
                        .setMessage(context.getString(R.string.playlist_clear_dialog_text))
                        .setView(checkView)
                        .setCancelable(false)
                        .setPositiveButton(context.getString(R.string.playlist_clear_dialog_ok)) { _, _ ->
                            clearDialog = null
                            clearPlaylist()
                        }
                        .setNegativeButton(context.getString(R.string.playlist_clear_dialog_cancel)) { _, _ ->
                            clearDialog = null
                            // Cancel leaves items unchanged but rebinds every row.
                            notifyDataSetChanged()
                        }
                    // Kept in clearDialog so cancelDialogs can cancel it.
                    clearDialog = builder.create()
                    DialogStyler.INSTANCE.styleDialog(clearDialog!!)
                }
            } else {
                clearPlaylist()
            }
        }
    }

    /**
     * Same flow as checkAndShowClearDialog, with its own key, labels and remember text. position
     * is the display row captured when the prompt started.
     */
    private fun checkAndShowRemoveDialog(position: Int) {
        viewLifecycleOwner.lifecycleScope.launch {
            val showRemoveDialog = MainApplication.instance.dataStoreManager.getBoolean(
                SettingsKeyRegistry.removeDialogKey(),
                true, context
            )
            if (showRemoveDialog) {
                viewLifecycleOwner.lifecycle.withStateAtLeast(Lifecycle.State.RESUMED) {
                    val checkView = View.inflate(context, R.layout.remember, null)
                    val remember = checkView.findViewById<View>(R.id.checkbox) as CheckBox
                    remember.setOnClickListener {
                        MainApplication.instance.dataStoreManager.putBoolean(
                            SettingsKeyRegistry.removeDialogKey(),
                            !remember.isChecked,
                            context
                        )
                    }
                    remember.text = context.getString(R.string.remember_not)
                    val builder = MaterialAlertDialogBuilder(context)
                        .setTitle(context.getString(R.string.playlist_remove_dialog_title))
                        .setMessage(context.getString(R.string.playlist_remove_dialog_text))
                        .setView(checkView)
                        .setCancelable(false)
                        .setPositiveButton(context.getString(R.string.playlist_remove_dialog_ok)) { _, _ ->
                            deleteDialog = null
                            removeItem(position)
                        }
                        .setNegativeButton(context.getString(R.string.playlist_remove_dialog_cancel)) { _, _ ->
                            deleteDialog = null
                            notifyDataSetChanged()
                        }
                    deleteDialog = builder.create()
                    DialogStyler.INSTANCE.styleDialog(deleteDialog!!)
                }
            } else {
                removeItem(position)
            }
        }
    }

    // ========================================================================
    // Item and list manipulation
    // ========================================================================

    private fun clearPlaylist() {
        // The first id whose trackIndex is not -1 is read before items is cleared, then passed to
        // the listener.
        val nextTrackId = getFirstItemUrl()
        audioHandler.onPlayingAudioChanged(nextTrackId)
        val size = items.size
        items.clear()
        // Item rows 1..size are removed, and header row 0 is rebound so it switches to the empty
        // state; the footer moves to row 1.
        notifyItemRangeRemoved(1, size)
        notifyItemChanged(0)
        ToastHelper.INSTANCE.showShortToast(context, R.string.playlist_cleared)
        audioHandler.onPlaylistChanged()
    }

    private fun removeItem(position: Int) {
        val i = toItemIndex(position)
        // The listener gets the item's id before the item is removed from items.
        audioHandler.onAudioRemoved(items[i].id)
        items.removeAt(i)
        notifyItemRemoved(position)
        // The header only needs rebinding when the last item goes, since its layout depends only
        // on whether the list is empty.
        if (items.isEmpty()) {
            notifyItemChanged(0)
        }
        ToastHelper.INSTANCE.showShortToast(context, R.string.playlist_removed)
        audioHandler.onPlaylistChanged()
    }

    /**
     * Stops every spinner and the highlight loop, and drops all stored view and spannable
     * references.
     */
    fun release() {
        for ((_, v) in animators)
            v.cancel()
        animators.clear()
        handler?.removeCallbacksAndMessages(null)
        spannedStrings.clear()
        textViews.clear()
    }

    /**
     * Each dialog is cancelled in its own try, so an exception on one still lets the other be
     * cancelled. A field is set to null only after its cancel returns.
     */
    fun cancelDialogs() {
        try {
            deleteDialog?.let { it.cancel(); deleteDialog = null }
        } catch (e: Exception) {
            Log.e("logging_audio", "Exception when trying to cancel pending delete dialog: $e")
        }
        try {
            clearDialog?.let { it.cancel(); clearDialog = null }
        } catch (e: Exception) {
            Log.e("logging_audio", "Exception when trying to cancel pending clear playlist dialog: $e")
        }
    }

    /**
     * Returns the item id for item rows, and null for the header, the footer or rows outside the
     * list.
     */
    fun getItemUrl(position: Int): String? {
        val i = toItemIndex(position)
        return if (i >= 0 && i < items.size)
            items[i].id
        else
            null
    }

    /**
     * Skips items whose trackIndex is -1 and returns an empty string if none remain.
     */
    private fun getFirstItemUrl(): String {
        for (item in items) {
            if (item.trackIndex != -1)
                return item.id
        }
        return ""
    }

    // ========================================================================
    // Rotation animation and animated title icons
    // ========================================================================

    private fun startRotation(view: View) {
        // Stopping first keeps at most one animator per view key, since a rebind calls this again
        // for the same view.
        stopRotation(view)
        // One full turn every 1500 ms at constant speed, repeated without end until stopRotation
        // or release cancels it.
        val animator = ObjectAnimator.ofFloat(view, "rotation", 0f, 360f)
        animator.duration = 1500
        animator.repeatCount = ValueAnimator.INFINITE
        animator.interpolator = LinearInterpolator()
        animator.start()
        animators[view.hashCode()] = animator
    }

    private fun stopRotation(view: View) {
        val hashCode = view.hashCode()
        if (animators.contains(hashCode)) {
            animators[hashCode]?.cancel()
            animators.remove(hashCode)
        }
    }

    /**
     * Removes the title's entries from both maps so the timer no longer updates a recycled view.
     */
    private fun forgetTextView(view: TextView) {
        val hashCode = view.hashCode()
        if (spannedStrings.contains(hashCode)) spannedStrings.remove(
            hashCode
        )
        if (textViews.contains(hashCode)) textViews.remove(hashCode)
    }

    /**
     * Posts one Runnable that reschedules itself. After the first call handler is non-null, so
     * later calls do nothing.
     */
    private fun startHighlightTimer() {
        if (handler == null) {
            handler = Handler()
            handler!!.postDelayed(object : Runnable {
                override fun run() {
                    val prevIndex = highlightIndex
                    // Advances the frame and wraps around. Example: with 4 frames, index 3 goes to
                    // 0.
                    highlightIndex = (highlightIndex + 1) % highlightSpans.size
                    for ((_, value) in textViews) {
                        val hashCode = value.hashCode()
                        var string = spannedStrings[hashCode]
                        val span = highlightSpans[highlightIndex]
                        // The old frame's span is removed before the new one is set on range 0..1,
                        // so each title carries one highlight frame at a time.
                        string?.removeSpan(highlightSpans[prevIndex])
                        span.drawable.alpha = 128
                        string?.setSpan(
                            span, 0, 1,
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE
                        )
                        // Setting the text again makes the TextView redraw with the new span.
                        value.text = string
                    }
                    // Reschedules itself every 100 ms until release removes the handler's
                    // callbacks.
                    handler?.postDelayed(this, 100)
                }
            }, 100)
        }
    }
}
