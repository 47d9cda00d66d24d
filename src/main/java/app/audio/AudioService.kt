/*
 * Runs audio playback as a media browser service around a single MediaPlayer, and keeps a
 * MediaSessionCompat, notifications, audio focus and a Wi-Fi lock in step with that player. Player
 * callbacks, session callbacks, focus changes and start commands are not handled where they
 * arrive. They are posted as message codes to serviceHandler, which runs on a HandlerThread
 * created in onCreate. A request goes through init, which configures or resets the player, and
 * then startPlayer, which calls prepareAsync under a 20-second timeout; once prepared, playback
 * either seeks to a saved position or starts directly. The static running flag is checked at most
 * entry points so that late callbacks and posted runnables do nothing after onDestroy. Subclasses
 * supply notifications, persistence, logging and the browse tree through the abstract members.
 */
package app.audio

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Messenger
import android.os.PowerManager
import android.os.Process
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.KeyEvent
import androidx.media.MediaBrowserServiceCompat
import app.auto.AutoBrowseTree
import app.auto.CallerValidator
import app.auto.RecentAudioStore
import app.context.ContextChecks
import app.playback.CoverListener
import app.playback.PlaybackSpeedProvider
import de.tordevo.android.app.spon.R.string as StringResources
import app.util2.AppInfo
import app.util2.ConnectivityCheck
import app.util2.CookieUtils
import app.util2.StringUtils
import java.io.IOException

/**
 * Implements the player, focus and cover listener interfaces itself, so each of those callbacks
 * only posts a message code to serviceHandler.
 */
