/*
 * Colours a widget's RemoteViews and shows or hides parts of it according to a BackgroundStyle.
 * Each colour is a string resource parsed with Color.parseColor, and only the CLASSIC style asks
 * DarkModeDetector whether to take the night or the day resource. Every public method resolves its
 * values in one switch and then records them with setInt or setViewVisibility, so nothing changes
 * on screen until the caller hands the RemoteViews on. applyTheme and the $default bridge lead
 * into applyThemeColors, which ends in the private applyIconTint. The other three public methods
 * stand alone.
 */
package app.widget;

import android.graphics.Color;
import android.widget.RemoteViews;

import app.util2.DarkModeDetector;
import app.widget2.ImageSize;

import de.tordevo.android.app.spon.application.MainApplication;

import kotlin.NoWhenBranchMatchedException;

import kotlin.jvm.internal.Intrinsics;

public final class WidgetThemes {
    /**
     * This is the only instance, since the constructor is private; the static methods use it just
     * to reach the private applyIconTint.
     */
    public static final WidgetThemes instance = new WidgetThemes();

    private WidgetThemes() {
    }

    /**
     * Passes mask 8 so the bridge forces isUpdate to false, so the isUpdate early return never
     * fires on this path.
     */
    public static final void applyTheme(RemoteViews rv, BackgroundStyle backgroundTheme, ImageSize imageSize) {
        Intrinsics.checkNotNullParameter(rv, "rv");
        Intrinsics.checkNotNullParameter(backgroundTheme, "backgroundTheme");
        Intrinsics.checkNotNullParameter(imageSize, "imageSize");
        applyThemeColors$default(rv, backgroundTheme, imageSize, false, 8, null);
    }

    /**
     * Sets the title, body and meta text colours for the chosen style and image size, then the
     * icon tint. Each colour is read from resources and parsed on every call, and nothing is
     * cached between calls. A resource string that Color.parseColor cannot read throws
     * IllegalArgumentException before any view has been written.
     */
    public static final void applyThemeColors(RemoteViews rv, BackgroundStyle backgroundTheme, ImageSize imageSize, boolean isUpdate) {
        int textColor;
        int metaTextColor;
        int titleColor;
        Intrinsics.checkNotNullParameter(rv, "rv");
        Intrinsics.checkNotNullParameter(backgroundTheme, "backgroundTheme");
        Intrinsics.checkNotNullParameter(imageSize, "imageSize");
        // A LARGE image gets only the icon tint and leaves every text colour untouched, whatever
        // the style or isUpdate.
        if (imageSize == ImageSize.LARGE) {
            instance.applyIconTint(rv);
            return;
        }
        // On an update, only CLASSIC goes on. For example, isUpdate true with MILKGLASS returns
        // here and writes nothing, not even the icon tint; CLASSIC is the only style here that
        // reads the dark-mode state.
        if (isUpdate && backgroundTheme != BackgroundStyle.CLASSIC) {
            return;
        }
        // Each branch must assign all three colours before the writes below. A BackgroundStyle
        // value not listed reaches default and throws NoWhenBranchMatchedException.
        switch (backgroundTheme) {
            case CLASSIC: {
                MainApplication.Companion companion = MainApplication.INSTANCE;
                // Dark mode is read once and then picks the night or day resource for all three
                // colours, so they cannot mix modes.
                boolean isNight = DarkModeDetector.isDarkMode(companion.getInstance());
                titleColor = Color.parseColor(companion.getInstance().getResources().getString(isNight ? 2131886476 : 2131886642));
                textColor = Color.parseColor(companion.getInstance().getResources().getString(isNight ? 2131886475 : 2131886641));
                metaTextColor = Color.parseColor(companion.getInstance().getResources().getString(isNight ? 2131886474 : 2131886640));
                break;
            }
            case MILKGLASS: {
                MainApplication.Companion companion2 = MainApplication.INSTANCE;
                titleColor = Color.parseColor(companion2.getInstance().getResources().getString(2131886659));
                textColor = Color.parseColor(companion2.getInstance().getResources().getString(2131886658));
                metaTextColor = Color.parseColor(companion2.getInstance().getResources().getString(2131886657));
                break;
            }
            case TRANSPARENT: {
                MainApplication.Companion companion3 = MainApplication.INSTANCE;
                titleColor = Color.parseColor(companion3.getInstance().getResources().getString(2131886705));
                textColor = Color.parseColor(companion3.getInstance().getResources().getString(2131886704));
                metaTextColor = Color.parseColor(companion3.getInstance().getResources().getString(2131886703));
                break;
            }
            case SHADED: {
                MainApplication.Companion companion4 = MainApplication.INSTANCE;
                textColor = Color.parseColor(companion4.getInstance().getResources().getString(2131886687));
                titleColor = Color.parseColor(companion4.getInstance().getResources().getString(2131886688));
                metaTextColor = Color.parseColor(companion4.getInstance().getResources().getString(2131886686));
                break;
            }
            default:
                throw new NoWhenBranchMatchedException();
        }
        // The title colour goes to the same view for every non-LARGE image size, unlike the two
        // writes that follow.
        rv.setInt(2131296691, "setTextColor", titleColor);
        // Layouts without an image use their own text views
        rv.setInt(imageSize == ImageSize.NONE ? 2131296628 : 2131296689, "setTextColor", textColor);
        // Uses the same NONE-versus-other choice as the body text, so the two stay on one layout
        // variant.
        rv.setInt(imageSize == ImageSize.NONE ? 2131296629 : 2131296690, "setTextColor", metaTextColor);
        // Reached only when text colours were written, so the tint is skipped with them on a
        // non-CLASSIC update.
        instance.applyIconTint(rv);
    }

