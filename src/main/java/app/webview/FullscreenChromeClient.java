/*
 * Runs the fullscreen custom-view flow for a WebView and stops a pull-to-refresh spinner when
 * loading nears completion. onShowCustomView attaches the page's view to the host window's decor
 * view and hides the system bars, with HostActivity hooks around that work. onHideCustomView
 * undoes those steps and then tells WebView through the saved callback. The two calls share
 * customView, customViewCallback and savedUiVisibility, so a hide is expected after a show. The
 * activity is read again from a weak reference at each use, and any step that needs it is skipped
 * once it is gone.
 */
package app.webview;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import host.HostActivity;
import app.util2.AppInfo;

import java.lang.ref.WeakReference;

/**
 * WebChromeClient with fullscreen-video support and progress integration.
 *
 * Responsibilities
 * - Show/hide a provided custom view using the hosting Activity window.
 * - Toggle full-screen system UI (WindowInsetsController where supported, legacy flags otherwise).
 * - Forward page-load progress to the SwipeRefreshLayout (stops spinner near 100%).
 *
 * Lifecycle
 * - Holds the host Activity via WeakReference to avoid leaking it.
 * - The host Activity must be a HostActivity.
 */

public final class FullscreenChromeClient extends WebChromeClient {

    /**
     * Has no members, and its private constructor leaves this field as the only instance.
     */
    public static final Companion Companion = new Companion();

    /**
     * Read again before every use, since the activity may be collected between calls. The activity
     * given to the constructor must be a HostActivity, because every hook call casts it.
     */
    private final WeakReference activityRef;
    /**
     * Set during a show and cleared once onHideCustomView has passed it the hidden notice.
     */
    private CustomViewCallback customViewCallback;
    private View customView;
    private final SwipeRefreshLayout swipeRefresh;
    /**
     * Decor view flags captured on each show; only the pre-Android 11 branch of onHideCustomView
     * writes them back.
     */
    private int savedUiVisibility;

    /** Feeds WebView load progress to the hosting SwipeRefreshLayout. */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // Only stops the spinner and never starts it: a progress of 98 leaves it as it is, while
        // 99 and 100 both stop it.
        if (newProgress >= 99) {
            this.swipeRefresh.setRefreshing(false);
        }
    }

    /** Displays a fullscreen custom view (e.g., HTML5 video) and configures system UI. */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second show while a view is attached hides the current one and returns, so the new
        // view is not added.
        if (this.customView != null) {
            onHideCustomView();
            return;
        }
        Activity activity = (Activity) this.activityRef.get();
        if (activity != null) {
            ((HostActivity) activity).prepareForCustomView();
        }
        Activity hostActivity = (Activity) this.activityRef.get();
        FrameLayout frameLayout = null;
        Window window = hostActivity != null ? hostActivity.getWindow() : null;
        View decorView = window != null ? window.getDecorView() : null;
        // Without an activity, a window or a FrameLayout decor view, the view is still recorded
        // but is not attached, and the flags are not saved.
        if (decorView instanceof FrameLayout) {
            frameLayout = (FrameLayout) decorView;
        }
        this.customView = view;
        if (frameLayout != null) {
            this.savedUiVisibility = frameLayout.getSystemUiVisibility();
        }
        Activity activity2 = (Activity) this.activityRef.get();
        if (activity2 != null) {
            ((HostActivity) activity2).onCustomViewShowing();
        }
        this.customViewCallback = callback;
        if (frameLayout != null) {
            frameLayout.addView(this.customView, new FrameLayout.LayoutParams(-1, -1));
        }
        // On Android 11 and later the insets controller is the only path; if it is missing, the
        // system bars stay as they are and the legacy flags are not used.
        if (AppInfo.INSTANCE.isAndroid11OrLater()) {
            Activity activity3 = (Activity) this.activityRef.get();
            Window activityWindow = activity3 != null ? activity3.getWindow() : null;
            WindowInsetsController insetsController = activityWindow != null ? activityWindow.getInsetsController() : null;
            if (insetsController != null) {
                insetsController.setSystemBarsBehavior(2);
                insetsController.hide(WindowInsets.Type.systemBars());
                return;
            }
            return;
        }
        if (frameLayout != null) {
            frameLayout.setSystemUiVisibility(3846);
        }
    }

    /** Restores system UI and detaches the custom view. */
    @Override
    public void onHideCustomView() {
        Activity hostActivity = (Activity) this.activityRef.get();
        Window window = hostActivity != null ? hostActivity.getWindow() : null;
        View decorView = window != null ? window.getDecorView() : null;
        // Removal and flag restore are skipped when the decor view can't be reached, but
        // customView is still cleared.
        FrameLayout frameLayout = decorView instanceof FrameLayout ? (FrameLayout) decorView : null;
        if (frameLayout != null) {
            frameLayout.removeView(this.customView);
        }
        this.customView = null;
        if (AppInfo.INSTANCE.isAndroid11OrLater()) {
            Activity activity = (Activity) this.activityRef.get();
            Window activityWindow = activity != null ? activity.getWindow() : null;
            // These early returns also skip the hooks and the callback below, so
            // customViewCallback stays set.
            if (activityWindow == null) {
                return;
            }
            WindowInsetsController insetsController = activityWindow.getInsetsController();
            if (insetsController == null) {
                return;
            }
            insetsController.setSystemBarsBehavior(1);
            insetsController.show(WindowInsets.Type.systemBars());
        } else if (frameLayout != null) {
            frameLayout.setSystemUiVisibility(this.savedUiVisibility);
        }
        Activity activity2 = (Activity) this.activityRef.get();
        if (activity2 != null) {
            ((HostActivity) activity2).onCustomViewHiding();
        }
        // The order of steps: onCustomViewHiding runs before WebView is told the view is gone, and
        // onCustomViewHidden runs after.
        CustomViewCallback customViewCallback = this.customViewCallback;
        customViewCallback.onCustomViewHidden();
        this.customViewCallback = null;
        Activity activity3 = (Activity) this.activityRef.get();
        if (activity3 != null) {
            ((HostActivity) activity3).onCustomViewHidden();
        }
    }

    public FullscreenChromeClient(Activity activity, SwipeRefreshLayout swipeRefreshLayout) {
        this.swipeRefresh = swipeRefreshLayout;
        this.activityRef = new WeakReference<>(activity);
    }

    public static final class Companion {

        private Companion() {
        }
    }
}
