/*
 * Connects an activity to the audio player and to banner notifications, forwarding most audio
 * callbacks to AudioUiHelper with this activity as host. BannerRefreshTask shows banners from the
 * thread pool. A banner action runs FollowUpTask, which clears all banners and then runs its
 * follow-up step on the main thread. setBannerDuration schedules a Timer that dismisses the
 * banner. A local broadcast receiver, registered in onCreate and removed in onDestroy, routes
 * playlist intents to handleIntentExtras. A random unique id is created lazily and kept across
 * recreation through the saved instance state.
 */
package app.ui;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import banner.AnimationType;
import banner.BannerAction;
import banner.BannerDisplayer;
import banner.BannerNotifManager;

import host.AudioActivityHost;
import host.AudioHost;
import ui.AudioPlaylistDialogPartner;
import player.AudioServiceCallback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.audio.AudioRequest;
import app.audio.PlaybackSpeed;
import app.audio.session.AudioClientData;
import app.audio.session.AudioPlaybackState;
import app.audio.session.AudioPlaylistRepository;
import app.audio.session.AudioPositionData;
import app.audio.session.AudioPreparingState;
import app.audio.session.AudioSessionState;
import app.util.AudioUiHelper;
import app.util.CooldownTracker;
import app.util.CooldownType;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.tordevo.android.app.spon.R;
import de.tordevo.android.app.spon.application.MainApplication;
import de.tordevo.android.app.spon.offline_library.PublicationDownloadWorker;

import audio.download.AudioDownloadInfo;

import kotlin.jvm.internal.DefaultConstructorMarker;

