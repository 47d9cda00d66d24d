package app.activities

/** A screen told that a purchase finished elsewhere, so that it refreshes the account's state. */
interface BarAnimator {
    fun handleRedirect()
}
