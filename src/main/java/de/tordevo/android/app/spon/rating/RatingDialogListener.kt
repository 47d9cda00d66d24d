package de.tordevo.android.app.spon.rating

/**
 * The answer of the star-rating dialog, heard by the activity the dialog was created for.
 */
interface RatingDialogListener {
    /** The positive button: the chosen number of stars (0 when none) and the comment. */
    fun onRatingSubmitted(rating: Int, comment: String)

    /** The negative button ("never"). */
    fun onRatingCancelled()

    /** The neutral button ("later"). */
    fun onRatingDismissedLater()
}
