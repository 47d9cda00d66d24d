/*
 * Styles the top toolbar icon and forwards taps on it to the host activity. configureToolbar only
 * attaches the tap listener, which sends TAP_TOOL_BAR_ACTION together with the icon's view id.
 * applyToolbarStyle chooses the image for each page context. When logos are disabled, it shows a
 * generic drawable tinted for the dark or light theme. Otherwise it shows the logo found for the
 * context's subdomain, with no tint.
 */
package de.tordevo.android.app.spon.fragments;

import navigation.MainAction;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.MaterialToolbar;

import app.util.AppNavRouter;
import app.util2.ImageUtils;
import app.webview.PageContext;

import de.tordevo.android.app.spon.R;
import de.tordevo.android.app.spon.application.MainApplication;

/**
 * Top toolbar whose icon shows either a tinted generic icon or the logo of the
 * current page context, and which reports icon taps as toolbar actions.
 */
public final class TopToolBarFragment extends AbstractTopToolbarFragment {

    @Override
    public void configureToolbar(@NonNull MaterialToolbar toolbar) {
        final ImageView topToolbarIcon = toolbar.findViewById(R.id.topToolbarIcon);

        topToolbarIcon.setOnClickListener(this::onToolbarTapped);
    }

    @Override
    public void applyToolbarStyle(
            @NonNull MaterialToolbar toolbar,
            boolean darkTheme,
            @NonNull PageContext pageContext
    ) {
        final ImageView topToolbarIcon = toolbar.findViewById(R.id.topToolbarIcon);
        // Nothing can be styled if this toolbar holds no icon view.
        if (topToolbarIcon == null) {
            return;
        }

        if (!pageContext.isLogoEnabled()) {
            ImageUtils.INSTANCE.setImageViewDrawable(
                    requireView(),
                    R.id.topToolbarIcon,
                    R.drawable.generic,
                    MainApplication.Companion.getInstance()
            );
            final int iconColor = darkTheme
                    ? R.color.iconForegroundDarkMode
                    : R.color.primary;
            // SRC_IN keeps the drawable's shape and replaces its colors with the theme color.
            topToolbarIcon.setColorFilter(
                    ContextCompat.getColor(requireContext(), iconColor),
                    PorterDuff.Mode.SRC_IN
            );
            return;
        }

        // The logo resource comes from the page context's subDomain, looked up through
        // AppNavRouter.
        final int logoResource = AppNavRouter.INSTANCE.getLogoResource(pageContext.subDomain);
        ImageUtils.INSTANCE.setImageViewDrawable(
                requireView(),
                R.id.topToolbarIcon,
                logoResource,
                MainApplication.Companion.getInstance()
        );
        // This removes any tint left by an earlier generic-icon pass, so the logo keeps its own
        // colors.
        topToolbarIcon.clearColorFilter();
    }

    private void onToolbarTapped(View view) {
        sendActionToActivity(MainAction.TAP_TOOL_BAR_ACTION, R.id.topToolbarIcon);
    }
}
