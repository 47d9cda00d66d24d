/*
 * Inflates a fixed settings header layout into itself and adds no behaviour of its own. The two
 * shorter constructors chain down to the three-argument one, so creation from code and from XML
 * runs the same inflation.
 */
package app.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import de.tordevo.android.app.spon.R

public class InflatedLayoutView : LinearLayout {
    public constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val layoutInflater = getContext().getSystemService("layout_inflater") as LayoutInflater
        layoutInflater.inflate(R.layout.view_settings_header, this, true)
    }

    public constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    public constructor(context: Context) : this(context, null)
}
