/*
 * Checks the offline audio playlist under Robolectric against the app's Room database and a test
 * WorkManager. Adding clips stores them in order and queues download work, the outdated-audio
 * worker removes old rows with their files, and failed downloads keep an earlier file and create
 * none. setUp clears every table and installs a WorkManager whose executor drops work, so each
 * test starts empty and queued work is only inspected. Rows come from the same JSON shape a page
 * sends, through clip and row.
 */
package de.tordevo.android.app.spon.audio

import de.tordevo.android.app.spon.awaitMain
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import app.analytics.SettingsKeyRegistry
import app.audio.session.AudioPlaylistRepository
import app.util2.DateUtils
import audio.download.AudioDownloader
import audio.download.AudioFileStore
import audio.download.AudioSource
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.audio.database.AudioEntity
import de.tordevo.android.app.spon.audio.database.AudioEntryFactory
import de.tordevo.android.app.spon.audio.database.DownloadState
import de.tordevo.android.app.spon.audio.database.ListenState
import de.tordevo.android.app.spon.audio.offline.DeleteOutdatedAudiosWorker
import de.tordevo.android.app.spon.database.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AudioPlaylistTest {
    /**
     * Getters, so each access reads MainApplication.instance and its database as they are at that
     * moment rather than once at construction.
     */
    private val app get() = MainApplication.instance
    private val dao get() = AppDatabase.getInstance(app).audioDao()

    /** Room refuses the main thread, which is the test's thread here. */
    private fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /**
     * The duration is in milliseconds: 90000 becomes durationSeconds 90 in the first test.
     */
    private fun clip(id: String) = JSONObject().put("id", id).put("headline", "Headline $id").put("kicker", "Kicker")
        .put("audioUrl", "https://audio.example/$id.mp3").put("downloadUrl", "https://audio.example/$id.mp3").put("duration", 90000)

    /**
     * A stored row with its listen state and completion time in seconds, which the outdated-audio
     * test sets per row.
     */
    private fun row(id: String, state: ListenState, completedSeconds: Int) = AudioEntity.fromJson(clip(id)).apply {
        progressState = state
        completedTimeSeconds = completedSeconds
    }

    @Before
    fun setUp() {
        // External storage is reported as mounted before any test touches audio files.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED)
        // Work is queued but not run: no worker reaches the network here.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor { }.setTaskExecutor(SynchronousExecutor()).build())
        // clearAllTables is a Room call and refuses the main thread as well, hence io.
        io { AppDatabase.getInstance(app).clearAllTables() }
    }

    @Test
    fun addingTwoClipsFromThePageStoresThemInOrderAndQueuesTheirDownloadWithAutoDownloadOn() {
        app.dataStoreManager.putBoolean(SettingsKeyRegistry.autoDownloadKey(), true, app)
        // Waits until the playlist-synced flag reads true, so the add below runs against a synced
        // playlist.
        awaitMain { runBlocking { app.dataStoreManager.getBoolean(SettingsKeyRegistry.audioPlaylistSyncedKey, false, app) } }

        // Both entries go in one call, and the list order becomes their positions 0 and 1.
        AudioPlaylistRepository.addAudiosToPlaylist(listOf(AudioEntryFactory.fromJsonObject(clip("a")), AudioEntryFactory.fromJsonObject(clip("b"))))
        // The repository stores asynchronously, so the row count is polled before anything is
        // asserted.
        awaitMain { io { dao.getAll().size } == 2 }

        val rows = io { dao.getAll() }
        assertEquals(listOf("a", "b"), rows.map { it.audioId })
        assertEquals(listOf(0, 1), rows.map { it.position })
        assertEquals(90, rows[0].durationSeconds)
        // With auto-download on, each new row is marked as downloading straight away.
        assertTrue(rows.all { it.state == DownloadState.IN_PROGRESS })
        // A lambda, so each call queries WorkManager afresh; the work stays queued and unfinished
        // because the executor never runs it.
        val queued = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("mutually_exclusive_audio_work").get() }
        awaitMain { queued().isNotEmpty() }
        val work = queued()
        assertEquals(1, work.size)
        assertFalse(work[0].state.isFinished)
    }

    @Test
    fun deleteOutdatedAudiosWorkerRemovesEntriesListenedBeforeTheCutOffWithTheirFiles() {
        // Two days back (2 * 86400 seconds). The unplayed row has completion time 0, older still,
        // yet must stay, so the worker goes by listen state and not by the time alone.
        val old = DateUtils.currentTimeSeconds() - 2 * 86400
        io { dao.insertAll(listOf(row("old", ListenState.COMPLETED, old), row("recent", ListenState.COMPLETED, DateUtils.currentTimeSeconds()), row("unplayed", ListenState.UNPLAYED, 0))) }
        // A file for the old row, so the test can see the worker delete it together with the
        // entry.
        val oldFile = AudioFileStore.instance.prepareAudioFile("old")!!.apply { writeText("x") }

        // doWork is called directly, past the executor that drops queued work.
        val result = runBlocking { TestListenableWorkerBuilder<DeleteOutdatedAudiosWorker>(app).build().doWork() }

        assertTrue(result is androidx.work.ListenableWorker.Result.Success)
        assertEquals(listOf("recent", "unplayed"), io { dao.getAll() }.map { it.audioId })
        assertFalse(oldFile.exists())
    }

    @Test
    fun aFailedRetryKeepsTheFileOfTheEarlierDownloadAndAFailedFirstDownloadLeavesNoFile() {
        io { dao.insertAll(listOf(row("kept", ListenState.UNPLAYED, 0), row("new", ListenState.UNPLAYED, 0))) }
        // 4096 bytes standing for an earlier, finished download of "kept"; "new" has no file at
        // all.
        val file = AudioFileStore.instance.prepareAudioFile("kept")!!.apply { writeBytes(ByteArray(4096) { 1 }) }

        // Not HTTPS: the downloader's connection cast fails, as does any failed download.
        val retry = runBlocking(Dispatchers.IO) { AudioDownloader.downloadAudio(AudioSource("kept", "http://127.0.0.1:9/kept.mp3")) }
        val first = runBlocking(Dispatchers.IO) { AudioDownloader.downloadAudio(AudioSource("new", "http://127.0.0.1:9/new.mp3")) }

        // Both downloads fail. The kept file keeps its 4096 bytes, its row turns ERROR, and the
        // new clip gets no URI.
        assertFalse(retry.isEnabled)
        assertEquals(4096L, file.length())
        assertEquals(DownloadState.ERROR, io { dao.getById("kept") }!!.state)
        assertFalse(first.isEnabled)
        assertEquals(null, AudioFileStore.instance.getAudioUri("new"))
    }
}
