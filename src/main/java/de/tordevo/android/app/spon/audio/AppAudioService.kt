/*
 * Adapts the shared AudioService base to this app by supplying resource ids, error types,
 * persistence, playlist navigation and the media notification, and it talks to bound clients
 * through Messengers. Clients register a Messenger, and state is then pushed to every one of them
 * by notifyClientsWithData as an integer message type plus a Bundle holding one serializable
 * payload; a client whose send fails is dropped. Listen state and progress go to and come from
 * AudioPlaylistRepository, and the next or previous playlist entry is read from there and turned
 * into a new request with toAudioRequest before init. Notification buttons are PendingIntents that
 * target this same service with action strings. A position loop started by onPlaybackSessionReady
 * reposts itself through serviceHandler at a delay scaled to the playback speed.
 */
package de.tordevo.android.app.spon.audio

import androidx.core.app.ServiceCompat
import androidx.core.app.NotificationCompat as NotificationBuilders
import audiosupport.PlaybackSpeedProviderImpl
import audiosupport.PlaylistCache
import audiosupport.PlaylistStore
import app.navigation.UrlBuilder
import app.navigation.UrlHelper
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.support.v4.media.MediaMetadataCompat
import android.util.Log
import androidx.media.app.NotificationCompat
import app.audio.AudioCoverCachingLoader
import app.audio.AudioRequest
import app.audio.AudioService
import app.audio.PlaybackErrorType
import app.audio.session.AudioClientData
import app.audio.session.AudioPlaybackState
import app.audio.session.AudioPlaylistRepository
import app.audio.session.AudioPositionData
import app.audio.session.AudioPreparingState
import app.audio.session.AudioServiceRepository
import app.auto.AutoBrowseTree
import app.auto.media.PlaylistBrowser
import app.util.FeatureToggle
import audio.download.AudioFileStore
import com.google.firebase.crashlytics.FirebaseCrashlytics
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.audio.database.AudioEntity
import de.tordevo.android.app.spon.audio.database.DownloadState
import de.tordevo.android.app.spon.audio.database.ListenState
import app.playback.PlaybackSpeedProvider
import playback.SecurityWrapper
import platform.PlatformCompat
import playlistsync.PlaylistSyncManager
import kotlin.math.roundToInt

/**
 * Most overrides here are hooks that the base class calls; player, audioRequest, serviceHandler,
 * isPlayerPrepared, isPreparing and isStopping all belong to the base class and are only read
 * here.
 */
class AppAudioService : AudioService() {
    /**
     * Built once for each service instance; it is returned as browseTree, and handlePlaybackEnd
     * and handlePlaybackCancel use it to map an audio id to a browse id.
     */
    private val playlistManager = PlaylistBrowser(PlaylistStore(), PlaylistCache())
    /**
     * Filled by registerClient and shrunk by unregisterClient, by a failed send in
     * notifyClientsWithData, and by onServiceDestroyed; because it is an ArrayList, registering
     * the same messenger twice means that client gets every broadcast twice.
     */
    private val messengers: MutableList<Messenger> = ArrayList()
    /**
     * Stays null until speedProvider is first read, and after that holds the one instance that
     * every later read returns.
     */
    private var playbackSpeedProvider: PlaybackSpeedProviderImpl? = null
    /**
     * Created by getCallbacks on first use and then reused for every cover load.
     */
    private var callbacks: SecurityWrapper? = null

    /**
     * Passed to every getBitmapOrPlaceholder call in this class, both for the session metadata and
     * for the notification's large icon.
     */
    fun getDefaultCoverResId(): Int {
        return 2131231187
    }

    override val connectionError: PlaybackErrorType get() {
        return PlaybackErrorType.NON_FATAL_ERROR_NO_CONNECTION
    }

    override val generalErrorMessageRes: Int get() {
        return 2131886149
    }

    override val generalErrorMessageAltRes: Int get() {
        return 2131886150
    }

    override val defaultError: PlaybackErrorType get() {
        return PlaybackErrorType.NON_FATAL_ERROR_GENERAL
    }

    override val forwardIconRes: Int get() {
        return 2131230844
    }

    override val rewindIconRes: Int get() {
        return 2131230845
    }

    override val premiumRequiredMessageRes: Int get() {
        return 2131886480
    }

