/*
 * Picks contrasting colors and applies tints to Android UI. Brightness comes from isBrightColor,
 * which compares a color's sRGB relative luminance with white. Both the status-bar icon style and
 * the push bar's icon and text colors follow from that test. Each color's luminance is stored in
 * one static map that every caller shares and nothing clears. The tint helpers take either a theme
 * attribute or a plain color and apply it through a PorterDuff filter: on a new bitmap, on a
 * mutated drawable, or on a progress bar's indeterminate drawable.
 */
package app.util2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.WindowInsetsController;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.color.MaterialColors;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class ColorUtils {
    /**
     * Shared instance; applyStatusBarStyle and applyPushBarColors send their brightness checks
     * through it.
     */
    public static final ColorUtils INSTANCE = new ColorUtils();
    /**
     * Maps an Integer color to its Double luminance and gains one entry for each distinct color
     * ever measured, including white from isBrightColor.
     */
    private static final Map luminanceCache = new LinkedHashMap();

    private ColorUtils() {
    }

    public static final void applyStatusBarStyle(Activity activity, int color) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // A bright background gets dark status-bar icons, and a dark one gets light icons.
        if (INSTANCE.isBrightColor(color)) {
            INSTANCE.setLightStatusBar(activity);
        } else {
            INSTANCE.clearLightStatusBar(activity);
        }
    }

    private final void clearLightStatusBar(Activity activity) {
        if (AppInfo.INSTANCE.isAndroid11OrLater()) {
            WindowInsetsController insetsController = activity.getWindow().getInsetsController();
            if (insetsController != null) {
                // Writes 0 under mask 8, which clears only the light-status-bar appearance bit and
                // leaves the other appearance bits alone; with no insets controller nothing
                // changes.
                insetsController.setSystemBarsAppearance(0, 8);
                return;
            }
            return;
        }
        // When isAndroid11OrLater is false, the same effect comes from clearing
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR (8192); -8193 is its complement, so every other flag is
        // kept.
        activity.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility() & (-8193));
    }

    public final int[] getColorShades(int color) {
        // Returns two successively lighter versions, then the color itself; for black the channels
        // go 51, then 91, then 0.
        int lightenColor = lightenColor(color);
        return new int[]{lightenColor, lightenColor(lightenColor), color};
    }

    private final int lightenColor(int color) {
        // Moves each RGB channel a fifth of the way toward 255 and keeps alpha: c becomes
        // (0.8·c/255 + 0.2)·255, about 0.8·c + 51, truncated to int. Example: 51 gives (0.16 +
        // 0.2)·255 = 91.8, stored as 91.
        return Color.argb(Color.alpha(color), (int) ((((Color.red(color) * 0.8f) / 255.0f) + 0.2f) * 255), (int) ((((Color.green(color) * 0.8f) / 255.0f) + 0.2f) * 255), (int) ((((Color.blue(color) * 0.8f) / 255.0f) + 0.2f) * 255));
    }

    // sRGB relative luminance, cached per color
    private final double relativeLuminance(int color) {
        // On a cache hit the stored value is returned without recomputing.
        if (luminanceCache.containsKey(Integer.valueOf(color))) {
            Object cached = luminanceCache.get(Integer.valueOf(color));
            Intrinsics.checkNotNull(cached);
            return ((Number) cached).doubleValue();
        }
        double red = Color.red(color) / 255.0d;
        double green = Color.green(color) / 255.0d;
        double blue = Color.blue(color) / 255.0d;
        // Each channel is linearized (c/12.92 below 0.04045, otherwise ((c + 0.055)/1.055)^2.4)
        // and weighted 0.2126, 0.7152 and 0.0722. That gives 0 for black and about 1 for white.
        // The sum is stored, then read back from the map.
        luminanceCache.put(Integer.valueOf(color), Double.valueOf(((0.2126d * ((red < 0.04045d ? red / 12.92d : Math.pow((red + 0.055d) / 1.055d, 2.4d)) / 1.0d)) + (0.7152d * ((green < 0.04045d ? green / 12.92d : Math.pow((green + 0.055d) / 1.055d, 2.4d)) / 1.0d)) + (0.0722d * ((blue < 0.04045d ? blue / 12.92d : Math.pow((blue + 0.055d) / 1.055d, 2.4d)) / 1.0d)))));
        Object stored = luminanceCache.get(Integer.valueOf(color));
        Intrinsics.checkNotNull(stored);
        return ((Number) stored).doubleValue();
    }

    public final Bitmap tintBitmap(Bitmap inputBitmap, View view, int colorAttr) {
        Intrinsics.checkNotNullParameter(inputBitmap, "inputBitmap");
        Intrinsics.checkNotNullParameter(view, "view");
        // SRC_IN keeps each source pixel's alpha and replaces its color with the resolved theme
        // color, so the shape survives as a solid silhouette.
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(MaterialColors.getColor(view, colorAttr), PorterDuff.Mode.SRC_IN);
        Paint paint = new Paint();
        paint.setColorFilter(porterDuffColorFilter);
        int width = inputBitmap.getWidth();
        int height = inputBitmap.getHeight();
        // The result goes into a fresh ARGB_8888 bitmap of the same size, and the input bitmap is
        // only read.
        Bitmap createBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A null source rectangle means the whole input, drawn into an equal-sized destination, so
        // pixels map one to one.
        new Canvas(createBitmap).drawBitmap(inputBitmap, (Rect) null, new Rect(0, 0, width, height), paint);
        return createBitmap;
    }

    private final void setLightStatusBar(Activity activity) {
        if (AppInfo.INSTANCE.isAndroid11OrLater()) {
            WindowInsetsController insetsController = activity.getWindow().getInsetsController();
            if (insetsController != null) {
                // Sets the light-status-bar appearance bit (8) under mask 8, which gives the
                // status bar dark icons.
                insetsController.setSystemBarsAppearance(8, 8);
                return;
            }
            return;
        }
        // When isAndroid11OrLater is false, ORs in SYSTEM_UI_FLAG_LIGHT_STATUS_BAR (8192) and
        // keeps the existing flags.
        activity.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility() | 8192);
    }

    public final Drawable getTintedDrawable(int drawableRes, int colorAttr, Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // mutate gives this drawable its own state, so the color filter does not carry over to
        // other drawables loaded from the same resource.
        Drawable mutate = ContextCompat.getDrawable(context, drawableRes).mutate();
        Intrinsics.checkNotNullExpressionValue(mutate, "mutate(...)");
        mutate.setColorFilter(new PorterDuffColorFilter(MaterialColors.getColor(context, colorAttr, ""), PorterDuff.Mode.SRC_IN));
        return mutate;
    }

    public final Drawable getTintedDrawableByColor(int drawableRes, int color, Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Drawable mutate = ContextCompat.getDrawable(context, drawableRes).mutate();
        Intrinsics.checkNotNullExpressionValue(mutate, "mutate(...)");
        // Works like getTintedDrawable but takes a literal color instead of a theme attribute;
        // mutating first keeps the filter local to this drawable.
        mutate.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        return mutate;
    }

    // Bright if white on this color has a contrast ratio below 3.1
    public final boolean isBrightColor(int color) {
        // -1 is opaque white, with luminance about 1, so the test reads 1.05 / (L + 0.05) < 3.1,
        // which is true when L exceeds about 0.289. Pure red (L 0.2126) gives about 4.0 and counts
        // as dark; pure green (L 0.7152) gives about 1.37 and counts as bright.
        return (relativeLuminance(-1) + 0.05d) / (relativeLuminance(color) + 0.05d) < 3.1d;
    }

    public final void tintProgressBar(ProgressBar bar, int colorAttr) {
        // A null bar is ignored, and so is a bar without an indeterminate drawable; the
        // determinate progress drawable is not tinted here.
        if (bar != null) {
            int resolvedColor = MaterialColors.getColor(bar, colorAttr);
            Drawable indeterminateDrawable = bar.getIndeterminateDrawable();
            if (indeterminateDrawable != null) {
                // MULTIPLY scales the drawable's colors by the resolved color, so light parts take
                // on the tint and dark parts stay dark.
                indeterminateDrawable.setColorFilter(new PorterDuffColorFilter(resolvedColor, PorterDuff.Mode.MULTIPLY));
            }
        }
    }

    public final void applyPushBarColors(Activity activity, View pushBarLayout, ImageView pushBarIcon, TextView pushBarTextView, int defaultColor, String colorDayHexCode, String colorNightHexCode) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(pushBarLayout, "pushBarLayout");
        Intrinsics.checkNotNullParameter(pushBarIcon, "pushBarIcon");
        Intrinsics.checkNotNullParameter(pushBarTextView, "pushBarTextView");
        Intrinsics.checkNotNullParameter(colorDayHexCode, "colorDayHexCode");
        Intrinsics.checkNotNullParameter(colorNightHexCode, "colorNightHexCode");
        int color = defaultColor;
        // Custom colors apply only when both hex codes are non-empty; otherwise defaultColor
        // stays.
        if (colorDayHexCode.length() > 0 && colorNightHexCode.length() > 0) {
            try {
                color = Color.parseColor(colorDayHexCode);
                // Both codes are parsed before the dark-mode check, so an invalid night code also
                // forces the fallback in light mode.
                int nightColor = Color.parseColor(colorNightHexCode);
                if (DarkModeDetector.isDarkMode(activity)) {
                    color = nightColor;
                }
            } catch (Exception e) {
                Log.e("ColorUtils", "falling back to default colors due to invalid hex code(s): " + colorDayHexCode + " | " + colorNightHexCode);
                color = defaultColor;
            }
        }
        pushBarLayout.setBackgroundColor(color);
        boolean isBrightColor = INSTANCE.isBrightColor(color);
        // -16777216 is opaque black and -1 is opaque white: a bright bar gets a black icon and
        // text, and a dark bar gets white ones.
        pushBarIcon.setColorFilter(isBrightColor ? -16777216 : -1);
        pushBarTextView.setTextColor(isBrightColor ? -16777216 : -1);
    }
}
