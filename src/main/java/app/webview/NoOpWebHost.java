package app.webview;

import androidx.appcompat.app.AppCompatActivity;

/**
 * No-op implementation: all methods do nothing but accept their arguments.
 *
 * getSavedProgress() returns -1 and isActive() returns false.
 */
public final class NoOpWebHost {

    /**
     * Same constant on every call. No method here stores anything, so attach, load and lifecycle
     * calls never change what the getters return.
     */
    public final float getSavedProgress() {
        return -1.0f;
    }

    public final void onStart() {
    }

    public final void onStop() {
    }

    public final void onPause() {
    }

    public final void loadMagazine(AppCompatActivity activity, boolean firstLoad, MagazineLoader magazineLoader) {
    }

    public final void attachActivity(AppCompatActivity activity) {
    }

    public final void detachActivity(AppCompatActivity activity) {
    }

    public final boolean isActive() {
        return false;
    }

    public final void attachWebView(WebViewInstance webViewInstance) {
    }
}
