/*
 * Converts dp to pixels and reports the usable window size and the status bar height. It uses
 * WindowMetrics where AppInfo reports them available and the default display's metrics otherwise.
 */
package app.util

import android.content.Context
import android.util.DisplayMetrics
import android.util.Size
import android.view.WindowInsets
import android.view.WindowManager
import app.util2.AppInfo
import kotlin.math.roundToInt

object ScreenUtils {
    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Int {
        // 160 dpi is the baseline density at which 1 dp equals 1 px, e.g. 10 dp at 480 dpi gives
        // 10 × 3 = 30 px.
        return (dp * (context.resources.displayMetrics.densityDpi.toFloat() / 160.0f)).roundToInt()
    }

    // Window size minus the system insets around it.
    private fun getVisibleWindowSize(context: Context): Size {
        val windowMetrics = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).currentWindowMetrics
        val windowInsets = windowMetrics.getWindowInsets()
        // Insets count even while the bars are hidden. On SDK 35 and up only the navigation bars
        // are subtracted; below that, all system bars and the display cutout are. E.g. 1080 × 2400
        // bounds with a 63 px bottom navigation bar give 1080 × 2337.
        val insets = windowInsets.getInsetsIgnoringVisibility(if (AndroidVersion.isAtLeastSdk35()) WindowInsets.Type.navigationBars() else WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
        return Size(windowMetrics.bounds.width() - (insets.right + insets.left), windowMetrics.bounds.height() - (insets.top + insets.bottom))
    }

    fun getScreenHeight(context: Context): Int {
        if (AppInfo.supportsWindowMetrics()) {
            return getVisibleWindowSize(context).height
        }
        // The fallback is the default display's full pixel size, with no insets subtracted.
        val displayMetrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.heightPixels
    }

    fun getScreenWidth(context: Context): Int {
        if (AppInfo.supportsWindowMetrics()) {
            return getVisibleWindowSize(context).width
        }
        val displayMetrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.widthPixels
    }

    fun getStatusBarHeight(context: Context): Int {
        // Looks up the framework's own dimension and returns 0 when the resource id is not found.
        val identifier = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (identifier > 0) context.resources.getDimensionPixelSize(identifier) else 0
    }
}
