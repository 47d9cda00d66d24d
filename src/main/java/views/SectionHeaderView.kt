/*
 * A text view that styles itself in its constructor: the bold font from the app's assets, 13sp
 * all-caps text, the theme's main text colour, and 16dp padding with only 4dp below.
 */
package views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import app.theme.ThemeAttrs
import app.util.ScreenUtils
import app.util2.FontUtils
import de.tordevo.android.app.spon.R

/**
 * The heading above a group of rows on the developer screen, in the app's bold font.
 */
class SectionHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    init {
        typeface = FontUtils.loadTypeface(context, "fonts/National2-Bold.otf")
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        isAllCaps = true
        setTextColor(ThemeAttrs.resolveColor(this, R.attr.mainTextColor))
        val padding = ScreenUtils.dpToPx(16f, context)
        // The arguments are left, top, right and bottom, so only the gap under the heading is
        // smaller.
        setPadding(padding, padding, padding, ScreenUtils.dpToPx(4f, context))
    }
}
