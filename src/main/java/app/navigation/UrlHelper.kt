package app.navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.util.UrlUtils
import app.webview.WebViewInstance
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.offline_library.ui.OfflinePublicationReaderActivity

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

    /** The main screen as it opens by itself, as the only screen of the task. */
    fun openMainFreshHistory(activity: Activity) {
        start(activity, mainIntent(activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    /** Opens a link that leaves the app (another site, mailto) in the app that handles it. */
    fun openExternalUrl(url: String, context: Context) {
        val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: android.content.ActivityNotFoundException) {
            android.util.Log.w("UrlHelper", "no app opens $url")
        }
    }

    /**
     * [url] in the main screen. The main screen below this one takes it (and the screens above it
     * close); with [useIndividualTab] it opens in a main screen of its own, as the only screen of
     * the task.
     */
    @JvmOverloads
    fun openUrl(url: String?, activity: Activity, useIndividualTab: Boolean = false) {
        val flags = if (useIndividualTab) Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        else Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        start(activity, mainIntent(activity).putExtra(MainApplication.instance.contentUrlExtraKey, url).addFlags(flags))
    }

    /** The main screen at its home page, closing the screens above it. */
    @JvmStatic
    fun openHome(activity: Activity) {
        openUrl(UrlUtils.getHomeUrl(), activity)
    }

    /** Another screen of the app on top of [activity]. */
    @JvmOverloads
    fun openActivity(activity: Activity, screen: Class<out Activity>, extras: Bundle? = null) {
        val intent = Intent(activity, screen)
        if (extras != null) intent.putExtras(extras)
        activity.startActivity(intent)
    }

    /** The stored issue [id] in the offline reader, at the page [pageHash] and the offset [yPos]. */
    fun openPublication(id: String, pageHash: String?, yPos: Int, context: Context) {
        val app = MainApplication.instance
        context.startActivity(Intent(context, OfflinePublicationReaderActivity::class.java)
            .putExtra(app.offlinePublicationIdExtraKey, id)
            .putExtra(app.offlinePublicationLastReadPageHashExtraKey, pageHash)
            .putExtra(app.offlinePublicationLastReadingYPosExtraKey, yPos))
    }

    /** [url] in an app outside this one; with [restart], this app starts anew behind it. */
    fun openExternal(url: String, activity: Activity, restart: Boolean) {
        if (restart) restartApp(activity)
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** The app from its launcher screen in a fresh task, e.g. to take up a changed base URL. */
    fun restartApp(activity: Activity) {
        val launch = activity.packageManager.getLaunchIntentForPackage(activity.packageName) ?: return
        start(activity, launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    private fun start(activity: Activity, intent: Intent) {
        activity.startActivity(intent)
        activity.finish()
    }
}
