package widgets

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import de.tordevo.android.app.spon.R

/** A thin line between two rows of a settings list. */
class SeparatorView(context: Context) : View(context) {
    init {
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.push_separator_height))
        setBackgroundResource(R.color.push_separator)
    }
}
