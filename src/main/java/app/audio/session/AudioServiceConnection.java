/*
 * Bridges Android's service binding callbacks to an AudioServiceCallback held only through a weak
 * reference, so the connection does not keep that partner alive. On connect it wraps the binder in
 * a Messenger and hands it over, marks the partner connected, registers it and reports the
 * binding. On disconnect it unregisters, clears the messenger, marks it disconnected and reports
 * the unbinding. If the partner has been collected, both callbacks only log.
 */
package app.audio.session;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;
import player.AudioServiceCallback;

public final class AudioServiceConnection implements ServiceConnection {
    private WeakReference partner;

    public AudioServiceConnection(AudioServiceCallback audioServiceCallback) {
        Intrinsics.checkNotNullParameter(audioServiceCallback, "servicePartner");
        this.partner = new WeakReference(audioServiceCallback);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Log.d("logging_audio", "onServiceConnected");
        // get() returns null once the partner has been garbage-collected, and the whole block is
        // then skipped.
        AudioServiceCallback audioServiceCallback = (AudioServiceCallback) this.partner.get();
        if (audioServiceCallback != null) {
            Log.d("logging_audio", "onServiceConnected: service partner != null");
            // The messenger is handed over first, so it is already in place when registerClient
            // and onServiceBound run.
            audioServiceCallback.setServiceMessenger(new Messenger(iBinder));
            audioServiceCallback.setConnected(true);
            audioServiceCallback.registerClient();
            audioServiceCallback.onServiceBound();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.d("logging_audio", "onServiceDisconnected");
        AudioServiceCallback audioServiceCallback = (AudioServiceCallback) this.partner.get();
        if (audioServiceCallback != null) {
            Log.d("logging_audio", "onServiceDisconnected: service partner != null");
            // unregisterClient runs while the messenger is still set, before it is cleared to
            // null.
            audioServiceCallback.unregisterClient();
            audioServiceCallback.setServiceMessenger(null);
            audioServiceCallback.setConnected(false);
            audioServiceCallback.onServiceUnbound();
        }
    }
}
