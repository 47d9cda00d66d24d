/*
 * Hosts one info text line inflated from a layout resource. The constructor finds the text view
 * once, and setInfoText later shows it or hides it.
 */
package app.ui.widgets

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import de.tordevo.android.app.spon.R

public class InfoTextView : LinearLayout {
    private val infoTextView: TextView?

    public constructor(context: Context) : super(context) {
        val layoutInflater = getContext().getSystemService("layout_inflater") as LayoutInflater
        val inflatedView = layoutInflater.inflate(R.layout.view_info_text, this, true)
        infoTextView = inflatedView.findViewById(R.id.info_text_view)
    }

    public fun setInfoText(infoText: String?) {
        // Null or empty text hides the line with GONE, so it takes no space; the previous text
        // stays set but is not shown.
        if (infoText != null && infoText.length != 0) {
            infoTextView!!.text = infoText
            infoTextView.visibility = VISIBLE
        } else {
            infoTextView!!.visibility = GONE
        }
    }
}
