package sharing

import android.app.Activity
import android.content.Intent
import app.util.UrlUtils
import app.webview.PageContext

/** Shares a page through the system's share sheet (ACTION_SEND) as its title and link. */
object ShareHelper {
    /** The page's social-media title, else its header title, else the sub-domain's name. */
    fun buildTitle(pageContext: PageContext?, subDomain: String?): String =
        pageContext?.socialMediaTitle?.takeIf { it.isNotEmpty() }
            ?: pageContext?.headerTitle?.takeIf { it.isNotEmpty() }
            ?: subDomain.orEmpty()

    /** The page's link without the query and fragment the app adds to its own loads. */
    fun buildUrl(url: String?): String = if (url.isNullOrEmpty()) "" else UrlUtils.INSTANCE.stripQueryOrFragment(url)

    fun share(shareData: ShareData, activity: Activity) {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, shareData.title)
            .putExtra(Intent.EXTRA_TEXT, shareData.url)
        activity.startActivity(Intent.createChooser(send, shareData.title))
    }
}
