package app.auto;

import y6.n_2;

/**
 * Recognizes icons that come from the fixed set of Auto placeholder and tab image names.
 */
public final class AutoPlaceholderChecker {

    public static final AutoPlaceholderChecker INSTANCE = new AutoPlaceholderChecker();

    private AutoPlaceholderChecker() {}

    public final boolean isPlaceholderIcon(String iconUrl) {
        // A null or empty URL is never a placeholder. Otherwise the six names are tested in turn
        // against the URL.
        boolean isPlaceholder = !app.util2.StringUtils.isNullOrEmpty(iconUrl) && (n_2.N(iconUrl, "auto_placeholder.png", false, 2, null)
                || n_2.N(iconUrl, "auto_icon_current.png", false, 2, null)
                || n_2.N(iconUrl, "auto_icon_podcasts.png", false, 2, null)
                || n_2.N(iconUrl, "auto_icon_periodical.png", false, 2, null)
                || n_2.N(iconUrl, "auto_icon_latest.png", false, 2, null)
                || n_2.N(iconUrl, "auto_icon_playlist.png", false, 2, null));

        return isPlaceholder;
    }
}