    override val premiumRequiredMessageAltRes: Int get() {
        return 2131886481
    }

    override fun onPlayerPrepared() {
        // Uses the same message type, 202, as sendMetadataToClient, but broadcasts it to every
        // client.
        notifyClientsWithData(202, 0, audioClientDataBundle)
    }

    override val connectionErrorMessageRes: Int get() {
        return 2131886192
    }

    override val connectionErrorMessageAltRes: Int get() {
        return 2131886193
    }

    /**
     * Lazy creation means the provider is built only when the base class first asks for it, and
     * the same instance then lives as long as the service.
     */
    override val speedProvider: PlaybackSpeedProvider get() {
        if (playbackSpeedProvider == null) {
            playbackSpeedProvider = PlaybackSpeedProviderImpl()
        }
        return playbackSpeedProvider!!
    }

    /**
     * Builds a new Bundle on every read, so each caller gets a fresh snapshot of the current
     * request and duration under the key "audioClientData". As written, title takes the kicker and
     * url takes the headline.
     */
    private val audioClientDataBundle: Bundle
        get() {
            val b = Bundle()
            val audioClientData = AudioClientData()
            try {
                // Duration is turned into whole seconds by integer division, so 185,400 ms gives
                // 185; an unprepared or absent player gives 1 instead.
                audioClientData.position =
                    (if (player != null && isPlayerPrepared) player!!.duration / 1000 else 1)
            } catch (e: IllegalStateException) {
                Log.e(
                    LOGGING_TAG,
                    "IllegalStateException when retrieving player duration: " + e.message
                )
            }
            if (audioRequest != null) {
                audioClientData.title = audioRequest!!.kicker
                audioClientData.url = audioRequest!!.headline
                audioClientData.chapters = audioRequest!!.chapters
                audioClientData.items = audioRequest!!.items
            } else {
                Log.e(
                    LOGGING_TAG,
                    "getAudioClientDataBundle found audioRequest to be null; ignoring possible kicker, headline and chapter marker data."
                )
            }
            b.putSerializable("audioClientData", audioClientData)
            return b
        }

    /**
     * Requires audioRequest to be set, because the !! throws otherwise; the cover is loaded with
     * the shared callbacks from getCallbacks.
     */
    override fun prepareNewAudio() {
        AudioCoverCachingLoader.load(
            audioRequest!!.coverUrl, this, getCallbacks()
        )
    }

    /**
     * Builds the payload for message type 204, as sent by sendPlayStateUpdate; when there is no
     * request the label stays unset but the position and listen state are still filled in.
     */
    private fun getAudioPlayStateBundle(
        audioPlayState: Int,
        listenState: ListenState
    ): Bundle {
        val state = AudioPlaybackState()
        if (audioRequest != null) {
            state.label = audioRequest!!.audioId
        } else {
            Log.e(
                LOGGING_TAG,
                "getAudioPlayStateBundle found audioRequest to be null; ignoring possible audioId."
            )
        }
        state.position = audioPlayState
        state.state = listenState
        val b = Bundle()
        b.putSerializable("audioPlayState", state)
        return b
    }

    /**
     * Stores progress keyed by audioId in the same repository that findSavedPosition reads from,
     * so a saved value comes back on the next lookup for that id.
     */
    public override fun savePosition(audioId: String, seekToPosition: Int) {
        AudioPlaylistRepository.setAudioProgress(audioId, seekToPosition)
    }

    /**
     * Returns the delay in real milliseconds so that each tick covers about one second of media:
     * at speed 1.5 it is 1000 / 1.5 = 666.7, rounded to 667 ms, and at speed 0.5 it is 2000 ms.
     */
    private fun getPositionUpdateDelay(): Int {
        return (1000.0f / currentPlaybackSpeed.speed).roundToInt()
    }

    /**
     * Puts the same cover under three metadata keys, with getBitmapOrPlaceholder called once for
     * each key, so each falls back to the default cover on its own.
     */
    public override fun applyMetadata(builder: MediaMetadataCompat.Builder) {
        val imageManager = AudioCoverCachingLoader
        builder
            .putBitmap(
                MediaMetadataCompat.METADATA_KEY_ART, imageManager.getBitmapOrPlaceholder(
                    this, getDefaultCoverResId()
                )
            )
            .putBitmap(
                MediaMetadataCompat.METADATA_KEY_ALBUM_ART, imageManager.getBitmapOrPlaceholder(
                    this, getDefaultCoverResId()
                )
            )
            .putBitmap(
                MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, imageManager.getBitmapOrPlaceholder(
                    this, getDefaultCoverResId()
                )
            )
    }

