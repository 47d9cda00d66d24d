package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.audio.AudioService;
import de.tordevo.android.app.spon.audio.AppAudioService;

/**
 * Utility that starts the audio service from an Activity context.
 */
public final class AudioServiceStarter {

    public static final AudioServiceStarter INSTANCE = new AudioServiceStarter();

    private AudioServiceStarter() {}

    public final void startAudioService(Activity activity) {
        // Nothing starts unless the audio service is running.
        if (AudioService.Companion.isRunning()) {
            Context appContext = activity.getApplicationContext();
            Intent intent = new Intent(appContext, AppAudioService.class);
            // The extra is the string "true", not a boolean, so the service must read it as a
            // string.
            intent.putExtra("audioservice.INTENT_ACTION_REFRESH_SESSION_AND_MEDIA_CONTENT", "true");
            activity.startService(intent);
        }
    }
}
