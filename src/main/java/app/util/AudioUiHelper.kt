/*
 * Drives the in-app audio player UI for an activity that acts as AudioHost. It sends commands to
 * the audio service over a Messenger, passes service data into the player bottom sheet, the
 * playlist sheet and a floating mini bar, and animates that bar. All mutable state lives in the
 * host's audioSessionState: messengers, bound flag, sheets, animators, velocity tracker and timer.
 * Every function reads and writes that shared object instead of keeping its own. startAudio,
 * rebindIfRunning and bindAudioService start or bind the service. setServiceMessenger and
 * setConnected store the messenger and bound flag the command senders rely on, and registerClient
 * gives the service a reply Messenger. Gestures on the bar either snap it back, swipe it out and
 * ask the service to stop, or slide it down to open the bottom sheet.
 */
package app.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.util.Log
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import app.analytics.PreferenceKeys
import app.audio.AudioCoverCachingLoader
import app.audio.AudioRequest
import app.audio.AudioService
import app.audio.PlaybackSpeed
import host.AudioActivityHost
import host.AudioHost
import ui.AudioPlaylistDialogPartner
import player.AudioServiceCallback
import app.audio.session.AudioClientData
import app.audio.session.AudioPlaybackState
import app.audio.session.AudioPositionData
import app.audio.session.AudioPreparingState
import app.audio.session.AudioServiceConnection
import app.audio.session.AudioServiceRepository
import app.audio.session.AudioSessionState
import app.audio.session.ReplyHandler
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.util2.AppInfo
import app.util2.ImageUtils
import audio.download.AudioDownloadInfo
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.audio.AppAudioService
import de.tordevo.android.app.spon.audio.ui.AudioBottomSheetDialog
import de.tordevo.android.app.spon.audio.ui.AudioPlaylistBottomSheetDialog
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Stateless singleton: each call takes the host activity and works on its audioSessionState, so
 * several hosts never share player state through this object.
 */
object AudioUiHelper {

    /**
     * Outcome of the horizontal fling check at the end of a bar gesture: TRUE and FALSE compare
     * the velocity with the threshold in computeSwipeResult, and ERROR means no velocity tracker
     * existed, in which case the bar is neither swiped out nor snapped back.
     */
    private enum class SwipeResult {
        TRUE, FALSE, ERROR
    }

    /**
     * Sends a bare message with code 104 through the stored service messenger. If the messenger is
     * still null, the !! throws NullPointerException, which the second catch only logs, so a call
     * made before binding is a silent no-op. A RemoteException from a dead service process is
     * logged the same way. The other command senders below share this pattern.
     */
    fun forward30Seconds(audioUiHelperPartner: AudioHost) {
        val msg = Message.obtain(null, 104)
        try {
            audioUiHelperPartner.audioSessionState.serviceMessenger!!.send(msg)
        } catch (e1: RemoteException) {
            Log.e("logging_audio", "RemoteException in forward30Seconds: $e1")
        } catch (e2: NullPointerException) {
            Log.e("logging_audio", "audioServiceMessenger is null in forward30Seconds: $e2")
        }
    }

    /**
     * Hides the hint view layout_audio_bar_hint, not the mini bar layout_bar_audio; the safe call
     * makes this a no-op in layouts without the hint.
     */
    fun hideBar(activity: AppCompatActivity) {
        val layoutBarAudio = activity.findViewById<View>(R.id.layout_audio_bar_hint)
        layoutBarAudio?.visibility = View.GONE
    }

    /**
     * Sends code 103 with no payload; a null messenger or dead service is only logged.
     */
    fun rewind15Seconds(audioUiHelperPartner: AudioHost) {
        val msg = Message.obtain(null, 103)
        try {
            audioUiHelperPartner.audioSessionState.serviceMessenger!!.send(msg)
        } catch (e1: RemoteException) {
            Log.e("logging_audio", "RemoteException in rewind15Seconds: $e1")
        } catch (e2: NullPointerException) {
            Log.e("logging_audio", "audioServiceMessenger is null in rewind15Seconds: $e2")
        }
    }

    /**
     * The target position travels in arg1 of a code 108 message, so it is limited to Int range and
     * its unit is whatever the service interprets.
     */
    fun seekToPosition(audioUiHelperPartner: AudioHost, seekToPosition: Int) {
        val msg = Message.obtain(null, 108)
        msg.arg1 = seekToPosition
        try {
            audioUiHelperPartner.audioSessionState.serviceMessenger!!.send(msg)
        } catch (e1: RemoteException) {
            Log.e("logging_audio", "RemoteException in seekToPosition: $e1")
        } catch (e2: NullPointerException) {
            Log.e("logging_audio", "audioServiceMessenger is null in seekToPosition: $e2")
        }
    }

    /**
     * Forwards the preparing state to whichever sheets are currently referenced, without checking
     * isAdded. A null state is logged and changes nothing.
     */
    fun updateIsPreparing(
        audioUiHelperPartner: AudioHost,
        audioIsPreparingState: AudioPreparingState?
    ) {
        if (audioIsPreparingState != null) {
            if (audioUiHelperPartner.audioSessionState.playlistSheet != null) {
                audioUiHelperPartner.audioSessionState.playlistSheet!!
                    .updatePreparingState(audioIsPreparingState)
            }
            if (audioUiHelperPartner.audioSessionState.bottomSheet != null) {
                audioUiHelperPartner.audioSessionState.bottomSheet!!
                    .setLoadingState(audioIsPreparingState)
            }
        } else {
            Log.e(
                "logging_audio",
                "Skipping updateIsPreparingState because audioIsPreparingState is null."
            )
        }
    }

    /**
     * A fresh client Messenger backed by a ReplyHandler for this host is created on every call, so
     * the host must also implement AudioServiceCallback or the cast throws an uncaught
     * ClassCastException. The messenger goes out as replyTo of a code 106 message so the service
     * can answer this client. It is stored even when sending fails, and unregisterClient later
     * sends the same instance.
     */
    fun registerClient(audioPartner: AudioHost) {
        val state = audioPartner.audioSessionState
        state.clientMessenger = Messenger(ReplyHandler(audioPartner as AudioServiceCallback))
        val msg = Message.obtain(null, 106)
        msg.replyTo = state.clientMessenger
        try {
            state.serviceMessenger!!.send(msg)
        } catch (e1: RemoteException) {
            Log.e("logging_audio", "RemoteException in registerClientWithService: $e1")
        } catch (e2: NullPointerException) {
            Log.e(
                "logging_audio",
                "audioServiceMessenger is null in registerClientWithService: $e2"
            )
        }
    }

