/*
 * Drives an activity's no-connection screen: shows and hides its layout and progress bar, wires up
 * the retry button and two clickable link spans, and passes user actions to the activity. Retrying
 * and showing the screen cast the activity to ProgressActivity, and link clicks cast it to
 * LinkActivity, so the activity must implement those types. Views are looked up by id on each
 * call, and most methods do nothing when their view is absent.
 */
package app.util

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import de.tordevo.android.app.spon.R
import host.LinkActivity
import host.ProgressActivity

/**
 * Component for handling the no connection error handling.
 *
 */
internal object ConnErrorUtils {

    /**
     * A click on the retry button starts the same progress-and-retry path as showProgress.
     */
    private fun onRetryClick(
        activity: AppCompatActivity,
        view: View
    ) {
        showProgress(activity)
    }

    /**
     * INVISIBLE hides the bar but keeps its space in the layout, unlike GONE.
     */
    private fun hideProgress(
        activity: AppCompatActivity
    ) {
        val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)

        progressBar?.visibility = View.INVISIBLE
    }

    /**
     * The listener keeps a reference to the activity until clearRetryClickListener removes it.
     */
    fun setupRetryButton(
        activity: AppCompatActivity
    ) {
        val retryButton = activity.findViewById<Button>(R.id.noConnectionRetryButton)

        retryButton?.setOnClickListener { v ->
            onRetryClick(activity, v)
        }
    }

    /**
     * Each text gets a ClickableSpan over its leading characters. LinkMovementMethod is required
     * for taps on spans to reach onClick, and the transparent highlight color suppresses the tap
     * highlight.
     */
    fun setupLinks(activity: AppCompatActivity) {
        val retryLink = activity.findViewById<TextView>(R.id.noConnectionRetryLink)
        val retrySpannableString = SpannableString(
            activity.getString(R.string.noConnectionRetryLinkText))
        // The span covers characters 0 to 10 of the string, and only that range responds to taps.
        retrySpannableString.setSpan(
            RetryLinkSpan(activity),
            0,
            11,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        retryLink.text = retrySpannableString
        retryLink.movementMethod = LinkMovementMethod.getInstance()
        retryLink.highlightColor = Color.TRANSPARENT

        val helpLink = activity.findViewById<TextView>(R.id.noConnectionTroubleLink)
        val spannableString = SpannableString(
            activity.getString(R.string.noConnectionTroubleshootingLink)
        )
        // This span covers characters 0 to 11 of the troubleshooting text.
        spannableString.setSpan(
            HelpLinkSpan(activity),
            0,
            12,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        helpLink.text = spannableString
        helpLink.movementMethod = LinkMovementMethod.getInstance()
        helpLink.highlightColor = Color.TRANSPARENT
    }

    /**
     * The order matters: the bar becomes visible before prepareRetry and then retry run. A
     * ClassCastException is thrown if the activity is not a ProgressActivity.
     */
    fun showProgress(
        activity: AppCompatActivity
    ) {
        val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)

        progressBar?.visibility = View.VISIBLE

        // let the activity retry
        val progressActivity = activity as ProgressActivity

        progressActivity.prepareRetry()
        progressActivity.retry()
    }

    fun showNoConnection(
        errorCode: Int,
        activity: AppCompatActivity
    ) {
        val noConnView = activity.findViewById<View>(R.id.no_connection_layout)

        // The activity is notified only when the layout exists and has just been made visible.
        noConnView?.let {
            it.visibility = View.VISIBLE

            val progressActivity = activity as ProgressActivity

            progressActivity.onNoConnectionShown()
        }
    }

    fun hideNoConnection(
        activity: AppCompatActivity
    ) {
        val noConnView = activity.findViewById<View>(R.id.no_connection_layout)

        noConnView?.let {
            // GONE also removes the layout's space, so surrounding views reflow.
            it.visibility = View.GONE
        }
    }

    /**
     * Posting to the UI thread lets background callers use this, since views must be changed on
     * the main thread.
     */
    fun hideProgressOnUiThread(
        activity: AppCompatActivity
    ) {
        activity.runOnUiThread {
            hideProgress(activity)
        }
    }

    /**
     * Returns false both when the layout is missing and when it is not visible.
     */
    fun isNoConnectionVisible(
        activity: AppCompatActivity
    ): Boolean {
        val noConnView = activity.findViewById<View>(R.id.no_connection_layout)

        return noConnView?.visibility == View.VISIBLE
    }

    fun clearRetryClickListener(
        activity: AppCompatActivity
    ) {
        val retryButton = activity.findViewById<Button>(R.id.noConnectionRetryButton)

        // Clearing only happens when a listener is present, so the log line appears only for a
        // real removal.
        if (retryButton?.hasOnClickListeners() == true) {
            Log.d(
                "ConnErrorHandlingUtils",
                "removing no connection retry button click listeners"
            )

            retryButton.setOnClickListener(null)
        }
    }

    fun clearLinkClickListeners(
        activity: AppCompatActivity
    ) {
        val retryLink = activity.findViewById<TextView>(R.id.noConnectionRetryLink)

        retryLink.setOnClickListener(null)
        // Without a movement method, taps on the link spans are no longer dispatched.
        retryLink.movementMethod = null

        val helpLink = activity.findViewById<TextView>(R.id.noConnectionTroubleLink)

        helpLink.setOnClickListener(null)
        helpLink.movementMethod = null
    }

    /**
     * Replaces only the left and right margins with the dimension resource and keeps the existing
     * top and bottom. getDimension returns a float that toInt truncates.
     */
    fun adjustMargins(
        activity: AppCompatActivity
    ) {
        val noConnContainer = activity.findViewById<LinearLayout>(R.id.noConnectionContainer)

        noConnContainer?.let {
            val lp = it.layoutParams as FrameLayout.LayoutParams

            val leftRightMargin = activity.resources.getDimension(R.dimen.nc_margin_left_right).toInt()

            lp.setMargins(leftRightMargin, lp.topMargin, leftRightMargin, lp.bottomMargin)
        }
    }

    /**
     * An underlined span whose click calls the activity's troubleshooting handler through
     * LinkActivity.
     */
    private class HelpLinkSpan(
        private val activity: AppCompatActivity
    ) : ClickableSpan() {

        override fun onClick(textView: View) {
            val linkActivity = activity as LinkActivity

            linkActivity.onTroubleshootingLinkClicked()
        }

        /**
         * super applies the default link styling first, and the underline is then forced on.
         */
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = true
        }
    }

    /**
     * An underlined span whose click calls the activity's retry-link handler through LinkActivity.
     */
    private class RetryLinkSpan(
        private val activity: AppCompatActivity
    ) : ClickableSpan() {

        override fun onClick(textView: View) {
            val linkActivity = activity as LinkActivity

            linkActivity.onRetryLinkClicked()
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = true
        }
    }
}