    /**
     * The callback object is created once and reused; its onEvent only calls
     * FeatureToggle.doNothing.
     */
    private fun getCallbacks(): SecurityWrapper {
        if (callbacks == null) {
            callbacks = object : SecurityWrapper {
                override fun onEvent() {
                    FeatureToggle.doNothing()
                }
            }
        }
        return callbacks!!
    }

    /**
     * Sends the throwable to Crashlytics as a non-fatal report.
     */
    public override fun logThrowable(throwable: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }

    /**
     * Writes IN_PROGRESS to the repository; updatePlayingState later reads this stored state back
     * for the same id.
     */
    public override fun markAudioStarted(audioId: String) {
        val playlistRepository = AudioPlaylistRepository
        playlistRepository.setAudioProgressState(audioId, ListenState.IN_PROGRESS)
    }

    /**
     * Builds the payload for message type 203, which refreshNotification broadcasts; the label is
     * left unset when there is no current request.
     */
    private fun getAudioPositionBundle(position: Int): Bundle {
        val state = AudioPositionData()
        if (audioRequest != null) {
            state.label = audioRequest!!.audioId
        }
        state.position = position
        val b = Bundle()
        b.putSerializable("audioPositionData", state)
        return b
    }

    public override fun logMessage(message: String) {
        FirebaseCrashlytics.getInstance().log(message)
    }

    /**
     * Writes COMPLETED; from then on updatePlayingState reports COMPLETED for this id instead of
     * falling back to IN_PROGRESS.
     */
    public override fun markAudioCompleted(audioId: String) {
        val playlistRepository = AudioPlaylistRepository
        playlistRepository.setAudioProgressState(audioId, ListenState.COMPLETED)
    }

    /**
     * Removes the first matching messenger only, and does nothing if it was never registered.
     */
    public override fun unregisterClient(messenger: Messenger) {
        messengers.remove(messenger)
    }

    /**
     * Starts a playlist sync each time the base class reports that the audio was released.
     */
    public override fun onAudioReleased() {
        PlaylistSyncManager.sync()
    }

    /**
     * Sends a local broadcast, so only receivers in this process get it; it uses the same action
     * as sendPlaylistIntent, but the extra set to true is bindingRequestExtraKey instead of
     * showSkipAlertExtraKey.
     */
    public override fun notifyBrowserClient() {
        val resumePlaylistIntent = Intent("AUDIO_PLAYLIST_INTENT_ACTION")
        resumePlaylistIntent.putExtra(MainApplication.getInstance().bindingRequestExtraKey, true)
        LocalBroadcastManager.getInstance(this).sendBroadcast(resumePlaylistIntent)
    }

    /**
     * Does nothing without a request. The listen state comes from the database when audioId is
     * non-empty; an empty id, or an id with no stored state, reports IN_PROGRESS. stateA is passed
     * on unchanged, where -1 means the play state is read from the player.
     */
    public override fun updatePlayingState(stateA: Int) {
        if (audioRequest == null) {
            return
        }
        var state = ListenState.IN_PROGRESS
        if (audioRequest!!.audioId.isNotEmpty()) {
            val listenState = AudioPlaylistRepository
                .getAudioState(audioRequest!!.audioId)
            if (listenState != null) {
                state = listenState
            } else {
                Log.e(
                    LOGGING_TAG,
                    "Unable to find audio progress state in DB for " + audioRequest!!.audioId + "; falling back to IN_PROGRESS"
                )
            }
        }
        sendPlayStateUpdate(stateA, state)
    }

    /**
     * Reports the given play state with a fixed COMPLETED listen state, whatever the database
     * holds.
     */
    override fun onPlaybackCompleted(playState: Int) {
        sendPlayStateUpdate(playState, ListenState.COMPLETED)
    }