    /**
     * Sends code 114 with no payload; failures are only logged.
     */
    fun skipToNext(audioUiHelperPartner: AudioHost) {
        val msg = Message.obtain(null, 114)
        try {
            audioUiHelperPartner.audioSessionState.serviceMessenger!!.send(msg)
        } catch (e1: RemoteException) {
            Log.e("logging_audio", "RemoteException in skipToNextAudio: $e1")
        } catch (e2: NullPointerException) {
            Log.e("logging_audio", "audioServiceMessenger is null in skipToNextAudio: $e2")
        }
    }

    /**
     * Sends code 113 with no payload; failures are only logged.
     */
    fun skipToPrevious(audioUiHelperPartner: AudioHost) {
        val msg = Message.obtain(null, 113)
        try {
            audioUiHelperPartner.audioSessionState.serviceMessenger!!.send(msg)
        } catch (e1: RemoteException) {
            Log.e("logging_audio", "RemoteException in skipToPreviousAudio: $e1")
        } catch (e2: NullPointerException) {
            Log.e(
                "logging_audio",
                "audioServiceMessenger is null in skipToPreviousAudio: $e2"
            )
        }
    }

    /**
     * Takes one of two paths. When the host is bound and the service runs, the request goes as a
     * Bundle in a code 118 message through the existing messenger. Otherwise the service is
     * started with the request in the intent extras and then bound. The activity must implement
     * AudioHost, since the cast below is unchecked.
     */
    fun startAudio(activity: AppCompatActivity, audioRequest: AudioRequest, fromService: Boolean) {
        val extras = Bundle()
        extras.putSerializable("audioRequest", audioRequest)
        val state = (activity as AudioHost).audioSessionState
        if (state.isBound && AudioService.isRunning()) {
            Log.d(
                "logging_audio", "init new audio: " + audioRequest.audioId + ", " +
                        audioRequest.title + ", " +
                        audioRequest.url + ", " +
                        audioRequest.chapter
            )
            val msg = Message.obtain(null, 118)
            msg.data = extras
            try {
                state.serviceMessenger!!.send(msg)
            } catch (e1: RemoteException) {
                Log.e("logging_audio", "RemoteException in startAudio: $e1")
            } catch (e2: NullPointerException) {
                Log.e("logging_audio", "audioServiceMessenger is null in startAudio: $e2")
            }
        } else {
            Log.d(
                "logging_audio",
                "start AudioService: " + audioRequest.audioId + ", " + audioRequest.title + ", " + audioRequest.url + ", " + audioRequest.chapter
            )
            val intent = Intent(activity, AppAudioService::class.java)
            intent.action = "audioservice.INTENT_ACTION_START_SERVICE"
            intent.putExtras(extras)
            // Reaching this branch with the service running means the host is not bound; the old
            // instance is stopped so the start below creates a fresh one with the new request.
            if (AudioService.isRunning()) {
                Log.d("logging_audio", "erring on unbind and stop before binding")
                unbindAudioService(activity)
                activity.stopService(intent)
            }
            // From Oreo on a foreground start is required. If it throws, the exception goes to
            // Crashlytics and the method returns before isDragging is set or binding is attempted.
            if (AppInfo.isOreoOrLater()) {
                try {
                    activity.startForegroundService(intent)
                } catch (e: Exception) {
                    Log.e("logging_audio", "Exception when trying to start AudioService in Foreground: $e")
                    FirebaseCrashlytics.getInstance().recordException(e)
                    return
                }
            } else {
                activity.startService(intent)
            }
            // updateBarPosition later reads this flag to decide whether the mini bar slides in
            // with an animation, and clears it so the animation runs once.
            state.isDragging = fromService
            // Binding happens after the start call, so BIND_AUTO_CREATE attaches to the instance
            // just started rather than creating a separate one.
            bindAudioService(activity)
        }
    }

    /**
     * Only sends while the service runs, with the id under the key "audioId" in a code 117
     * message. The bound flag is not checked, so a running but unbound service leads to the logged
     * NullPointerException path.
     */
    fun stopAudioById(audioId: String, audioUiHelperPartner: AudioHost) {
        val state = audioUiHelperPartner.audioSessionState
        if (AudioService.isRunning()) {
            val msg = Message.obtain(null, 117)
            val extras = Bundle()
            extras.putString("audioId", audioId)
            msg.data = extras
            try {
                state.serviceMessenger!!.send(msg)
            } catch (e1: RemoteException) {
                Log.e("logging_audio", "RemoteException in stopSpecificAudio: $e1")
            } catch (e2: NullPointerException) {
                Log.e("logging_audio", "audioServiceMessenger is null in stopSpecificAudio: $e2")
            }
        }
    }

    /**
     * Progress reaches the playlist sheet only while it is attached to a fragment manager;
     * otherwise it is dropped.
     */
    fun updateDownloadData(
        audioUiHelperPartner: AudioHost,
        audioDownloadData: AudioDownloadInfo
    ) {
        val state = audioUiHelperPartner.audioSessionState
        if (state.playlistSheet != null && state.playlistSheet!!.isAdded) {
            state.playlistSheet!!.updateDownloadProgress(audioDownloadData)
        }
    }

