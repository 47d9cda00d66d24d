/*
 * Serializable holder pairing a label with a playback position and a ListenState; ReplyHandler
 * reads it from a message bundle under the key audioPlayState and passes it to updatePlayState.
 */
package app.audio.session;

import java.io.Serializable;

import de.tordevo.android.app.spon.audio.database.ListenState;
import kotlin.jvm.internal.Intrinsics;

public final class AudioPlaybackState implements Serializable {
    /**
     * A new instance starts with an empty label, position 0 and state UNPLAYED, and the two object
     * setters reject null through Kotlin's parameter check.
     */
    private String label = "";
    private int position;
    private ListenState state = ListenState.UNPLAYED;

    public final String getLabel() {
        return this.label;
    }

    public final int getPosition() {
        return this.position;
    }

    public final ListenState getState() {
        return this.state;
    }

    public final void setLabel(String label) {
        Intrinsics.checkNotNullParameter(label, "<set-?>");
        this.label = label;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    public final void setState(ListenState listenState) {
        Intrinsics.checkNotNullParameter(listenState, "<set-?>");
        this.state = listenState;
    }
}
