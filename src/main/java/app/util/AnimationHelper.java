/*
 * Starts and stops the frame animation held as an ImageView's drawable through a shared singleton;
 * both methods cast the drawable to AnimationDrawable and log an error instead of acting when it
 * is null.
 */
package app.util;

import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.widget.ImageView;

public final class AnimationHelper {
    public static final AnimationHelper INSTANCE = new AnimationHelper();

    private AnimationHelper() {
    }

    public final void startAnimation(ImageView view) {
        AnimationDrawable animationDrawable = (AnimationDrawable) view.getDrawable();
        if (animationDrawable != null) {
            animationDrawable.start();
        } else {
            Log.e("AnimationUtils", "Error retrieving AnimationDrawable from ImageView.");
        }
    }

    public final void stopAnimation(ImageView view, boolean resetToFirstFrame) {
        AnimationDrawable animationDrawable = (AnimationDrawable) view.getDrawable();
        if (animationDrawable != null) {
            animationDrawable.stop();
        } else {
            Log.e("AnimationUtils", "Error retrieving AnimationDrawable from ImageView.");
        }

        // Rewinding happens only when a drawable exists; selecting frame 0 after stopping leaves
        // the view showing the first frame rather than the one it stopped on.
        if (resetToFirstFrame && animationDrawable != null) {
            animationDrawable.selectDrawable(0);
        }
    }
}
