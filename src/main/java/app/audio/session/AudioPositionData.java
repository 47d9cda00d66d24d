/*
 * Serializable label and playback position pair that ReplyHandler reads under the bundle key
 * audioPositionData and hands to updateCurrentPosition; the label defaults to empty, and its
 * setter rejects null.
 */
package app.audio.session;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class AudioPositionData implements Serializable {
    private String label = "";
    private int position;

    public final String getLabel() {
        return this.label;
    }

    public final int getPosition() {
        return this.position;
    }

    public final void setLabel(String label) {
        Intrinsics.checkNotNullParameter(label, "<set-?>");
        this.label = label;
    }

    public final void setPosition(int position) {
        this.position = position;
    }
}