    // Default-argument bridge: mask bit 8 set means isUpdate was omitted and defaults to false
    public static void applyThemeColors$default(RemoteViews rv, BackgroundStyle backgroundTheme, ImageSize imageSize, boolean isUpdate, int mask, Object marker) {
        applyThemeColors(rv, backgroundTheme, imageSize, (mask & 8) != 0 ? false : isUpdate);
    }

    /**
     * Tints from dark mode alone and ignores the background style. It uses the same two string
     * resources that the CLASSIC background colour uses in applyThemeFilters and
     * applyThemeVisuals.
     */
    private final void applyIconTint(RemoteViews rv) {
        MainApplication.Companion companion = MainApplication.INSTANCE;
        boolean isNight = DarkModeDetector.isDarkMode(companion.getInstance());
        String string = companion.getInstance().getResources().getString(isNight ? 2131886470 : 2131886636);
        // Throws NullPointerException if getString gave null, before parseColor sees it.
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        rv.setInt(2131296674, "setColorFilter", Color.parseColor(string));
    }

    /**
     * Resolves eleven colour, alpha and visibility values for the style, then writes them to a
     * fixed set of views. Java's definite-assignment rule makes every branch set all eleven. Each
     * call therefore rewrites every listed view and replaces whatever an earlier style left.
     */
    public static final void applyThemeFilters(RemoteViews rv, BackgroundStyle backgroundTheme) {
        int titleTextColor;
        int backgroundColor;
        int iconBackgroundColor;
        int arrowColor;
        int backgroundAlpha;
        int iconBackgroundAlpha;
        int borderVisibility;
        int tickerOverlayVisibility;
        int iconOverlayVisibility;
        int gradientVisibility;
        int tickerArrowVisibility;
        Intrinsics.checkNotNullParameter(rv, "rv");
        Intrinsics.checkNotNullParameter(backgroundTheme, "backgroundTheme");
        switch (backgroundTheme) {
            case CLASSIC: {
                MainApplication.Companion companion = MainApplication.INSTANCE;
                boolean isNight = DarkModeDetector.isDarkMode(companion.getInstance());
                backgroundColor = Color.parseColor(companion.getInstance().getResources().getString(isNight ? 2131886470 : 2131886636));
                iconBackgroundColor = Color.parseColor(companion.getInstance().getResources().getString(isNight ? 2131886472 : 2131886638));
                titleTextColor = Color.parseColor(companion.getInstance().getResources().getString(isNight ? 2131886475 : 2131886641));
                arrowColor = Color.parseColor(companion.getInstance().getResources().getString(isNight ? 2131886473 : 2131886639));
                // Visibility 8 is View.GONE and 0 is View.VISIBLE, so the pairs flip together: by
                // day the border and gradient show, by night the ticker overlay and ticker arrow
                // show instead.
                borderVisibility = isNight ? 8 : 0;
                tickerOverlayVisibility = isNight ? 0 : 8;
                gradientVisibility = isNight ? 8 : 0;
                tickerArrowVisibility = isNight ? 0 : 8;
                backgroundAlpha = 255;
                iconOverlayVisibility = 8;
                iconBackgroundAlpha = 255;
                break;
            }
            case MILKGLASS: {
                MainApplication.Companion companion2 = MainApplication.INSTANCE;
                backgroundColor = Color.parseColor(companion2.getInstance().getResources().getString(2131886653));
                iconBackgroundColor = Color.parseColor(companion2.getInstance().getResources().getString(2131886655));
                // The icon background alpha comes from an integer resource, which setImageAlpha
                // expects in the 0 to 255 range.
                iconBackgroundAlpha = companion2.getInstance().getResources().getInteger(2131361866);
                titleTextColor = Color.parseColor(companion2.getInstance().getResources().getString(2131886658));
                arrowColor = Color.parseColor(companion2.getInstance().getResources().getString(2131886656));
                tickerOverlayVisibility = 8;
                gradientVisibility = 8;
                borderVisibility = 0;
                // An alpha of 128 out of 255 leaves the background image about 50 percent opaque.
                backgroundAlpha = 128;
                iconOverlayVisibility = 8;
                tickerArrowVisibility = 8;
                break;
            }
            case TRANSPARENT: {
                MainApplication.Companion companion3 = MainApplication.INSTANCE;
                backgroundColor = Color.parseColor(companion3.getInstance().getResources().getString(2131886700));
                titleTextColor = Color.parseColor(companion3.getInstance().getResources().getString(2131886701));
                arrowColor = Color.parseColor(companion3.getInstance().getResources().getString(2131886702));
                // The icon background gets the background colour but alpha 0. Together with a
                // background alpha of 0, both images are fully transparent whatever the colour,
                // and only the icon overlay is made visible.
                iconBackgroundAlpha = 0;
                tickerArrowVisibility = 8;
                tickerOverlayVisibility = 8;
                gradientVisibility = 8;
                iconBackgroundColor = backgroundColor;
                iconOverlayVisibility = 0;
                backgroundAlpha = 0;
                borderVisibility = 8;
                break;
            }
            case SHADED: {
                MainApplication.Companion companion4 = MainApplication.INSTANCE;
                backgroundColor = Color.parseColor(companion4.getInstance().getResources().getString(2131886682));
                iconBackgroundColor = Color.parseColor(companion4.getInstance().getResources().getString(2131886684));
                iconBackgroundAlpha = companion4.getInstance().getResources().getInteger(2131361867);
                arrowColor = Color.parseColor(companion4.getInstance().getResources().getString(2131886685));
                titleTextColor = Color.parseColor(companion4.getInstance().getResources().getString(2131886683));
                // SHADED shows the icon overlay and hides the other four optional views, differing
                // from MILKGLASS only in that overlay and in its resources.
                iconOverlayVisibility = 0;
                backgroundAlpha = 128;
                tickerOverlayVisibility = 8;
                gradientVisibility = 8;
                tickerArrowVisibility = 8;
                borderVisibility = 8;
                break;
            }
            default:
                throw new NoWhenBranchMatchedException();
        }
        // One arrow colour tints three separate views.
        rv.setInt(2131296989, "setColorFilter", arrowColor);
        rv.setInt(2131296994, "setColorFilter", arrowColor);
        rv.setInt(2131296995, "setColorFilter", arrowColor);
        // Colour filter and alpha go to the same view in two calls, so a new style must set both.
        rv.setInt(2131296988, "setColorFilter", backgroundColor);
        rv.setInt(2131296988, "setImageAlpha", backgroundAlpha);
        rv.setInt(2131296986, "setColorFilter", iconBackgroundColor);
        rv.setInt(2131296986, "setImageAlpha", iconBackgroundAlpha);
        // The title text colour is used for two text views.
        rv.setInt(2131296685, "setTextColor", titleTextColor);
        rv.setInt(2131296681, "setTextColor", titleTextColor);
        // These five views are set only to GONE or VISIBLE here, never INVISIBLE.
        rv.setViewVisibility(2131296984, borderVisibility);
        rv.setViewVisibility(2131296693, tickerOverlayVisibility);
        rv.setViewVisibility(2131296985, iconOverlayVisibility);
        rv.setViewVisibility(2131296568, gradientVisibility);
        rv.setViewVisibility(2131296696, tickerArrowVisibility);
    }

