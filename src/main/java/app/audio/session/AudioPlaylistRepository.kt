/*
 * Keeps the local audio playlist in the app database in step with incoming entries, download work
 * and listening progress. Public calls take one of three forms: they suspend on the IO dispatcher,
 * block the caller with runBlocking, or launch on a Main-dispatcher scope and return at once. Each
 * reads or writes rows through the audio DAO. Where the list changed, it broadcasts a local intent
 * so listeners reload from the database. Download state ties the calls together: rows are saved as
 * IN_PROGRESS before the single unique download work is enqueued, so the worker finds them.
 */
package app.audio.session

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import app.analytics.SettingsKeyRegistry
import app.util2.DateUtils
import app.util2.StringUtils
import audio.download.AudioFileStore
import banner.AnimationType
import banner.BannerDisplayer
import banner.BannerNotifManager
import notification.BannerNotification
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.audio.database.AudioEntity
import de.tordevo.android.app.spon.audio.database.AudioPlaylistEntry
import de.tordevo.android.app.spon.audio.database.DownloadState
import de.tordevo.android.app.spon.audio.database.ListenState
import de.tordevo.android.app.spon.audio.offline.AudioDownloadWorker
import de.tordevo.android.app.spon.database.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

object AudioPlaylistRepository {

    /**
     * Fire-and-forget calls launch here on the main thread and switch to IO for database work; the
     * scope belongs to the object, so launched jobs outlive whoever called.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Reads every row, overwrites the position only for ids present in posMap, and writes all rows
     * back; rows missing from the map keep their old position, and map keys with no row are
     * ignored.
     */
    suspend fun updateDownloadPositions(posMap: Map<String, Int>) =
        withContext(Dispatchers.IO) {
            val db = AppDatabase.getInstance(MainApplication.instance)
            val audios = db.audioDao().getAll()
            for (audio in audios) {
                if (posMap.containsKey(audio.audioId)) {
                    audio.position = posMap[audio.audioId]!!
                }
            }
            db.audioDao().updateAll(audios)
        }

    // Only a single added entry that belongs to the tracked playlist yields its id
    private fun findPlaylistId(audioEntries: List<AudioPlaylistEntry>): String {
        val playlistTracker = BannerNotifManager.INSTANCE.tracker
        if (playlistTracker != null
            && playlistTracker.second.isNotEmpty()
            && audioEntries.size == 1
            && audioEntries[0].playlistId == playlistTracker.second
        ) return playlistTracker.first
        // Any other case, including several entries or no tracker, yields an empty id, which is
        // then passed on as the banner's subdomain value.
        return ""
    }

    private fun sendPlaylistIntent() {
        // The extra tells receivers to reload audios from the database; the intent itself carries
        // no audio data.
        val playlistIntent = Intent("AUDIO_PLAYLIST_INTENT_ACTION")
        playlistIntent.putExtra(
            MainApplication.instance.updateAudiosFromDatabaseExtraKey,
            true,
        )
        LocalBroadcastManager.getInstance(MainApplication.instance).sendBroadcast(playlistIntent)
    }

    private fun showAudiosAddedBanner(audioAmount: Int, singleAudioSubdomain: String) {
        val uniqueId = StringUtils.INSTANCE.randomString(20)
        val message =
            "audioAmount=$audioAmount" + "#xOx#" + "singleAudioSubdomain=$singleAudioSubdomain"
        val bannerNotif = BannerNotification(
            uniqueId,
            "type_audio_entries_added",
            true,
            4,
            message,
            DateUtils.currentTimeSeconds(),
        )
        BannerNotifManager.insertBanner(bannerNotif)
        // Clearing the tracker means a later single add is no longer matched to this playlist id.
        BannerNotifManager.INSTANCE.tracker = null
        val currentActivity = MainApplication.instance.currentActivity
        // The banner is stored either way; it is shown at once only when the current activity is
        // still running and implements BannerDisplayer.
        if (currentActivity != null && !currentActivity.isFinishing && currentActivity is BannerDisplayer) {
            val displayer = currentActivity as BannerDisplayer?
            displayer!!.showBanner(AnimationType.DEFAULT_ANIMATION, false, null)
        }
    }

