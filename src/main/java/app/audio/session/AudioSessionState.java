/*
 * Plain holder of mutable audio session fields with no logic: service messengers and binding,
 * current client data, bottom sheet flags, a timer, animators, touch tracking and the two dialogs.
 * Code that owns an instance reads and writes these public fields directly, so keeping them
 * consistent is up to that code.
 */
package app.audio.session;

import android.animation.ValueAnimator;
import android.os.Messenger;
import android.view.VelocityTracker;

import de.tordevo.android.app.spon.audio.ui.AudioBottomSheetDialog;
import de.tordevo.android.app.spon.audio.ui.AudioPlaylistBottomSheetDialog;

import java.util.Timer;

/**
 * Holds mutable audio session state.
 */
public final class AudioSessionState {

    // Service communication
    public Messenger serviceMessenger;
    public Messenger clientMessenger;
    public boolean isBound;
    public AudioServiceConnection serviceConnection;

    // Session audio data
    public AudioClientData clientData;

    // Bottom sheet state
    public boolean isExpanded;
    public boolean isDragging;

    // Timers and animators
    public Timer progressTimer;
    public ValueAnimator slideAnimator;
    public ValueAnimator pulseAnimator;
    public ValueAnimator fadeAnimator;
    public VelocityTracker velocityTracker;
    public int touchSlop;

    // Dialogs
    public AudioBottomSheetDialog bottomSheet;
    public AudioPlaylistBottomSheetDialog playlistSheet;
}
