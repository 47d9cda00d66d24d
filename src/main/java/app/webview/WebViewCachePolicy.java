/*
 * Chooses a WebView's cache mode before a load. Cache-first is used only when the app is in the
 * foreground, the cache buster is off, the URL is not excluded and the device has no connectivity.
 * Every other case uses the default mode.
 */
package app.webview;

import android.webkit.WebSettings;
import android.webkit.WebView;

import de.tordevo.android.app.spon.application.MainApplication;

import app.util.UrlUtils;
import app.util2.ConnectivityCheck;

public final class WebViewCachePolicy {

    public static final WebViewCachePolicy instance = new WebViewCachePolicy();

    private WebViewCachePolicy() {
    }

    public static void applyCacheMode$default(WebViewCachePolicy webViewCachePolicy, WebView webView, String str, boolean z, int i, Object obj) {
        // Bit 4 in the mask marks isAppInBackground as omitted, so a mask of 4 forces false while
        // 0 keeps the passed value.
        if ((i & 4) != 0) {
            z = false;
        }
        webViewCachePolicy.applyCacheMode(webView, str, z);
    }

    public final void applyCacheMode(WebView webView, String url, boolean isAppInBackground) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(webView, "webView");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(url, "url");

        boolean shouldUseCache = !isAppInBackground
                && !MainApplication.Companion.getInstance().isCacheBusterEnabled()
                && !isExcludedUrl(url)
                && !ConnectivityCheck.INSTANCE.isConnected(MainApplication.Companion.getInstance());

        webView.getSettings().setCacheMode(shouldUseCache ? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_DEFAULT);
    }

    private boolean isExcludedUrl(String url) {
        UrlUtils urlUtils = UrlUtils.INSTANCE;
        String customerManagementBaseUrl = urlUtils.getCustomerManagementBaseUrl();
        String onboardingUrl = urlUtils.getOnboardingUrl();
        // The comparison is case-sensitive. A URL starting with the customer-management base, or
        // ending with the onboarding URL, always loads through the default mode.
        return kotlin.text.StringsKt.startsWith(url, customerManagementBaseUrl, false) ||
                kotlin.text.StringsKt.endsWith(url, onboardingUrl, false);
    }
}
