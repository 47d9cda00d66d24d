package app.navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.util.UrlUtils
import app.webview.WebViewInstance
import de.tordevo.android.app.spon.application.MainApplication

/**
 * Builds the intents into the main screen and starts them. A start from another screen finishes
 * that screen, so that back from the main screen does not return to it.
 */
object UrlHelper {
    private const val MAIN_CONTENT_ACTIVITY = "de.tordevo.android.app.spon.activities.MainContentActivity"

    private fun mainIntent(context: Context): Intent = Intent().setClassName(context, MAIN_CONTENT_ACTIVITY)

    /** The main screen showing [builder]'s URL. */
    @JvmStatic
    fun createIntent(builder: UrlBuilder, context: Context): Intent =
        mainIntent(context).putExtra(MainApplication.instance.contentUrlExtraKey, builder.build())

    /** The main screen showing [builder]'s URL (the audio notification's tap). */
    @JvmStatic
    fun buildUrl(builder: UrlBuilder, context: Context): Intent = createIntent(builder, context)

    /** The fill-in of a widget's list template: the main screen and the URL. */
    @JvmStatic
    fun createFillInIntent(builder: UrlBuilder, context: Context): Intent = createIntent(builder, context)

    fun openDeepLink(url: String?, activity: Activity) {
        start(activity, mainIntent(activity).putExtra(MainApplication.instance.contentUrlExtraKey, url))
    }

    fun openShortcut(activity: Activity, instance: WebViewInstance) {
        start(activity, mainIntent(activity).putExtra(MainApplication.instance.webViewInstanceExtraKey, instance))
    }

    /** The main screen at the home page, as the only screen of the task. */
    fun openMainFreshHistory(activity: Activity) {
        start(
            activity,
            mainIntent(activity)
                .putExtra(MainApplication.instance.contentUrlExtraKey, UrlUtils.getHomeUrl())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
        )
    }

    private fun start(activity: Activity, intent: Intent) {
        activity.startActivity(intent)
        activity.finish()
    }
}
