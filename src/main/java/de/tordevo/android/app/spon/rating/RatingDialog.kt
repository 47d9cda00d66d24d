/*
 * Builder collects texts, colors and flags; create ties them to an activity; show inflates
 * R.layout.rating_dialog, applies them and wires the buttons to the activity's listener. Each call
 * to show inflates a new view and builds a new dialog.
 */
package de.tordevo.android.app.spon.rating

import android.content.res.ColorStateList
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import de.tordevo.android.app.spon.R

/**
 * The star-rating dialog: title, description, five stars with a note for the chosen number, an
 * optional comment field and three buttons. The activity it is created for hears the answer as a
 * [RatingDialogListener].
 */
class RatingDialog private constructor(private val activity: FragmentActivity, private val builder: Builder) {

    class Builder {
        internal var title = ""
        internal var description = ""
        internal var positiveText = ""
        internal var neutralText = ""
        internal var negativeText = ""
        /**
         * Note i-1 belongs to i stars; a list shorter than the star count leaves the higher counts
         * without a note.
         */
        internal var notes = emptyList<String>()
        internal var defaultRating = 0
        internal var commentInputEnabled = true
        /**
         * Six color resource ids in the order star, note, title, description, comment text,
         * comment background; show reads every slot through ContextCompat.getColor, so all six
         * must be set to color resources before show.
         */
        internal var colors = IntArray(6)
        internal var cancelable = true
        internal var canceledOnTouchOutside = true

        fun setTitle(text: String) = apply { title = text }
        fun setDescription(text: String) = apply { description = text }
        fun setPositiveButtonText(text: String) = apply { positiveText = text }
        fun setNeutralButtonText(text: String) = apply { neutralText = text }
        fun setNegativeButtonText(text: String) = apply { negativeText = text }

        /** One note per star count, shown under the stars for the chosen number. */
        fun setNoteDescriptions(texts: List<String>) = apply { notes = texts }
        fun setDefaultRating(rating: Int) = apply { defaultRating = rating }
        fun setCommentInputEnabled(enabled: Boolean) = apply { commentInputEnabled = enabled }
        fun setStarColor(@ColorRes color: Int) = apply { colors[0] = color }
        fun setNoteDescriptionTextColor(@ColorRes color: Int) = apply { colors[1] = color }
        fun setTitleTextColor(@ColorRes color: Int) = apply { colors[2] = color }
        fun setDescriptionTextColor(@ColorRes color: Int) = apply { colors[3] = color }
        fun setCommentTextColor(@ColorRes color: Int) = apply { colors[4] = color }
        fun setCommentBackgroundColor(@ColorRes color: Int) = apply { colors[5] = color }
        fun setCancelable(value: Boolean) = apply { cancelable = value }
        fun setCanceledOnTouchOutside(value: Boolean) = apply { canceledOnTouchOutside = value }

        /**
         * The Builder is kept by reference and read only in show, so setters called after create
         * still affect the next show.
         */
        fun create(activity: FragmentActivity) = RatingDialog(activity, this)
    }

    fun show() {
        val view = activity.layoutInflater.inflate(R.layout.rating_dialog, null)
        val stars = view.findViewById<RatingBar>(R.id.rating_dialog_stars)
        val note = view.findViewById<TextView>(R.id.rating_dialog_note)
        val comment = view.findViewById<EditText>(R.id.rating_dialog_comment)
        view.findViewById<TextView>(R.id.rating_dialog_title).apply {
            text = builder.title
            setTextColor(color(2))
        }
        view.findViewById<TextView>(R.id.rating_dialog_description).apply {
            text = builder.description
            setTextColor(color(3))
        }
        stars.progressTintList = ColorStateList.valueOf(color(0))
        note.setTextColor(color(1))
        comment.setTextColor(color(4))
        comment.setBackgroundColor(color(5))
        comment.visibility = if (builder.commentInputEnabled) View.VISIBLE else View.GONE
        // The float rating is cut to a whole number: 2.5 stars shows notes[1], and 0 stars gives
        // index -1, which getOrNull turns into an empty note.
        stars.setOnRatingBarChangeListener { _, rating, _ ->
            note.text = builder.notes.getOrNull(rating.toInt() - 1) ?: ""
        }
        // Set after the listener is attached, so a change to the default rating reaches it and the
        // matching note shows at once.
        stars.rating = builder.defaultRating.toFloat()

        // The activity answers; one that does not listen only sees the dialog close.
        val listener = activity as? RatingDialogListener
        val dialog = MaterialAlertDialogBuilder(activity)
            .setView(view)
            .setCancelable(builder.cancelable)
            .setPositiveButton(builder.positiveText) { _, _ ->
                listener?.onRatingSubmitted(stars.rating.toInt(), comment.text.toString())
            }
            .setNeutralButton(builder.neutralText) { _, _ -> listener?.onRatingDismissedLater() }
            .setNegativeButton(builder.negativeText) { _, _ -> listener?.onRatingCancelled() }
            .create()
        // The builder has no setter for this, so it is applied to the built dialog before it is
        // shown.
        dialog.setCanceledOnTouchOutside(builder.canceledOnTouchOutside)
        dialog.show()
    }

    /**
     * Index into Builder.colors, turned from a resource id into a color int.
     */
    private fun color(index: Int): Int = ContextCompat.getColor(activity, builder.colors[index])
}