    private fun showPlaylistSyncedBanner() {
        val uniqueId = StringUtils.INSTANCE.randomString(20)
        val playlistSyncedBanner = BannerNotification(
            uniqueId,
            "type_playlist_synchronized",
            true,
            4,
            "",
            DateUtils.currentTimeSeconds(),
        )
        BannerNotifManager.insertBanner(playlistSyncedBanner)
        val currentActivity = MainApplication.instance.currentActivity
        if (currentActivity != null && !currentActivity.isFinishing && currentActivity is BannerDisplayer) {
            val displayer = currentActivity as BannerDisplayer?
            displayer!!.showBanner(AnimationType.DEFAULT_ANIMATION, false, null)
        }
    }

    private fun enqueueDownloadWork() {
        // Expedited execution is requested, falling back to normal work when the expedited quota
        // is used up.
        val downloadRequest = OneTimeWorkRequest.Builder(AudioDownloadWorker::class.java)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()
        val workManager = WorkManager.getInstance(MainApplication.instance)
        // All download requests share one unique name; with APPEND_OR_REPLACE a new request runs
        // after any queued one, or replaces the chain if that one failed or was cancelled, so
        // download runs never overlap.
        workManager.enqueueUniqueWork("mutually_exclusive_audio_work", ExistingWorkPolicy.APPEND_OR_REPLACE, downloadRequest)
    }

    private fun indexOfAudioInList(
        audioId: String,
        audios: List<AudioEntity>,
    ): Int {
        // Returns the stored position field of the first match, not its list index; -1 signals
        // that the id is new.
        for (audio in audios) if (audio.audioId == audioId) return audio.position
        return -1
    }

    private fun stateOfAudioInList(
        audioId: String,
        audios: List<AudioEntity>,
        isInPlaylist: Boolean,
    ): DownloadState {
        for (audio in audios) if (audio.audioId == audioId) return audio.state
        // An unknown id counts as FINISHED when the caller listed it among existing ids, otherwise
        // as NOT_DOWNLOADED.
        return if (isInPlaylist) DownloadState.FINISHED else DownloadState.NOT_DOWNLOADED
    }

    private fun downloadKeyOfAudioInList(
        audioId: String,
        audios: List<AudioEntity>,
    ): String {
        for (audio in audios) if (audio.audioId == audioId) return audio.downloadKey
        // Because unknown ids get an empty key, any non-empty incoming key counts as changed in
        // addAudiosAndNotify.
        return ""
    }

    private fun progressOfAudioInList(
        audioId: String,
        audios: List<AudioEntity>,
        isInPlaylist: Boolean,
    ): Int {
        // For listed ids the progress comes from the size of the stored file, even when a row with
        // its own progress exists.
        if (isInPlaylist) return AudioFileStore.instance.getAudioFileSize(audioId)
        for (audio in audios) if (audio.audioId == audioId) return audio.progress
        return 0
    }

    fun retryPendingDownloads() {
        scope.launch {
            withContext(Dispatchers.IO) {
                val db = AppDatabase.getInstance(MainApplication.instance)
                // Rows are switched to IN_PROGRESS and saved before the work is enqueued, so the
                // worker sees them as due; the work is enqueued even when no rows were pending.
                val pendingAudios = db.audioDao().getPendingAudios()
                for (audio in pendingAudios) {
                    audio.state = DownloadState.IN_PROGRESS
                }
                db.audioDao().updateAll(pendingAudios)
                enqueueDownloadWork()
            }
        }
    }

    fun failInProgressDownloads() {
        scope.launch {
            val dataStoreManager = MainApplication.instance.dataStoreManager
            // The flag is cleared before the rows are touched, so this runs once per set flag;
            // then every row still marked IN_PROGRESS is saved as ERROR.
            if (dataStoreManager.getBoolean(SettingsKeyRegistry.audioDownloadsPendingKey, false, MainApplication.instance)) {
                dataStoreManager.putBoolean(SettingsKeyRegistry.audioDownloadsPendingKey, false, MainApplication.instance)
                withContext(Dispatchers.IO) {
                    val db = AppDatabase.getInstance(MainApplication.instance)
                    val allAudios = db.audioDao().getAll()
                    for (audio in allAudios) {
                        if (audio.state == DownloadState.IN_PROGRESS) audio.state = DownloadState.ERROR
                    }
                    db.audioDao().updateAll(allAudios)
                }
            }
        }
    }

    fun setAudioProgress(
        audioId: String,
        progress: Int,
    ) {
        // runBlocking holds the calling thread until the write has finished, so a following
        // getAudioProgress reads the new value.
        runBlocking {
            withContext(Dispatchers.IO) {
                AppDatabase.getInstance(MainApplication.instance).audioDao().updateProgress(audioId, progress)
            }
        }
    }