    /**
     * Reports the given play state with a fixed IN_PROGRESS listen state.
     */
    override fun onInitialPlayback(playState: Int) {
        sendPlayStateUpdate(playState, ListenState.IN_PROGRESS)
    }

    /**
     * Builds the payload for message type 207; the label is filled only while preparing and with a
     * request present, so a false state always goes out without a label.
     */
    private fun getIsPreparingBundle(isPreparing: Boolean): Bundle {
        val b = Bundle()
        val audioBufferingState = AudioPreparingState()
        audioBufferingState.isPreparing = isPreparing
        if (isPreparing && audioRequest != null) {
            audioBufferingState.label = audioRequest!!.audioId
        }
        b.putSerializable("audioIsPreparingState", audioBufferingState)
        return b
    }

    /**
     * Clears the repository's current request whenever a service instance is created;
     * sendPlayerPreparedEvent sets it again once a player is prepared.
     */
    override fun onServiceCreated() {
        AudioServiceRepository.setCurrentRequest(null)
    }

    /**
     * Adds the messenger with no duplicate check; see messengers.
     */
    public override fun registerClient(messenger: Messenger) {
        messengers.add(messenger)
    }

    /**
     * Returns whatever the repository holds for the id, and the return type allows null.
     */
    public override fun findSavedPosition(audioId: String): Int? {
        return AudioPlaylistRepository.getAudioProgress(audioId)
    }

    /**
     * Sends the current position in whole seconds to all clients as message type 203, for example
     * 61,999 ms becomes 61; it does not touch the notification. An unprepared player sends
     * nothing.
     */
    override fun refreshNotification() {
        if (player == null || !isPlayerPrepared) {
            Log.e(LOGGING_TAG, "Unable to send current position; player is null or not prepared!")
            return
        }
        var position = 0
        try {
            position = player!!.currentPosition / 1000
        } catch (e: IllegalStateException) {
            Log.e(
                LOGGING_TAG,
                "IllegalStateException getting current player position: " + e.message
            )
        }
        notifyClientsWithData(203, 0, getAudioPositionBundle(position))
    }

    override fun stopForegroundService(removeNotification: Boolean) {
        // With true the notification is removed along with foreground state; with false no removal
        // flag is passed.
        ServiceCompat.stopForeground(this, if (removeNotification) ServiceCompat.STOP_FOREGROUND_REMOVE else 0)
    }

    /**
     * Prefers the downloaded file and returns true for it; with no local Uri it sets the remote
     * URL and returns false, so the caller can tell which source is in use. Requires both
     * audioRequest and player to be non-null.
     */
    public override fun setLocalDataSource(): Boolean {
        val fileManager = AudioFileStore.instance
        val localUri = fileManager.getAudioUri(audioRequest!!.audioId)
        if (localUri != null) {
            Log.d(LOGGING_TAG, "playing local source: $localUri")
            player!!.setDataSource(MainApplication.getInstance(), localUri)
            return true
        }
        Log.e(
            LOGGING_TAG, "unable to play from local file; falling back to remote source: "
                    + audioRequest!!.remoteUrl
        )
        player!!.setDataSource(audioRequest!!.remoteUrl)
        return false
    }

    /**
     * Sends message type 202 to one messenger only. With no request it sends nothing, and also
     * stops the service unless a browser client is bound. A failed send is only logged here; the
     * messenger stays registered, unlike in notifyClientsWithData.
     */
    public override fun sendMetadataToClient(messenger: Messenger) {
        if (audioRequest == null) {
            if (!isBrowserClientBound) {
                stopService()
            }
            return
        }
        val m: Message = Message.obtain(null, 202)
        m.data = audioClientDataBundle
        try {
            messenger.send(m)
        } catch (e: RemoteException) {
            Log.e(
                LOGGING_TAG,
                "RemoteException when sending AudioClientData to client: " + e.message
            )
        }
    }

    /**
     * Broadcasts the preparing state as message type 207 to every client.
     */
    override fun broadcastPlayerState() {
        notifyClientsWithData(207, 0, getIsPreparingBundle(isPreparing))
    }

