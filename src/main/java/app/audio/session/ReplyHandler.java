/*
 * Receives reply messages from the audio service on a Handler and forwards each one to an
 * AudioServiceCallback held through a weak reference. handleMessage switches on msg.what over
 * codes 201 to 207, takes the matching Serializable payload from the message bundle or reads arg1,
 * and calls one callback method per code. Unknown codes fall through to Handler's default. If the
 * partner has been garbage-collected, the message is dropped.
 */
package app.audio.session;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;
import app.audio.PlaybackSpeed;
import player.AudioServiceCallback;

public final class ReplyHandler extends Handler {
    /**
     * Held weakly, so this handler does not keep the callback from being garbage-collected. The
     * field is set once in the constructor and never reassigned, so its checkNotNull calls in
     * handleMessage pass; only the referent can vanish.
     */
    private WeakReference partner;

    public ReplyHandler(AudioServiceCallback audioServiceCallback) {
        this.partner = new WeakReference(audioServiceCallback);
    }

    /**
     * A missing key gives null, which the cast passes through; a NullPointerException while
     * reading also becomes null, but an entry of another class still throws ClassCastException.
     * The other parse helpers work the same way with their own keys.
     */
    private final AudioClientData parseClientData(Message message) {
        try {
            return (AudioClientData) message.getData().get("audioClientData");
        } catch (NullPointerException e) {
            return null;
        }
    }

    private final AudioPositionData parsePositionData(Message message) {
        try {
            return (AudioPositionData) message.getData().get("audioPositionData");
        } catch (NullPointerException e) {
            return null;
        }
    }

    private final AudioPreparingState parsePreparingState(Message message) {
        try {
            return (AudioPreparingState) message.getData().get("audioIsPreparingState");
        } catch (NullPointerException e) {
            return null;
        }
    }

    private final AudioPlaybackState parsePlayState(Message message) {
        try {
            return (AudioPlaybackState) message.getData().get("audioPlayState");
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * The speed travels in arg1 rather than in the bundle, and PlaybackSpeed.Companion.fromValue
     * maps that int to a speed.
     */
    private final PlaybackSpeed parsePlaybackSpeed(Message message) {
        return PlaybackSpeed.Companion.fromValue(message.arg1);
    }

    @Override
    public void handleMessage(Message message) {
        Intrinsics.checkNotNullParameter(message, "msg");
        // Position updates arrive frequently and are not logged
        if (message.what != 203) {
            Log.d("logging_audio", "ReplyToHandler:: handleMessage from audio service: what == " + message.what);
        }
        switch (message.what) {
            case 201: {
                WeakReference checkedReference = this.partner;
                Intrinsics.checkNotNull(checkedReference);
                // Each case checks that the partner is still alive and returns silently otherwise;
                // code 201 calls hideAudioBar with no payload.
                if (checkedReference.get() != null) {
                    WeakReference reference = this.partner;
                    Intrinsics.checkNotNull(reference);
                    Object callback = reference.get();
                    Intrinsics.checkNotNull(callback);
                    ((AudioServiceCallback) callback).hideAudioBar();
                    return;
                }
                return;
            }
            case 202: {
                WeakReference checkedReference = this.partner;
                Intrinsics.checkNotNull(checkedReference);
                if (checkedReference.get() != null) {
                    WeakReference reference = this.partner;
                    Intrinsics.checkNotNull(reference);
                    Object callback = reference.get();
                    Intrinsics.checkNotNull(callback);
                    ((AudioServiceCallback) callback).setCurrentAudio(parseClientData(message));
                    return;
                }
                return;
            }
            case 203: {
                WeakReference checkedReference = this.partner;
                Intrinsics.checkNotNull(checkedReference);
                if (checkedReference.get() != null) {
                    WeakReference reference = this.partner;
                    Intrinsics.checkNotNull(reference);
                    Object callback = reference.get();
                    Intrinsics.checkNotNull(callback);
                    ((AudioServiceCallback) callback).updateCurrentPosition(parsePositionData(message));
                    return;
                }
                return;
            }
            case 204: {
                WeakReference checkedReference = this.partner;
                Intrinsics.checkNotNull(checkedReference);
                if (checkedReference.get() != null) {
                    // Code 204 is the only case that drops a null payload instead of forwarding
                    // it: a play state missing from the bundle leaves the callback untouched.
                    AudioPlaybackState playState = parsePlayState(message);
                    if (playState != null) {
                        WeakReference reference = this.partner;
                        Intrinsics.checkNotNull(reference);
                        Object callback = reference.get();
                        Intrinsics.checkNotNull(callback);
                        ((AudioServiceCallback) callback).updatePlayState(playState);
                        return;
                    }
                    return;
                }
                return;
            }
            case 205: {
                WeakReference checkedReference = this.partner;
                Intrinsics.checkNotNull(checkedReference);
                if (checkedReference.get() != null) {
                    WeakReference reference = this.partner;
                    Intrinsics.checkNotNull(reference);
                    Object callback = reference.get();
                    Intrinsics.checkNotNull(callback);
                    ((AudioServiceCallback) callback).updatePlaybackSpeed(parsePlaybackSpeed(message));
                    return;
                }
                return;
            }
            case 206: {
                WeakReference checkedReference = this.partner;
                Intrinsics.checkNotNull(checkedReference);
                if (checkedReference.get() != null) {
                    WeakReference reference = this.partner;
                    Intrinsics.checkNotNull(reference);
                    Object callback = reference.get();
                    Intrinsics.checkNotNull(callback);
                    ((AudioServiceCallback) callback).refreshPlayerView();
                    return;
                }
                return;
            }
            case 207: {
                WeakReference checkedReference = this.partner;
                Intrinsics.checkNotNull(checkedReference);
                if (checkedReference.get() != null) {
                    WeakReference reference = this.partner;
                    Intrinsics.checkNotNull(reference);
                    Object callback = reference.get();
                    Intrinsics.checkNotNull(callback);
                    ((AudioServiceCallback) callback).updateIsPreparing(parsePreparingState(message));
                    return;
                }
                return;
            }
            default:
                // Any other code goes to Handler's base handleMessage, which does nothing by
                // default.
                super.handleMessage(message);
                return;
        }
    }
}
