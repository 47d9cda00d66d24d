package widgets

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import de.tordevo.android.app.spon.R

/** Empty space between two sections of a settings list. */
class SpacerView(context: Context) : View(context) {
    init {
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.push_spacer_height))
    }
}
