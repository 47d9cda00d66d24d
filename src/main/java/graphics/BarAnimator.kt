package graphics

import android.graphics.BlendMode

/**
 * Blend modes and the check that comes before typeface spans are made from a Typeface.
 */
object BarAnimator {
    @JvmField
    val SRC_ATOP: BlendMode = BlendMode.SRC_ATOP

    /** Called before a span is made from a Typeface, on the platforms that have BlendMode; nothing is left to prepare there. */
    @JvmStatic
    fun prepare() {
    }
}
