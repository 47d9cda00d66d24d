/*
 * Builds and posts a system notification for one incoming push message. showNotification reads the
 * payload, falls back to a home URL when the link is missing, and loads a big picture and an icon
 * under a shared time budget. It chooses a picture or text layout, then adds bookmark and
 * visit-website actions depending on category and URL. createPendingIntent, createIntent,
 * applyDefaults and getReferralTag are helpers called only from showNotification. The notification
 * time and the bookmark action's extra both come from the same timestamp-based id.
 */
package app.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.browser.Browser
import app.browser.BrowserRequest
import app.channel.NotificationChannels
import app.image.BitmapLoader
import app.navigation.UrlBuilder
import app.navigation.UrlHelper
import app.push2.MmoIssueFilter
import app.session.PushPreferences
import app.util.UrlUtils
import app.util2.AppInfo
import app.util2.StringUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication

object PushNotifier {

    fun showNotification(message: PushNotification, referrer: String?) {
        val app = MainApplication.instance
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val appContext = app.applicationContext

        val title = message.title
        val text = message.text
        var url = message.url
        if (StringUtils.isNullOrEmpty(url)) {
            Log.e("FCM_LOGGING", "Url is null or empty in push payload; defaulting to \"404-Homepage\"")
            FirebaseCrashlytics.getInstance().log("E/push payload title: ${StringUtils.toLogString(message.title)}")
            FirebaseCrashlytics.getInstance().log("E/push payload url: ${StringUtils.toLogString(message.url)}")
            FirebaseCrashlytics.getInstance().recordException(Exception("Url is null or empty in push payload."))
            // Only the content intent and the bookmark action use this fallback; the visit-website
            // action below still checks the original message.url.
            url = UrlUtils.getHomeUrl() + "?from=404"
        }

        val now = System.currentTimeMillis()
        // Keeps the low 32 bits of the millisecond clock, so the value may be negative. The same
        // id is passed to notify and stored in the bookmark intent.
        val notificationId: Int = now.toInt()

        val pendingIntent = createPendingIntent(url!!, message, referrer, addBookmark = false, notificationId = notificationId)

        val channelId = NotificationChannels.channelIdFor(message.category)
        val notificationBuilder = NotificationCompat.Builder(appContext, channelId)

        val imageTimeout = 4800L
        // without a separate icon the big picture may take the icon's time as well
        val bigImageTimeout = if (message.iconUrl.isNullOrEmpty() || message.iconUrl == message.imageUrl) 9600L else imageTimeout
        // Example: with an icon URL different from the image URL, the picture gets 4800 ms. If it
        // loads in 1000 ms, remainingTime is 3800 and the icon below gets 8600 ms. If the picture
        // uses its whole 9600 ms, remainingTime clamps to 0 and the icon gets 4800 ms.
        val (bigImage, bigImageLoadTime) = BitmapLoader.load(message.imageUrl, bigImageTimeout)
        // time the big picture did not need is added to the icon's timeout
        val remainingTime = maxOf(0L, imageTimeout - bigImageLoadTime)
        // Small/Collapsed Image
        val collapsedImage = BitmapLoader.load(message.iconUrl, remainingTime + imageTimeout).first
            ?: BitmapFactory.decodeResource(appContext.resources, 2131231194)
        // The two branches differ only in style. A loaded picture gives BigPictureStyle with the
        // text as summary. Without one, BigTextStyle expands the text instead.
        if (bigImage != null) {
            notificationBuilder
                .setContentIntent(pendingIntent)
                .setSmallIcon(2131231193)
                .setColor(ContextCompat.getColor(appContext, 2131099681))
                .setLargeIcon(collapsedImage)
                .setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(bigImage)
                        .setBigContentTitle(title)
                        .setSummaryText(text)
                        .bigLargeIcon(null as Bitmap?)
                )
                .setWhen(now)
                .setAutoCancel(true)
                .setTicker(text)
                .setContentTitle(title)
                .setContentText(text)
        } else {
            notificationBuilder
                .setContentIntent(pendingIntent)
                .setSmallIcon(2131231193)
                .setColor(ContextCompat.getColor(appContext, 2131099681))
                .setLargeIcon(collapsedImage)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setWhen(now)
                .setAutoCancel(true)
                .setTicker(text)
                .setContentTitle(title)
                .setContentText(text)
        }
        // Runs after the style is set and only touches sound and vibration, so it does not
        // conflict with the settings above.
        applyDefaults(notificationBuilder, message)