    /**
     * Sends the same type 207 payload as broadcastPlayerState, but to one client, and sends
     * nothing once the service is stopping.
     */
    public override fun sendStateToClient(messenger: Messenger) {
        if (isStopping) {
            return
        }
        val msg: Message = Message.obtain(null, 207)
        msg.data = getIsPreparingBundle(isPreparing)
        try {
            messenger.send(msg)
        } catch (e: RemoteException) {
            Log.e(
                LOGGING_TAG,
                "RemoteException when sending IsPreparing state to client: " + e.message
            )
        }
    }

    /**
     * Always returns the one playlistManager built for this instance.
     */
    public override val browseTree: AutoBrowseTree get() {
        return playlistManager
    }

    /**
     * Same broadcast action as notifyBrowserClient but with showSkipAlertExtraKey set to true;
     * onConnectionFailure sends it before moving on to the next entry.
     */
    fun sendPlaylistIntent() {
        val resumePlaylistIntent = Intent("AUDIO_PLAYLIST_INTENT_ACTION")
        resumePlaylistIntent.putExtra(MainApplication.getInstance().showSkipAlertExtraKey, true)
        LocalBroadcastManager.getInstance(this).sendBroadcast(resumePlaylistIntent)
    }

    /**
     * Cancels by NOTIFICATION_ID, the same id used by every notify and startForeground call here,
     * so it clears whichever play or pause variant is showing.
     */
    public override fun removeNotification() {
        val mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        mNotificationManager.cancel(NOTIFICATION_ID)
    }

    /**
     * One step of the position loop. The position is sent before the next step is posted, so after
     * onPlaybackSessionReady clients first hear a position one delay later, not at once.
     */
    private fun updatePositionTask(service: AppAudioService) {
        if (service.player == null || !service.isPlayerPrepared) {
            return
        }
        service.refreshNotification()
        service.onPlaybackSessionReady()
    }

    /**
     * Publishes the current request; onServiceCreated resets it to null.
     */
    public override fun sendPlayerPreparedEvent() {
        AudioServiceRepository.setCurrentRequest(audioRequest)
    }

    /**
     * Each client gets its own Message from obtain, but all of them carry the same Bundle object;
     * msg goes into arg1, and a null b leaves the message without data.
     */
    override fun notifyClientsWithData(type: Int, msg: Int, b: Bundle?) {
        // Iterates backwards so that unreachable clients can be removed while looping.
        for (i in messengers.indices.reversed()) {
            try {
                val message = Message.obtain(null, type)
                message.arg1 = msg
                if (b != null) {
                    message.data = b
                }
                messengers[i].send(message)
            } catch (e: RemoteException) {
                messengers.removeAt(i)
            }
        }
    }

    /**
     * Any value other than -1 is forwarded unchanged as message type 204. With -1 nothing is sent
     * unless the player is prepared, and if isPlaying throws, 0 is reported.
     */
    private fun sendPlayStateUpdate(playStateA: Int, listenState: ListenState) {
        if (playStateA != -1) {
            notifyClientsWithData(
                204,
                0, getAudioPlayStateBundle(playStateA, listenState)
            )
        } else {
            // -1 means the play state is read from the player itself.
            if (player != null && isPlayerPrepared) {
                var state = false
                try {
                    state = player!!.isPlaying()
                } catch (e: IllegalStateException) {
                    Log.e(
                        LOGGING_TAG,
                        "IllegalStateException when requesting play state: " + e.message
                    )
                }
                notifyClientsWithData(
                    204,
                    0, getAudioPlayStateBundle(if (state) 1 else 0, listenState)
                )
            }
        }
    }

    /**
     * Opens the app through an activity PendingIntent built from an empty UrlBuilder; the fixed
     * request code together with FLAG_UPDATE_CURRENT means each read updates the same
     * PendingIntent instead of adding another.
     */
    private val contentIntent: PendingIntent
        get() {
            val context = MainApplication.getInstance().applicationContext
            return PendingIntent.getActivity(
                context, 4567123, UrlHelper.buildUrl(
                    UrlBuilder(""), context
                ), PlatformCompat.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
            )
        }

    /**
     * Every button PendingIntent below targets this service with its own action and request code:
     * 101 pause, 102 play, 103 rewind, 104 forward, 105 stop, 113 previous, 114 next. 101 and 102
     * match the payloads that buildMediaStyleNotification accepts, and 113 and 114 match what
     * skipToPrevious and skipToNext send to the service.
     */
    private fun getPlayIntent(): PendingIntent {
        return PendingIntent.getService(
            this, 102,
            Intent(
                this,
                AppAudioService::class.java
            )
                .setAction("audioservice.INTENT_ACTION_PLAY"), PlatformCompat.pendingIntentFlags(0)
        )
    }

