/*
 * Serializable flag telling whether playback is being prepared, together with a label;
 * ReplyHandler reads it under the bundle key audioIsPreparingState for updateIsPreparing, and the
 * label defaults to empty and never takes null.
 */
package app.audio.session;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class AudioPreparingState implements Serializable {
    private boolean preparing;
    private String label = "";

    public final String getLabel() {
        return this.label;
    }

    public final boolean isPreparing() {
        return this.preparing;
    }

    public final void setLabel(String label) {
        Intrinsics.checkNotNullParameter(label, "<set-?>");
        this.label = label;
    }

    public final void setPreparing(boolean preparing) {
        this.preparing = preparing;
    }
}