    /**
     * Places the mini bar. x is the screen width minus 1.3 times the rounded side margin, e.g.
     * width 1080 and margin 40 gives 1080 − 52 = 1028. That resting x is stored in touchSlop,
     * which snapBack returns to and swipe alpha is measured against. y is just below the screen
     * while the bottom sheet is attached, a one-time slide-in after startAudio with fromService
     * true, or the resting height otherwise.
     */
    fun updateBarPosition(activity: AppCompatActivity) {
        val layoutBarAudio = activity.findViewById<View>(R.id.layout_bar_audio)
        if (layoutBarAudio != null) {
            // A GONE bar is left untouched; setCurrentAudio makes the bar visible before calling
            // this, so the position is applied there.
            if (layoutBarAudio.visibility == View.GONE) return
            val width = ScreenUtils.getScreenWidth(activity)
            val sideMargin =
                activity.resources.getDimension(R.dimen.margin_side)
            val intSideMargin = sideMargin.roundToInt()
            val state = (activity as AudioHost).audioSessionState
            state.touchSlop = width - (intSideMargin * 1.3f).roundToInt()
            layoutBarAudio.x = state.touchSlop.toFloat()
            if (state.bottomSheet != null && state.bottomSheet!!.isAdded) {
                layoutBarAudio.y = (ScreenUtils.getScreenHeight(
                    activity
                ) + 100).toFloat()
            } else if (state.isDragging) {
                // Clearing the flag first makes the slide-in happen once per start; slideUp
                // animates from screen height + 100 regardless of the y set here.
                state.isDragging = false
                layoutBarAudio.y = (computeAvailableHeight(
                    activity
                ) + 100).toFloat()
                slideUp(activity)
            } else {
                layoutBarAudio.y = computeAvailableHeight(activity)
                    .toFloat()
            }
        }
    }

    /**
     * Resting y of the bar: screen height minus bottom navigation height, bottom inset, half the
     * bar height and half the side margin, each rounded separately. E.g. 2000 − 150 − 60 − 60 − 20
     * = 1710 for a 120 px bar and a 40 px margin.
     */
    private fun computeAvailableHeight(context: Context): Int {
        val pixelHeight = ScreenUtils.getScreenHeight(context)
        val bottomNavHeight =
            context.resources.getDimension(R.dimen.bottom_navigation_height).roundToInt()
        val audioBarHeight =
            (context.resources.getDimension(R.dimen.audio_bar_height) * 0.5f).roundToInt()
        val bottomMargin =
            (context.resources.getDimension(R.dimen.margin_side) * 0.5f).roundToInt()
        val bottomInset = getBottomInset(context)
        return pixelHeight - bottomNavHeight - bottomInset - audioBarHeight - bottomMargin
    }

    /**
     * Uses the status bar height as the bottom offset on phone layouts and 0 on tablet layouts.
     */
    private fun getBottomInset(context: Context): Int {
        return if (AppInfo.isTabletLayout()) 0 else ScreenUtils.getStatusBarHeight(context)
    }

