/*
 * A compound LinearLayout that inflates a title, a description and a checkbox into itself. The
 * title and description stay hidden until they are given non-empty text. The checked state is read
 * and written through isChecked. Changes on the checkbox reach an optional CheckedChangeListener,
 * which receives this view rather than the inner CheckBox.
 */
package de.tordevo.android.app.spon.layout

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import de.tordevo.android.app.spon.R

class TitledCheckBoxView : LinearLayout {

    /**
     * These stay null if the inflated layout lacks the matching id; the ?. calls below then do
     * nothing.
     */
    private var titleView: TextView? = null
    private var descriptionView: TextView? = null
    private var checkBox: CheckBox? = null

    private var listener: CheckedChangeListener? = null

    fun interface CheckedChangeListener {
        fun onCheckedChanged(view: TitledCheckBoxView, isChecked: Boolean)
    }

    /**
     * Generates both the (Context) and the (Context, AttributeSet) constructors; XML inflation
     * uses the latter.
     */
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        initViews(context)
    }

    private fun initViews(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With attachToRoot true, the layout's views become children of this view, and the
        // returned root is this view itself.
        val root = inflater.inflate(R.layout.layout_titled_checkbox, this, true)
        titleView = root.findViewById<TextView>(R.id.layout_titledcheckboxview_title)
        descriptionView = root.findViewById<TextView>(R.id.layout_titledcheckboxview_description)
        checkBox = root.findViewById<CheckBox>(R.id.layout_titledcheckboxview_checkbox)

        titleView?.visibility = View.GONE
        descriptionView?.visibility = View.GONE
    }

    /**
     * Drops the inner CompoundButton and forwards only this view and the new state. It reads the
     * listener field at call time.
     */
    private fun notifyCheckedChanged(view: TitledCheckBoxView, buttonView: CompoundButton, isChecked: Boolean) {
        listener?.onCheckedChanged(view, isChecked)
    }

    /**
     * The internal checkbox listener is installed only when a non-null listener is passed, and it
     * is never removed. Passing null afterwards leaves that listener in place, but
     * notifyCheckedChanged then finds no listener and does nothing.
     */
    fun setCheckedChangeListener(listener: CheckedChangeListener?) {
        this.listener = listener
        if (this.listener != null) {
            checkBox?.setOnCheckedChangeListener { buttonView, isChecked ->
                notifyCheckedChanged(this, buttonView, isChecked)
            }
        }
    }

    /**
     * Both accessors throw if the checkbox was not found. Setting a different value fires the
     * checkbox's change listener, so changes made in code also reach a registered listener.
     */
    var isChecked: Boolean
        get() = checkBox!!.isChecked
        set(checked) {
            checkBox!!.isChecked = checked
        }

    /**
     * Both null and empty text hide the view; in that case the previous text stays set, only
     * invisible.
     */
    fun setDescription(text: CharSequence?) {
        if (text == null || text.isEmpty()) {
            descriptionView?.visibility = View.GONE
        } else {
            descriptionView?.text = text
            descriptionView?.visibility = View.VISIBLE
        }
    }

    fun setTitle(text: CharSequence?) {
        if (text == null || text.isEmpty()) {
            titleView?.visibility = View.GONE
        } else {
            titleView?.text = text
            titleView?.visibility = View.VISIBLE
        }
    }

}
