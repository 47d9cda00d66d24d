/*
 * Reads the device id from the data store. On first use it makes a random UUID and stores it, so
 * every later call returns the same id.
 */
package playlistsync

import app.analytics.SettingsKeyRegistry
import de.tordevo.android.app.spon.application.MainApplication
import java.util.UUID

/** This device's id in the synced playlist, made once and kept under deviceUuidKey. */
object SettingsHelper {
    suspend fun getDeviceUuid(): String {
        val application = MainApplication.getInstance()
        val dataStoreManager = application.dataStoreManager
        var uuid = dataStoreManager.getString(SettingsKeyRegistry.deviceUuidKey(), "", application)
        // An empty result means no id is stored yet; the new id is saved before it is returned.
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString()
            dataStoreManager.putString(SettingsKeyRegistry.deviceUuidKey(), uuid, application)
        }
        return uuid
    }
}