    /**
     * Animates the bar's y from 100 px below the screen up to its resting height over 300 ms with
     * an overshoot. It does nothing unless the bar is VISIBLE.
     */
    private fun slideUp(activity: AppCompatActivity) {
        val layoutBarAudio = activity.findViewById<RelativeLayout>(R.id.layout_bar_audio)
        if (layoutBarAudio.visibility != View.VISIBLE) return
        val values = PropertyValuesHolder.ofInt(
            "y",
            ScreenUtils.getScreenHeight(activity) + 100,
            computeAvailableHeight(activity)
        )
        val state = (activity as AudioHost).audioSessionState
        state.pulseAnimator = ValueAnimator.ofPropertyValuesHolder(values)
        state.pulseAnimator?.interpolator = OvershootInterpolator()
        // The listener reaches the session state only through this weak reference, and on end it
        // clears isExpanded and pulseAnimator if the state is still reachable.
        val weakAnimator = WeakReference(state)
        state.pulseAnimator?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                weakAnimator.get()?.isExpanded = false
                weakAnimator.get()?.pulseAnimator = null
            }
        })
        state.pulseAnimator?.addUpdateListener { valueAnimator ->
            layoutBarAudio.y = (valueAnimator.getAnimatedValue("y") as Int).toFloat()
        }
        // isExpanded blocks the touch listener while the slide runs. Because cancel() on a
        // ValueAnimator also fires onAnimationEnd, cancelAnimations releases the flag too.
        state.isExpanded = true
        state.pulseAnimator?.duration = 300L
        state.pulseAnimator?.start()
    }

    /**
     * Acts only when the service runs and this host is bound. unregisterClient must run first
     * because it sends through serviceMessenger, which is nulled right after unbinding.
     * serviceConnection is non-null here because binding goes through bindAudioService, which
     * creates it. Afterwards the bar is hidden and an attached playlist sheet is dismissed.
     */
    fun unbindAudioService(activity: AppCompatActivity) {
        val state = (activity as AudioHost).audioSessionState
        if (AudioService.isRunning() && state.isBound) {
            unregisterClient(activity)
            activity.unbindService(state.serviceConnection!!)
            state.isBound = false
            state.serviceMessenger = null
            hideAudioBar(activity)
            if (state.playlistSheet != null && state.playlistSheet!!.isAdded) {
                state.playlistSheet!!.dismiss()
            }
        }
    }

    /**
     * Sends code 107 with the same client messenger that registerClient sent. The stored client
     * messenger is cleared even if the message could not be delivered.
     */
    fun unregisterClient(audioUiHelperPartner: AudioHost) {
        val state = audioUiHelperPartner.audioSessionState
        val msg = Message.obtain(null, 107)
        msg.replyTo = state.clientMessenger
        try {
            state.serviceMessenger!!.send(msg)
        } catch (e1: RemoteException) {
            Log.e("logging_audio", "RemoteException in unregisterClientFromService: $e1")
        } catch (e2: NullPointerException) {
            Log.e(
                "logging_audio",
                "audioServiceMessenger is null in unregisterClientFromService: $e2"
            )
        }
        state.clientMessenger = null
    }

    /**
     * Clearing clientData also makes showBottomSheet refuse to open until setCurrentAudio supplies
     * new data. The bar loses its play image, touch listener and pending cover load, and gets the
     * dummy cover. An attached bottom sheet is reset to zero progress, a default play state and
     * default speed.
     */
    fun hideAudioBar(activity: AppCompatActivity) {
        val state = (activity as AudioHost).audioSessionState
        state.clientData = null
        val layoutBarAudio = activity.findViewById<RelativeLayout>(R.id.layout_bar_audio)
        if (layoutBarAudio != null) {
            val imageView = layoutBarAudio.findViewById<ImageView>(R.id.image_audio_playbutton)
            if (imageView != null) imageView.setImageDrawable(null)
            layoutBarAudio.visibility = View.GONE
            layoutBarAudio.setOnTouchListener(null)
            AudioCoverCachingLoader.cancel()
            val coverView = layoutBarAudio.findViewById<ImageView>(R.id.audio_player_cover_image_audio_bar)
            ImageUtils.setImageIfChanged(
                coverView,
                R.drawable.dummy,
                activity
            )
        }
        if (state.bottomSheet != null && state.bottomSheet!!.isAdded) {
            state.bottomSheet!!.updateProgress(0)
            state.bottomSheet!!.setAudioPlayState(AudioPlaybackState())
            state.bottomSheet!!.setPlaybackSpeed(PlaybackSpeed.DEFAULT)
        }
    }

    /**
     * The activity is held weakly because the listener lives as long as the view. initialX keeps
     * the bar's x and audioBarTouchStartX the finger's raw x from the last ACTION_DOWN; MOVE and
     * UP measure against both. onTouch returns false for every event.
     */
    private fun attachTouchListener(
        weakActivity: WeakReference<AppCompatActivity>,
        layoutBarAudio: View
    ) {
        layoutBarAudio.setOnTouchListener(object : View.OnTouchListener {
            private var initialX = 0
            private var audioBarTouchStartX = 0f

            override fun onTouch(view: View, event: MotionEvent): Boolean {
                // Once the activity is gone, events are ignored.
                val activity = weakActivity.get() ?: return false
                val host = activity as AudioHost
                val state = host.audioSessionState

                // Ignore gestures while a bar animation is running
                if (state.isExpanded) return false

                when (event.action) {
                    // Each gesture starts with an emptied tracker and records the bar and finger
                    // start positions.
                    MotionEvent.ACTION_DOWN -> {
                        resetVelocityTracker(host)
                        state.velocityTracker?.addMovement(event)
                        initialX = layoutBarAudio.x.roundToInt()
                        audioBarTouchStartX = event.rawX
                    }

                    // A tap is less than 10 px of horizontal finger travel and opens the bottom
                    // sheet via slideDown. Otherwise a fast fling swipes the bar out in the
                    // finger's direction, e.g. start 500 and end 300 is a left swipe.
                    // computeSwipeResult runs for every UP and consumes the tracker. A slow result
                    // restores full alpha and snaps x back, which also happens after a slow tap
                    // alongside the vertical slideDown.
                    MotionEvent.ACTION_UP -> {
                        val currentX = event.rawX
                        val swipeLeft = currentX < audioBarTouchStartX
                        val tapDetected =
                            abs(audioBarTouchStartX - currentX) < 10f
                        val swipeResult = computeSwipeResult(host)

                        if (tapDetected) slideDown(weakActivity)
                        else if (swipeResult == SwipeResult.TRUE) swipeOut(
                            weakActivity,
                            swipeLeft
                        )

                        if (swipeResult == SwipeResult.FALSE) {
                            layoutBarAudio.alpha = 1f
                            snapBack(activity)
                        }
                    }

                    // The bar follows the finger only after it has moved more than 10 px from
                    // initialX, which filters jitter. Alpha fades with distance: initialX 1028 and
                    // a 200 px drag left gives newX 828 and alpha about 0.81.
                    MotionEvent.ACTION_MOVE -> {
                        state.velocityTracker?.addMovement(event)
                        val newX = initialX + (event.rawX - audioBarTouchStartX).toInt()
                        if (abs((initialX - newX).toFloat()) > 10f) {
                            layoutBarAudio.x = newX.toFloat()
                            layoutBarAudio.alpha = alphaRatio(initialX.toFloat(), newX.toFloat())
                        }
                    }
                }
                return false
            }
        })
    }

    /**
     * Reuses the tracker with clear() when one exists, otherwise obtains a new one.
     * computeSwipeResult recycles and nulls it at every UP, so a new one is normally obtained per
     * gesture.
     */
    private fun resetVelocityTracker(activity: AudioHost) {
        val tracker = activity.audioSessionState.velocityTracker
        if (tracker == null) {
            activity.audioSessionState.velocityTracker = VelocityTracker.obtain()
        } else {
            tracker.clear()
        }
    }

    /**
     * Places the hint view just above the bottom navigation when asked to show it or when it is
     * already visible. E.g. 2000 − 120 bar − 150 nav − 60 inset = y 1670. Showing also fades it in
     * over 1200 ms and schedules the automatic fade-out.
     */
    fun showAudioBar(activity: AppCompatActivity, shouldShow: Boolean) {
        val layoutBarAudio = activity.findViewById<View>(R.id.layout_audio_bar_hint)
        layoutBarAudio?.let {
            if (shouldShow || it.visibility == View.VISIBLE) {
                val density = activity.resources.getDimension(R.dimen.audio_bar_height)
                val intBarHeight = density.roundToInt()
                val intBottomNavHeight =
                    activity.resources.getDimension(R.dimen.bottom_navigation_height).roundToInt()
                it.y = (ScreenUtils.getScreenHeight(activity) -
                        intBarHeight - intBottomNavHeight - getBottomInset(activity)).toFloat()
            }
            if (shouldShow) {
                it.visibility = View.VISIBLE
                val fadeIn: Animation = AlphaAnimation(0f, 1f)
                fadeIn.duration = 1200L
                it.startAnimation(fadeIn)
                scheduleAutoHide(activity)
            }
        }
    }

    /**
     * Only while the service runs. If neither the mini bar is visible nor the bottom sheet
     * attached, the old binding is dropped first (unbindAudioService acts only when bound), then
     * the host binds again with its stored or a new connection.
     */
    fun rebindIfRunning(activity: AppCompatActivity) {
        if (AudioService.isRunning()) {
            val layoutBarAudio = activity.findViewById<RelativeLayout>(R.id.layout_bar_audio)
            val bottomSheet = (activity as AudioHost).audioSessionState.bottomSheet
            if ((layoutBarAudio == null || layoutBarAudio.visibility != View.VISIBLE) &&
                (bottomSheet == null || !bottomSheet.isAdded)) {
                unbindAudioService(activity)
            }
            Log.d("logging_audio", "bindToRunningAudioService")
            bindAudioService(activity)
        }
    }

    /**
     * Sends code 101 with no payload and no bound check; failures are only logged.
     */
    fun pauseAudio(audioUiHelperPartner: AudioHost) {
        val msg = Message.obtain(null, 101)
        try {
            audioUiHelperPartner.audioSessionState.serviceMessenger!!.send(msg)
        } catch (e1: RemoteException) {
            Log.e("logging_audio", "RemoteException in pauseAudio: $e1")
        } catch (e2: NullPointerException) {
            Log.e("logging_audio", "audioServiceMessenger is null in pauseAudio: $e2")
        }
    }

    /**
     * When bound to a running service, sends code 102 and returns. Otherwise a coroutine tied to
     * the activity lifecycle reads the stored request.
     */
    fun resumeAudio(activity: AppCompatActivity) {
        val state = (activity as AudioHost).audioSessionState
        if (state.isBound && AudioService.isRunning()) {
            val msg = Message.obtain(null, 102)
            try {
                state.serviceMessenger!!.send(msg)
            } catch (e1: RemoteException) {
                Log.e("logging_audio", "RemoteException in resumeAudio: $e1")
            } catch (e2: NullPointerException) {
                Log.e("logging_audio", "audioServiceMessenger is null in resumeAudio: $e2")
            }
            return
        }
        // No bound service: restart with the stored request, or close the sheet if there is none
        activity.lifecycleScope.launch {
            val audioRequest = AudioServiceRepository.loadAudioRequest()
            if (audioRequest != null) {
                // fromService is false, so the bar appears at its resting height without the
                // slide-in animation.
                startAudio(activity, audioRequest, false)
            } else if (state.bottomSheet != null && state.bottomSheet!!.isAdded) {
                state.bottomSheet!!.dismiss()
            }
        }
    }

    /**
     * The speed is sent as its enum ordinal in arg1 of a code 110 message, so reordering the
     * PlaybackSpeed constants changes the value the service receives.
     */
    fun setPlaybackSpeed(audioUiHelperPartner: AudioHost, playbackSpeed: PlaybackSpeed) {
        val msg = Message.obtain(null, 110)
        msg.arg1 = playbackSpeed.ordinal
        try {
            audioUiHelperPartner.audioSessionState.serviceMessenger!!.send(msg)
        } catch (e1: RemoteException) {
            Log.e("logging_audio", "RemoteException in setPlaybackSpeed: $e1")
        } catch (e2: NullPointerException) {
            Log.e("logging_audio", "audioServiceMessenger is null in setPlaybackSpeed: $e2")
        }
    }

    /**
     * Stores the data even when null. An attached bottom sheet gets non-null data and then asks
     * the service for play state and speed, so the replies complete it. The mini bar, if the
     * layout has one, is reset, made visible, positioned and given a new touch listener. The first
     * time ShowBarKey is still false, the hint is shown once.
     */
    fun setCurrentAudio(
        activity: AppCompatActivity,
        currentAudioClientData: AudioClientData?
    ) {
        val state = (activity as AudioHost).audioSessionState
        state.clientData = currentAudioClientData
        if (state.bottomSheet != null &&
            state.bottomSheet!!.isAdded && currentAudioClientData != null) {
            state.bottomSheet!!.setAudioClientData(
                currentAudioClientData
            )
            requestPlayState(activity)
            requestPlaybackSpeed(activity)
        }
        val layoutBarAudio = activity.findViewById<RelativeLayout>(R.id.layout_bar_audio)
        if (layoutBarAudio != null) {
            // Clears a leftover animation flag so the touch listener attached below is not blocked
            // from the start.
            activity.audioSessionState.isExpanded = false
            layoutBarAudio.alpha = 1f
            layoutBarAudio.visibility = View.VISIBLE
            AudioCoverCachingLoader.showCover(
                layoutBarAudio.findViewById(R.id.audio_player_cover_image_audio_bar),
                R.drawable.dummy,
                activity
            )
            // Must follow the visibility change, because updateBarPosition skips a GONE bar.
            updateBarPosition(activity)
            attachTouchListener(
                WeakReference(activity),
                layoutBarAudio
            )
            // The flag is written before the hint is shown, so the hint appears at most once per
            // stored preference value, even across later calls.
            activity.lifecycleScope.launch {
                val showBar = MainApplication.getInstance().dataStoreManager.getBoolean(
                    PreferenceKeys.ShowBarKey,
                    false,
                    activity
                )
                if (!showBar) {
                    MainApplication.getInstance().dataStoreManager.putBoolean(
                        PreferenceKeys.ShowBarKey,
                        true,
                        activity
                    )
                    showAudioBar(activity, true)
                }
            }
        }
    }


    /**
     * Sends code 120 with no payload; failures are only logged.
     */
    fun requestPreparingState(audioUiHelperPartner: AudioHost) {
        val msg = Message.obtain(null, 120)
        try {
            audioUiHelperPartner.audioSessionState.serviceMessenger!!.send(msg)
        } catch (e1: RemoteException) {
            Log.e("logging_audio", "RemoteException in requestCurrentIsPreparingState: $e1")
        } catch (e2: NullPointerException) {
            Log.e(
                "logging_audio",
                "audioServiceMessenger is null in requestCurrentIsPreparingState: $e2"
            )
        }
    }

    /**
     * Reloads the bar cover and asks the bottom sheet to refresh its chapter text. The sheet is
     * used whenever referenced, without an isAdded check.
     */
    fun refreshPlayerView(activity: AppCompatActivity) {
        val layoutBarAudio = activity.findViewById<RelativeLayout>(R.id.layout_bar_audio)
        if (layoutBarAudio != null) {
            AudioCoverCachingLoader
                .showCover(
                    layoutBarAudio.findViewById(R.id.audio_player_cover_image_audio_bar),
                    R.drawable.dummy,
                    activity
                )
        }
        val state = (activity as AudioHost).audioSessionState
        if (state.bottomSheet != null) state.bottomSheet!!.updateChapterText()
    }

    /**
     * Reloads the playlist only while the sheet is attached.
     */
    fun refreshPlaylistSheet(audioUiHelperPartner: AudioHost) {
        val state = audioUiHelperPartner.audioSessionState
        if (state.playlistSheet != null && state.playlistSheet!!.isAdded) {
            state.playlistSheet!!.reloadPlaylist()
        }
    }

    /**
     * Returns the bar's x to the resting x in touchSlop over 250 ms with an overshoot. This
     * animator is not stored in the session state, so cancelAnimations does not stop it and it
     * does not set isExpanded.
     */
    private fun snapBack(activity: AppCompatActivity) {
        val layoutBarAudio = activity.findViewById<RelativeLayout>(R.id.layout_bar_audio)
        val state = (activity as AudioHost).audioSessionState
        val snapBack = ValueAnimator.ofPropertyValuesHolder(
            PropertyValuesHolder.ofInt(
                "x",
                layoutBarAudio.x.toInt(),
                state.touchSlop
            )
        )
        snapBack.interpolator = OvershootInterpolator()
        snapBack.addUpdateListener { valueAnimator ->
            layoutBarAudio.x =
                (valueAnimator.getAnimatedValue("x") as Int).toFloat()
        }
        snapBack.duration = 250L
        snapBack.start()
    }

    /**
     * Alpha is the smaller position divided by the larger, clamped to 0.1..1, so the bar never
     * fully disappears mid-drag. E.g. positions 1028 and 1528 give 0.67. A larger value of exactly
     * 0 returns 0 to avoid dividing by zero.
     */
    private fun alphaRatio(initialX: Float, newX: Float): Float {
        val minPos = minOf(initialX, newX)
        val maxPos = maxOf(initialX, newX)
        if (maxPos == 0f) return 0f
        val alpha = abs(minPos / maxPos)
        return max(
            0.1f,
            Math.min(1f, alpha)
        )
    }

    /**
     * Measures horizontal velocity in pixels per second, since units are per 1000 ms. More than
     * 200 px/s in either direction counts as a swipe. The tracker is recycled and cleared here, so
     * a second call without a new ACTION_DOWN returns ERROR.
     */
    private fun computeSwipeResult(activity: AudioHost): SwipeResult {
        val velocityTracker = activity.audioSessionState.velocityTracker
            ?: return SwipeResult.ERROR
        velocityTracker.computeCurrentVelocity(1000)
        val velocity = velocityTracker.xVelocity
        velocityTracker.recycle()
        activity.audioSessionState.velocityTracker = null
        return if (abs(velocity) > 200f) SwipeResult.TRUE else SwipeResult.FALSE
    }

    /**
     * Called synchronously from onTouch right after the activity was read from the same reference,
     * so the !! finds it alive. Slides the bar to x −1000 or 1000 past the resting x over 150 ms
     * with acceleration. When the animation ends, the bar is cleared and hidden. The service is
     * then asked to stop if the activity is still alive and not finishing.
     */
    private fun swipeOut(weakActivity: WeakReference<AppCompatActivity>, left: Boolean) {
        val activity = weakActivity.get()!!
        val state = (activity as AudioHost).audioSessionState
        val layoutBarAudio = activity.findViewById<RelativeLayout>(R.id.layout_bar_audio)
        val swipeOut = ValueAnimator.ofPropertyValuesHolder(
            PropertyValuesHolder.ofInt(
                "x",
                layoutBarAudio.x.toInt(),
                if (left) -1000 else state.touchSlop + 1000
            )
        )
        // Stored so cancelAnimations can cancel it; cancel() also fires onAnimationEnd, so the end
        // actions below, including the stop request, still run.
        state.fadeAnimator = swipeOut
        state.fadeAnimator?.interpolator = AccelerateInterpolator()
        state.fadeAnimator?.addUpdateListener { valueAnimator ->
            setXAndAlphaFromAnimator(layoutBarAudio, state, valueAnimator)
        }
        state.fadeAnimator?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                layoutBarAudio.findViewById<View>(R.id.image_audio_playbutton)?.let {
                    (it as ImageView).setImageDrawable(
                        null
                    )
                }
                AudioCoverCachingLoader.cancel()
                val coverView = layoutBarAudio.findViewById<ImageView>(R.id.audio_player_cover_image_audio_bar)
                ImageUtils.setImageIfChanged(
                    coverView,
                    R.drawable.dummy,
                    activity
                )
                layoutBarAudio.visibility = View.GONE
                state.isExpanded = false
                state.fadeAnimator = null
                val currentActivity = weakActivity.get()
                if (currentActivity != null && !currentActivity.isFinishing) {
                    requestAudioServiceStop(currentActivity as AudioHost)
                }
            }
        })
        state.isExpanded = true
        state.fadeAnimator?.duration = 150L
        state.fadeAnimator?.start()
    }

    /**
     * Alpha is measured against the resting x, so the bar fades as it moves away from where it
     * rests.
     */
    private fun setXAndAlphaFromAnimator(
        layoutBarAudio: RelativeLayout,
        state: AudioSessionState,
        valueAnimator: ValueAnimator
    ) {
        val xValue = (valueAnimator.getAnimatedValue("x") as Int).toFloat()
        layoutBarAudio.x = xValue
        layoutBarAudio.alpha = alphaRatio(state.touchSlop.toFloat(), xValue)
    }

    /**
     * A tap moves the bar's y to 100 px below the screen over 200 ms. When the animation ends and
     * the activity is still alive, the animation flags are cleared. If the activity is also not
     * finishing, the bottom sheet opens.
     */
    private fun slideDown(weakActivity: WeakReference<AppCompatActivity>) {
        val activity = weakActivity.get()!!
        val state = (activity as AudioHost).audioSessionState
        val layoutBarAudio = activity.findViewById<RelativeLayout>(R.id.layout_bar_audio)
        val values = PropertyValuesHolder.ofInt(
            "y",
            layoutBarAudio.y.toInt(),
            ScreenUtils.getScreenHeight(activity) + 100
        )
        val fadeOut = ValueAnimator.ofPropertyValuesHolder(values)
        state.slideAnimator = fadeOut
        state.slideAnimator?.interpolator = AccelerateInterpolator()
        state.slideAnimator?.addUpdateListener { valueAnimator ->
            setYFromAnimator(layoutBarAudio, valueAnimator)
        }
        state.slideAnimator?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                val currentActivity = weakActivity.get()
                if (currentActivity != null) {
                    val currentState = (currentActivity as AudioHost).audioSessionState
                    currentState.isExpanded = false
                    currentState.slideAnimator = null
                    if (!currentActivity.isFinishing) showBottomSheet(currentActivity)
                }
            }
        })
        state.isExpanded = true
        state.slideAnimator?.duration = 200L
        state.slideAnimator?.start()
    }

    private fun setYFromAnimator(
        layoutBarAudio: RelativeLayout,
        valueAnimator: ValueAnimator
    ) {
        layoutBarAudio.y =
            (valueAnimator.getAnimatedValue("y") as Int).toFloat()
    }

    /**
     * Without client data there is nothing to show; hideAudioBar clears it. A new sheet is built
     * every time, so the host must also implement AudioActivityHost. After it is shown, play
     * state, speed and position are requested so the replies fill it.
     */
    private fun showBottomSheet(activity: AppCompatActivity) {
        val state = (activity as AudioHost).audioSessionState
        if (state.clientData == null) {
            return
        }
        state.bottomSheet = AudioBottomSheetDialog(
            activity as AudioActivityHost,
            state.clientData!!
        )
        state.bottomSheet!!.show(
            activity.supportFragmentManager,
            "audioBottomSheet"
        )
        requestPlayState(activity)
        requestPlaybackSpeed(activity)
        requestCurrentPosition(activity)
    }

    /**
     * The bottom sheet gets only the position value and the playlist sheet the whole data, each
     * only while attached. Null data is logged and ignored.
     */
    fun updateCurrentPosition(
        audioUiHelperPartner: AudioHost,
        audioPositionData: AudioPositionData?
    ) {
        val state = audioUiHelperPartner.audioSessionState
        if (audioPositionData != null) {
            if (state.bottomSheet != null && state.bottomSheet!!.isAdded) {
                state.bottomSheet!!.updateProgress(audioPositionData.position)
            }
            if (state.playlistSheet != null && state.playlistSheet!!.isAdded) {
                state.playlistSheet!!.updatePlaybackPosition(audioPositionData)
            }
        } else {
            Log.e(
                "logging_audio",
                "Skipping updateCurrentPosition because audioPositionData is null."
            )
        }
    }

    /**
     * Passes the speed, even null, to a referenced bottom sheet without checking isAdded.
     */
    fun updatePlaybackSpeed(audioUiHelperPartner: AudioHost, playbackSpeed: PlaybackSpeed?) {
        if (audioUiHelperPartner.audioSessionState.bottomSheet != null)
            audioUiHelperPartner.audioSessionState.bottomSheet!!.setPlaybackSpeed(playbackSpeed)
    }

    /**
     * Builds a new playlist sheet on every call and replaces the stored reference; the host must
     * implement AudioPlaylistDialogPartner for the cast to succeed.
     */
    fun showPlaylistSheet(activity: AppCompatActivity) {
        val state = (activity as AudioHost).audioSessionState
        state.playlistSheet = AudioPlaylistBottomSheetDialog(
            activity as AudioPlaylistDialogPartner
        )
        state.playlistSheet!!.show(
            activity.supportFragmentManager,
            "audioPlaylistBottomSheet"
        )
    }

    /**
     * Forwards the state to whichever sheets are referenced, then updates the bar's button image.
     * An OutOfMemoryError while loading the drawable falls back to a fallback drawable and then to
     * a transparent one.
     */
    fun updatePlayState(activity: AppCompatActivity, audioPlayState: AudioPlaybackState) {
        val state = (activity as AudioHost).audioSessionState
        if (state.bottomSheet != null)
            state.bottomSheet!!.setAudioPlayState(audioPlayState)
        if (state.playlistSheet != null)
            state.playlistSheet!!.updatePlayState(audioPlayState)
        val layoutBarAudio = activity.findViewById<RelativeLayout>(R.id.layout_bar_audio)
        if (layoutBarAudio != null) {
            val imageView = layoutBarAudio.findViewById<ImageView>(R.id.image_audio_playbutton)
            try {
                imageView.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        activity.getResources(),
                        R.drawable.baseline_pause_black_24,
                        activity.getTheme()
                    )
                )
            } catch (e: OutOfMemoryError) {
                try {
                    ImageUtils.setImageIfChanged(
                        imageView, R.drawable.audio_playbutton_fallback,
                        MainApplication.getInstance()
                    )
                } catch (ignored: OutOfMemoryError) {
                    ImageUtils.setImageIfChanged(
                        imageView, R.drawable.transparent_black_24,
                        MainApplication.getInstance()
                    )
                }
            }
            // Only a position value of exactly 1 starts the button animation; any other value
            // stops it.
            if (audioPlayState.position == 1) {
                AnimationHelper.INSTANCE.startAnimation(imageView)
            } else {
                AnimationHelper.INSTANCE.stopAnimation(imageView, false)
            }
        }
    }

    /**
     * Every command sender reads this messenger; null makes their sends fail into the logged
     * NullPointerException path.
     */
    fun setServiceMessenger(audioUiHelperPartner: AudioHost, messenger: Messenger?) {
        audioUiHelperPartner.audioSessionState.serviceMessenger = messenger
    }

    /**
     * startAudio, resumeAudio and unbindAudioService read this flag to choose between messaging,
     * restarting and unbinding.
     */
    fun setConnected(audioUiHelperPartner: AudioHost, connected: Boolean) {
        audioUiHelperPartner.audioSessionState.isBound = connected
    }

    /**
     * Sends code 115 with no payload; the answer is expected through the client messenger.
     */
    fun requestCurrentPosition(audioUiHelperPartner: AudioHost) {
        val msg = Message.obtain(null, 115)
        try {
            audioUiHelperPartner.audioSessionState.serviceMessenger!!.send(msg)
        } catch (e1: RemoteException) {
            Log.e("logging_audio", "RemoteException in requestCurrentPosition: $e1")
        } catch (e2: NullPointerException) {
            Log.e(
                "logging_audio",
                "audioServiceMessenger is null in requestCurrentPosition: $e2"
            )
        }
    }

    /**
     * Sends code 111 with no payload; failures are only logged.
     */
    private fun requestPlaybackSpeed(activity: AudioHost) {
        val msg = Message.obtain(null, 111)
        try {
            activity.audioSessionState.serviceMessenger!!.send(msg)
        } catch (e1: RemoteException) {
            Log.e("logging_audio", "RemoteException in requestPlaybackSpeed: $e1")
        } catch (e2: NullPointerException) {
            Log.e("logging_audio", "audioServiceMessenger is null in requestPlaybackSpeed: $e2")
        }
    }

    /**
     * Sends code 109 with no payload; failures are only logged.
     */
    fun requestPlayState(audioUiHelperPartner: AudioHost) {
        val msg = Message.obtain(null, 109)
        try {
            audioUiHelperPartner.audioSessionState.serviceMessenger!!.send(msg)
        } catch (e1: RemoteException) {
            Log.e("logging_audio", "RemoteException in requestAudioPlayState: $e1")
        } catch (e2: NullPointerException) {
            Log.e(
                "logging_audio",
                "audioServiceMessenger is null in requestAudioPlayState: $e2"
            )
        }
    }

    /**
     * Sends code 105 with no payload; used only after the bar has been swiped out.
     */
    private fun requestAudioServiceStop(activity: AudioHost) {
        val msg = Message.obtain(null, 105)
        try {
            activity.audioSessionState.serviceMessenger!!.send(msg)
        } catch (e1: RemoteException) {
            Log.e("logging_audio", "RemoteException in requestAudioServiceStop: $e1")
        } catch (e2: NullPointerException) {
            Log.e(
                "logging_audio",
                "audioServiceMessenger is null in requestAudioServiceStop: $e2"
            )
        }
    }

    /**
     * Cancels any pending timer first so only one auto-hide is scheduled. The delay of 6200 ms
     * starts with the 1200 ms fade-in, so the hint stays fully visible for about 5 s before
     * fading.
     */
    private fun scheduleAutoHide(activity: AppCompatActivity) {
        cancelAutoHide(activity)
        val weakActivity = WeakReference(activity)
        val state = (activity as AudioHost).audioSessionState
        val timer = Timer()
        state.progressTimer = timer
        timer.schedule(object : TimerTask() {
            override fun run() {
                // One-shot task: the timer's thread ends once it has run.
                timer.cancel()
                val currentActivity = weakActivity.get()
                if (currentActivity != null && !currentActivity.isFinishing) {
                    // TimerTask runs on the timer's own thread, so the view work is moved to the
                    // UI thread, and skipped if the activity is gone or finishing.
                    currentActivity.runOnUiThread { fadeOutBar(weakActivity) }
                }
            }
        }, 6200L)
    }

    /**
     * Stops a pending auto-hide and drops the timer reference; safe to call when none is
     * scheduled.
     */
    fun cancelAutoHide(activity: AppCompatActivity) {
        val state = (activity as AudioHost).audioSessionState
        if (state.progressTimer != null) state.progressTimer!!.cancel()
        state.progressTimer = null
    }

    /**
     * Fades the hint out over 1200 ms. On end it looks the view up again through the weak
     * reference and sets it GONE, so a destroyed activity is simply skipped.
     */
    private fun fadeOutBar(weakActivity: WeakReference<AppCompatActivity>) {
        val activity = weakActivity.get()
        if (activity != null) {
            val layoutBarAudio = activity.findViewById<View>(R.id.layout_audio_bar_hint)
            if (layoutBarAudio != null) {
                val audioBarOut: Animation = AlphaAnimation(1.0f, 0.0f)
                audioBarOut.duration = 1200L
                audioBarOut.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {
                        weakActivity.get()?.findViewById<View>(R.id.layout_audio_bar_hint)?.visibility =
                            View.GONE
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                })
                layoutBarAudio.startAnimation(audioBarOut)
            }
        }
    }

    /**
     * Cancels and forgets the three stored bar animators. Cancelling fires their end listeners,
     * which release isExpanded and, for a swipe-out, still request the service stop. snapBack is
     * not tracked and keeps running.
     */
    fun cancelAnimations(audioUiHelperPartner: AudioHost) {
        val state = audioUiHelperPartner.audioSessionState
        if (state.fadeAnimator != null) state.fadeAnimator!!.cancel()
        state.fadeAnimator = null
        if (state.slideAnimator != null) state.slideAnimator!!.cancel()
        state.slideAnimator = null
        if (state.pulseAnimator != null) state.pulseAnimator!!.cancel()
        state.pulseAnimator = null
    }

    /**
     * Creates the connection once per session state and reuses it, so unbindService later gets the
     * same object. BIND_AUTO_CREATE creates the service if it is not running.
     */
    private fun bindAudioService(activity: AppCompatActivity) {
        val state = (activity as AudioHost).audioSessionState
        if (state.serviceConnection == null) {
            state.serviceConnection = AudioServiceConnection(activity as AudioServiceCallback)
        }
        activity.bindService(
            Intent(activity, AppAudioService::class.java),
            state.serviceConnection!!,
            Context.BIND_AUTO_CREATE
        )
    }

    /**
     * Shown at most once: the stored flag is checked and set before the dialog is built, so it
     * counts as shown even if the dialog never appears. The built dialog is handed to
     * DialogStyler.
     */
    fun showIntroDialog(activity: AppCompatActivity) {
        activity.lifecycleScope.launch {
            val introShown = MainApplication.getInstance().dataStoreManager.getBoolean(
                PreferenceKeys.IntroHintKey,
                false,
                activity
            )
            if (introShown) return@launch
            MainApplication.getInstance().dataStoreManager.putBoolean(
                PreferenceKeys.IntroHintKey,
                true,
                activity
            )
            val dialog = MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.intro_android_auto_title))
                .setMessage(activity.getString(R.string.intro_android_auto_message))
                .setCancelable(true)
                .setPositiveButton(activity.getString(R.string.intro_android_auto_ok), null)
                .create()
            DialogStyler.INSTANCE.styleDialog(dialog)
        }
    }

    /**
     * Dropping the reference makes the updaters skip the old sheet. slideUp then animates the bar
     * back in, but only if it is still VISIBLE.
     */
    fun resetBottomSheet(activity: AppCompatActivity) {
        val state = (activity as AudioHost).audioSessionState
        state.bottomSheet =
            null
        slideUp(activity)
    }
}