    fun setAudioProgressState(
        audioId: String,
        progressState: ListenState,
    ) {
        runBlocking {
            withContext(Dispatchers.IO) {
                val db = AppDatabase.getInstance(MainApplication.instance)
                // Only COMPLETED is written together with the current time in seconds; other
                // states are written without a time.
                if (progressState == ListenState.COMPLETED) {
                    db.audioDao().updateState(audioId, progressState, DateUtils.currentTimeSeconds())
                } else {
                    db.audioDao().updateStateOnly(audioId, progressState)
                }
            }
        }
    }

    fun addAudiosToPlaylist(
        rawAudioPlaylistEntries: List<AudioPlaylistEntry>,
        existingIds: List<String>? = null,
        bannerType: String = "BANNER_TYPE_ADDED",
    ) {
        // Returns immediately; the insert, broadcast and banner happen later on the scope.
        scope.launch {
            addAudiosAndNotify(rawAudioPlaylistEntries, existingIds, bannerType)
        }
    }

    suspend fun addAudiosAndNotify(
        audioEntries: List<AudioPlaylistEntry>,
        audioIds: List<String>?,
        bannerType: String,
    ) {
        val dataStoreManager = MainApplication.instance.dataStoreManager
        // The sync flag is read once before the loop, so every entry of one call uses the same
        // value.
        val isSynced = dataStoreManager.getBoolean(SettingsKeyRegistry.audioPlaylistSyncedKey, false, MainApplication.instance)
        withContext(Dispatchers.IO) {
            val db = AppDatabase.getInstance(MainApplication.instance)
            val currentAudios = db.audioDao().getAll()
            val audioEntities: MutableList<AudioEntity> = java.util.ArrayList()
            // New ids get positions after the current rows: with 3 rows the offset starts at 2, so
            // two new ids become 3 and 4, while an id already stored keeps its stored position.
            var indexOffset = currentAudios.size - 1
            for (newEntry in audioEntries) {
                val audioId = newEntry.audioId
                var position = indexOfAudioInList(audioId, currentAudios)
                if (position == -1) position = ++indexOffset
                val isInPlaylist = audioIds != null && audioIds.contains(audioId)

                val downloadKey = downloadKeyOfAudioInList(audioId, currentAudios)
                var isDownloaded = stateOfAudioInList(audioId, currentAudios, isInPlaylist)
                // Example: synced, the row exists as FINISHED with key "a", and the entry brings
                // key "b", so the row is downloaded again; an unseen id with a non-empty key is
                // queued as well.
                if (isSynced && (isDownloaded == DownloadState.NOT_DOWNLOADED || isDownloaded == DownloadState.ERROR || newEntry.downloadKey != downloadKey)) {
                    isDownloaded = DownloadState.IN_PROGRESS
                }
                val progress = progressOfAudioInList(audioId, currentAudios, isInPlaylist)
                val audioEntity = AudioEntity(
                    audioId,
                    position,
                    newEntry.title,
                    newEntry.downloadKey,
                    isDownloaded,
                    newEntry.url,
                    newEntry.duration,
                    newEntry.imageUrl,
                    newEntry.topic,
                    newEntry.pageCount,
                    newEntry.lengthSeconds,
                    progress,
                    false,
                    newEntry.sortIndex,
                    newEntry.speakerName,
                    newEntry.publicationName,
                    newEntry.publishedDate,
                )
                audioEntities.add(audioEntity)
            }
            // Entries for new ids and for ids already stored are written in one call.
            db.audioDao().insertAll(audioEntities)
            // Downloads are only enqueued when synced, the same condition under which entries
            // were marked IN_PROGRESS above (also for the playlist the sync applies).
            if (isSynced) enqueueDownloadWork()
            sendPlaylistIntent()
            // Any other bannerType value adds the entries without showing a banner.
            if (bannerType == "BANNER_TYPE_ADDED") {
                showAudiosAddedBanner(audioEntries.size, findPlaylistId(audioEntries))
            } else if (bannerType == "BANNER_TYPE_SYNCED") showPlaylistSyncedBanner()
            // The addition is reported as a non-fatal event
            if (audioEntries.size > 1) {
                val bugsnagExceptionAdded = Throwable("Successfully added " + audioEntries.size + " audios to playlist")
                FirebaseCrashlytics.getInstance().recordException(bugsnagExceptionAdded)
            } else {
                val bugsnagExceptionAdded = Throwable("Successfully added 1 audio to playlist")
                FirebaseCrashlytics.getInstance().recordException(bugsnagExceptionAdded)
            }
        }
    }