    private val pauseIntent: PendingIntent
        get() {
            return PendingIntent.getService(
                this, 101,
                Intent(
                    this,
                    AppAudioService::class.java
                )
                    .setAction("audioservice.INTENT_ACTION_PAUSE"), PlatformCompat.pendingIntentFlags(0)
            )
        }

    private val rewindIntent: PendingIntent
        get() {
            return PendingIntent.getService(
                this, 103,
                Intent(
                    this,
                    AppAudioService::class.java
                )
                    .setAction("audioservice.INTENT_ACTION_REWIND"), PlatformCompat.pendingIntentFlags(0)
            )
        }

    private val previousIntent: PendingIntent
        get() {
            return PendingIntent.getService(
                this, 113,
                Intent(
                    this,
                    AppAudioService::class.java
                )
                    .setAction("audioservice.INTENT_ACTION_SKIP_PREVIOUS"), PlatformCompat.pendingIntentFlags(0)
            )
        }

    private val forwardIntent: PendingIntent
        get() {
            return PendingIntent.getService(
                this, 104,
                Intent(
                    this,
                    AppAudioService::class.java
                )
                    .setAction("audioservice.INTENT_ACTION_FORWARD"), PlatformCompat.pendingIntentFlags(0)
            )
        }

    /**
     * Set as the notification's delete intent, so dismissing the notification sends the
     * STOP_SERVICE action to this service.
     */
    private val stopIntent: PendingIntent
        get() {
            return PendingIntent.getService(
                this, 105,
                Intent(
                    this,
                    AppAudioService::class.java
                )
                    .setAction("audioservice.INTENT_ACTION_STOP_SERVICE"), PlatformCompat.pendingIntentFlags(0)
            )
        }

    private val nextIntent: PendingIntent
        get() {
            return PendingIntent.getService(
                this, 114,
                Intent(
                    this,
                    AppAudioService::class.java
                )
                    .setAction("audioservice.INTENT_ACTION_SKIP_NEXT"), PlatformCompat.pendingIntentFlags(0)
            )
        }

    /**
     * Copies the stored entity into a new request; isFinished is true only for
     * DownloadState.FINISHED. The chapters are split on commas with empty pieces dropped, so
     * "a,,b" gives [a, b] and an empty string gives an empty list. Kicker and headline are not set
     * here.
     */
    private fun toAudioRequest(item: AudioEntity): AudioRequest {
        val audioRequest = AudioRequest()
        audioRequest.audioId = item.id
        audioRequest.remoteUrl = item.remoteUrl
        audioRequest.url = item.url
        audioRequest.title = item.title
        audioRequest.coverUrl = item.coverUrl
        audioRequest.isFinished = item.downloadState == DownloadState.FINISHED
        audioRequest.chapters = ArrayList(item.chapters.split(",").filter { it.isNotEmpty() })
        audioRequest.items = item.items
        return audioRequest
    }

    /**
     * Broadcasts a bare message type with arg1 0 and no Bundle.
     */
    override fun notifyClients(value: Int) {
        notifyClientsWithData(value, 0, null)
    }