    /**
     * Picks the same per-style title, body and meta colour resources as applyThemeColors. It
     * writes them to three fixed views, with no image-size choice, no update skip and no icon
     * tint.
     */
    public static final void applyTextColors(RemoteViews rv, BackgroundStyle backgroundTheme) {
        int textColor;
        int metaTextColor;
        int titleColor;
        Intrinsics.checkNotNullParameter(rv, "rv");
        Intrinsics.checkNotNullParameter(backgroundTheme, "backgroundTheme");
        switch (backgroundTheme) {
            case CLASSIC: {
                MainApplication.Companion companion = MainApplication.INSTANCE;
                boolean isNight = DarkModeDetector.isDarkMode(companion.getInstance());
                titleColor = Color.parseColor(companion.getInstance().getResources().getString(isNight ? 2131886476 : 2131886642));
                textColor = Color.parseColor(companion.getInstance().getResources().getString(isNight ? 2131886475 : 2131886641));
                metaTextColor = Color.parseColor(companion.getInstance().getResources().getString(isNight ? 2131886474 : 2131886640));
                break;
            }
            case MILKGLASS: {
                MainApplication.Companion companion2 = MainApplication.INSTANCE;
                titleColor = Color.parseColor(companion2.getInstance().getResources().getString(2131886659));
                textColor = Color.parseColor(companion2.getInstance().getResources().getString(2131886658));
                metaTextColor = Color.parseColor(companion2.getInstance().getResources().getString(2131886657));
                break;
            }
            case TRANSPARENT: {
                MainApplication.Companion companion3 = MainApplication.INSTANCE;
                titleColor = Color.parseColor(companion3.getInstance().getResources().getString(2131886705));
                textColor = Color.parseColor(companion3.getInstance().getResources().getString(2131886704));
                metaTextColor = Color.parseColor(companion3.getInstance().getResources().getString(2131886703));
                break;
            }
            case SHADED: {
                MainApplication.Companion companion4 = MainApplication.INSTANCE;
                titleColor = Color.parseColor(companion4.getInstance().getResources().getString(2131886688));
                textColor = Color.parseColor(companion4.getInstance().getResources().getString(2131886687));
                metaTextColor = Color.parseColor(companion4.getInstance().getResources().getString(2131886686));
                break;
            }
            default:
                throw new NoWhenBranchMatchedException();
        }
        // The title view is the same one that applyThemeColors writes, so whichever method runs
        // later wins.
        rv.setInt(2131296691, "setTextColor", titleColor);
        rv.setInt(2131296679, "setTextColor", textColor);
        rv.setInt(2131296687, "setTextColor", metaTextColor);
    }

