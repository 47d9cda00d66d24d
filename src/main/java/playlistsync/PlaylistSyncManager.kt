/*
 * Enqueues the sync as a two-step chain under one unique work name. The upload worker runs first,
 * and the download worker starts only after the upload succeeds.
 */
package playlistsync

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.audio.synchronization.DownloadSyncedPlaylistWorker
import de.tordevo.android.app.spon.audio.synchronization.UploadSyncedPlaylistWorker

/** Queues the playlist sync: this device's state goes up, then another device's newer state comes down. */
object PlaylistSyncManager {
    fun sync() {
        // APPEND_OR_REPLACE puts a new chain behind one still pending under the same name, or
        // replaces it if that chain failed or was cancelled, so syncs run one after another.
        WorkManager.getInstance(MainApplication.getInstance())
            .beginUniqueWork(
                "playlist_sync_work", ExistingWorkPolicy.APPEND_OR_REPLACE,
                OneTimeWorkRequest.from(UploadSyncedPlaylistWorker::class.java)
            )
            .then(OneTimeWorkRequest.from(DownloadSyncedPlaylistWorker::class.java))
            .enqueue()
    }
}