    /**
     * The action order sets the compact view. With an audio id the order is previous 0, rewind 1,
     * main 2, forward 3, next 4, and compact shows 0, 2, 4, that is previous, the main action and
     * next. Without one it is rewind 0, main 1, forward 2, and compact shows all three.
     */
    private fun buildNotification(
        actionIcon: Int,
        actionName: String,
        actionIntent: PendingIntent,
        silent: Boolean
    ): Notification {
        // With no request, the title and text become empty strings rather than null.
        val headlineTitle = if (audioRequest != null) audioRequest!!.headline else ""
        val supertext = if (audioRequest != null) audioRequest!!.kicker else ""
        val hasAudioId = (audioRequest != null) && !audioRequest!!.audioId.isEmpty()
        val notificationBuilder = NotificationBuilders.Builder(applicationContext, "051_CHANNEL_ID_PODCASTS")
        if (hasAudioId) {
            notificationBuilder.addAction(
                2131231184,
                "previous", previousIntent
            )
        }
        notificationBuilder
            .addAction(2131231185, "rewind", rewindIntent)
            .addAction(actionIcon, actionName, actionIntent)
            .addAction(2131231180, "forward", forwardIntent)
        if (hasAudioId) {
            notificationBuilder.addAction(
                2131231181,
                "next", nextIntent
            )
        }
        val compactPrev = if (hasAudioId) 2 else 1
        val compactNext = if (hasAudioId) 4 else 2
        // setUpMediaSession is called on every build to get the session token; silent maps to
        // setOnlyAlertOnce, so updates to a notification already shown do not alert again.
        notificationBuilder
            .setStyle(
                NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0, compactPrev, compactNext)
                    .setMediaSession(setUpMediaSession().getSessionToken())
            )
            .setSmallIcon(2131231186)
            .setPriority(Notification.PRIORITY_HIGH)
            .setOngoing(true)
            .setContentTitle(headlineTitle)
            .setContentText(supertext)
            .setLargeIcon(
                AudioCoverCachingLoader.getBitmapOrPlaceholder(
                    this,
                    getDefaultCoverResId()
                )
            )
            .setContentIntent(contentIntent)
            .setDeleteIntent(stopIntent)
            .setOnlyAlertOnce(silent)
        return notificationBuilder.build()
    }

    /**
     * Posts the variant with the play action under NOTIFICATION_ID, replacing any pause variant; a
     * failure is logged and reported to Crashlytics, never rethrown.
     */
    override fun showPlayNotification() {
        try {
            val notification = buildMediaStyleNotification(102)
            val mNotificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.notify(NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            Log.e(
                LOGGING_TAG,
                "showPlayNotification encountered an unexpected error; unable to show notification: + " + e.message
            )
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * This starts a loop: updatePositionTask calls back into onPlaybackSessionReady, and the loop
     * ends only when the player is null or not ready. With no handler, nothing is posted.
     */
    override fun onPlaybackSessionReady() {
        serviceHandler?.postDelayed({ updatePositionTask(this) }, getPositionUpdateDelay().toLong())
    }

    /**
     * Requires audioRequest to be non-null. An empty audio id stops the service with the
     * no-connection error; otherwise the skip-alert broadcast is sent and handlePlaybackEnd(false)
     * moves to the next entry, or stops with the general error if there is none.
     */
    override fun onConnectionFailure() {
        Log.d(LOGGING_TAG, "needs connection but found none; bailing")
        if (audioRequest!!.audioId.length == 0) {
            stopService(PlaybackErrorType.NON_FATAL_ERROR_NO_CONNECTION)
        } else {
            sendPlaylistIntent()
            handlePlaybackEnd(false)
        }
    }

    /**
     * Only while preparing, and when PlatformCompat allows it, does this try to promote the
     * service to foreground, with the media-playback type passed through ServiceCompat on the
     * legacy path. IllegalStateException falls back to a plain notify; other exceptions are
     * reported and leave no notification. In all other cases the pause variant is simply posted,
     * and each path posts at most once.
     */
    override fun showPauseNotification(isPreparing: Boolean) {
        if (isPreparing) {
            if (PlatformCompat.canUseForeground()) {
                try {
                    if (PlatformCompat.requiresLegacyForeground()) {
                        ServiceCompat.startForeground(
                            this,
                            NOTIFICATION_ID,
                            buildMediaStyleNotification(101),
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                        )
                        return
                    }
                    startForeground(NOTIFICATION_ID, buildMediaStyleNotification(101))
                    return
                } catch (e: IllegalStateException) {
                    Log.e(
                        LOGGING_TAG,
                        "Failed to start AppAudioService in Foreground. Falling back to regular notification refresh ("
                                + e + ")"
                    )
                    val notificationManager =
                        getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.notify(NOTIFICATION_ID, buildMediaStyleNotification(101))
                    return
                } catch (e: Exception) {
                    Log.e(
                        LOGGING_TAG,
                        "showPauseNotification encountered an unexpected error; unable to show notification: + " + e.message
                    )
                    FirebaseCrashlytics.getInstance().recordException(e)
                    return
                }
            }
        }

        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        try {
            notificationManager.notify(NOTIFICATION_ID, buildMediaStyleNotification(101))
        } catch (e: Exception) {
            Log.e(
                LOGGING_TAG,
                "showPauseNotification encountered an unexpected error; unable to show notification: + " + e.message
            )
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Accepts only 101, which gives the pause action and a silent update, and 102, which gives the
     * play action and may alert; any other value throws IllegalArgumentException.
     */
    private fun buildMediaStyleNotification(messagePayload: Int): Notification {
        if (messagePayload != 101 && messagePayload != 102) {
            throw IllegalArgumentException(
                "messagePayload for media style notification must be PAUSE or PLAY!"
            )
        }

        return if (messagePayload == 101) {
            buildNotification(
                2131231182, "pause", pauseIntent,
                true
            )
        } else {
            buildNotification(
                2131231183, "play", getPlayIntent(),
                false
            )
        }
    }

    /**
     * Returns without action if there is no audio id. If the repository has a next entry, it is
     * added to recently played and then started with init. With no next entry, skipAutomatic
     * restarts the current audio from 0; otherwise the service stops with the general error.
     */
    public override fun handlePlaybackEnd(skipAutomatic: Boolean) {
        if (audioRequest == null || audioRequest!!.audioId.isEmpty()) {
            Log.e(
                LOGGING_TAG,
                "handlePlaybackCancel found audioRequest or audioId null or empty; skipping command to play next entry."
            )
            return
        }
        val repository = AudioPlaylistRepository
        val audioEntity = repository.getNextAudio(audioRequest!!.audioId)
        if (audioEntity != null) {
            val upNext = toAudioRequest(audioEntity)
            val coreId = browseTree.findIdByAudioId(upNext.audioId)
            // The entry is added to recently played before init replaces the current
            // request.
            addToRecentlyPlayed(coreId, upNext)
            Log.d(LOGGING_TAG, "Starting next audio in playlist: " + upNext.audioId)
            init(upNext)
        } else if (skipAutomatic) {
            seekToPosition(0)
            play(true, true)
        } else {
            stopService(PlaybackErrorType.NON_FATAL_ERROR_GENERAL)
        }
    }

    /**
     * Mirrors handlePlaybackEnd but looks up the previous entry; with none, it always restarts the
     * current audio from position 0 instead of stopping.
     */
    public override fun handlePlaybackCancel() {
        if (audioRequest == null || audioRequest!!.audioId.isEmpty()) {
            Log.e(
                LOGGING_TAG,
                "handlePlaybackCancel found audioRequest or audioId null or empty; skipping command to play previous entry."
            )
            return
        }
        val repository = AudioPlaylistRepository
        val audioEntity = repository.getPreviousAudio(audioRequest!!.audioId)
        if (audioEntity != null) {
            val upNext = toAudioRequest(audioEntity)
            val coreId = browseTree.findIdByAudioId(upNext.audioId)
            addToRecentlyPlayed(coreId, upNext)
            Log.d(LOGGING_TAG, "Starting next audio in playlist: " + upNext.audioId)
            init(upNext)
        } else {
            seekToPosition(0)
            play(true, true)
        }
    }

    /**
     * Sends the playback speed as its enum ordinal in arg1 of message type 205, with no Bundle, so
     * clients must map the ordinal back using the same enum order.
     */
    override fun sendCurrentState() {
        notifyClientsWithData(205, currentPlaybackSpeed.ordinal, null)
    }

    /**
     * Sends 113 to the service itself, the same number previousIntent uses as its request code.
     */
    override fun skipToPrevious() {
        sendMessageToSelf(113)
    }

    /**
     * Sends 114 to the service itself, the same number nextIntent uses as its request code.
     */
    override fun skipToNext() {
        sendMessageToSelf(114)
    }

    override fun onServiceDestroyed() {
        // The clients of this instance cannot reach the next one.
        messengers.clear()
    }

    companion object {
        /**
         * Tag shared by every Log call in this class.
         */
        private const val LOGGING_TAG = "logging_audio"
        /**
         * One id shared by startForeground, notify and cancel, so the play and pause variants
         * replace each other in a single notification.
         */
        private const val NOTIFICATION_ID = 783742323
    }
}
