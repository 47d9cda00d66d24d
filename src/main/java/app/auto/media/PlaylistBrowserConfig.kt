package app.auto.media

import app.auto.AutoContentStrategy

/** The tab layout the app's car browser uses. */
object PlaylistBrowserConfig {
    fun create(): AutoContentStrategy = AutoContentStrategy.HOMEPAGE_PODCASTS_PERIODICALS
}
