/*
 * Singleton that wires the connection-error layout, the loading overlay and two Buttons of an
 * AppCompatActivity. Most methods null-check the activity and delegate straight to ConnErrorUtils.
 * Only the settings-button pair finds views itself. Each setup call attaches click listeners and
 * the matching release call clears them, so every setupX should be paired with its releaseX over
 * the activity's life. The settings-button handlers cast the activity to LinkActivity only when a
 * button is tapped.
 */
package app.util;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import host.LinkActivity;

import de.tordevo.android.app.spon.R;

import kotlin.jvm.internal.Intrinsics;

public final class ActivityButtonBinder {
    public static final ActivityButtonBinder INSTANCE = new ActivityButtonBinder();

    private ActivityButtonBinder() {
    }

    /**
     * Runs on a tap of button_top. The cast means setupSettingsButton needs a LinkActivity; any
     * other activity makes the tap throw ClassCastException.
     */
    private static final void onTopButtonClick(AppCompatActivity activity, View view) {
        ((LinkActivity) activity).handleTopButton();
    }

    private static final void onBottomButtonClick(AppCompatActivity activity, View view) {
        ((LinkActivity) activity).handleBottomButton();
    }

    /**
     * Retry wiring lives entirely in ConnErrorUtils, and releaseRetryButton undoes it.
     */
    public final void setupRetryButton(AppCompatActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        ConnErrorUtils.INSTANCE.setupRetryButton(activity);
    }

    public final void setupSettingsButton(AppCompatActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // findViewById returns null when the layout lacks the button, and each step is then
        // skipped rather than failing.
        Button button = (Button) activity.findViewById(R.id.button_top);
        if (button != null) {
            button.setOnClickListener(view -> {
                onTopButtonClick(activity, view);
            });
        }
        Button button2 = (Button) activity.findViewById(R.id.button_bottom);
        if (button2 != null) {
            // 0 is View.VISIBLE. Only the bottom button is forced visible; the top one keeps the
            // visibility its layout gives it.
            button2.setVisibility(0);
        }
        if (button2 != null) {
            button2.setOnClickListener(view -> {
                onBottomButtonClick(activity, view);
            });
        }
    }

    public final void setupLayout(AppCompatActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        ConnErrorUtils.INSTANCE.setupLinks(activity);
    }

    public final void showLoadingOverlay(AppCompatActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        ConnErrorUtils.INSTANCE.showProgress(activity);
    }

    /**
     * The retry of the no-connection layout, as its retry button does it.
     */
    public final void retry(AppCompatActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        ConnErrorUtils.INSTANCE.showProgress(activity);
    }

    public final void showNoConnectionLayout(int id, AppCompatActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        ConnErrorUtils.INSTANCE.showNoConnection(id, activity);
    }

    public final void hideNoConnectionLayout(AppCompatActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        ConnErrorUtils.INSTANCE.hideNoConnection(activity);
    }

    public final void hideLoadingOverlay(AppCompatActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // Hiding goes through hideProgressOnUiThread, while showing uses showProgress directly.
        ConnErrorUtils.INSTANCE.hideProgressOnUiThread(activity);
    }

    public final boolean isNoConnectionLayoutVisible(AppCompatActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        return ConnErrorUtils.INSTANCE.isNoConnectionVisible(activity);
    }

    public final void releaseRetryButton(AppCompatActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        ConnErrorUtils.INSTANCE.clearRetryClickListener(activity);
    }

    public final void releaseSettingsButton(AppCompatActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Button button = (Button) activity.findViewById(R.id.button_top);
        // Setting the listener to null drops the lambdas, which hold the activity. The
        // hasOnClickListeners check only skips buttons that have nothing to clear.
        if (button != null && button.hasOnClickListeners()) {
            button.setOnClickListener(null);
        }
        Button button2 = (Button) activity.findViewById(R.id.button_bottom);
        // A missing or listener-free bottom button ends the method here.
        if (button2 == null || !button2.hasOnClickListeners()) {
            return;
        }
        button2.setOnClickListener(null);
    }

    public final void releaseLayout(AppCompatActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        ConnErrorUtils.INSTANCE.clearLinkClickListeners(activity);
    }

    /**
     * No listeners are re-attached here; only ConnErrorUtils.adjustMargins runs.
     */
    public final void onConfigurationChanged(AppCompatActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        ConnErrorUtils.INSTANCE.adjustMargins(activity);
    }
}
