/*
 * Hosts one headline text line inflated from a layout resource. The constructor finds the text
 * view once, and setHeadline later fills it in or hides it.
 */
package app.ui.widgets

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import de.tordevo.android.app.spon.R

public class HeadlineView : LinearLayout {
    private val headlineView: TextView?

    public constructor(context: Context) : super(context) {
        val layoutInflater = getContext().getSystemService("layout_inflater") as LayoutInflater
        // With attachToRoot true, the inflater attaches the layout to this view and returns this
        // view, so the lookup below searches its own children.
        val inflatedView = layoutInflater.inflate(R.layout.view_headline, this, true)
        headlineView = inflatedView.findViewById(R.id.headline_view)
    }

    public fun setHeadline(headline: String?) {
        if (headline != null && headline.length != 0) {
            headlineView!!.text = headline
            headlineView.visibility = VISIBLE
        } else {
            headlineView!!.visibility = GONE
        }
    }
}