    /**
     * Works like applyThemeFilters but resolves eight values and writes a different, partly shared
     * set of views. The background, icon background and one arrow view are the same views that
     * applyThemeFilters writes, so calling both leaves the later call's values on those views.
     */
    public static final void applyThemeVisuals(RemoteViews rv, BackgroundStyle backgroundTheme) {
        int backgroundOverlayAlpha;
        int backgroundColor;
        int iconBackgroundAlpha;
        int iconBackgroundColor;
        int textColor;
        int itemArrowColor;
        int overlayVisibility;
        int arrowVisibility;
        Intrinsics.checkNotNullParameter(rv, "rv");
        Intrinsics.checkNotNullParameter(backgroundTheme, "backgroundTheme");
        switch (backgroundTheme) {
            case CLASSIC: {
                MainApplication.Companion companion = MainApplication.INSTANCE;
                boolean isNight = DarkModeDetector.isDarkMode(companion.getInstance());
                backgroundColor = Color.parseColor(companion.getInstance().getResources().getString(isNight ? 2131886470 : 2131886636));
                iconBackgroundColor = Color.parseColor(companion.getInstance().getResources().getString(isNight ? 2131886472 : 2131886638));
                textColor = Color.parseColor(companion.getInstance().getResources().getString(isNight ? 2131886471 : 2131886637));
                itemArrowColor = Color.parseColor(companion.getInstance().getResources().getString(isNight ? 2131886473 : 2131886639));
                // The overlay shows only by day and the arrow only by night, so the two are never
                // visible together for CLASSIC.
                overlayVisibility = isNight ? 8 : 0;
                arrowVisibility = isNight ? 0 : 8;
                iconBackgroundAlpha = 255;
                backgroundOverlayAlpha = 255;
                break;
            }
            case MILKGLASS: {
                MainApplication.Companion companion2 = MainApplication.INSTANCE;
                backgroundColor = Color.parseColor(companion2.getInstance().getResources().getString(2131886653));
                iconBackgroundColor = Color.parseColor(companion2.getInstance().getResources().getString(2131886655));
                iconBackgroundAlpha = companion2.getInstance().getResources().getInteger(2131361866);
                textColor = Color.parseColor(companion2.getInstance().getResources().getString(2131886654));
                itemArrowColor = Color.parseColor(companion2.getInstance().getResources().getString(2131886656));
                overlayVisibility = 8;
                backgroundOverlayAlpha = 128;
                arrowVisibility = 8;
                break;
            }
            case TRANSPARENT: {
                MainApplication.Companion companion3 = MainApplication.INSTANCE;
                backgroundColor = Color.parseColor(companion3.getInstance().getResources().getString(2131886700));
                textColor = Color.parseColor(companion3.getInstance().getResources().getString(2131886701));
                itemArrowColor = Color.parseColor(companion3.getInstance().getResources().getString(2131886702));
                // As in applyThemeFilters, TRANSPARENT reuses the background colour for the icon
                // background and hides both images with alpha 0.
                iconBackgroundColor = backgroundColor;
                arrowVisibility = 8;
                overlayVisibility = 8;
                iconBackgroundAlpha = 0;
                backgroundOverlayAlpha = 0;
                break;
            }
            case SHADED: {
                MainApplication.Companion companion4 = MainApplication.INSTANCE;
                backgroundColor = Color.parseColor(companion4.getInstance().getResources().getString(2131886682));
                iconBackgroundColor = Color.parseColor(companion4.getInstance().getResources().getString(2131886684));
                iconBackgroundAlpha = companion4.getInstance().getResources().getInteger(2131361867);
                textColor = Color.parseColor(companion4.getInstance().getResources().getString(2131886683));
                itemArrowColor = Color.parseColor(companion4.getInstance().getResources().getString(2131886685));
                overlayVisibility = 8;
                backgroundOverlayAlpha = 128;
                arrowVisibility = 8;
                break;
            }
            default:
                throw new NoWhenBranchMatchedException();
        }
        // A single item arrow colour goes to two views, one of which applyThemeFilters also tints.
        rv.setInt(2131296990, "setColorFilter", itemArrowColor);
        rv.setInt(2131296995, "setColorFilter", itemArrowColor);
        // Alpha 255 is fully opaque (CLASSIC), 128 about half (MILKGLASS, SHADED) and 0 invisible
        // (TRANSPARENT).
        rv.setInt(2131296988, "setColorFilter", backgroundColor);
        rv.setInt(2131296988, "setImageAlpha", backgroundOverlayAlpha);
        rv.setInt(2131296986, "setColorFilter", iconBackgroundColor);
        rv.setInt(2131296986, "setImageAlpha", iconBackgroundAlpha);
        rv.setInt(2131296686, "setTextColor", textColor);
        rv.setInt(2131296680, "setTextColor", textColor);
        // Only CLASSIC can make these two views visible; every other style sets both to GONE.
        rv.setViewVisibility(2131296863, overlayVisibility);
        rv.setViewVisibility(2131296698, arrowVisibility);
    }
}