        // only add the Bookmark button, if it is an MMO push
        if (MmoIssueFilter.isMmo(message.category)) {
            val bookmarkedPendingIntent = createPendingIntent(url, message, referrer, addBookmark = true, notificationId = notificationId)
            notificationBuilder.addAction(2131231055, app.getText(R.string.notification_add_bookmarks), bookmarkedPendingIntent)
        }

        // only add visit webpage, if any url is given
        if (!StringUtils.isNullOrEmpty(message.url)) {
            // The random request code gives this action its own PendingIntent. With
            // FLAG_UPDATE_CURRENT, it then does not overwrite the extras of another notification's
            // intent that has the same target.
            val visitPendingIntent = PendingIntent.getActivity(
                appContext,
                (1..Int.MAX_VALUE).random(),
                createIntent(message.title, message.url),
                AppInfo.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT))
            notificationBuilder.addAction(2131231076, app.getText(R.string.notification_visit_website), visitPendingIntent)
        }

        // When AppInfo reports that the enabled state cannot be checked, the notification is
        // posted without asking the manager.
        if (if (AppInfo.canCheckNotificationsEnabled()) nm.areNotificationsEnabled() else true) {
            nm.notify(notificationId, notificationBuilder.build())
        }
    }

    /**
     * Returns an activity PendingIntent for the URL, extended with a category-specific referral
     * query parameter. It is called twice per bookmarkable push, with addBookmark false for the
     * tap and true for the action.
     */
    private fun createPendingIntent(url: String, message: PushNotification, referrer: String?, addBookmark: Boolean, notificationId: Int): PendingIntent {
        val intentUrlBuilder = UrlBuilder(url)
        intentUrlBuilder.appendQueryParameters(arrayOf(getReferralTag(message.category)))
        val app = MainApplication.instance
        val intent = UrlHelper.createIntent(intentUrlBuilder, app)

        if (!referrer.isNullOrEmpty()) {
            // Only set when a referrer was passed. Empty strings are skipped like null.
            intent.putExtra(app.resetBottomNavigationBadgeExtraKey, referrer)
        }
        if (addBookmark) {
            // The extra carries the id under which this notification is posted.
            intent.putExtra(app.addBookmarkExtraKey, notificationId)
        }

        return PendingIntent.getActivity(app.applicationContext, (1..Int.MAX_VALUE).random(), intent, AppInfo.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT))
    }

    /**
     * Opens the link through the app's Browser component with the push title, unlike
     * createPendingIntent's route through UrlHelper.
     */
    private fun createIntent(title: String, link: String): Intent {
        val browserRequest = BrowserRequest()
        browserRequest.setTitle(title)
        browserRequest.setUrl(Browser.prepareUrl(link))

        return Browser.createIntent(browserRequest)
    }

    private fun applyDefaults(builder: NotificationCompat.Builder, message: PushNotification) {

        // Sound and vibration are only set here when AppInfo reports no notification channels and
        // the message is not silent. In every other case the builder gets neither.
        if (!AppInfo.usesNotificationChannels() && !message.isSilent) {
            if (PushPreferences.isC2dmSoundEnabled()) {
                builder.setSound(Uri.parse(
                    "android.resource://" +
                            MainApplication.instance.packageName +
                            "/2131820544"))
            }

            if (PushPreferences.isC2dmVibrateEnabled()) {
                builder.setVibrate(PushVibration.pattern())
            }
        }

    }

    /**
     * EIL categories get their own referral value, and every other category, MMO included, gets
     * the standard one.
     */
    private fun getReferralTag(category: String) =
        if (MmoIssueFilter.isEil(category)) {
            "sara_ref=re-in-app-pu-eil"
        } else {
            "sara_ref=re-in-app-pu-standard"
        }
}
