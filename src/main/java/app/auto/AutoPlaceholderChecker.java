/*
 * Decides whether an icon URL points at one of six built-in Android Auto placeholder images. It
 * matches their file names as case-sensitive substrings, but only after the isNullOrEmpty check
 * has let the URL through.
 */
package app.auto;

import kotlin.text.StringsKt;

public final class AutoPlaceholderChecker {

    public static final AutoPlaceholderChecker INSTANCE = new AutoPlaceholderChecker();

    private AutoPlaceholderChecker() {}

    public final boolean isPlaceholderIcon(String iconUrl) {
        boolean isPlaceholder = !app.util2.StringUtils.isNullOrEmpty(iconUrl) && (StringsKt.contains(iconUrl, "auto_placeholder.png", false)
                || StringsKt.contains(iconUrl, "auto_icon_current.png", false)
                || StringsKt.contains(iconUrl, "auto_icon_podcasts.png", false)
                || StringsKt.contains(iconUrl, "auto_icon_periodical.png", false)
                || StringsKt.contains(iconUrl, "auto_icon_latest.png", false)
                || StringsKt.contains(iconUrl, "auto_icon_playlist.png", false));

        return isPlaceholder;
    }
}
