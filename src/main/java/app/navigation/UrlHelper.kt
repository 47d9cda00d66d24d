package app.navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.webview.WebViewInstance
import de.tordevo.android.app.spon.application.MainApplication

/**
 * Builds the intents into the main screen and starts them. A start from another screen finishes
 * that screen, so that back from the main screen does not return to it.
 */
object UrlHelper {
    private const val MAIN_CONTENT_ACTIVITY = "de.tordevo.android.app.spon.activities.MainContentActivity"

    private fun mainIntent(context: Context): Intent = Intent().setClassName(context, MAIN_CONTENT_ACTIVITY)

    /** Another screen of the app on top of [activity]. */
    @JvmOverloads
    fun openActivity(activity: Activity, screen: Class<out Activity>, extras: android.os.Bundle? = null) {
        val intent = Intent(activity, screen)
        if (extras != null) intent.putExtras(extras)
        activity.startActivity(intent)
    }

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

    /** The main screen as it opens by itself, as the only screen of the task. */
    fun openMainFreshHistory(activity: Activity) {
        start(activity, mainIntent(activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    /** Opens a link that leaves the app (another site, mailto) in the app that handles it. */
    fun openUrl(url: String, context: Context) {
        val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: android.content.ActivityNotFoundException) {
            android.util.Log.w("UrlHelper", "no app opens $url")
        }
    }

    private fun start(activity: Activity, intent: Intent) {
        activity.startActivity(intent)
        activity.finish()
    }
}
