/*
 * Shows a push settings group as a title, a description and a link view, and reports taps on the
 * link together with the group's key. The title and description start hidden and appear only once
 * non-empty text is set. setOnLinkClickedListener stores the listener weakly and wires the link
 * view to dispatchLinkClick, which reads both the key and the listener at tap time. clearListener
 * undoes both.
 */
package app.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import de.tordevo.android.app.spon.R
import java.lang.ref.WeakReference

public class PushGroupView : LinearLayout {
    private val linkView: View?
    private var listenerRef: WeakReference<OnLinkClickedListener?>? = null
    private val titleView: TextView?
    private val descriptionView: TextView?
    public var pushSettingsGroupKey: String

    public constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        pushSettingsGroupKey = ""
        val layoutInflater = getContext().getSystemService("layout_inflater") as LayoutInflater
        val inflatedView = layoutInflater.inflate(R.layout.view_push_group, this, true)
        linkView = inflatedView.findViewById(R.id.link_view)
        titleView = inflatedView.findViewById<View>(R.id.title) as TextView
        descriptionView = inflatedView.findViewById<View>(R.id.description) as TextView
        titleView.visibility = GONE
        descriptionView.visibility = GONE
    }

    public constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    public constructor(context: Context) : this(context, null)

    public fun clearListener() {
        if (linkView != null) {
            linkView.setOnClickListener(null)
        }
        listenerRef = null
    }

    public fun setDescription(description: CharSequence?) {
        // Null or empty text hides the description with GONE instead of clearing it.
        if (description != null && description.length != 0) {
            descriptionView!!.text = description
            descriptionView.visibility = VISIBLE
        } else {
            descriptionView!!.visibility = GONE
        }
    }

    public fun setOnLinkClickedListener(onLinkClickedListener: OnLinkClickedListener) {
        // Only a weak reference is kept, so the caller must hold the listener itself; if it is
        // garbage-collected, taps are silently dropped.
        listenerRef = WeakReference(onLinkClickedListener)
        linkView!!.setOnClickListener(View.OnClickListener { v ->
            dispatchLinkClick(this, v);
        })
    }

    public fun setTitle(title: String?) {
        if (title != null && title.length != 0) {
            titleView!!.text = title
            titleView.visibility = VISIBLE
        } else {
            titleView!!.visibility = GONE
        }
    }

    public companion object {
        private fun dispatchLinkClick(v: PushGroupView, view: View) {
            val listener = v.listenerRef?.get()
            listener?.onLinkClicked(v.pushSettingsGroupKey)
        }
    }
}
