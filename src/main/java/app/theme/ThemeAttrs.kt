package app.theme

import android.view.View
import com.google.android.material.color.MaterialColors

/**
 * Reads a colour attribute from the theme of a view's context.
 */
object ThemeAttrs {
    @JvmStatic
    fun resolveColor(view: View, attr: Int): Int = MaterialColors.getColor(view, attr)

    @JvmStatic
    fun resolveAttr(view: View, attr: Int): Int = resolveColor(view, attr)
}