abstract class AudioService : MediaBrowserServiceCompat(), MediaPlayer.OnPreparedListener,
    MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener,
    AudioManager.OnAudioFocusChangeListener, CoverListener {

    companion object {
        @Volatile
        private var running = false

        /**
         * Lets other components check whether an instance is alive without binding; it stays true
         * from onCreate until the first step of onDestroy.
         */
        fun isRunning(): Boolean = running
    }

    /**
     * The loaded request. init replaces it only when the new request has a non-empty url, and
     * onDestroy clears it. Many methods dereference it with !! after checking player, because init
     * always sets it before creating a player.
     */
    protected var audioRequest: AudioRequest? = null
        private set

    /**
     * True while a client is bound through the media browser intent action; while it is true,
     * stopService only pauses instead of stopping the service.
     */
    protected var isBrowserClientBound = false
        private set

    /**
     * Handler on the HandlerThread from onCreate. It is null before onCreate and after onDestroy,
     * so the code that posts to it checks for null first.
     */
    protected var serviceHandler: ServiceHandler? = null
        private set

    /**
     * Created on the first init that has a url and reused afterwards through reset; it is released
     * only in onDestroy.
     */
    protected var player: MediaPlayer? = null
        private set

    /**
     * True from just before prepareAsync in startPlayer until onPreparedOnHandlerThread, or until
     * stopService clears it.
     */
    protected var isPreparing = false
        private set

    /**
     * Most player calls here check this flag first, because MediaPlayer throws
     * IllegalStateException when queried in the wrong state; init clears it before reset and
     * onPreparedOnHandlerThread sets it.
     */
    protected var isPlayerPrepared = false
        private set

    /**
     * Mirrors the speed applied to the player. It is reloaded from storage after each preparation,
     * and its next() value is what the speed custom action requests.
     */
    protected var currentPlaybackSpeed: PlaybackSpeed = PlaybackSpeed.DEFAULT
        private set

    /**
     * Media id of the last browse, search or queue selection that had a url.
     */
    private var currentMediaId: String? = null

    protected var isStopping = false
        private set

    // set when a stop request arrives while a browser client is bound; the next play re-initialises
    private var reinitOnPlay = false

    /**
     * Created in onCreate and dropped in stopService, so onGetRoot rejects every caller after a
     * full stop until the service is created again.
     */
    private var callerValidator: CallerValidator? = null

    private var serviceLooper: Looper? = null

    private var handlerThread: HandlerThread? = null

    /**
     * Pending prepare timeout posted by startPlayer. The instance must be kept, because
     * removeCallbacks only removes the exact Runnable that was posted.
     */
    @Volatile
    private var prepareTimeoutRunnable: Runnable? = null

    /**
     * Created on the first bind that is not a browser bind; it wraps serviceHandler, so messages
     * from bound clients reach the same handler thread.
     */
    private var messenger: Messenger? = null

    /**
     * Makes the next updatePlaybackSessionState start from a fresh builder, which also re-adds the
     * custom actions. sendEmptyPlaybackState, refreshPlaybackSession and speed changes set it.
     */
    private var sessionNeedsUpdate = false

    /**
     * Records whether the last session update carried an error type; if so, the following update
     * rebuilds the builder so the old error message is not carried over.
     */
    private var hasSessionError = false

    private var audioFocusRequest: AudioFocusRequest? = null

    /**
     * Set on a transient focus loss so that a later AUDIOFOCUS_GAIN resumes playback; a permanent
     * loss pauses without changing it.
     */
    private var resumeOnFocusGain = false

    /**
     * Set when a cover change arrives before the player is prepared or while stopping;
     * onPreparedOnHandlerThread applies it later.
     */
    private var coverUpdatePending = false

    /**
     * Tracks whether startInitialPlayback has run for the current preparation. startPlayer clears
     * it, so only the first seek completion after preparing starts playback, not user seeks or the
     * rewind to 0 on completion.
     */
    private var initialPlaybackStarted = false

    private var mediaSession: MediaSessionCompat? = null

    private var metadataBuilder: MediaMetadataCompat.Builder? = null

    private var playbackStateBuilder: PlaybackStateCompat.Builder? = null

    /**
     * Custom actions accumulate on a builder, so this flag keeps them from being added twice; it
     * is reset whenever a builder is recreated.
     */
    private var customActionsAdded = false

    /**
     * Set when a playing player reports a near-zero speed; the 1500 ms loop in
     * sendPeriodicSessionState then retries the update.
     */
    private var deferredSessionUpdate = false

    private var wifiLock: WifiManager.WifiLock? = null

    /**
     * True when the current source needs no network, which makes acquireWifiLock do nothing until
     * the next startPlayer.
     */
    private var skipWifiLock = false

    /**
     * True only during the init call that play makes after a deferred stop, so
     * savePlaybackPosition skips a zero position and keeps the progress already stored.
     */
    private var isReinitializing = false

    /**
     * Last non-root parent a browser loaded; refreshMediaContent notifies it again.
     */
    @Volatile
    private var lastParentId: String? = null

    /**
     * Set when the first start-tab refresh is posted and never cleared here, so later
     * onLoadChildren calls do not start extra refresh chains.
     */
    private var isTabRefreshScheduled = false

    /**
     * Shared by all three message alternators, with -1 meaning nothing shown yet. Because it is
     * shared, switching from one error kind to another starts again with the primary message.
     */
    private var lastErrorMessageRes = -1

    /**
     * On Oreo and later, focus has to be abandoned with the same AudioFocusRequest that requested
     * it, so nothing happens if no request was ever built; older versions abandon by listener.
     */
    private fun abandonAudioFocus() {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (AppInfo.isOreoOrLater()) {
            val request = audioFocusRequest
            if (request != null) {
                audioManager.abandonAudioFocusRequest(request)
            }
            return
        }
        audioManager.abandonAudioFocus(this)
    }

    /**
     * Creates the lock once and acquires it only if it is not already held, because a
     * reference-counted lock acquired twice would need two releases. Errors are only logged, so
     * playback continues without the lock.
     */
    private fun acquireWifiLock() {
        if (!skipWifiLock) {
            try {
                if (wifiLock == null) {
                    Log.d("logging_audio", "creating wifiLock")
                    // Q and later use the low-latency mode; earlier versions use the
                    // high-performance mode.
                    val mode = if (AppInfo.isQOrLater()) {
                        WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                    } else {
                        WifiManager.WIFI_MODE_FULL_HIGH_PERF
                    }
                    val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    wifiLock = wifiManager.createWifiLock(mode, "audioServiceLock")
                }
                val lock = wifiLock
                if (lock != null && !lock.isHeld) {
                    Log.d("logging_audio", "acquiring wifiLock")
                    wifiLock!!.acquire()
                }
            } catch (e: Exception) {
                Log.e("logging_audio", "Exception creating or acquiring wifiLock: $e")
            }
        }
    }

    /**
     * Saves the position before stop and release, because the position cannot be read after
     * release. onAudioReleased is called only for requests that have an audioId.
     */
    private fun stopAndReleasePlayer() {
        if (player != null) {
            Log.d("logging_audio", "stopAndReleasePlayer")
            try {
                savePlaybackPosition(audioRequest)
                player!!.stop()
                player!!.release()
                if (audioRequest!!.audioId.isNotEmpty()) {
                    onAudioReleased()
                }
            } catch (e: IllegalStateException) {
                Log.d("logging_audio", "IllegalStateException during stopAndReleasePlayer")
            }
        }
    }

    /**
     * Example: a normal request with an audioId gets 3847 or 0x30, which is 3895; under a fatal
     * error it gets 3077 or 0x30, which is 3125.
     */
    private fun setPlaybackActions(builder: PlaybackStateCompat.Builder, errorType: PlaybackErrorType) {
        // 3847: stop, pause, play, seek, play/pause, play from media id and from search; 3077 drops pause, seek and play/pause
        var actions = if (errorType != PlaybackErrorType.FATAL_ERROR_NO_CONNECTION &&
            errorType != PlaybackErrorType.FATAL_ERROR_GENERAL
        ) {
            3847L
        } else {
            3077L
        }
        val request = audioRequest
        if (request != null && request.audioId.isNotEmpty()) {
            // skip to previous and skip to next
            actions = actions or 0x30L
        }
        builder.setActions(actions)
        // Custom actions are added once per builder, and the speed icon is read from the stored
        // speed at that moment. A changed icon therefore appears only after the builder is
        // recreated, which setPlaybackSpeed arranges through sessionNeedsUpdate.
        if (!customActionsAdded && errorType != PlaybackErrorType.FATAL_ERROR_NO_CONNECTION &&
            errorType != PlaybackErrorType.FATAL_ERROR_GENERAL
        ) {
            customActionsAdded = true
            builder.addCustomAction(
                PlaybackStateCompat.CustomAction.Builder(
                    "playback_session_action_rewind", getString(StringResources.rewind), rewindIconRes
                ).build()
            )
                .addCustomAction(
                    PlaybackStateCompat.CustomAction.Builder(
                        "playback_session_action_forward", getString(StringResources.forward), forwardIconRes
                    ).build()
                )
                .addCustomAction(
                    PlaybackStateCompat.CustomAction.Builder(
                        "playback_session_action_play_speed",
                        getString(StringResources.playbackSpeed),
                        speedProvider.getIcon(ContextChecks.loadPlaybackSpeed(this))
                    ).build()
                )
        }
    }

    /**
     * Pauses and abandons focus without touching notifications or the session; stopService, its
     * only caller, handles those itself.
     */
    private fun pausePlayer() {
        try {
            val currentPlayer = player
            if (currentPlayer != null && isPlayerPrepared && currentPlayer.isPlaying) {
                player!!.pause()
                abandonAudioFocus()
            }
        } catch (e: IllegalStateException) {
            Log.e("logging_audio", "IllegalStateException in pause() method: " + e.message)
        }
    }

    /**
     * Used by both the player and the focus request, so both declare media usage with speech
     * content.
     */
    private fun buildAudioAttributes(): AudioAttributes {
        return AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
    }

    /**
     * Positions are stored in whole seconds, so 125400 ms is saved as 125. Requests without an
     * audioId are stored by url through ContextChecks; the rest go to the subclass savePosition.
     */
    private fun savePlaybackPosition(request: AudioRequest?) {
        if (request != null) {
            try {
                val seconds = player!!.currentPosition / 1000
                // During reinitialisation, a player that reports 0, as it may after an error, must
                // not overwrite progress that is already stored.
                if (seconds <= 0 && isReinitializing) {
                    return
                }
                if (request.audioId.isEmpty()) {
                    ContextChecks.savePosition(request.url, seconds, applicationContext)
                    return
                }
                savePosition(request.audioId, seconds)
            } catch (e: IllegalStateException) {
                Log.e("logging_audio", "IllegalStateException getting current player position: " + e.message)
            }
        }
    }

    /**
     * Returns true only when a positive position was found and a seek was issued. That seek's
     * completion starts playback through onSeekCompleteOnHandlerThread, so the caller starts
     * playback itself only when this returns false.
     */
    private fun restoreSavedPosition(): Boolean {
        val position: Int? = if (audioRequest!!.audioId.isEmpty()) {
            ContextChecks.loadPosition(audioRequest!!.url, this)
        } else {
            findSavedPosition(audioRequest!!.audioId)
        }
        val restored: Boolean
        if (position != null && position > 0) {
            seekToPosition(position)
            restored = true
        } else {
            restored = false
        }
        // A missing position is logged only for audioId requests, since requests stored by url may
        // simply have none.
        if (position == null && audioRequest!!.audioId.isNotEmpty()) {
            Log.e("logging_audio", "Unable to find current position in DB for " + audioRequest!!.audioId)
        }
        return restored
    }

    // Alternates between the two general error messages on each call.
    private fun nextGeneralErrorMessage(): Int {
        // Example: with lastErrorMessageRes at -1, the first call returns generalErrorMessageRes,
        // the second returns the alternate, and the third returns the primary again.
        val messageRes = if (lastErrorMessageRes == generalErrorMessageRes) {
            generalErrorMessageAltRes
        } else {
            generalErrorMessageRes
        }
        lastErrorMessageRes = messageRes
        return messageRes
    }

    /**
     * Refreshes the start tab every 1800000 ms (30 minutes). The runnable clears that tab's cache,
     * notifies browsers and posts itself again with force, so the chain continues while the
     * service runs. Calls without force do not start a second chain.
     */
    private fun refreshMediaBrowserStartTabWithDelay(force: Boolean = false) {
        if (!running) {
            Log.e("logging_audio", "refreshMediaBrowserStartTabWithDelay: service is not running; ignoring")
            return
        }
        if (!isTabRefreshScheduled || force) {
            isTabRefreshScheduled = true
            serviceHandler?.postDelayed({
                if (running) {
                    browseTree.clearMediaItemsCache("tab_01")
                    notifyChildrenChanged("tab_01")
                    refreshMediaBrowserStartTabWithDelay(true)
                } else {
                    Log.e(
                        "logging_audio",
                        "refreshMediaBrowserStartTabWithDelay: service is not running; skipping start tab refresh"
                    )
                }
            }, 1800000L)
        }
    }

    /**
     * Rebuilds the session queue from the recent-audio store after that store changes.
     */
    private fun updateQueue() {
        mediaSession?.setQueue(RecentAudioStore.INSTANCE.toQueue(this))
    }

    // Alternates between the two connection error messages on each call.
    private fun nextConnectionErrorMessage(): Int {
        // Shares lastErrorMessageRes with the other alternators, so a general or premium message
        // shown in between resets this one to its primary message.
        val messageRes = if (lastErrorMessageRes == connectionErrorMessageRes) {
            connectionErrorMessageAltRes
        } else {
            connectionErrorMessageRes
        }
        lastErrorMessageRes = messageRes
        return messageRes
    }

    // Alternates between the two premium account messages on each call.
    private fun nextPremiumRequiredMessage(): Int {
        // Serves both the empty state in sendEmptyPlaybackState and PREMIUM_ACCOUNT_REQUIRED in
        // updatePlaybackSessionState.
        val messageRes = if (lastErrorMessageRes == premiumRequiredMessageRes) {
            premiumRequiredMessageAltRes
        } else {
            premiumRequiredMessageRes
        }
        lastErrorMessageRes = messageRes
        return messageRes
    }

    /**
     * Releases only a held lock, so repeated pauses or a local source never release more times
     * than the lock was acquired.
     */
    private fun releaseWifiLock() {
        try {
            val lock = wifiLock
            if (lock != null && lock.isHeld) {
                Log.d("logging_audio", "releasing wifiLock")
                wifiLock!!.release()
            }
        } catch (e: Exception) {
            Log.e("logging_audio", "Exception releasing wifiLock: $e")
        }
    }

    /**
     * Builds the Oreo focus request once and keeps it, so abandonAudioFocus can pass the same
     * object. Returns true only when focus is granted.
     */
    private fun requestAudioFocus(): Boolean {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (AppInfo.isOreoOrLater()) {
            if (audioFocusRequest == null) {
                audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(buildAudioAttributes())
                    .setOnAudioFocusChangeListener(this)
                    .build()
            }
            return audioManager.requestAudioFocus(audioFocusRequest!!) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        }
        return audioManager.requestAudioFocus(
            this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN
        ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    /**
     * Reads the browser's root-children limit hint and passes it to browseTree.setVersion; hints
     * without that key leave the tree unchanged.
     */
    private fun saveRootHints(rootHints: Bundle?) {
        if (rootHints != null &&
            rootHints.containsKey("androidx.media.MediaBrowserCompat.Extras.KEY_ROOT_CHILDREN_LIMIT")
        ) {
            val limit = rootHints.getInt("androidx.media.MediaBrowserCompat.Extras.KEY_ROOT_CHILDREN_LIMIT")
            Log.d("logging_audio_auto", "saving root hints: max root children == $limit")
            browseTree.setVersion(limit)
        }
    }

    private fun extrasOf(intent: Intent?): Bundle? {
        if (intent != null) {
            return intent.extras
        }
        return null
    }

    /**
     * Publishes STATE_NONE at position 0 and speed 0 when no player is prepared, optionally with
     * the premium-required message. It sets sessionNeedsUpdate so the next full update starts from
     * a fresh builder.
     */
    private fun sendEmptyPlaybackState(premiumRequired: Boolean = false) {
        if (mediaSession != null) {
            if (playbackStateBuilder == null) {
                playbackStateBuilder = PlaybackStateCompat.Builder()
                customActionsAdded = false
            }
            val builder = playbackStateBuilder!!.setState(PlaybackStateCompat.STATE_NONE, 0L, 0.0F)
            if (premiumRequired) {
                builder.setErrorMessage(
                    PlaybackStateCompat.ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED,
                    getString(nextPremiumRequiredMessage())
                )
            }
            val state = builder.build()
            sessionNeedsUpdate = true
            mediaSession!!.setPlaybackState(state)
        }
    }

    /**
     * Every 1500 ms while a prepared player exists, pushes a session update only if one was
     * deferred. The loop ends once the player is released or unprepared, or the service stops
     * running.
     */
    private fun sendPeriodicSessionState() {
        if (running) {
            val handler = serviceHandler
            if (handler != null) {
                handler.postDelayed({
                    if (player != null && isPlayerPrepared) {
                        if (deferredSessionUpdate) {
                            deferredSessionUpdate = false
                            try {
                                if (running) {
                                    updatePlaybackSessionState()
                                } else {
                                    Log.e(
                                        "logging_audio",
                                        "sendPeriodicSessionState: service is not running; skipping playback session update"
                                    )
                                }
                            } catch (e: IllegalStateException) {
                                Log.e("logging_audio", "IllegalStateException updating session state: " + e.message)
                            }
                        }
                        sendPeriodicSessionState()
                    }
                }, 1500L)
                return
            }
        }
        Log.e("logging_audio", "sendPeriodicSessionState: service is not running; ignoring")
    }

    /**
     * Sends what 0 with arg1 1 and the request serialized under audioRequest. It posts directly
     * because sendMessageToSelf drops any code of 0 or less.
     */
    private fun handleAudioRequest(request: AudioRequest) {
        if (running) {
            val handler = serviceHandler
            if (handler != null) {
                val message = handler.obtainMessage()
                message.arg1 = 1
                val bundle = Bundle()
                bundle.putSerializable("audioRequest", request)
                message.data = bundle
                serviceHandler!!.sendMessage(message)
            }
            return
        }
        Log.e("logging_audio", "handleAudioRequest: service is not running; ignoring audioRequest.")
    }

    /**
     * True only when the player is prepared and playing, the speed read from it is below 0.01, and
     * the error type is not fatal. Publishing then would show a playing session whose position
     * does not advance.
     */
    private fun shouldDeferSessionUpdate(speed: Float, errorType: PlaybackErrorType): Boolean {
        if (isPlayerPrepared) {
            val currentPlayer = player
            if (currentPlayer != null && currentPlayer.isPlaying && speed < 0.01F &&
                errorType != PlaybackErrorType.FATAL_ERROR_NO_CONNECTION &&
                errorType != PlaybackErrorType.FATAL_ERROR_GENERAL
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Example: a duration of 3725000 ms gives 3725 s, logged as 62:5, since seconds are not
     * zero-padded.
     */
    private fun logDuration() {
        try {
            val seconds = player!!.duration / 1000
            val duration = "${seconds / 60}:${seconds % 60}"
            Log.d("logging_audio", "duration of current audio: $duration")
        } catch (e: IllegalStateException) {
            Log.e("logging_audio", "IllegalStateException during logDuration: $e")
        }
    }

    /**
     * Marks the initial start as done before starting, so later seek completions never start the
     * player again. On failure it logs the shortened url and stops the service with defaultError
     * after 1000 ms, or immediately if there is no handler.
     */
    private fun startInitialPlayback(player: MediaPlayer?) {
        initialPlaybackStarted = true
        try {
            Log.d("logging_audio", "startInitialPlayback")
            player!!.start()
        } catch (e: Exception) {
            Log.d("logging_audio", "exception during startInitialPlayback: $e")
            val contentUrl = audioRequest?.url?.let { StringUtils.INSTANCE.trimToMaxLength(it) } ?: "unknown"
            logMessage("audio url: $contentUrl")
            logThrowable(Error("startInitialPlayback failed. Reason: $e"))
            val handler = serviceHandler
            if (handler != null) {
                handler.postDelayed({ stopService(defaultError) }, 1000L)
            } else {
                stopService(defaultError)
            }
        }
        onInitialPlayback(-1)
        showPauseNotification(false)
    }

    /**
     * Picks the data source first. A missing connection is checked only when the network is
     * needed, and it goes to onConnectionFailure before any preparation starts.
     */
    private fun startPlayer() {
        try {
            CookieUtils.flushCookies()
            val needsNetwork: Boolean
            // A false result from setLocalDataSource is treated as needing the network.
            if (audioRequest!!.isLocal) {
                needsNetwork = !setLocalDataSource()
            } else {
                Log.d("logging_audio", "playing remote source: " + audioRequest!!.url)
                player!!.setDataSource(audioRequest!!.url)
                needsNetwork = true
            }
            if (needsNetwork && !ConnectivityCheck.isConnected(this)) {
                onConnectionFailure()
                return
            }
            // A local source sets skipWifiLock so that later play calls do not take the Wi-Fi
            // lock, and it releases a lock still held from an earlier stream.
            skipWifiLock = !needsNetwork
            initialPlaybackStarted = false
            if (!needsNetwork) {
                releaseWifiLock()
            } else {
                acquireWifiLock()
            }
            // isPreparing is set and broadcast before prepareAsync so clients see the preparing
            // state; prepareAsync returns at once, and completion arrives through onPrepared or
            // onError.
            isPreparing = true
            broadcastPlayerState()
            player!!.prepareAsync()
            // A 20000 ms timeout treats a preparation that never finishes as a connection failure;
            // any older timeout is cancelled first so only one is pending.
            if (serviceHandler != null) {
                cancelPrepareTimeout()
                prepareTimeoutRunnable = Runnable { onConnectionFailure() }
                serviceHandler!!.postDelayed(prepareTimeoutRunnable!!, 20000L)
            }
        } catch (e: Exception) {
            // Failures here, such as an IOException from setDataSource, are logged with the
            // shortened url and stop the service with defaultError after 1000 ms.
            Log.d("logging_audio", "exception during startPlayer: $e")
            val contentUrl = audioRequest?.url?.let { StringUtils.INSTANCE.trimToMaxLength(it) } ?: "unknown"
            logMessage("audio url: $contentUrl")
            logThrowable(Error("player.prepare failed. Reason: $e"))
            val handler = serviceHandler
            if (handler != null) {
                handler.postDelayed({ stopService(defaultError) }, 1000L)
            } else {
                stopService(defaultError)
            }
        }
    }

    /**
     * The browse tree returns the media id and the request together. The request goes to
     * handleAudioRequest whether or not its url is empty; only currentMediaId depends on the url.
     */
    fun onPlayFromSearchOnHandlerThread(searchQuery: String) {
        if (!running) {
            Log.e("logging_audio", "onPlayFromSearchOnHandlerThread found service to not running anymore; bailing out.")
            return
        }
        val result = browseTree.searchAudio(searchQuery)
        logMessage("query == " + StringUtils.INSTANCE.trimToMaxLength(searchQuery))
        if (result != null) {
            val mediaId = result.first
            val request = result.second
            addToRecentlyPlayed(mediaId, request)
            if (!request.url.isNullOrEmpty()) {
                currentMediaId = mediaId
            }
            handleAudioRequest(request)
            logThrowable(Throwable("Successfully started an audio from search."))
            return
        }
        logThrowable(Throwable("Error playing track from search; no query result found!"))
        Log.e(
            "logging_audio_auto",
            "Error playing track from search: no result for query == $searchQuery found!"
        )
    }

    /**
     * Removes the stored Runnable and clears the field, so calling this again has no effect.
     */
    private fun cancelPrepareTimeout() {
        prepareTimeoutRunnable?.let { serviceHandler?.removeCallbacks(it) }
        prepareTimeoutRunnable = null
    }

    /**
     * The order matters. The timeout is cancelled and the prepared state broadcast first, and
     * focus must be granted or the service stops. A saved position is restored by seeking, with
     * playback starting on seek completion; otherwise playback starts here. Pending cover updates,
     * subclass hooks, the stored speed and the 1500 ms session loop follow.
     */
    fun onPreparedOnHandlerThread() {
        if (!running) {
            Log.e("logging_audio", "onPreparedOnHandlerThread found service to not running anymore; bailing out.")
            return
        }
        cancelPrepareTimeout()
        isPreparing = false
        isPlayerPrepared = true
        broadcastPlayerState()
        if (!requestAudioFocus()) {
            stopService(defaultError)
            return
        }
        if (isBrowserClientBound) {
            notifyBrowserClient()
        }
        if (!restoreSavedPosition()) {
            startInitialPlayback(player)
        }
        if (coverUpdatePending) {
            updateCoverImage()
        }
        onPlayerPrepared()
        onPlaybackSessionReady()
        // The stored speed is applied after playback starts because setPlaybackSpeed requires a
        // prepared player, and it pauses again only if the player was not playing before.
        currentPlaybackSpeed = ContextChecks.loadPlaybackSpeed(this)
        setPlaybackSpeed(currentPlaybackSpeed)
        sendPlayerPreparedEvent()
        sendPeriodicSessionState()
        logDuration()
    }

    /**
     * Starts playback after the seek that restoreSavedPosition issued; once initialPlaybackStarted
     * is set, user seeks and the rewind on completion do nothing here.
     */
    fun onSeekCompleteOnHandlerThread() {
        if (!running) {
            Log.e("logging_audio", "onSeekCompleteOnHandlerThread found service to not running anymore; bailing out.")
            return
        }
        if (!initialPlaybackStarted) {
            startInitialPlayback(player)
        }
    }

    fun onShowPauseNotificationOnHandlerThread(userInitiated: Boolean) {
        if (!running) {
            Log.e(
                "logging_audio",
                "onShowPauseNotificationOnHandlerThread found service to not running anymore; bailing out."
            )
            return
        }
        showPauseNotification(userInitiated)
    }

    /**
     * With a browser client bound, the service stays alive. Playback pauses, and with an error
     * type the error state is published instead of the normal update. reinitOnPlay then makes the
     * next play reload the request. Otherwise foreground and notification are dropped, the player
     * pauses, clients get 201 and stopSelf is called.
     */
    fun stopService(errorType: PlaybackErrorType? = null) {
        if (!running) {
            Log.e("logging_audio", "stopService found service to not running anymore; bailing out.")
            return
        }
        if (isBrowserClientBound) {
            if (errorType != null) {
                pause(true, false)
                updatePlaybackSessionState(errorType)
            } else {
                pause(true)
            }
            reinitOnPlay = true
            Log.d("logging_audio", "external client still bound - just pause playback.")
            return
        }
        // Clearing the validator makes onGetRoot refuse browsers while the service is stopping.
        callerValidator = null
        Log.d("logging_audio", "AudioService now stopping self")
        isPreparing = false
        isStopping = true
        if (AppInfo.isOreoOrLater()) {
            stopForegroundService(true)
        } else {
            removeNotification()
        }
        pausePlayer()
        broadcastPlayerState()
        notifyClients(201)
        stopSelf()
    }

    /**
     * Looks up the queue id in the recent-audio store, remembers that item again, refreshes the
     * queue and hands the request to handleAudioRequest.
     */
    fun onSkipToQueueItemOnHandlerThread(queueId: Long) {
        if (!running) {
            Log.e(
                "logging_audio",
                "onSkipToQueueItemOnHandlerThread found service to not running anymore; bailing out."
            )
            return
        }
        val result = RecentAudioStore.INSTANCE.getItem(queueId, this)
        if (result != null) {
            val request = result.first
            val item = result.second
            RecentAudioStore.INSTANCE.remember(request, item, this)
            updateQueue()
            currentMediaId = item.mediaId
            handleAudioRequest(request)
            return
        }
        Log.e(
            "logging_audio_auto",
            "Error playing recently played track from Android Auto; AudioRequest for QueueId == $queueId not found!"
        )
    }

    /**
     * abandonFocus is false for a transient focus loss, so focus is kept and playback can resume
     * on gain. When true, on Oreo and later it also leaves the foreground while keeping the
     * notification. A player that is not playing still gets a session update if updateSession is
     * true.
     */
    fun pause(abandonFocus: Boolean, updateSession: Boolean = true) {
        try {
            val currentPlayer = player
            if (currentPlayer != null && isPlayerPrepared && currentPlayer.isPlaying) {
                releaseWifiLock()
                player!!.pause()
                if (abandonFocus) {
                    abandonAudioFocus()
                }
                showPlayNotification()
                if (updateSession) {
                    updatePlaybackSessionState()
                }
                if (abandonFocus && AppInfo.isOreoOrLater()) {
                    stopForegroundService(false)
                }
                updatePlayingState(0)
                return
            }
            if (player != null && updateSession) {
                Log.d(
                    "logging_audio",
                    "pause unexpectedly found player to not be playing; just updating playback session state"
                )
                updatePlaybackSessionState()
            }
        } catch (e: IllegalStateException) {
            Log.e("logging_audio", "IllegalStateException in pause() method: " + e.message)
        }
    }

    /**
     * Stops the whole service only when the given audioId is the current, prepared one; any other
     * id is ignored.
     */
    fun stopSpecificAudio(audioId: String) {
        try {
            if (player != null && isPlayerPrepared && audioRequest?.audioId == audioId) {
                stopService()
            }
        } catch (e: IllegalStateException) {
            Log.e("logging_audio", "IllegalStateException in stopSpecificAudio() method: " + e.message)
            abandonAudioFocus()
        }
    }

    /**
     * Records a track only while a browser client is bound and the request has a url; the item
     * must be cached in browseTree under mediaId.
     */
    protected fun addToRecentlyPlayed(mediaId: String?, cachedAudioRequest: AudioRequest) {
        if (!isBrowserClientBound) {
            return
        }
        if (!cachedAudioRequest.url.isNullOrEmpty()) {
            val item = browseTree.getTab(mediaId)
            if (item != null) {
                RecentAudioStore.INSTANCE.remember(cachedAudioRequest, item, this)
                updateQueue()
                return
            }
            Log.e(
                "logging_audio_auto",
                "Unable to add audio track to recently played queue; No MediaItemData cached for $mediaId"
            )
        }
    }

    /**
     * A pending reinitOnPlay reloads the current request through init instead of resuming, with
     * isReinitializing set only for that call. Otherwise a prepared, paused player takes the Wi-Fi
     * lock and shows the pause notification. If focus is granted or not requested, it starts and
     * publishes its state.
     */
    fun play(requestFocus: Boolean, userInitiated: Boolean) {
        if (reinitOnPlay && audioRequest != null) {
            Log.e("logging_audio", "play defers to init, since an error has occurred previously...")
            reinitOnPlay = false
            isReinitializing = true
            init(audioRequest!!)
            isReinitializing = false
            return
        }
        try {
            val currentPlayer = player
            if (currentPlayer != null && isPlayerPrepared && !currentPlayer.isPlaying) {
                acquireWifiLock()
                showPauseNotification(userInitiated)
                if (!requestFocus || requestAudioFocus()) {
                    player!!.start()
                    updatePlaybackSessionState()
                    updatePlayingState(1)
                    if (audioRequest!!.audioId.isNotEmpty()) {
                        markAudioStarted(audioRequest!!.audioId)
                    }
                    return
                }
                // When focus is denied, the lock and the foreground state taken above are given up
                // and the player stays paused.
                releaseWifiLock()
                if (AppInfo.isOreoOrLater()) {
                    stopForegroundService(false)
                }
            }
        } catch (e: IllegalStateException) {
            Log.e("logging_audio", "IllegalStateException in play() method: " + e.message)
            abandonAudioFocus()
        }
    }

    /**
     * Redraws the notification for the current play state and notifies clients with 206. If the
     * player is not prepared or the service is stopping, the update waits in coverUpdatePending
     * instead.
     */
    fun updateCoverImage() {
        if (isPlayerPrepared) {
            val currentPlayer = player
            if (currentPlayer != null && !isStopping) {
                coverUpdatePending = false
                try {
                    if (currentPlayer.isPlaying) {
                        showPauseNotification(false)
                    } else {
                        showPlayNotification()
                    }
                    notifyClients(206)
                } catch (e: IllegalStateException) {
                    Log.e("logging_audio", "IllegalStateException when updating cover image: " + e.message)
                }
                return
            }
        }
        coverUpdatePending = true
    }

    /**
     * Pausing abandons focus, and playing requests focus and counts as user initiated.
     */
    fun playPause() {
        try {
            val currentPlayer = player
            if (currentPlayer != null && isPlayerPrepared) {
                if (currentPlayer.isPlaying) {
                    pause(true)
                    return
                }
                play(true, true)
            }
        } catch (e: IllegalStateException) {
            Log.e("logging_audio", "IllegalStateException in playPause() method: " + e.message)
        }
    }

    /**
     * A fresh builder is made when none exists, when sessionNeedsUpdate is set, or when this call
     * or the previous call had an error; afterwards sessionNeedsUpdate is always false. Example: a
     * FATAL_ERROR_GENERAL call sets hasSessionError, so the next NONE call rebuilds the builder
     * and drops the error message.
     */
    protected fun updatePlaybackSessionState(playbackSessionErrorType: PlaybackErrorType = PlaybackErrorType.NONE) {
        Log.d("logging_audio", "updating playback session state")
        val needsUpdate = sessionNeedsUpdate || playbackSessionErrorType != PlaybackErrorType.NONE || hasSessionError
        sessionNeedsUpdate = needsUpdate
        hasSessionError = playbackSessionErrorType != PlaybackErrorType.NONE
        if (playbackStateBuilder == null || needsUpdate) {
            Log.d("logging_audio", "recreating PlaybackStateCompat builder")
            sessionNeedsUpdate = false
            playbackStateBuilder = PlaybackStateCompat.Builder()
            customActionsAdded = false
        }
        var speed: Float
        try {
            val currentPlayer = player
            // Speed falls back to 1.0 when there is no player or its params cannot be read.
            speed = if (currentPlayer != null) currentPlayer.playbackParams.speed else 1.0F
        } catch (e: IllegalStateException) {
            Log.e("logging_audio", "Exception retrieving player speed")
            speed = 1.0F
        }
        if (playbackStateBuilder != null && mediaSession != null) {
            val currentPlayer = player
            // Only a prepared, playing player reports STATE_PLAYING; every other case reports
            // paused, unless the error type is fatal.
            var state = if (isPlayerPrepared && currentPlayer != null && currentPlayer.isPlaying) {
                PlaybackStateCompat.STATE_PLAYING
            } else {
                PlaybackStateCompat.STATE_PAUSED
            }
            if (playbackSessionErrorType == PlaybackErrorType.FATAL_ERROR_NO_CONNECTION ||
                playbackSessionErrorType == PlaybackErrorType.FATAL_ERROR_GENERAL
            ) {
                state = PlaybackStateCompat.STATE_ERROR
            }
            Log.d("logging_audio", "playbackState == $state")
            // Paused and error states report speed 0, so browsers do not advance the shown
            // position.
            if (state == PlaybackStateCompat.STATE_PAUSED || state == PlaybackStateCompat.STATE_ERROR) {
                speed = 0.0F
            }
            // The position is in milliseconds, or 0 without a player.
            val position = if (player != null) player!!.currentPosition.toLong() else 0L
            val builder = playbackStateBuilder!!.setState(state, position, speed)
            setPlaybackActions(builder, playbackSessionErrorType)
            if (playbackSessionErrorType == PlaybackErrorType.PREMIUM_ACCOUNT_REQUIRED) {
                builder.setErrorMessage(
                    PlaybackStateCompat.ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED,
                    getString(nextPremiumRequiredMessage())
                )
            } else if (playbackSessionErrorType == PlaybackErrorType.FATAL_ERROR_NO_CONNECTION ||
                playbackSessionErrorType == PlaybackErrorType.NON_FATAL_ERROR_NO_CONNECTION
            ) {
                builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, getString(nextConnectionErrorMessage()))
            } else if (playbackSessionErrorType == PlaybackErrorType.FATAL_ERROR_GENERAL ||
                playbackSessionErrorType == PlaybackErrorType.NON_FATAL_ERROR_GENERAL
            ) {
                builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, getString(nextGeneralErrorMessage()))
            }
            // Holds back a playing state with near-zero speed; deferredSessionUpdate lets the
            // periodic loop retry it.
            if (shouldDeferSessionUpdate(speed, playbackSessionErrorType)) {
                deferredSessionUpdate = true
            } else {
                val playbackState = builder.build()
                mediaSession!!.setPlaybackState(playbackState)
            }
        }
    }

    /**
     * Seeks 30000 ms ahead of the current position, for example from 60000 to 90000, and publishes
     * the session state with the new position.
     */
    fun forward30Seconds() {
        val currentPlayer = player
        if (currentPlayer != null && isPlayerPrepared) {
            try {
                val currentPosition = currentPlayer.currentPosition
                player!!.seekTo(currentPosition + 30000)
                updatePlaybackSessionState()
            } catch (e: IllegalStateException) {
                Log.e("logging_audio", "illegalStateException during forward30Seconds: " + e.message)
            }
        }
    }

    /**
     * Acts only while a browser is bound. It clears every cached item and notifies the last parent
     * opened, or the start tab if none was opened.
     */
    fun refreshMediaContent() {
        if (isBrowserClientBound) {
            browseTree.clearMediaItemsCache()
            if (lastParentId != null) {
                notifyChildrenChanged(lastParentId!!)
                return
            }
            notifyChildrenChanged("tab_01")
        }
    }

    /**
     * Setting sessionNeedsUpdate forces a fresh builder, so the custom actions and the speed icon
     * are rebuilt as well.
     */
    fun refreshPlaybackSession() {
        Log.d("logging_audio_auto", "refreshing playback session")
        sessionNeedsUpdate = true
        updatePlaybackSessionState()
    }

    /**
     * Seeks 15000 ms back from the current position, for example from 60000 to 45000.
     */
    fun rewind15Seconds() {
        val currentPlayer = player
        if (currentPlayer != null && isPlayerPrepared) {
            try {
                val currentPosition = currentPlayer.currentPosition
                player!!.seekTo(currentPosition - 15000)
                updatePlaybackSessionState()
            } catch (e: IllegalStateException) {
                Log.d("logging_audio", "illegalStateException during rewind15Seconds")
            }
        }
    }

    /**
     * Converts seconds to milliseconds and caps the target at one second before the end; for
     * example, 90 s on a 60000 ms track seeks to 59000.
     */
    fun seekToPosition(seconds: Int) {
        val currentPlayer = player
        if (currentPlayer != null && isPlayerPrepared) {
            val millis = seconds * 1000
            try {
                val target = Math.min(millis, currentPlayer.duration - 1000)
                player!!.seekTo(target)
                updatePlaybackSessionState()
            } catch (e: IllegalStateException) {
                Log.e("logging_audio", "illegalStateException during seekToPosition: " + e.message)
            }
        }
    }

    /**
     * Posted as message 112 instead of being handled in place.
     */
    override fun onCoverChanged() {
        sendMessageToSelf(112)
    }

    /**
     * Creates the session and its callbacks only once. On every call it then refreshes metadata,
     * queue, queue title and the active flag, and publishes either the real playback state or an
     * empty one when nothing is prepared.
     */
    protected fun setUpMediaSession(): MediaSessionCompat {
        if (mediaSession == null) {
            Log.d("logging_audio", "creating new media session")
            mediaSession = MediaSessionCompat(this, "appAudioSession")
            // A browser service's session token can be set only once, so an existing token is
            // kept.
            if (sessionToken == null) {
                sessionToken = mediaSession!!.sessionToken
            } else {
                Log.d("logging_audio", "skipping duplicate session token setting...")
            }
            // Each callback only posts a message code, with data in arg1 or a bundle, so the work
            // runs on serviceHandler's thread in arrival order.
            mediaSession!!.setCallback(object : MediaSessionCompat.Callback() {
                override fun onSkipToPrevious() {
                    super.onSkipToPrevious()
                    Log.d("logging_audio", "MediaSession::onSkipToPrevious")
                    sendMessageToSelf(113)
                }

                override fun onSkipToQueueItem(id: Long) {
                    super.onSkipToQueueItem(id)
                    Log.d("logging_audio_auto", "MediaSession::onSkipToQueueItem: queue id == $id")
                    val bundle = Bundle()
                    bundle.putLong("queueId", id)
                    sendMessageToSelf(127, bundle = bundle)
                }

                override fun onStop() {
                    super.onStop()
                    Log.d("logging_audio", "MediaSession::onStop")
                    sendMessageToSelf(101)
                }

                // The speed action sends 110 with the ordinal of the speed after
                // currentPlaybackSpeed, and rewind and forward send 103 and 104. An unknown action
                // yields 0, which sendMessageToSelf drops.
                override fun onCustomAction(action: String, extras: Bundle) {
                    super.onCustomAction(action, extras)
                    Log.d("logging_audio", "MediaSession::onCustomAction: $action")
                    var arg = 0
                    val what = when (action) {
                        "playback_session_action_play_speed" -> {
                            arg = currentPlaybackSpeed.next().ordinal
                            110
                        }
                        "playback_session_action_rewind" -> 103
                        "playback_session_action_forward" -> 104
                        else -> 0
                    }
                    if (what == 110) {
                        sendMessageToSelf(what, arg)
                        return
                    }
                    sendMessageToSelf(what)
                }

                // Only key-down events are handled here, so each press acts once; other events and
                // unknown keys get the default handling. Stop sends the code onSeekTo uses with 0
                // seconds, then the code onPause uses. Next and previous call the subclass
                // directly instead of posting.
                override fun onMediaButtonEvent(mediaButtonEvent: Intent?): Boolean {
                    val keyEvent = mediaButtonEvent?.getParcelableExtra<KeyEvent>("android.intent.extra.KEY_EVENT")
                    if (keyEvent != null && keyEvent.action == KeyEvent.ACTION_DOWN) {
                        when (keyEvent.keyCode) {
                            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                                sendMessageToSelf(102)
                                return true
                            }
                            KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                                sendMessageToSelf(101)
                                return true
                            }
                            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                                sendMessageToSelf(1102)
                                return true
                            }
                            KeyEvent.KEYCODE_MEDIA_STOP -> {
                                sendMessageToSelf(108, 0)
                                sendMessageToSelf(101)
                                return true
                            }
                            KeyEvent.KEYCODE_MEDIA_NEXT -> {
                                skipToNext()
                                return true
                            }
                            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                                skipToPrevious()
                                return true
                            }
                            KeyEvent.KEYCODE_MEDIA_REWIND -> {
                                sendMessageToSelf(103)
                                return true
                            }
                            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                                sendMessageToSelf(104)
                                return true
                            }
                            else -> return super.onMediaButtonEvent(mediaButtonEvent)
                        }
                    }
                    return super.onMediaButtonEvent(mediaButtonEvent)
                }

                override fun onPause() {
                    super.onPause()
                    Log.d("logging_audio", "MediaSession::onPause")
                    sendMessageToSelf(101)
                }

                override fun onPlay() {
                    super.onPlay()
                    Log.d("logging_audio", "MediaSession::onPlay")
                    sendMessageToSelf(102)
                    // After play is posted, a bound browser client is notified as well.
                    if (isBrowserClientBound) {
                        notifyBrowserClient()
                    }
                }

                override fun onPlayFromMediaId(mediaId: String, extras: Bundle) {
                    super.onPlayFromMediaId(mediaId, extras)
                    Log.d("logging_audio_auto", "MediaSession::onPlayFromMediaId; mediaId == $mediaId")
                    val bundle = Bundle()
                    bundle.putString("audioId", mediaId)
                    sendMessageToSelf(125, bundle = bundle)
                }

                override fun onPlayFromSearch(query: String, extras: Bundle) {
                    super.onPlayFromSearch(query, extras)
                    Log.d("logging_audio", "MediaSession::onPlayFromSearch; query == $query")
                    val bundle = Bundle()
                    bundle.putString("searchQuery", query)
                    sendMessageToSelf(126, bundle = bundle)
                }

                override fun onSeekTo(pos: Long) {
                    super.onSeekTo(pos)
                    Log.d("logging_audio", "MediaSession::onSeekTo; pos == $pos")
                    // Milliseconds become whole seconds capped at Int.MAX_VALUE; for example,
                    // 125400 becomes 125.
                    val seconds = Math.min(Int.MAX_VALUE.toLong(), pos / 1000).toInt()
                    sendMessageToSelf(108, seconds)
                }

                override fun onSkipToNext() {
                    super.onSkipToNext()
                    Log.d("logging_audio", "MediaSession::onSkipToNext")
                    sendMessageToSelf(114)
                }
            })
        }
        if (metadataBuilder == null) {
            metadataBuilder = MediaMetadataCompat.Builder()
        }
        val currentPlayer = player
        // -1 is published as the duration while the player is not prepared.
        var duration = -1
        if (currentPlayer != null && isPlayerPrepared) {
            try {
                duration = currentPlayer.duration
                updatePlaybackSessionState()
            } catch (e: IllegalStateException) {
                Log.e(
                    "logging_audio",
                    "IllegalStateException during initial updatePlaybackSessionState: " + e.message
                )
            }
        } else {
            sendEmptyPlaybackState()
        }
        val request = audioRequest
        // Without a request, title and artist show a single ellipsis character.
        val title = if (request != null) request.title else "\u2026"
        val artist = if (audioRequest != null) audioRequest!!.artist else "\u2026"
        metadataBuilder!!.putLong("android.media.metadata.DURATION", duration.toLong())
            .putString("android.media.metadata.TITLE", title)
            .putString("android.media.metadata.DISPLAY_TITLE", title)
            .putString("android.media.metadata.ARTIST", artist)
            .putString("android.media.metadata.DISPLAY_SUBTITLE", artist)
        // The subclass adds its fields after the defaults above and before build, so it can
        // replace any of those keys.
        applyMetadata(metadataBuilder!!)
        mediaSession!!.setMetadata(metadataBuilder!!.build())
        mediaSession!!.setQueue(RecentAudioStore.INSTANCE.toQueue(this))
        mediaSession!!.setQueueTitle(getString(StringResources.queueTitle))
        mediaSession!!.isActive = true
        return mediaSession!!
    }

    /**
     * Drops the message when the service is not running, serviceHandler is null, or what is 0 or
     * less; arg1 and an optional bundle carry the payload.
     */
    protected fun sendMessageToSelf(what: Int, arg1: Int = 0, bundle: Bundle? = null) {
        if (running) {
            val handler = serviceHandler
            if (handler != null && what > 0) {
                val message = handler.obtainMessage()
                message.what = what
                message.arg1 = arg1
                if (bundle != null) {
                    message.data = bundle
                }
                try {
                    serviceHandler!!.sendMessage(message)
                } catch (e: NullPointerException) {
                    logThrowable(Error("sendMessageToSelf failed unexpectedly due to serviceHandler being null: $e"))
                }
            }
            return
        }
        Log.e("logging_audio", "sendMessageToSelf: service is not running; ignoring message with payload == $what")
    }

    /**
     * Returns a browse root only to callers the validator accepts. It returns null before
     * onCreate, after a full stop or for unknown callers, and a null root refuses the connection.
     */
    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): MediaBrowserServiceCompat.BrowserRoot? {
        if (!running) {
            Log.e("logging_audio_auto", "onGetRoot found service to not running anymore; returning null BrowserRoot.")
            return null
        }
        val validator = callerValidator
        if (validator != null && validator.isKnownCaller(clientPackageName, clientUid)) {
            saveRootHints(rootHints)
            return MediaBrowserServiceCompat.BrowserRoot("spiegel_android_auto_browse_root", null)
        }
        Log.e(
            "logging_audio_auto",
            "onGetRoot found unknown caller or uninitialized validator; returning null BrowserRoot."
        )
        return null
    }

    override fun onLoadChildren(
        parentId: String,
        result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        // The root id is never stored, so refreshMediaContent falls back to the start tab rather
        // than the root.
        if (parentId != "spiegel_android_auto_browse_root") {
            lastParentId = parentId
        }
        browseTree.onLoadChildren(parentId, result, this)
        // Each load makes sure the 30-minute start-tab refresh chain is running.
        refreshMediaBrowserStartTabWithDelay()
    }

    /**
     * With a url, the request is stored, marked started if it has an audioId, and prepared by the
     * subclass. The player is built once with a wake lock, media attributes and this object as
     * every listener, or else the previous position is saved and the player reset; startPlayer
     * follows. Without a url, a premium-required error is published.
     */
    fun init(incomingAudioRequest: AudioRequest) {
        Log.d("logging_audio", "init AudioService")
        if (!incomingAudioRequest.url.isNullOrEmpty()) {
            val previousAudioRequest = audioRequest
            audioRequest = incomingAudioRequest
            if (incomingAudioRequest.audioId.isNotEmpty()) {
                markAudioStarted(incomingAudioRequest.audioId)
            }
            prepareNewAudio()
            if (player == null) {
                player = MediaPlayer()
                // The partial wake lock keeps the CPU running during playback with the screen off.
                player!!.setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
                player!!.setAudioAttributes(buildAudioAttributes())
                player!!.setOnPreparedListener(this)
                player!!.setOnCompletionListener(this)
                player!!.setOnSeekCompleteListener(this)
                player!!.setOnErrorListener(this)
            } else {
                // The position is saved before reset, because reset returns the player to the idle
                // state and the position is lost.
                savePlaybackPosition(previousAudioRequest)
                isPlayerPrepared = false
                try {
                    player!!.reset()
                } catch (e: IllegalStateException) {
                    Log.e("logging_audio", "IllegalStateException in init(): $e")
                }
            }
            startPlayer()
            return
        }
        if (player != null && isPlayerPrepared) {
            updatePlaybackSessionState(PlaybackErrorType.PREMIUM_ACCOUNT_REQUIRED)
            return
        }
        sendEmptyPlaybackState(true)
    }

    override fun onAudioFocusChange(focusChange: Int) {
        Log.d("logging_audio", "onAudioFocusChange received: $focusChange")
        // The focus change travels in arg1 and is handled later on the handler thread.
        sendMessageToSelf(124, focusChange)
    }

    /**
     * Browser binds get the MediaBrowserServiceCompat binder; all other binds get a Messenger over
     * serviceHandler, which is created once and reused.
     */
    override fun onBind(intent: Intent): IBinder? {
        Log.d("logging_audio", "AudioService::onBind called:" + intent.action)
        if ("android.media.browse.MediaBrowserService" == intent.action) {
            isBrowserClientBound = true
            return super.onBind(intent)
        }
        if (messenger == null) {
            messenger = Messenger(serviceHandler)
        }
        return messenger!!.binder
    }

    override fun onCompletion(mp: MediaPlayer) {
        Log.d("logging_audio", "onCompletion")
        // Completion is handled on the handler thread as message 122.
        sendMessageToSelf(122)
    }

    /**
     * running is set before the handler exists, and the thread must be started before its looper
     * is read. The thread runs at urgent audio priority, and message 128 with startForeground true
     * is posted as soon as the handler is ready.
     */
    override fun onCreate() {
        super.onCreate()
        callerValidator = CallerValidator(this)
        Log.d("logging_audio", javaClass.simpleName + "::onCreate")
        running = true
        isStopping = false
        onServiceCreated()
        AudioServiceState.reset()
        val thread = HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_URGENT_AUDIO)
        handlerThread = thread
        thread.start()
        serviceLooper = handlerThread!!.looper
        serviceHandler = ServiceHandler(this, serviceLooper!!)
        val bundle = Bundle()
        bundle.putBoolean("startForeground", true)
        sendMessageToSelf(128, bundle = bundle)
    }

    /**
     * running is cleared first so posted runnables and late callbacks stop early. quitSafely lets
     * messages already due finish and drops delayed ones, such as the refresh and session loops.
     * The session callback is removed before release; the player is then stopped with its position
     * saved, and the lock and focus are given up.
     */
    override fun onDestroy() {
        running = false
        serviceLooper = null
        messenger = null
        serviceHandler = null
        handlerThread!!.quitSafely()
        handlerThread = null
        mediaSession?.setCallback(null)
        mediaSession?.isActive = false
        mediaSession?.release()
        mediaSession = null
        stopAndReleasePlayer()
        releaseWifiLock()
        abandonAudioFocus()
        audioFocusRequest = null
        onServiceDestroyed()
        audioRequest = null
        AudioServiceState.reset()
        browseTree.reset()
        Log.d("logging_audio", "destroying AudioService")
        super.onDestroy()
    }

    /**
     * Returning true tells MediaPlayer the error is handled, so onCompletion is not called. Since
     * && binds tighter than ||, an unknown error with extra Int.MIN_VALUE, or any IO extra, while
     * offline becomes connectionError; everything else becomes defaultError. The type is passed by
     * enum name with message 105.
     */
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        Log.e("logging_audio", "MediaPlayer error occurred in AudioService: what == $what, extra == $extra")
        cancelPrepareTimeout()
        val bundle = Bundle()
        if ((what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == Int.MIN_VALUE || extra == MediaPlayer.MEDIA_ERROR_IO) &&
            !ConnectivityCheck.isConnected(this)
        ) {
            bundle.putString("playbackSessionErrorType", connectionError.name)
        } else {
            bundle.putString("playbackSessionErrorType", defaultError.name)
        }
        sendMessageToSelf(105, bundle = bundle)
        return true
    }

    /**
     * Preparation results are handled on the handler thread as message 121.
     */
    override fun onPrepared(mp: MediaPlayer?) {
        Log.d("logging_audio", "onPrepared")
        sendMessageToSelf(121)
    }

    /**
     * Reached because onUnbind returns true; a returning browser is marked bound again.
     */
    override fun onRebind(intent: Intent) {
        super.onRebind(intent)
        Log.d("logging_audio", "AudioService::onRebind called: " + intent.action)
        if ("android.media.browse.MediaBrowserService" == intent.action) {
            isBrowserClientBound = true
        }
    }

    /**
     * Seek completion is handled on the handler thread as message 123.
     */
    override fun onSeekComplete(mp: MediaPlayer?) {
        Log.d("logging_audio", "onSeekComplete")
        sendMessageToSelf(123)
    }

    /**
     * A start action carries startId in arg1 and the intent extras as data, with what 0. Other
     * actions map to codes through AudioServiceActions, and an extras-only intent with the refresh
     * key becomes REFRESH. The message is sent directly, so what 0 is not filtered.
     * START_NOT_STICKY keeps the system from restarting a killed service with a null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val message = serviceHandler!!.obtainMessage()
        if (intent != null && "audioservice.INTENT_ACTION_START_SERVICE" == intent.action) {
            message.arg1 = startId
            message.data = extrasOf(intent)
        } else if (intent != null && intent.action != null) {
            message.what = AudioServiceActions.messageCodeFor(intent.action)
        } else if (intent != null && intent.extras != null) {
            val extras = intent.extras!!
            if (extras.containsKey("audioservice.INTENT_ACTION_REFRESH_SESSION_AND_MEDIA_CONTENT")) {
                message.what = AudioServiceActions.REFRESH
            }
        }
        serviceHandler!!.sendMessage(message)
        return Service.START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.d("logging_audio", "onTaskRemoved")
        super.onTaskRemoved(rootIntent)
        // Task removal sends 105 without an error-type bundle.
        sendMessageToSelf(105)
    }

    /**
     * Returning true asks the system to call onRebind, instead of onBind, for the next bind.
     */
    override fun onUnbind(intent: Intent): Boolean {
        Log.d("logging_audio", "AudioService::onUnbind called: " + intent.action)
        if ("android.media.browse.MediaBrowserService" == intent.action) {
            isBrowserClientBound = false
        }
        return true
    }

    /**
     * Applies only to a prepared player. A changed speed sets sessionNeedsUpdate so the rebuilt
     * state shows the new speed icon. The speed is stored, applied through playbackParams, and
     * sent to clients as 205 with its ordinal.
     */
    fun setPlaybackSpeed(playbackSpeed: PlaybackSpeed) {
        try {
            val currentPlayer = player
            if (currentPlayer != null && isPlayerPrepared) {
                val playing = currentPlayer.isPlaying
                sessionNeedsUpdate = playbackSpeed != currentPlaybackSpeed
                currentPlaybackSpeed = playbackSpeed
                ContextChecks.savePlaybackSpeed(playbackSpeed, this)
                val playbackParams = player!!.playbackParams
                playbackParams.setSpeed(playbackSpeed.speedFactor)
                player!!.playbackParams = playbackParams
                // setting the speed starts a paused player, so pause it again
                if (player!!.isPlaying && !playing) {
                    player!!.pause()
                }
                updatePlaybackSessionState()
                notifyClientsWithData(205, currentPlaybackSpeed.ordinal, null)
            }
        } catch (e: IllegalStateException) {
            Log.e("logging_audio", "IllegalStateException during setPlaybackSpeed: " + e.message)
        } catch (e: IllegalArgumentException) {
            Log.e("logging_audio", "IllegalArgumentException during setPlaybackSpeed: " + e.message)
        }
    }

    fun endPlayback() {
        handlePlaybackEnd(true)
    }

    fun cancelPlayback() {
        handlePlaybackCancel()
    }

    /**
     * Transient loss or ducking pauses while keeping focus and marks a resume. A permanent loss
     * pauses and abandons focus. A gain resumes without requesting focus again, but only if a
     * resume is pending; other values are ignored.
     */
    fun onAudioFocusChangeOnHandlerThread(focusChange: Int) {
        if (!running) {
            Log.e(
                "logging_audio",
                "onAudioFocusChangeOnHandlerThread found service to not running anymore; bailing out."
            )
            return
        }
        if (focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK &&
            focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
        ) {
            if (focusChange != AudioManager.AUDIOFOCUS_LOSS) {
                if (focusChange == AudioManager.AUDIOFOCUS_GAIN && resumeOnFocusGain) {
                    resumeOnFocusGain = false
                    play(false, false)
                }
                return
            }
            pause(true)
            return
        }
        resumeOnFocusGain = true
        pause(false)
    }

    /**
     * Pauses the player and rewinds it to 0 so a later play starts from the beginning. The
     * rewind's seek completion does not restart playback, because initialPlaybackStarted is
     * already set. Lock and focus are released before the subclass is told.
     */
    fun onCompletionOnHandlerThread() {
        if (!running) {
            Log.e("logging_audio", "onCompletionOnHandlerThread found service to not running anymore; bailing out.")
            return
        }
        try {
            releaseWifiLock()
            player!!.pause()
            abandonAudioFocus()
            player!!.seekTo(0)
            if (audioRequest!!.audioId.isNotEmpty()) {
                markAudioCompleted(audioRequest!!.audioId)
            }
            showPlayNotification()
            onPlaybackCompleted(-1)
            handlePlaybackEnd(false)
        } catch (e: IllegalStateException) {
            Log.e(
                "logging_audio",
                "Illegal state when trying to pause and rewind player in onCompletion: " + e.stackTraceToString()
            )
        } catch (e: Exception) {
            Log.e(
                "logging_audio",
                "Exception when trying to pause and rewind player in onCompletion: " + e.stackTraceToString()
            )
        }
    }

    /**
     * Takes the request from the browse tree's cache by media id; the rest matches the search
     * path.
     */
    fun onPlayFromMediaIdOnHandlerThread(mediaId: String) {
        if (!running) {
            Log.e(
                "logging_audio",
                "onPlayFromMediaIdOnHandlerThread found service to not running anymore; bailing out."
            )
            return
        }
        val request = browseTree.getAudioRequest(mediaId)
        logMessage("mediaId == " + StringUtils.INSTANCE.trimToMaxLength(mediaId))
        if (request != null) {
            addToRecentlyPlayed(mediaId, request)
            if (!request.url.isNullOrEmpty()) {
                currentMediaId = mediaId
            }
            handleAudioRequest(request)
            logThrowable(Throwable("Successfully started an audio from mediaId."))
            return
        }
        logThrowable(Throwable("Error playing track from mediaId; cached audioRequest not found!"))
        Log.e(
            "logging_audio_auto",
            "Error playing track from mediaId: cached audioRequest for mediaId == " + mediaId + "not found!"
        )
    }

    /**
     * Called after duration, title and artist are set and before the metadata is built.
     */
    abstract fun applyMetadata(builder: MediaMetadataCompat.Builder)

    abstract fun onServiceDestroyed()

    abstract fun removeNotification()

    abstract fun onServiceCreated()

    abstract fun handlePlaybackEnd(stoppedExplicitly: Boolean)

    abstract fun handlePlaybackCancel()

    /**
     * Receives positions in whole seconds.
     */
    abstract fun savePosition(audioId: String, seconds: Int)

    abstract fun registerClient(messenger: Messenger)

    abstract fun logMessage(message: String)

    abstract fun logThrowable(throwable: Throwable)

    abstract fun onAudioReleased()

    /**
     * Supplies the browse roots, search results, cached requests and tab items used by the browser
     * code above.
     */
    abstract val browseTree: AutoBrowseTree

    abstract fun unregisterClient(messenger: Messenger)

    /**
     * Returns seconds; null is logged as missing, and 0 or less means playback starts from the
     * beginning.
     */
    abstract fun findSavedPosition(audioId: String): Int?

    abstract val defaultError: PlaybackErrorType

    abstract val connectionError: PlaybackErrorType

    abstract val generalErrorMessageRes: Int

    abstract val generalErrorMessageAltRes: Int

    abstract fun onPlayerPrepared()

    abstract fun notifyBrowserClient()

    abstract val forwardIconRes: Int

    abstract fun onPlaybackSessionReady()

    abstract val rewindIconRes: Int

    abstract val connectionErrorMessageRes: Int

    abstract fun sendStateToClient(messenger: Messenger)

    abstract val connectionErrorMessageAltRes: Int

    abstract fun sendMetadataToClient(messenger: Messenger)

    abstract val premiumRequiredMessageRes: Int

    abstract fun broadcastPlayerState()

    abstract val premiumRequiredMessageAltRes: Int

    abstract val speedProvider: PlaybackSpeedProvider

    abstract fun sendPlayerPreparedEvent()

    abstract fun skipToNext()

    abstract fun onInitialPlayback(state: Int)

    abstract fun skipToPrevious()

    abstract fun onPlaybackCompleted(state: Int)

    abstract fun onConnectionFailure()

    abstract fun updatePlayingState(state: Int)

    abstract fun refreshNotification()

    abstract fun sendCurrentState()

    /**
     * A false result makes startPlayer treat the source as needing the network; an IOException is
     * caught there and stops the service.
     */
    @Throws(IOException::class)
    abstract fun setLocalDataSource(): Boolean

    abstract fun markAudioCompleted(audioId: String)

    abstract fun markAudioStarted(audioId: String)

    abstract fun stopForegroundService(removeNotification: Boolean)

    abstract fun prepareNewAudio()

    abstract fun showPauseNotification(userInitiated: Boolean)

    abstract fun showPlayNotification()

    abstract fun notifyClients(event: Int)

    abstract fun notifyClientsWithData(event: Int, arg: Int, data: Bundle?)
}
