/*
 * Shows one fixed hint string from the application's resources as an underlined link that opens
 * the app notification settings when tapped. The constructor inflates the layout, finds the text
 * view and binds the link straight away, so no further calls are needed.
 */
package app.ui.widgets

import android.app.Activity
import android.content.Context
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication
import navigation.ActivityLauncher

public class LinkTextView : LinearLayout {
    private val linkTextView: TextView

    /**
     * Generates the one-, two- and three-argument constructors, so the view can be built both from
     * code and from XML.
     */
    @JvmOverloads
    public constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        val layoutInflater = getContext().getSystemService("layout_inflater") as LayoutInflater
        val inflatedView = layoutInflater.inflate(R.layout.view_link_text, this, true)
        linkTextView = inflatedView.findViewById(R.id.link_text_view)
        bindLinkText()
    }

    private fun bindLinkText() {
        val text = MainApplication.Companion.getInstance().getString(R.string.stage_version_info_unregister_hint)
        val spannableString = SpannableString(text)
        spannableString.setSpan(object : ClickableSpan() {
            public override fun onClick(widget: View) {
                val context = this@LinkTextView.getContext()
                // If the view's context is not an Activity, for example a wrapped context, the tap
                // does nothing.
                if (context is Activity) {
                    ActivityLauncher.openAppNotificationSettings(context)
                }
            }

            public override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.setUnderlineText(true)
            }
        }, 0, spannableString.length, 33)
        linkTextView.text = spannableString
        // The ClickableSpan only receives taps when the text view uses LinkMovementMethod.
        linkTextView.movementMethod = LinkMovementMethod.getInstance()
        linkTextView.highlightColor = 0
    }

    private fun clearClickListener() {
        linkTextView.setOnClickListener(null)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        clearClickListener()
    }
}