    suspend fun clearAudioData() = withContext(Dispatchers.IO) {
        // Rows are removed first, then every stored audio file.
        AppDatabase.getInstance(MainApplication.instance).audioDao().deleteAll()
        AudioFileStore.instance.deleteAllAudios()
    }

    suspend fun removeAudioAndReindex(audioId: String) = withContext(Dispatchers.IO) {
        val db = AppDatabase.getInstance(MainApplication.instance)
        // After the delete, positions are renumbered 0..n-1 in the order getAll returns them:
        // positions 0, 1, 2 with the middle one removed become 0, 1. The file is deleted last.
        db.audioDao().deleteById(audioId)
        val allAudios = db.audioDao().getAll()
        val posMap: MutableMap<String, Int> = HashMap()
        for (i in allAudios.indices) posMap[allAudios[i].audioId] = i
        updateDownloadPositions(posMap)
        AudioFileStore.instance.deleteAudio(audioId)
    }

    suspend fun deleteOldAudioFiles() {
        // Rows older than the cutoff are fetched before they are deleted, so the file store
        // receives the list of files to remove.
        val storageLimitDate = CutoffClock.INSTANCE.getCutoffTime()
        val db = AppDatabase.getInstance(MainApplication.instance)
        withContext(Dispatchers.IO) {
            val oldFiles = db.audioDao().getOlderThan(storageLimitDate)
            db.audioDao().deleteOlderThan(storageLimitDate)
            AudioFileStore.instance.deleteAudios(oldFiles)
            sendPlaylistIntent()
        }
    }

    suspend fun retryAudioDownload(audioId: String) = withContext(Dispatchers.IO) {
        val db = AppDatabase.getInstance(MainApplication.instance)
        val audio = db.audioDao().getById(audioId)
        if (audio != null) {
            // A missing row, or one already IN_PROGRESS, is left alone, which avoids enqueuing a
            // second request for it.
            if (audio.state == DownloadState.IN_PROGRESS) return@withContext
            audio.state = DownloadState.IN_PROGRESS
            db.audioDao().updateAll(listOf(audio))
            sendPlaylistIntent()
            enqueueDownloadWork()
        }
    }

    suspend fun restartFailedDownloads() = withContext(Dispatchers.IO) {
        val db = AppDatabase.getInstance(MainApplication.instance)
        val failedAudios = db.audioDao().getFailedAudios()
        for (audio in failedAudios) {
            audio.state = DownloadState.IN_PROGRESS
        }
        db.audioDao().updateAll(failedAudios)
        sendPlaylistIntent()
        // The broadcast goes out even when nothing failed, but work is enqueued only for a
        // non-empty list.
        if (failedAudios.isNotEmpty()) enqueueDownloadWork()
    }

    suspend fun getAllAudioEntries(): List<AudioEntity> =
        withContext(Dispatchers.IO) {
            AppDatabase.getInstance(MainApplication.instance).audioDao().getAll()
        }

    /**
     * Blocks the calling thread until the DAO answers; null is passed through as the DAO returns
     * it.
     */
    fun getAudioProgress(audioId: String): Int? =
        runBlocking {
            withContext(Dispatchers.IO) {
                AppDatabase.getInstance(MainApplication.instance).audioDao().getProgress(audioId)
            }
        }

    /**
     * Blocks the caller and walks the list in getAll order; the last entry or an unknown id yields
     * null.
     */
    fun getNextAudio(audioId: String): AudioEntity? =
        runBlocking {
            val audioEntries = getAllAudioEntries()
            for (i in audioEntries.indices) {
                if (!audioEntries[i].audioId.equals(audioId)) continue
                if (i < audioEntries.size - 1) return@runBlocking audioEntries[i + 1]
            }
            null
        }

    /**
     * Same walk in reverse direction; the first entry or an unknown id yields null.
     */
    fun getPreviousAudio(audioId: String): AudioEntity? =
        runBlocking {
            val audioEntries = getAllAudioEntries()
            for (i in audioEntries.indices) {
                if (!audioEntries[i].audioId.equals(audioId)) continue
                if (i > 0) return@runBlocking audioEntries[i - 1]
            }
            null
        }

    /**
     * Blocks the calling thread until the stored listen state is read; null is returned as the DAO
     * gives it.
     */
    fun getAudioState(audioId: String): ListenState? =
        runBlocking {
            withContext(Dispatchers.IO) {
                AppDatabase.getInstance(MainApplication.instance).audioDao().getState(audioId)
            }
        }
}
