/*
 * Maps a push category to one of three channel ids and builds those channels with localized names:
 * high importance for breaking news and default for the other two.
 */
package app.channel

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import app.push2.MmoIssueFilter
import de.tordevo.android.app.spon.R

/**
 * The channels push notifications are posted to: breaking news, issues and all other topics.
 */
object NotificationChannels {
    const val BREAKING_NEWS = "011_CHANNEL_ID_BREAKING_NEWS"
    const val ISSUES = "021_CHANNEL_ID_ISSUES"
    const val NEWS = "031_CHANNEL_ID_NEWS"

    /**
     * The checks run in order, so a category for which isEil holds gets BREAKING_NEWS even if
     * isMmo also holds, and any other category falls to NEWS.
     */
    fun channelIdFor(category: String?): String = when {
        MmoIssueFilter.isEil(category) -> BREAKING_NEWS
        MmoIssueFilter.isMmo(category) -> ISSUES
        else -> NEWS
    }

    fun create(context: Context): List<NotificationChannel> = listOf(
        NotificationChannel(BREAKING_NEWS, context.getString(R.string.channel_push_breaking_news), NotificationManager.IMPORTANCE_HIGH),
        NotificationChannel(ISSUES, context.getString(R.string.channel_push_issues), NotificationManager.IMPORTANCE_DEFAULT),
        NotificationChannel(NEWS, context.getString(R.string.channel_push_news), NotificationManager.IMPORTANCE_DEFAULT),
    )
}
