/*
 * Registers all of the app's notification channels in one call: three fixed low-importance
 * channels named from string resources, plus the ones NotificationChannels.create returns.
 */
package startup

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import app.channel.NotificationChannels
import de.tordevo.android.app.spon.R

/**
 * Start-up work of the application: the notification channels that the app posts to.
 */
object AppInitializer {
    fun initialize(application: Application) {
        val manager = application.getSystemService(NotificationManager::class.java)
        val channels = listOf(
            NotificationChannel("051_CHANNEL_ID_PODCASTS", application.getString(R.string.channel_podcasts), NotificationManager.IMPORTANCE_LOW),
            NotificationChannel("081_CHANNEL_ID_OFFLINE_PUBLICATIONS", application.getString(R.string.channel_offline_publications), NotificationManager.IMPORTANCE_LOW),
            NotificationChannel("091_CHANNEL_ID_SERVICES", application.getString(R.string.channel_services), NotificationManager.IMPORTANCE_LOW),
        ) + NotificationChannels.create(application)
        // Registering a channel id that already exists makes no duplicate, so running this at
        // every start is harmless; an existing channel keeps its importance.
        manager.createNotificationChannels(channels)
    }
}
