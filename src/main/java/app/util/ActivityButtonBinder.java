package app.util;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.c_2;

import app.activity.LinkActivity;

import de.tordevo.android.app.spon.R;

import q6.m_2;

public final class ActivityButtonBinder {
    public static final ActivityButtonBinder INSTANCE = new ActivityButtonBinder();

    private ActivityButtonBinder() {
    }

    private static final void onTopButtonClick(c_2 activity, View view) {
        ((LinkActivity) activity).handleTopButton();
    }

    private static final void onBottomButtonClick(c_2 activity, View view) {
        ((LinkActivity) activity).handleBottomButton();
    }

    public final void openMainMenu(c_2 activity) {
        m_2.e(activity, "activity");
        ConnErrorUtils.instance.setupRetryButton(activity);
    }

    public final void bindButtons(c_2 activity) {
        m_2.e(activity, "activity");
        Button button = (Button) activity.findViewById(R.id.button_top);
        if (button != null) {
            button.setOnClickListener(view -> {
                onTopButtonClick(activity, view);
            });
        }
        Button button2 = (Button) activity.findViewById(R.id.button_bottom);
        if (button2 != null) {
            button2.setVisibility(0);
        }
        if (button2 != null) {
            button2.setOnClickListener(view -> {
                onBottomButtonClick(activity, view);
            });
        }
    }

    public final void openSectionPage(c_2 activity) {
        m_2.e(activity, "activity");
        ConnErrorUtils.instance.setupLinks(activity);
    }

    public final void openLandingPage(c_2 activity) {
        m_2.e(activity, "activity");
        ConnErrorUtils.instance.showProgress(activity);
    }

    public final void openPageById(int id, c_2 activity) {
        m_2.e(activity, "activity");
        ConnErrorUtils.instance.showNoConnection(id, activity);
    }

    public final void openAccountPage(c_2 activity) {
        m_2.e(activity, "activity");
        ConnErrorUtils.instance.hideNoConnection(activity);
    }

    public final void openChannelPage(c_2 activity) {
        m_2.e(activity, "activity");
        ConnErrorUtils.instance.hideProgressOnUiThread(activity);
    }

    public final boolean isArticlePage(c_2 activity) {
        m_2.e(activity, "activity");
        return ConnErrorUtils.instance.isNoConnectionVisible(activity);
    }

    public final void openOnboarding(c_2 activity) {
        m_2.e(activity, "activity");
        ConnErrorUtils.instance.clearRetryClickListener(activity);
    }

    public final void unbindButtons(c_2 activity) {
        m_2.e(activity, "activity");
        Button button = (Button) activity.findViewById(R.id.button_top);
        if (button != null && button.hasOnClickListeners()) {
            button.setOnClickListener(null);
        }
        Button button2 = (Button) activity.findViewById(R.id.button_bottom);
        if (button2 == null || !button2.hasOnClickListeners()) {
            return;
        }
        button2.setOnClickListener(null);
    }

    public final void openMiscPage(c_2 activity) {
        m_2.e(activity, "activity");
        ConnErrorUtils.instance.clearLinkClickListeners(activity);
    }

    public final void openSettingsPage(c_2 activity) {
        m_2.e(activity, "activity");
        ConnErrorUtils.instance.adjustMargins(activity);
    }
}
