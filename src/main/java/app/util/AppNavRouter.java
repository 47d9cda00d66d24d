package app.util;

import de.tordevo.android.app.spon.R;
import de.tordevo.android.app.spon.application.MainApplication;

import app.util2.DarkModeDetector;

import app.webview.WebViewInstance;

import y6.n_2;

import q6.m_2;

public final class AppNavRouter {
    public static final AppNavRouter INSTANCE = new AppNavRouter();

    private AppNavRouter() {
    }

    public final boolean isAppNavUrl(String url) {
        return (url == null || url.length() == 0
                || (!n_2.N(url, "appnav=magazin", false, 2, null)
                        && !n_2.N(url, "appnav=startseite", false, 2, null)
                        && !n_2.N(url, "appnav=hbm", false, 2, null)
                        && !n_2.N(url, "appnav=audio", false, 2, null)
                        && !n_2.N(url, "appnav=rubriken", false, 2, null)))
                ? false
                : true;
    }

    // Returns a drawable resource id.
    public final int getLogoResource(String subDomain) {
        m_2.e(subDomain, "subDomain");
        boolean isDarkMode = DarkModeDetector.isDarkMode(MainApplication.Companion.get());
        if (m_2.a(subDomain, "")) {
            return isDarkMode ? 2131231150 : 2131231005;
        }
        return isDarkMode ? 2131231151 : 2131231006;
    }

    public final String getHomeUrlFor(WebViewInstance webViewInstance) {
        if (webViewInstance == null)
            return UrlUtils.getHomeUrl();
        switch (webViewInstance) {
            case TOP_LEVEL_WEB_VIEW_01:
                return UrlUtils.getHomeUrl();
            case TOP_LEVEL_WEB_VIEW_02:
                return SectionUrls.rootUrl(UrlUtils.getHomeUrl());
            case TOP_LEVEL_WEB_VIEW_03:
                return SectionUrls.magazineUrl(UrlUtils.getHomeUrl());
            case TOP_LEVEL_WEB_VIEW_04:
                return SectionUrls.audioUrl(UrlUtils.getHomeUrl());
            case TOP_LEVEL_WEB_VIEW_05:
                return SectionUrls.sectionsMenuUrl(UrlUtils.getHomeUrl());
            default:
                return UrlUtils.getHomeUrl();
        }
    }

    public final String getAppNavParam(WebViewInstance webViewInstance) {
        if (webViewInstance == null)
            return null;
        switch (webViewInstance) {
            case TOP_LEVEL_WEB_VIEW_01:
                return "appnav=startseite";
            case TOP_LEVEL_WEB_VIEW_02:
                return "appnav=hbm";
            case TOP_LEVEL_WEB_VIEW_03:
                return "appnav=magazin";
            case TOP_LEVEL_WEB_VIEW_04:
                return "appnav=audio";
            case TOP_LEVEL_WEB_VIEW_05:
                return "appnav=rubriken";
            default:
                return null;
        }
    }

    public final int getThemeAttr(String subDomain) {
        m_2.e(subDomain, "subDomain");
        return m_2.a(subDomain, "")
                ? R.attr.logo
                : R.attr.logo_hbm;
    }

    public final WebViewInstance getWebViewForId(int id) {
        if (id == R.id.spon_navigation_home)
            return WebViewInstance.TOP_LEVEL_WEB_VIEW_01;
        if (id == R.id.spon_navigation_hbm)
            return WebViewInstance.TOP_LEVEL_WEB_VIEW_02;
        if (id == R.id.spon_navigation_magazin)
            return WebViewInstance.TOP_LEVEL_WEB_VIEW_03;
        if (id == R.id.spon_navigation_audio)
            return WebViewInstance.TOP_LEVEL_WEB_VIEW_04;
        if (id == R.id.spon_navigation_sections)
            return WebViewInstance.TOP_LEVEL_WEB_VIEW_05;
        return WebViewInstance.TOP_LEVEL_WEB_VIEW_01;
    }

    public final WebViewInstance getWebViewForUrl(String url) {
        if (n_2.w(url, UrlUtils.getHomeUrl(), true))
            return WebViewInstance.TOP_LEVEL_WEB_VIEW_01;
        if (n_2.w(url, SectionUrls.rootUrl(UrlUtils.getHomeUrl()), true))
            return WebViewInstance.TOP_LEVEL_WEB_VIEW_02;
        if (n_2.w(url, SectionUrls.magazineUrl(UrlUtils.getHomeUrl()),
                true)) {
            return WebViewInstance.TOP_LEVEL_WEB_VIEW_03;
        }
        if (n_2.w(url, SectionUrls.audioUrl(UrlUtils.getHomeUrl()), true))
            return WebViewInstance.TOP_LEVEL_WEB_VIEW_04;
        return n_2.w(url, SectionUrls.sectionsMenuUrl(UrlUtils.getHomeUrl()),
                true)
                ? WebViewInstance.TOP_LEVEL_WEB_VIEW_05
                : WebViewInstance.LOWER_LEVEL_WEB_VIEW;
    }

    // Returns a drawable resource id.
    public final int getIconResource(String subDomain) {
        m_2.e(subDomain, "subDomain");
        boolean isDarkMode = DarkModeDetector.isDarkMode(MainApplication.Companion.get());
        if (m_2.a(subDomain, "")) {
            return isDarkMode ? 2131231143 : 2131231027;
        }
        return isDarkMode ? 2131231141 : 2131231004;
    }
}
