package app.activities

import app.navigation.UrlBuilder

/** The screen that opens the page a finished purchase redirects to. */
interface SettingsHelper {
    fun openRedirect(url: UrlBuilder)
}
