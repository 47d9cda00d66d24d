package graphics

import android.graphics.Typeface
import android.text.style.TypefaceSpan

/**
 * Makes the framework objects that the app's text and graphics helpers use.
 */
object DialogShower {
    @JvmStatic
    fun createTypefaceSpan(typeface: Typeface): TypefaceSpan = TypefaceSpan(typeface)

    @JvmStatic
    fun createColorFilter(color: Int, mode: android.graphics.BlendMode): android.graphics.ColorFilter =
        android.graphics.BlendModeColorFilter(color, mode)
}
