/*
 * Lists the offline publications in a swipeable list where swiping an entry left or right asks the
 * adapter to delete it, and reloads the list whenever the screen resumes or the publications or
 * the offline setting change. Loading, deletion and cleanup of outdated publications run as
 * coroutines on the main thread in one scope, which onDestroy cancels. The swipeActive and
 * suppressNextSwipe flags link the swipe drawing code to refreshAdapter, so that a reload does not
 * leave a half-finished swipe behind. While onboarding is pending, the screen uses the onboarding
 * layout and sends home and navigation actions to the onboarding URL.
 */
package de.tordevo.android.app.spon.offline_library.ui

import android.content.DialogInterface
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import activity.OfferRequest
import app.navigation.UrlHelper
import app.offline.OfflineActionListener
import app.offline.OfflinePublicationAdapter
import app.analytics.SettingsKeyRegistry
import app.ui.MediaHandlingActivity
import app.util.DialogStyler
import app.util.ScreenUtils
import app.util.ToastHelper
import app.util.UrlUtils
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.inappmessaging.FirebaseInAppMessaging
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import offline.PublicationDownloader

class OfflineLibraryActivity : MediaHandlingActivity(), OfflineActionListener, OfferRequest {
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: OfflinePublicationAdapter
    /**
     * Coroutines here run on the main thread, so they can touch the adapter directly; the scope is
     * cancelled only in onDestroy.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)
    private var swipeBackground: ColorDrawable? = null
    private var deleteIcon: Drawable? = null
    /**
     * swipeActive is true while a finger is dragging a row; suppressNextSwipe makes onSwiped
     * ignore the swipe that refreshAdapter ends on purpose.
     */
    private var swipeActive = false
    private var suppressNextSwipe = false
    private var onboardingPending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Saved state wins over the intent extras: on a re-created activity the extras are not
        // looked at at all, even if the saved bundle lacks both keys.
        var onboarding = savedInstanceState ?: intent.extras
        // The launch key is checked first, then the key that onSaveInstanceState writes, so a
        // restored instance keeps its stored value.
        if (onboarding != null && onboarding.containsKey("bundle_key_is_onboarding_pending")) {
            onboardingPending = onboarding.getBoolean("bundle_key_is_onboarding_pending")
        } else if (onboarding != null && onboarding.containsKey("onboardingPending")) {
            onboardingPending = onboarding.getBoolean("onboardingPending")
        }
        // onboardingPending is set before super.onCreate, so getLayoutResId already gives the
        // right layout from here on.
        super.onCreate(savedInstanceState)
        val isOnboarding = getLayoutResId() == R.layout.activity_app_onboarding
        uiHelper.applyEdgeToEdge(this, !isOnboarding)
        // Cleanup only runs if the stored setting is on; see deleteOutdatedPublications.
        deleteOutdatedPublications()
        overrideTransitionIfNeeded(onboarding)
        setupRecyclerView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("onboardingPending", onboardingPending)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (savedInstanceState.containsKey("onboardingPending")) {
            onboardingPending = savedInstanceState.getBoolean("onboardingPending")
        }
    }

    /**
     * With skipSettingCheck true, refreshPublications runs without reading the setting; otherwise
     * it runs only if the stored setting is true, which defaults to false when unset. Failures are
     * only logged.
     */
    private fun deleteOutdatedPublications(skipSettingCheck: Boolean = false) {
        coroutineScope.launch {
            val deleteAll = skipSettingCheck || MainApplication.instance.dataStoreManager.getBoolean(
                SettingsKeyRegistry.deleteOutdatedPublicationsKey,
                false,
                MainApplication.instance
            )
            if (deleteAll) {
                try {
                    PublicationDownloader.refreshPublications()
                } catch (e: Exception) {
                    Log.e("OfflineLibraryActivity", "Exception caught in OfflineLibraryActivity coroutine (outdated publications deletion): " + e)
                }
            }
        }
    }

    private fun overrideTransitionIfNeeded(bundle: Bundle?) {
        // The same bundle chosen in onCreate (saved state or extras) decides whether the fade
        // transition is used; a missing key reads as false.
        if (bundle != null && bundle.getBoolean(MainApplication.instance.transitionAnimationFadeExtraKey)) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    override fun onResume() {
        super.onResume()
        FirebaseInAppMessaging.getInstance().triggerEvent("showOfflineLibIAM")
        // Passing true also reloads the offline and select-all flags into the adapter, so changes
        // made elsewhere show up after returning.
        loadPublications(true)
    }

    private fun setupRecyclerView() {
        recyclerView = findViewById(R.id.offlinePublicationsRecyclerView)
        adapter = OfflinePublicationAdapter(this, ArrayList())
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The directions given here are replaced by getMovementFlags below, which decides per row.
        val swipeCallback: ItemTouchHelper.SimpleCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // A swipe completed by the synthetic release from refreshAdapter is dropped here
                // rather than deleting an item.
                if (!suppressNextSwipe) {
                    adapter.onDeleteRequested(viewHolder)
                }
            }

            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                // Header and footer rows get zero flags, so only real publication rows can be
                // swiped.
                return makeMovementFlags(0, swipeFlagsFor(viewHolder.getAdapterPosition()))
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    // isCurrentlyActive is true while the user drags; a newly active swipe clears
                    // suppressNextSwipe so the next real swipe deletes again.
                    swipeActive = isCurrentlyActive
                    if (swipeActive) {
                        suppressNextSwipe = false
                    }
                }
                // Both drawables are created lazily on the first draw and then reused for every
                // frame and row.
                if (swipeBackground == null) {
                    val bgColor = MaterialColors.getColor(recyclerView, R.attr.colorPrimary)
                    swipeBackground = ColorDrawable(bgColor)
                }
                if (deleteIcon == null) {
                    deleteIcon = ContextCompat.getDrawable(this@OfflineLibraryActivity, R.drawable.ic_delete_icon)!!
                }
                val itemView = viewHolder.itemView
                val itemHeight = itemView.height
                val intrinsicHeight = deleteIcon!!.intrinsicHeight
                // Centers the icon vertically, for example a 200 px row with a 48 px icon gives 76
                // px above and below.
                val verticalMargin = (itemHeight - intrinsicHeight) / 2
                val horizontalMargin = ScreenUtils.dpToPx(30.0f, this@OfflineLibraryActivity)
                // Positive dX means a swipe to the right, so the revealed strip runs from the left
                // edge to left plus dX; otherwise it runs from right plus dX (dX negative) to the
                // right edge, for example dX = -120 colours the last 120 px.
                if (dX > 0) {
                    swipeBackground!!.setBounds(itemView.left, itemView.top, itemView.left + dX.toInt(), itemView.bottom)
                    deleteIcon!!.setBounds(itemView.left + horizontalMargin, itemView.top + verticalMargin, itemView.left + horizontalMargin + deleteIcon!!.intrinsicWidth, itemView.bottom - verticalMargin)
                } else {
                    swipeBackground!!.setBounds(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom)
                    deleteIcon!!.setBounds(itemView.right - horizontalMargin - deleteIcon!!.intrinsicWidth, itemView.top + verticalMargin, itemView.right - horizontalMargin, itemView.bottom - verticalMargin)
                }
                swipeBackground!!.draw(c)
                // The clip limits the icon to the revealed strip, so it shows only as the row
                // moves past it; restoring to the saved count keeps the clip off the row that
                // super then draws.
                val save = c.save()
                try {
                    if (dX > 0) {
                        c.clipRect(itemView.left, itemView.top, itemView.left + dX.toInt(), itemView.bottom)
                    } else {
                        c.clipRect(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom)
                    }
                    deleteIcon!!.draw(c)
                } finally {
                    c.restoreToCount(save)
                }
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }

            private fun swipeFlagsFor(position: Int): Int {
                return if (adapter.isHeaderOrFooter(position)) 0 else (ItemTouchHelper.END or ItemTouchHelper.START)
            }
        }
        val helper = ItemTouchHelper(swipeCallback)
        helper.attachToRecyclerView(recyclerView)
    }

    /**
     * Deletion runs in the activity scope, so it is cancelled if the activity is destroyed first;
     * errors are only logged.
     */
    override fun onPublicationDeleted(publicationId: String) {
        coroutineScope.launch {
            try {
                PublicationDownloader.deletePublication(publicationId)
            } catch (e: Exception) {
                Log.e("OfflineLibraryActivity", "Exception caught in OfflineLibraryActivity coroutine (deletion): " + e)
            }
        }
    }

    override fun onDestroy() {
        // Cancelling first stops pending loads from calling the adapter after the activity is
        // gone.
        coroutineScope.cancel()
        super.onDestroy()
    }

    override fun onOfflineModeChanged(enabled: Boolean) {
        // The switch value is stored under the outdated-publications key, the same key that
        // deleteOutdatedPublications and the select-all flag read.
        MainApplication.instance.dataStoreManager.putBoolean(SettingsKeyRegistry.deleteOutdatedPublicationsKey, enabled, this)
        if (enabled) {
            ToastHelper.INSTANCE.showLongToast(this, R.string.OfflinePublications_toast_offline_enabled)
            // Passing true skips the setting read, since the value was only just written.
            deleteOutdatedPublications(true)
            loadPublications()
        } else {
            // Turning the switch off only cancels the unique work with this name; publications
            // already stored stay as they are.
            WorkManager.getInstance(this).cancelUniqueWork("delete_outdated_publications_work")
        }
    }

    override fun onPublicationsChanged() {
        // The callback may come from any thread, so the reload is started from the UI thread.
        runOnUiThread {
            loadPublications()
        }
    }

    private fun showExitDialog() {
        // Skipped while the activity is finishing; the dialog cannot be cancelled, and its only
        // button finishes the activity.
        if (isFinishing) {
            return
        }
        val builder = MaterialAlertDialogBuilder(this)
        val alertDialog = builder.setTitle(getString(R.string.GenericErrorDialog_dialog_title))
                .setMessage(getString(R.string.GenericErrorDialog_dialog_text))
                .setCancelable(false)
                .setPositiveButton(R.string.GenericErrorDialog_dialog_positive_button_text,
                        (DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int -> finish() }))
                .create()
        DialogStyler.INSTANCE.styleDialog(alertDialog)
    }

    private fun refreshAdapter() {
        // Changing the data in the middle of a swipe would leave the row half drawn, so the
        // gesture is ended with an ACTION_UP at (0, 0) first, and the swipe it finishes is marked
        // to be ignored.
        if (swipeActive) {
            suppressNextSwipe = true
            // A synthetic ACTION_UP ends a swipe that is still in progress before the list changes
            val motionEvent = MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_UP, 0f, 0f, 0)
            try {
                dispatchTouchEvent(motionEvent)
            } catch (e: Exception) {
                Log.e("offline_publication_tag", "Exception when dispatching manual touch event: $e")
            }
        }
        // The whole list is rebound, because setItems may replace every entry.
        adapter.notifyDataSetChanged()
    }

    /**
     * Any failure, whether in loading or in reading settings, is logged and leads to the exit
     * dialog. Settings are reread only when refreshSettings is true: offline mode defaults to true
     * and select-all to false when nothing is stored.
     */
    private fun loadPublications(refreshSettings: Boolean = false) {
        coroutineScope.launch {
            try {
                val publications = PublicationDownloader.loadAllPublications()
                // Any open adapter dialog is closed before the new items arrive.
                adapter.dismissDialog()
                adapter.setItems(publications)
                if (refreshSettings) {
                    val application = MainApplication.instance
                    val dataStoreManager = application.dataStoreManager
                    val offlineEnabled = dataStoreManager.getBoolean(SettingsKeyRegistry.offlineEnabledKey, true, application)
                    adapter.setOfflineEnabled(offlineEnabled)
                    val selectAll = dataStoreManager.getBoolean(SettingsKeyRegistry.deleteOutdatedPublicationsKey, false, application)
                    adapter.setSelectAll(selectAll)
                }
                refreshAdapter()
            } catch (e: Exception) {
                Log.e("OfflineLibraryActivity", "Exception caught in OfflineLibraryActivity coroutine (initialization): " + e)
                showExitDialog()
            }
        }
    }

    override fun getLayoutResId(): Int {
        return if (onboardingPending) R.layout.activity_app_onboarding else R.layout.activity_offline_library
    }

    override fun navigateHome() {
        // While onboarding is pending, the onboarding URL opens instead of the normal home action;
        // openNavigation below does the same.
        if (onboardingPending) {
            val onboardingUrl: String = UrlUtils.INSTANCE.getOnboardingUrl()
            UrlHelper.openUrl(onboardingUrl, this)
            return
        }
        super.navigateHome()
    }

    override fun openNavigation() {
        if (onboardingPending) {
            val onboardingUrl: String = UrlUtils.INSTANCE.getOnboardingUrl()
            UrlHelper.openUrl(onboardingUrl, this)
            return
        }
        super.openNavigation()
    }

    override fun onBannerHidden() {
    }

    companion object
}
