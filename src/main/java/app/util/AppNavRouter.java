/*
 * Maps the five top-level WebViewInstance tabs to their navigation item ids, start URLs and appnav
 * query markers. It also picks the logo, icon and theme attribute by subdomain. All start URLs
 * come from UrlUtils.getHomeUrl through SectionUrls, so getHomeUrlFor and getWebViewForUrl agree
 * while both use the same builders. An empty subdomain selects one set of images and any other
 * subdomain a second set, and the images also follow dark mode.
 */
package app.util;

import de.tordevo.android.app.spon.R;
import de.tordevo.android.app.spon.application.MainApplication;

import app.util2.DarkModeDetector;

import app.webview.WebViewInstance;

import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

public final class AppNavRouter {
    public static final AppNavRouter INSTANCE = new AppNavRouter();

    private AppNavRouter() {
    }

    public final boolean isAppNavUrl(String url) {
        // True only for a non-empty URL that contains one of five markers, matched
        // case-sensitively as substrings. For example, "...?appnav=hbm&x=1" is true, while
        // "...?APPNAV=hbm" and null are false.
        return (url == null || url.length() == 0
                || (!StringsKt.contains(url, "appnav=magazin", false)
                        && !StringsKt.contains(url, "appnav=startseite", false)
                        && !StringsKt.contains(url, "appnav=hbm", false)
                        && !StringsKt.contains(url, "appnav=audio", false)
                        && !StringsKt.contains(url, "appnav=rubriken", false)))
                ? false
                : true;
    }

    // Returns a drawable resource id.
    public final int getLogoResource(String subDomain) {
        Intrinsics.checkNotNullParameter(subDomain, "subDomain");
        // Dark mode is read from the application on each call, so the result follows a theme
        // switch without caching.
        boolean isDarkMode = DarkModeDetector.isDarkMode(MainApplication.getInstance());
        if (Intrinsics.areEqual(subDomain, "")) {
            return isDarkMode ? 2131231150 : 2131231005;
        }
        return isDarkMode ? 2131231151 : 2131231006;
    }

    public final String getHomeUrlFor(WebViewInstance webViewInstance) {
        // null and the default branch both fall back to the plain home URL, which covers
        // LOWER_LEVEL_WEB_VIEW too.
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
        // Returns the same markers that isAppNavUrl looks for, and null for null or for any
        // non-top-level instance.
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
        Intrinsics.checkNotNullParameter(subDomain, "subDomain");
        // Uses the same subdomain rule as getLogoResource, but returns a theme attribute to
        // resolve rather than a drawable.
        return Intrinsics.areEqual(subDomain, "")
                ? R.attr.logo
                : R.attr.logo_hbm;
    }

    public final WebViewInstance getWebViewForId(int id) {
        // An id that matches no navigation item falls back to TOP_LEVEL_WEB_VIEW_01.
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
        // The comparison ignores case and requires the whole URL to match. Checks run in order and
        // the first match wins. Because rootUrl returns the home URL unchanged, the home URL
        // resolves to TOP_LEVEL_WEB_VIEW_01.
        if (StringsKt.equals(url, UrlUtils.getHomeUrl(), true))
            return WebViewInstance.TOP_LEVEL_WEB_VIEW_01;
        if (StringsKt.equals(url, SectionUrls.rootUrl(UrlUtils.getHomeUrl()), true))
            return WebViewInstance.TOP_LEVEL_WEB_VIEW_02;
        // This needs an exact match, whereas SectionUrls.isSectionUrl accepts any URL that starts
        // with the magazine URL.
        if (StringsKt.equals(url, SectionUrls.magazineUrl(UrlUtils.getHomeUrl()),
                true)) {
            return WebViewInstance.TOP_LEVEL_WEB_VIEW_03;
        }
        if (StringsKt.equals(url, SectionUrls.audioUrl(UrlUtils.getHomeUrl()), true))
            return WebViewInstance.TOP_LEVEL_WEB_VIEW_04;
        // Any URL not equal to one of the five start URLs, null included, is LOWER_LEVEL_WEB_VIEW.
        return StringsKt.equals(url, SectionUrls.sectionsMenuUrl(UrlUtils.getHomeUrl()),
                true)
                ? WebViewInstance.TOP_LEVEL_WEB_VIEW_05
                : WebViewInstance.LOWER_LEVEL_WEB_VIEW;
    }

    // Returns a drawable resource id.
    public final int getIconResource(String subDomain) {
        Intrinsics.checkNotNullParameter(subDomain, "subDomain");
        boolean isDarkMode = DarkModeDetector.isDarkMode(MainApplication.getInstance());
        if (Intrinsics.areEqual(subDomain, "")) {
            return isDarkMode ? 2131231143 : 2131231027;
        }
        return isDarkMode ? 2131231141 : 2131231004;
    }
}
