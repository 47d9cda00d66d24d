package app.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.Window;

import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.color.MaterialColors;

import app.util2.ColorUtils;
import app.util2.DarkModeDetector;
import app.util2.ToolbarColoringResult;

import kotlin.jvm.internal.Intrinsics;

/**
 * Colors the status bar area and toolbar from day/night hex pairs, keeping theme defaults when a
 * pair is incomplete or invalid.
 */
public final class ThemeColorHelper {
    public static final ThemeColorHelper INSTANCE = new ThemeColorHelper();

    private ThemeColorHelper() {
    }

    /**
     * Only Android 15 and later paint the scrim. Earlier versions color the window status bar
     * instead, so exactly one path colors that area.
     */
    private final void applyViewColor(View view, int color) {
        if (AndroidVersion.isAtLeastSdk35()) {
            view.setBackgroundColor(color);
        }
    }

    /**
     * No effect from Android 15 on. The translucent flag must be cleared and the
     * system-bar-background flag set, or the window ignores the status bar color.
     */
    public final void applyStatusBarColor(Activity activity, int statusBarColor) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        if (!AndroidVersion.isAtLeastSdk35()) {
            Window window = activity.getWindow();
            window.clearFlags(67108864); // FLAG_TRANSLUCENT_STATUS
            window.addFlags(Integer.MIN_VALUE); // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
            window.setStatusBarColor(statusBarColor);
        }
    }

    /**
     * Both codes of a pair must be non-empty to take effect. A day code with an empty night code
     * keeps the theme default. Returns whether the custom toolbar color was used and whether the
     * toolbar color is bright.
     */
    public final ToolbarColoringResult applyToolbarTheme(Activity activity,
                                                         MaterialToolbar materialToolbar,
                                                         View topScrim,
                                                         String statusBarColorDayHexCode,
                                                         String statusBarColorNightHexCode,
                                                         String topToolBarColorDayHexCode,
                                                         String topToolBarColorNightHexCode) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(materialToolbar, "materialToolbar");
        Intrinsics.checkNotNullParameter(topScrim, "topScrim");

        Intrinsics.checkNotNullParameter(statusBarColorDayHexCode, "statusBarColorDayHexCode");
        Intrinsics.checkNotNullParameter(statusBarColorNightHexCode, "statusBarColorNightHexCode");
        Intrinsics.checkNotNullParameter(topToolBarColorDayHexCode, "topToolBarColorDayHexCode");
        Intrinsics.checkNotNullParameter(topToolBarColorNightHexCode, "topToolBarColorNightHexCode");

        // Set default colors
        int toolBarColor = MaterialColors.getColor(materialToolbar, 2130968899);
        // Theme defaults stay in effect unless a complete, parsable pair overrides them.
        int statusBarColor = MaterialColors.getColor(materialToolbar, 2130968901);

        // If a status bar color is provided, decide whether to use the Day or Night color based on the current system theme
        if (statusBarColorDayHexCode.length() > 0 && statusBarColorNightHexCode.length() > 0) {
            // Both codes are parsed before any assignment, so one invalid code discards the whole
            // pair rather than mixing a custom and a default color.
            try {
                int dayColor = Color.parseColor(statusBarColorDayHexCode);
                int nightColor = Color.parseColor(statusBarColorNightHexCode);

                // Four possible combinations of statusBarColorDayHexCode, statusBarColorNightHexCode and system theme:
                //
                // | ## | Day? | System | statusBarColorDayHexCode | statusBarColorNightHexCode |  Result      |
                // |  1 |  Y   | Light  | #FFFFFF                  | #1A1A1A                    |  #FFFFFF     |
                // |  2 |  N   | Light  | #1A1A1A                  | #FFFFFF                    |  #1A1A1A     |
                // |  3 |  Y   |  Dark  | #FFFFFF                  | #1A1A1A                    |  #1A1A1A     |
                // |  4 |  N   |  Dark  | #1A1A1A                  | #FFFFFF                    |  #FFFFFF     |
                statusBarColor = DarkModeDetector.isDarkMode(activity) ? nightColor : dayColor;
            } catch (Exception e) {
                Log.e("ColorUtils", "falling back to default status bar colors due to invalid hex code(s): " + statusBarColorDayHexCode + " | " + statusBarColorNightHexCode);
            }
        }

        // Set only when the toolbar pair parses. A custom status bar color alone leaves it false.
        boolean appliedCustomToolbarTheme = false;

        // If a toll bar color is provided, decide whether to use the Day or Night color based on the current system theme
        if (topToolBarColorDayHexCode.length() > 0 && topToolBarColorNightHexCode.length() > 0) {
            try {
                int dayColor = Color.parseColor(topToolBarColorDayHexCode);
                int nightColor = Color.parseColor(topToolBarColorNightHexCode);

                // Four possible combinations of topToolBarColorDayHexCode, topToolBarColorNightHexCode and system theme:
                //
                // | ## | Day? | System | statusBarColorDayHexCode | statusBarColorNightHexCode |  Result      |
                // |  1 |  Y   | Light  | #FFFFFF                  | #1A1A1A                    |  #FFFFFF     |
                // |  2 |  N   | Light  | #1A1A1A                  | #FFFFFF                    |  #1A1A1A     |
                // |  3 |  Y   |  Dark  | #FFFFFF                  | #1A1A1A                    |  #1A1A1A     |
                // |  4 |  N   |  Dark  | #1A1A1A                  | #FFFFFF                    |  #FFFFFF     |
                toolBarColor = DarkModeDetector.isDarkMode(activity) ? nightColor : dayColor;
                appliedCustomToolbarTheme = true;
            } catch (Exception e) {
                Log.e("ColorUtils", "falling back to default top tool bar colors due to invalid hex code(s): " + topToolBarColorDayHexCode + " | " + topToolBarColorNightHexCode);
            }
        }

        // Apply the status bar color
        applyStatusBarColor(activity, statusBarColor);

        // Apply the same color to the status bar overlay
        applyViewColor(topScrim, statusBarColor);

        // Apply the status bar style for the chosen color
        ColorUtils.applyStatusBarStyle(activity, statusBarColor);

        // Apply the toolbar background color
        materialToolbar.setBackgroundColor(toolBarColor);

        // Check if the toolbar's background color is bright (light)
        boolean isBrightToolBarColor = ColorUtils.INSTANCE.isBrightColor(toolBarColor);

        // Set the overflow icon tint based on the toolbar's background brightness
        if (materialToolbar.getOverflowIcon() != null) {
            // Opaque black on a bright toolbar and opaque white on a dark one keep the overflow
            // icon readable.
            int iconTintColor = isBrightToolBarColor ? 0xFF000000 : 0xFFFFFFFF;
            Drawable overflowIcon = materialToolbar.getOverflowIcon();
            Intrinsics.checkNotNull(overflowIcon);
            DrawableCompat.setTint(overflowIcon, iconTintColor);
        }

        return new ToolbarColoringResult(appliedCustomToolbarTheme, isBrightToolBarColor);
    }
}
