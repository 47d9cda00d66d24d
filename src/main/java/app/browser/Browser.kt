package app.browser

import android.content.Intent
import android.net.Uri
import app.util.UrlUtils

/**
 * A page to open in the device's browser.
 */
class BrowserRequest {
    private var pageTitle: String? = null
    private var pageUrl: String? = null

    fun setTitle(title: String?) { pageTitle = title }
    fun setUrl(url: String?) { pageUrl = url }
    fun getTitle(): String? = pageTitle
    fun getUrl(): String? = pageUrl
}

/**
 * Opens pages outside the app, in the device's browser.
 */
object Browser {
    fun prepareUrl(url: String): String = UrlUtils.INSTANCE.toAbsoluteUrl(url)

    fun createIntent(request: BrowserRequest): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl()))
            .putExtra(Intent.EXTRA_TITLE, request.getTitle())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