import playlistsync.PlaylistSyncManager;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public abstract class MediaHandlingActivity extends BaseActivity implements AudioServiceCallback, AudioActivityHost, AudioHost, AudioPlaylistDialogPartner, BannerDisplayer {
    public static final Companion Companion = new Companion(null);
    /**
     * At most one refresh is tracked; showBanner cancels the previous one before starting the
     * next.
     */
    private BannerRefreshTask bannerTask;
    /**
     * At most one follow-up is tracked; handleAction cancels the previous one before replacing it.
     */
    private FollowUpTask followUpTask;
    /**
     * Returned by getAudioSessionState; this instance is never replaced.
     */
    private final AudioSessionState playerState = new AudioSessionState();
    private BroadcastReceiver receiver;
    /**
     * Auto-dismiss timer for the banner; it is cancelled on pause, when a new duration is set and
     * when a banner action starts.
     */
    private Timer timer;
    /**
     * Created lazily by getUniqueId, written to the saved state under uniqueIdBackup and read back
     * in onRestoreInstanceState.
     */
    private String uniqueId;

    /**
     * Holds no members; the marker constructor only forwards to the private one.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    /**
     * Holds the activity through a WeakReference, so a pending task does not keep a destroyed
     * activity reachable.
     */
    private static final class BannerRefreshTask extends AsyncTask {
        private final WeakReference activityRef;
        private final AnimationType animationType;
        private final boolean animated;
        private final String message;

        public BannerRefreshTask(MediaHandlingActivity mediaHandlingActivity, AnimationType animationType, boolean animated, String message) {
            this.activityRef = new WeakReference<>(mediaHandlingActivity);
            this.animationType = animationType;
            this.animated = animated;
            this.message = message;
        }

        /**
         * Returns null without action when the reference is cleared or no banner container exists.
         * Otherwise it shows the banner, and any Exception or OutOfMemoryError is logged and
         * recorded to Crashlytics instead of ending the task.
         */
        protected Void refreshBanner(Void... params) {
            View view;
            MediaHandlingActivity mediaHandlingActivity = (MediaHandlingActivity) this.activityRef.get();
            if (mediaHandlingActivity != null) {
                view = mediaHandlingActivity.getBannerView();
            } else {
                view = null;
            }
            if (view != null) {
                try {
                    BannerNotifManager.INSTANCE.showBanner(mediaHandlingActivity.getBannerView(), mediaHandlingActivity, this.animationType, this.animated, this.message);
                } catch (Exception e) {
                    Log.e("MediaHandlingActivity", "Error trying to refresh a Banner Notification: " + e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                } catch (OutOfMemoryError e) {
                    Log.e("MediaHandlingActivity", "Error trying to refresh a Banner Notification: " + e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            return null;
        }

        @Override
        public Object doInBackground(Object[] objArr) {
            // Bridges the raw AsyncTask signature to the typed method; the executor passes an
            // empty Void array.
            return refreshBanner((Void[]) objArr);
        }
    }

    private static final class FollowUpTask extends AsyncTask {
        private final BannerAction followUpAction;
        private final WeakReference activityRef;

        public FollowUpTask(BannerDisplayer bannerDisplayer, BannerAction bannerAction) {
            this.followUpAction = bannerAction;
            this.activityRef = new WeakReference<>(bannerDisplayer);
        }

        /**
         * Runs on a pool thread and clears every banner before the follow-up step in
         * onTaskFinished.
         */
        protected Void runInBackground(Void... params) {
            BannerNotifManager.INSTANCE.clearAll();
            return null;
        }

        /**
         * Runs on the main thread and is skipped once the weak reference is cleared.
         * NAVIGATE_TO_OFFLINE_LIBRARY calls onBannerHidden. OPEN_PLAYLIST shows the banner again
         * and then opens the playlist sheet. Any other action only shows the banner again with the
         * default animation.
         */
        protected void onTaskFinished(Void result) {
            super.onPostExecute(result);
            if (this.activityRef.get() != null) {
                BannerAction bannerAction = this.followUpAction;
                if (bannerAction == BannerAction.NAVIGATE_TO_OFFLINE_LIBRARY) {
                    Object obj = this.activityRef.get();
                    ((BannerDisplayer) obj).onBannerHidden();
                } else if (bannerAction == BannerAction.OPEN_PLAYLIST) {
                    Object obj2 = this.activityRef.get();
                    ((BannerDisplayer) obj2).showBanner(AnimationType.DEFAULT_ANIMATION, true, null);
                    Object obj3 = this.activityRef.get();
                    ((BannerDisplayer) obj3).showPlaylistSheet();
                } else {
                    Object obj4 = this.activityRef.get();
                    ((BannerDisplayer) obj4).showBanner(AnimationType.DEFAULT_ANIMATION, true, null);
                }
            }
        }

        @Override
        public Object doInBackground(Object[] objArr) {
            return runInBackground((Void[]) objArr);
        }

        @Override
        public void onPostExecute(Object obj) {
            onTaskFinished((Void) obj);
        }
    }

    /**
     * Static entry point that lets the anonymous receiver reach the private handler.
     */
    public static final void onReceiveIntent(MediaHandlingActivity mediaHandlingActivity, Intent intent) {
        mediaHandlingActivity.handleIntentExtras(intent);
    }

    /**
     * Nulls the field so a later call is a no-op and setBannerDuration starts from a fresh Timer.
     */
    private final void cancelTimer() {
        Timer timer = this.timer;
        if (timer != null) {
            timer.cancel();
        }
        this.timer = null;
    }

    /**
     * The field is left set; cancelling a task that has already finished has no effect.
     */
    private final void cancelFollowUpTask() {
        FollowUpTask followUpTask = this.followUpTask;
        if (followUpTask != null) {
            followUpTask.cancel(true);
        }
    }

    private final void cancelBannerTask() {
        BannerRefreshTask bannerRefreshTask = this.bannerTask;
        if (bannerRefreshTask != null) {
            bannerRefreshTask.cancel(true);
        }
    }

    /**
     * Checks extras in a fixed order and acts only on the first one present. The download-state
     * extra returns early even when its value is null. For example, an intent that carries both
     * the playlist-refresh and skip-alert extras only refreshes the playlist sheet.
     */
    private final void handleIntentExtras(Intent intent) {
        if (intent.hasExtra(MainApplication.Companion.getInstance().getUpdateAudioDownloadStateExtraKey())) {
            AudioDownloadInfo state = (AudioDownloadInfo) intent.getSerializableExtra(MainApplication.Companion.getInstance().getUpdateAudioDownloadStateExtraKey());
            if (state != null) {
                AudioUiHelper.INSTANCE.updateDownloadData(this, state);
                return;
            }
            return;
        }
        if (intent.hasExtra(MainApplication.Companion.getInstance().getUpdateAudiosFromDatabaseExtraKey())) {
            AudioUiHelper.INSTANCE.refreshPlaylistSheet(this);
        } else if (intent.hasExtra(MainApplication.Companion.getInstance().getShowSkipAudioAlertExtraKey())) {
            AudioUiHelper.INSTANCE.showIntroDialog(this);
        } else if (intent.hasExtra(MainApplication.Companion.getInstance().getAudioBindingRequestExtraKey())) {
            AudioUiHelper.INSTANCE.rebindIfRunning(this);
        }
    }

    private final void registerPlaybackReceiver() {
        // The receiver calls back into this instance, so it has to be unregistered in onDestroy.
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MediaHandlingActivity.onReceiveIntent(MediaHandlingActivity.this, intent);
            }
        };
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MainApplication.Companion.getInstance().getApplicationContext());
        BroadcastReceiver broadcastReceiver = this.receiver;
        // Registered through LocalBroadcastManager on the application context, so only in-process
        // broadcasts with this exact action arrive.
        broadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("AUDIO_PLAYLIST_INTENT_ACTION"));
    }

    private final void unregisterPlaybackReceiver() {
        // Guards the case where onDestroy runs without registerPlaybackReceiver having set the
        // field.
        if (this.receiver != null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MainApplication.Companion.getInstance().getApplicationContext());
            BroadcastReceiver broadcastReceiver = this.receiver;
            broadcastManager.unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    public void onBannersRefreshed() {
        // A banner refresh is the signal used to retry pending downloads.
        AudioPlaylistRepository.INSTANCE.retryPendingDownloads();
    }

    @Override
    public void onAudioSelected(String audioId) {
        AudioUiHelper.INSTANCE.stopAudioById(audioId, this);
    }

    @Override
    public void updateCurrentPosition(AudioPositionData positionData) {
        AudioUiHelper.INSTANCE.updateCurrentPosition(this, positionData);
    }

    @Override
    public void onRewind() {
        AudioUiHelper.INSTANCE.rewind15Seconds(this);
    }

    @Override
    public AudioSessionState getAudioSessionState() {
        return this.playerState;
    }

    @Override
    public void onPrevious() {
        AudioUiHelper.INSTANCE.skipToPrevious(this);
    }

    @Override
    public void setCurrentAudio(AudioClientData clientData) {
        AudioUiHelper.INSTANCE.setCurrentAudio(this, clientData);
    }

    @Override
    public void onNext() {
        AudioUiHelper.INSTANCE.skipToNext(this);
    }

    @Override
    public void onStopAudio() {
        AudioUiHelper.INSTANCE.unbindAudioService(this);
    }

    @Override
    public void registerClient() {
        AudioUiHelper.INSTANCE.registerClient(this);
    }

    @Override
    public void dismiss() {
        BannerNotifManager.INSTANCE.dismissBanner(this, false);
    }

    @Override
    public void hideAudioBar() {
        AudioUiHelper.INSTANCE.hideAudioBar(this);
    }

    public void setPlaybackSpeed(PlaybackSpeed playbackSpeed) {
        AudioUiHelper.INSTANCE.setPlaybackSpeed(this, playbackSpeed);
    }

    @Override
    public void unregisterClient() {
        AudioUiHelper.INSTANCE.unregisterClient(this);
    }

    @Override
    public void onPlaylistLoaded() {
        AudioUiHelper.INSTANCE.requestPlayState(this);
    }

    @Override
    public void onClose() {
        AudioUiHelper.INSTANCE.resetBottomSheet(this);
    }

    @Override
    public void handleAction(BannerAction followUpAction) {
        // Cancelling the old task means its onPostExecute follow-up never runs, because AsyncTask
        // calls onCancelled instead. Stopping the timer keeps an auto-dismiss from firing while
        // the action runs.
        cancelFollowUpTask();
        cancelTimer();
        this.followUpTask = new FollowUpTask(this, followUpAction);
        FollowUpTask followUpTask = this.followUpTask;
        // Uses the shared thread pool rather than AsyncTask's default serial executor, so it does
        // not queue behind other tasks.
        followUpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    public void updatePlayState(AudioPlaybackState playState) {
        AudioUiHelper.INSTANCE.updatePlayState(this, playState);
    }

    @Override
    public void showBanner(AnimationType animationType, boolean animated, String message) {
        // Cancels the previous refresh so only the latest arguments are applied.
        cancelBannerTask();
        this.bannerTask = new BannerRefreshTask(this, animationType, animated, message);
        BannerRefreshTask bannerRefreshTask = this.bannerTask;
        bannerRefreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /** The sheet's speed button: the speed after the one shown. */
    @Override
    public void onSpeedChanged(float currentSpeed) {
        // Speeds are compared as exact floats, so a value that matches no listed speed leaves
        // playback speed unchanged.
        for (PlaybackSpeed speed : PlaybackSpeed.values()) {
            if (speed.getSpeed() == currentSpeed) setPlaybackSpeed(speed.next());
        }
    }

    @Override
    public void onPlaylistShown() {
        // Showing the playlist resumes playback and hiding it pauses it.
        onPlay();
    }

    @Override
    public void onPlaylistHidden() {
        onPauseAudio();
    }

    @Override
    public void onPlay() {
        AudioUiHelper.INSTANCE.resumeAudio(this);
    }

    @Override
    public void onPauseAudio() {
        AudioUiHelper.INSTANCE.pauseAudio(this);
    }

    @Override
    public void onPlaylistUpdated() {
        AudioUiHelper.INSTANCE.requestPreparingState(this);
    }

    @Override
    public void showPlaylistSheet() {
        AudioUiHelper.INSTANCE.showPlaylistSheet(this);
    }

    @Override
    public void onSheetDetached() {
        AudioUiHelper.INSTANCE.requestPlayState(this);
    }

    @Override
    public void onSeek(int seekPosition) {
        AudioUiHelper.INSTANCE.seekToPosition(this, seekPosition);
    }

    @Override
    public void onPendingChangesFlushed() {
        PlaylistSyncManager.INSTANCE.sync();
    }

    @Override
    public void refreshPlayerView() {
        AudioUiHelper.INSTANCE.refreshPlayerView(this);
    }

    @Override
    public String getUniqueId() {
        // Generates a UUID on first use; a non-null value restored in onRestoreInstanceState is
        // kept instead.
        if (this.uniqueId == null) {
            this.uniqueId = UUID.randomUUID().toString();
        }
        String str = this.uniqueId;
        return str;
    }

    public View getBannerView() {
        // Returns null when the subclass layout lacks the banner container, in which case
        // BannerRefreshTask does nothing.
        return findViewById(R.id.xml_banner_container);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AudioUiHelper audioUiHelper = AudioUiHelper.INSTANCE;
        // After a rotation or other configuration change, the bar is repositioned and shown again,
        // and the banner is redrawn without animation.
        audioUiHelper.updateBarPosition(this);
        audioUiHelper.showAudioBar(this, false);
        showBanner(AnimationType.NO_ANIMATION, true, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerPlaybackReceiver();
    }

    @Override
    protected void onDestroy() {
        // Stops incoming intents first, then cancels animations and both tasks and removes the
        // banner before the base class tears down.
        unregisterPlaybackReceiver();
        AudioUiHelper.INSTANCE.cancelAnimations(this);
        cancelBannerTask();
        cancelFollowUpTask();
        BannerNotifManager.INSTANCE.removeBanner(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Stops any pending auto-dismiss while the activity is not in front; onResume redraws the
        // banner.
        cancelTimer();
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The key is present even when null was saved, so the id can be restored as null, and
        // getUniqueId then makes a new one.
        if (savedInstanceState.containsKey("uniqueIdBackup")) {
            this.uniqueId = savedInstanceState.getString("uniqueIdBackup");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume redraws the player view and the banner without animation.
        refreshPlayerView();
        showBanner(AnimationType.NO_ANIMATION, true, null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves null if getUniqueId was never called before the state was saved.
        outState.putString("uniqueIdBackup", this.uniqueId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebinds here and unbinds in onStop, so the audio service stays bound only while the
        // activity is started.
        AudioUiHelper.INSTANCE.rebindIfRunning(this);
    }

    @Override
    protected void onStop() {
        AudioUiHelper audioUiHelper = AudioUiHelper.INSTANCE;
        // On stop, the service is unbound, auto-hide is cancelled and the audio bar is hidden.
        audioUiHelper.unbindAudioService(this);
        audioUiHelper.cancelAutoHide(this);
        audioUiHelper.hideBar(this);
        super.onStop();
    }

    @Override
    public void setServiceMessenger(Messenger messenger) {
        AudioUiHelper.INSTANCE.setServiceMessenger(this, messenger);
    }

    @Override
    public void updateIsPreparing(AudioPreparingState preparingState) {
        AudioUiHelper.INSTANCE.updateIsPreparing(this, preparingState);
    }

    @Override
    public void onForward() {
        AudioUiHelper.INSTANCE.forward30Seconds(this);
    }

    @Override
    public void setConnected(boolean isConnected) {
        AudioUiHelper.INSTANCE.setConnected(this, isConnected);
    }

    @Override
    public void onAudioRequested(AudioRequest audioRequest) {
        // A request made while the AUDIO cooldown is active is dropped silently.
        if (CooldownTracker.INSTANCE.tryAcquire(CooldownType.AUDIO)) {
            AudioUiHelper.INSTANCE.startAudio(this, audioRequest, true);
        }
    }

    @Override
    public void onPlaylistRefreshed() {
        AudioUiHelper.INSTANCE.requestCurrentPosition(this);
    }

    @Override
    public void updatePlaybackSpeed(PlaybackSpeed speed) {
        AudioUiHelper.INSTANCE.updatePlaybackSpeed(this, speed);
    }

    @Override
    public void openDownload(String downloadUrl, String metaUrl) {
        // Uses its own cooldown type, separate from audio requests; a request inside the cooldown
        // enqueues nothing.
        if (CooldownTracker.INSTANCE.tryAcquire(CooldownType.DOWNLOAD_PUBLICATION)) {
            Data.Builder inputData = new Data.Builder()
                    .putString("download_url", downloadUrl)
                    .putString("meta_url", metaUrl);
            // Requests expedited work, falling back to ordinary work when the expedited quota is
            // used up.
            OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(PublicationDownloadWorker.class)
                    .setInputData(inputData.build())
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .build();
            WorkManager workManager = WorkManager.getInstance(MainApplication.Companion.getInstance());
            // The fixed unique name with APPEND_OR_REPLACE queues a new download after running
            // ones, and starts a fresh chain if the previous one failed or was cancelled.
            workManager.enqueueUniqueWork("publication_download_work", ExistingWorkPolicy.APPEND_OR_REPLACE, oneTimeWorkRequest);
        }
    }

    @Override
    public void setBannerDuration(int duration) {
        // Only one timer exists at a time, so a new duration restarts the countdown.
        cancelTimer();
        this.timer = new Timer();
        Timer timer = this.timer;
        // Duration is in seconds: 5 schedules the task 5000 ms later, and multiplying by a long
        // avoids int overflow.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, so the dismissal is posted to the UI thread, and
                // it is skipped once the activity is finishing.
                if (!MediaHandlingActivity.this.isFinishing()) {
                    MediaHandlingActivity mediaHandlingActivity = MediaHandlingActivity.this;
                    mediaHandlingActivity.runOnUiThread(() -> hideBanner(mediaHandlingActivity));
                }
            }

            private static final void hideBanner(MediaHandlingActivity mediaHandlingActivity) {
                BannerNotifManager.INSTANCE.dismissBanner(mediaHandlingActivity, true);
            }
        }, duration * 1000L);
    }
}
