package app.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import app.theme.ThemeAttrs
import app.util.ScreenUtils
import app.util2.FontUtils
import de.tordevo.android.app.spon.R

/**
 * A row of the settings screens: one line of text in the app's regular font, tapped for its action
 * or, on the developer screen, to copy the value it shows.
 */
class SettingsItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    init {
        typeface = FontUtils.loadTypeface(context, "fonts/National2-Regular.otf")
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        setTextColor(ThemeAttrs.resolveColor(this, R.attr.mainTextColor))
        val padding = ScreenUtils.dpToPx(16f, context)
        setPadding(padding, padding, padding, padding)
    }
}
