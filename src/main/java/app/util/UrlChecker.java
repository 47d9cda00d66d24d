package app.util;

import android.net.Uri;

import java.util.Locale;

import kotlin.text.StringsKt;

/**
 * Utility for checking if a URL is a Börsen URL.
 */
public final class UrlChecker {

    public static final UrlChecker INSTANCE = new UrlChecker();

    private UrlChecker() {}

    /**
     * Checks if the given URL points to a Börsen page.
     */
    private boolean isBoersenHost(String url) {
        // A null URL, or one without a host, is never treated as a Börsen URL.
        if (url != null) {
            String host = Uri.parse(url).getHost();
            if (host != null) {
                Locale defaultLocale = Locale.getDefault();
                // The host is lowercased first, so letter case in the URL does not affect the
                // check.
                String lowercaseHost = host.toLowerCase(defaultLocale);
                return StringsKt.endsWith(lowercaseHost, "stocks.news.example", false);
            }
        }
        return false;
    }

    public static final boolean isBoersenUrl(String url) {
        return INSTANCE.isBoersenHost(url);
    }
}
