/*
 * Configures a top toolbar that hides the header logo, and its applyToolbarStyle ignores the
 * toolbar, dark mode and page context it receives. After the base setupToolbar runs, styleToolbar
 * takes the toolbar container and app bar layout from the activity when they are unset. It then
 * applies ThemeColorHelper's toolbar theme and sets the app bar elevation from the
 * toolbar_elevation dimension.
 */
package de.tordevo.android.app.spon.fragments;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;

import de.tordevo.android.app.spon.R;

import kotlin.jvm.internal.Intrinsics;

import app.util.ThemeColorHelper;
import app.webview.PageContext;

public final class CustomerManagementTopToolBarFragment extends AbstractTopToolbarFragment {
    @Override // de.tordevo.android.app.spon.fragments.AbstractTopToolbarFragment
    public void configureToolbar(MaterialToolbar toolbar) {
        Intrinsics.checkNotNullParameter(toolbar, "toolbar");
        View viewFindViewById = toolbar.findViewById(R.id.headerLogo);
        Intrinsics.checkNotNull(viewFindViewById);
        // 8 is View.GONE, so the logo also takes no space in the toolbar.
        viewFindViewById.setVisibility(8);
    }

    @Override // de.tordevo.android.app.spon.fragments.AbstractTopToolbarFragment
    public void applyToolbarStyle(MaterialToolbar toolbar, boolean darkMode, PageContext pageContext) {
        Intrinsics.checkNotNullParameter(toolbar, "toolbar");
        Intrinsics.checkNotNullParameter(pageContext, "pageContext");
    }

    @Override // de.tordevo.android.app.spon.fragments.AbstractTopToolbarFragment
    public void setupToolbar(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.setupToolbar(view);
        styleToolbar();
    }

    private final void styleToolbar() {
        // Does nothing if getToolbar is still null after the base setup.
        if (getToolbar() != null) {
            // The activity is searched only when the value is unset, so a container or app bar
            // already provided is kept.
            if (getToolbarContainer() == null) {
                setToolbarContainer(requireActivity().findViewById(R.id.headerStripLayout));
            }
            ThemeColorHelper themeColorHelper = ThemeColorHelper.INSTANCE;
            FragmentActivity activity = requireActivity();
            Intrinsics.checkNotNullExpressionValue(activity, "requireActivity(...)");
            MaterialToolbar toolbar = getToolbar();
            Intrinsics.checkNotNull(toolbar);
            View toolbarContainer = getToolbarContainer();
            Intrinsics.checkNotNull(toolbarContainer);
            themeColorHelper.applyToolbarTheme(activity, toolbar, toolbarContainer, "", "", "", "");
            if (getAppBarLayout() == null) {
                setAppBarLayout((AppBarLayout) requireActivity().findViewById(R.id.appBarLayout));
            }
            AppBarLayout appBarLayout = getAppBarLayout();
            if (appBarLayout != null) {
                appBarLayout.setElevation(requireActivity().getResources().getDimension(R.dimen.toolbar_elevation));
            }
        }
    }
}
