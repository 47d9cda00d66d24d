package host

/**
 * A screen that loads a URL the redirect dialogs (FeedbackDialogs) hand it after the user agreed.
 */
interface RedirectHost {
    fun openRedirect(redirectUrl: String)
}
