/*
 * Shows a push settings switch with an optional title and description, and reports each
 * checked-state change together with the tag key. The constructor inflates the layout, finds the
 * three child views and hides the title and description until non-empty text arrives.
 * setOnSwitchChangedListener keeps the listener weakly and routes the switch's callback through
 * dispatchCheckedChange. clearListener removes both the callback and the reference.
 */
package app.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import de.tordevo.android.app.spon.R
import java.lang.ref.WeakReference

public class PushSwitchView : LinearLayout {
    private var listenerRef: WeakReference<OnSwitchChangedListener?>? = null
    /**
     * Starts empty. dispatchCheckedChange reads it when the switch changes, so it may be set
     * before or after the listener.
     */
    public var pushSettingsTagKey: String
    private val titleView: TextView?
    private val descriptionView: TextView?
    private val switchView: SwitchCompat?

    public constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        pushSettingsTagKey = ""
        val layoutInflater = getContext().getSystemService("layout_inflater") as LayoutInflater
        val inflatedView = layoutInflater.inflate(R.layout.view_push_switch, this, true)
        titleView = inflatedView.findViewById(R.id.push_switch_title)
        descriptionView = inflatedView.findViewById(R.id.push_switch_description)
        switchView = inflatedView.findViewById(R.id.switch_compat)
        titleView!!.visibility = GONE
        descriptionView!!.visibility = GONE
    }

    public constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    public constructor(context: Context) : this(context, null)

    public fun clearListener() {
        if (switchView != null) {
            switchView.setOnCheckedChangeListener(null)
        }
        listenerRef = null
    }

    /**
     * A change made here also fires the checked-change callback when a listener is set and the
     * state actually differs. To keep the initial state from being reported, set it before
     * attaching a listener or after clearListener.
     */
    public fun setChecked(isChecked: Boolean) {
        switchView!!.isChecked = isChecked
    }

    public fun setDescription(description: String?) {
        if (description != null && description.length != 0) {
            descriptionView!!.text = description
            descriptionView.visibility = VISIBLE
        } else {
            descriptionView!!.visibility = GONE
        }
    }

    public fun setOnSwitchChangedListener(onSwitchChangedListener: OnSwitchChangedListener) {
        // Held weakly: once the caller drops its listener and it is garbage-collected, changes are
        // no longer reported.
        listenerRef = WeakReference(onSwitchChangedListener)
        switchView!!.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            dispatchCheckedChange(this, buttonView, isChecked);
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
        private fun dispatchCheckedChange(v: PushSwitchView, buttonView: CompoundButton, isChecked: Boolean) {
            val listener = v.listenerRef?.get()
            listener?.onSwitchChanged(v.pushSettingsTagKey, isChecked)
        }
    }
}
