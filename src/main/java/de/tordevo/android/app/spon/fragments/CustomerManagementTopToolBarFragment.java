package de.tordevo.android.app.spon.fragments;

import android.view.View;

import androidx.fragment.app.i_2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;

import de.tordevo.android.app.spon.R;

import q6.m_2;

import app.util.ThemeColorHelper;
import webview.PageContext;

/**
 * Top toolbar for customer management pages. It has no logo, gets the theme from
 * applyToolbarTheme, and uses the fixed toolbar_elevation.
 */
public final class CustomerManagementTopToolBarFragment extends AbstractTopToolbarFragment {
    @Override // de.tordevo.android.app.spon.fragments.AbstractTopToolbarFragment
    public void configureToolbar(MaterialToolbar toolbar) {
        m_2.e(toolbar, "toolbar");
        View viewFindViewById = toolbar.findViewById(R.id.headerLogo);
        m_2.b(viewFindViewById);
        // 8 is GONE, so the logo leaves no gap.
        viewFindViewById.setVisibility(8);
    }

    @Override // de.tordevo.android.app.spon.fragments.AbstractTopToolbarFragment
    public void applyToolbarStyle(MaterialToolbar toolbar, boolean darkMode, PageContext pageContext) {
        m_2.e(toolbar, "toolbar");
        m_2.e(pageContext, "pageContext");
    }

    @Override // de.tordevo.android.app.spon.fragments.AbstractTopToolbarFragment
    public void setupToolbar(View view) {
        m_2.e(view, "view");
        super.setupToolbar(view);
        styleToolbar();
    }

    /**
     * Skipped while there is no toolbar. The container and app bar are looked up in the activity
     * once, then reused through their setters.
     */
    private final void styleToolbar() {
        if (getToolbar() != null) {
            if (getToolbarContainer() == null) {
                setToolbarContainer(M1().findViewById(R.id.headerStripLayout));
            }
            ThemeColorHelper themeColorHelper = ThemeColorHelper.INSTANCE;
            i_2 activity = M1();
            m_2.d(activity, "requireActivity(...)");
            MaterialToolbar toolbar = getToolbar();
            m_2.b(toolbar);
            View toolbarContainer = getToolbarContainer();
            m_2.b(toolbarContainer);
            themeColorHelper.applyToolbarTheme(activity, toolbar, toolbarContainer, "", "", "", "");
            if (getAppBarLayout() == null) {
                setAppBarLayout((AppBarLayout) M1().findViewById(R.id.appBarLayout));
            }
            AppBarLayout appBarLayout = getAppBarLayout();
            if (appBarLayout != null) {
                // Elevation is set from the dimension resource on every styling pass.
                appBarLayout.setElevation(M1().getResources().getDimension(R.dimen.toolbar_elevation));
            }
        }
    }
}
