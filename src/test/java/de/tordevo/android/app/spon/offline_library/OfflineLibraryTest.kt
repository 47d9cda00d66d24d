/*
 * Runs the offline-library workers directly through TestListenableWorkerBuilder against an
 * IssueServer. It then checks the Room rows, the stored publication file and the current banner.
 * It also drives the list and reader activities over rows inserted with storedIssue(), which
 * writes the issue's file before the row is inserted, as a download leaves them. All Room access
 * goes through io(), and every test starts from emptied tables.
 */
package de.tordevo.android.app.spon.offline_library

import de.tordevo.android.app.spon.awaitMain
import org.robolectric.RuntimeEnvironment
import android.content.DialogInterface
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import app.analytics.SettingsKeyRegistry
import app.offline.OfflinePublicationAdapter
import db.PublicationEntity
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.database.AppDatabase
import de.tordevo.android.app.spon.offline_library.ui.OfflineLibraryActivity
import de.tordevo.android.app.spon.offline_library.ui.OfflinePublicationReaderActivity
import graphics.DialogShower
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** An issue's file as the download stores it, and the row to insert for it. */
fun storedIssue(id: String, published: Int): PublicationEntity {
    // Writes a small HTML body at the storage path DialogShower gives for the id, so that delete
    // and open tests find a real file.
    DialogShower.getStorageFile(id)!!.writeText("<html>$id</html>")
    return PublicationEntity(id, "1", "2026", id, "", "", "", "", "", published, published, 0, "", 0)
}

@RunWith(RobolectricTestRunner::class)
class OfflineLibraryTest {
    /**
     * Getters rather than stored values, so each use reads the current application and its
     * database instance.
     */
    private val app get() = MainApplication.instance
    private val db get() = AppDatabase.getInstance(app)

    /** Room refuses the main thread, where Robolectric runs the test: the work runs on IO. */
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /**
     * Empties every table before each test so that rows from a previous test never show up in
     * lists or counts.
     */
    @Before
    fun emptyDatabase() = io { db.clearAllTables() }

    /**
     * Builds the worker with the given pairs as input data and blocks on startWork() on the IO
     * dispatcher, returning the worker's Result.
     */
    private inline fun <reified W : ListenableWorker> runWorker(vararg input: Pair<String, String>): ListenableWorker.Result {
        val worker = TestListenableWorkerBuilder<W>(RuntimeEnvironment.getApplication())
            .setInputData(workDataOf(*input)).build()
        return io { worker.startWork().get() }
    }

    /**
     * The location the download worker writes to, under the app's external files dir and the
     * publication's id.
     */
    private fun publicationFile(id: String) = File(app.getExternalFilesDir(null), "offline_publications/$id/publication.html")

    @Test
    fun downloadStoresTheIssueFileAndRowAndEndsWithTheSuccessBanner() {
        val meta = """{"issue":12,"volume":"2026","title":"The issue","sub_title":"On tests","image":"aGk=",
            "publish_date":1760000000,"periodical":{"periodical":"news","title":"News"}}"""
        IssueServer(mapOf("/issues/issue-12.html" to "<html><a id=\"p1\"></a>page one</html>", "/meta/issue-12.json" to meta)).use { server ->
            val url = server.url("/issues/issue-12.html")
            val metaUrl = server.url("/meta/issue-12.json")
            // Runs the download with both the issue URL and its meta URL as input.
            assertEquals(ListenableWorker.Result.success(), runWorker<PublicationDownloadWorker>("download_url" to url, "meta_url" to metaUrl))

            assertEquals("<html><a id=\"p1\"></a>page one</html>", publicationFile("issue-12").readText())
            val row = io { db.issueDao().getAllIssues() }.single()
            // The id comes from the file name: /issues/issue-12.html gives issue-12. The issue
            // number 12 from the JSON is stored as the string "12", and the download URL is kept
            // on the row.
            assertEquals(listOf("issue-12", "12", "2026", "The issue", "On tests", "aGk=", url), listOf(row.id, row.issue, row.volume, row.title, row.subTitle, row.imageUrl, row.downloadUrl))
            assertEquals(1760000000, row.publishDate)
            val banner = io { db.bannerNotificationDao().getCurrent() }!!
            assertEquals("type_download_successful", banner.type)
            // The success banner's text joins both URLs with the #xOx# marker.
            assertEquals("downloadUrl=$url#xOx#metaUrl=$metaUrl", banner.text)
        }
    }

    @Test
    fun aFailedDownloadKeepsNoFileNorRowAndLeavesTheRetryBannerWithBothUrls() {
        // An empty file map makes the server answer 404 to every request.
        IssueServer(emptyMap()).use { server ->
            val url = server.url("/issues/gone.html")
            runWorker<PublicationDownloadWorker>("download_url" to url, "meta_url" to server.url("/meta/gone.json"))
            assertFalse(publicationFile("gone").exists())
            assertTrue(io { db.issueDao().getAllIssues() }.isEmpty())
            val banner = io { db.bannerNotificationDao().getCurrent() }!!
            assertEquals("type_download_failed", banner.type)
            // The failure banner is keyed by the download URL.
            assertEquals(url, banner.id)
            assertTrue(banner.text.startsWith("downloadUrl=$url#xOx#metaUrl="))
        }
    }

    @Test
    fun unreadableMetaDataStillStoresTheIssueUnderPlaceholderData() {
        // With meta data that does not parse, the issue is still stored. The title falls back to
        // the id, issue and volume to "?", and fileSize is 0.
        IssueServer(mapOf("/issues/issue-13.html" to "<html>13</html>", "/meta/issue-13.json" to "not json")).use { server ->
            runWorker<PublicationDownloadWorker>("download_url" to server.url("/issues/issue-13.html"), "meta_url" to server.url("/meta/issue-13.json"))
            val row = io { db.issueDao().getAllIssues() }.single()
            assertEquals(listOf("issue-13", "?", "?"), listOf(row.title, row.issue, row.volume))
            assertEquals(0, row.fileSize)
        }
    }

    @Test
    fun outdatedIssuesBeyondTheMaximumAreDeletedOnlyWhenTheSettingIsOn() {
        // Seven issues with published values 1001 to 1007, inserted in shuffled order so that the
        // result order depends on the worker and query rather than on insertion.
        val issues = (1..7).map { storedIssue("issue-$it", 1000 + it) }
        io { issues.shuffled().forEach { db.issueDao().insertIssue(it) } }

        // With the setting at its default, the worker deletes nothing.
        runWorker<DeleteOutdatedPublicationsWorker>()
        assertEquals(7, io { db.issueDao().getAllIssues() }.size)

        app.dataStoreManager.putBoolean(SettingsKeyRegistry.deleteOutdatedPublicationsKey, true, app)
        // Waits until the stored flag reads back true before running the worker again.
        awaitMain { io { app.dataStoreManager.getBoolean(SettingsKeyRegistry.deleteOutdatedPublicationsKey, false, app) } }
        runWorker<DeleteOutdatedPublicationsWorker>()
        // Only issue-7 down to issue-3 remain, in that order. The two with the lowest published
        // values, 1001 and 1002, go together with their files.
        assertEquals((7 downTo 3).map { "issue-$it" }, io { db.issueDao().getAllIssues() }.map { it.id })
        assertFalse(publicationFile("issue-1").exists() || publicationFile("issue-2").exists())
        assertTrue(publicationFile("issue-3").exists())
    }

    /** The library as the main screen opens it (no extras), once the one stored issue's row is laid out. */
    private fun library(): Pair<OfflineLibraryActivity, RecyclerView> {
        // Built with no intent extras.
        val activity = Robolectric.buildActivity(OfflineLibraryActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.offlinePublicationsRecyclerView)
        // The list loads asynchronously, so this waits for three adapter items for the one stored
        // issue and for a view holder at position 1, where that issue sits.
        awaitMain { list.adapter!!.itemCount == 3 && list.findViewHolderForAdapterPosition(1) != null }
        return activity to list
    }

    /**
     * The !! throws if the position has not been laid out yet.
     */
    private fun RecyclerView.row(position: Int) = findViewHolderForAdapterPosition(position)!!

    private fun RecyclerView.ViewHolder.text(id: Int) = itemView.findViewById<TextView>(id).text.toString()

    @Test
    fun theLibraryListsTheStoredIssues() {
        // Issue "12" and volume are joined with a slash in the title. A fileSize of 2048 ends the
        // date line in "• 2".
        io { db.issueDao().insertIssue(storedIssue("issue-12", 1760000000).copy(issue = "12", title = "The issue", subTitle = "On tests", fileSize = 2048)) }
        val (_, list) = library()
        val row = list.row(1)
        assertEquals(listOf("12/2026", "The issue", "On tests", "Published 09.10.2025 • 2"),
            listOf(R.id.title, R.id.text, R.id.date, R.id.duration).map { row.text(it) })
    }

    @Test
    fun deletingAnIssueAsksFirstAndOnConfirmRemovesItsFileAndRow() {
        io { db.issueDao().insertIssue(storedIssue("issue-5", 1005)) }
        val (_, list) = library()
        val adapter = list.adapter as OfflinePublicationAdapter
        fun answer(button: Int) {
            // Each call opens a fresh confirmation dialog for the row at position 1 and presses
            // the given button.
            adapter.onDeleteRequested(list.row(1))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            ShadowLooper.idleMainLooper()
        }

        // Cancelling keeps all three items. Confirming drops the list to two at once, while the
        // row and the file are removed asynchronously, hence the wait.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(3, adapter.itemCount)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(2, adapter.itemCount)
        awaitMain { io { db.issueDao().getAllIssues() }.isEmpty() }
        assertFalse(publicationFile("issue-5").exists())
    }

    @Test
    fun openingAnIssueStartsTheReaderOnItsFileAtTheLastReadPage() {
        // lastUpdate "p3" names the anchor that the reader opens at.
        io { db.issueDao().insertIssue(storedIssue("issue-7", 1007).copy(lastUpdate = "p3")) }
        val (activity, list) = library()
        // Tapping the row's container starts the reader. Its intent is then replayed to build the
        // reader itself.
        list.row(1).itemView.findViewById<View>(R.id.article_container).performClick()

        val intent = shadowOf(activity).nextStartedActivity
        val reader = Robolectric.buildActivity(OfflinePublicationReaderActivity::class.java, intent).setup().get()
        val page = reader.findViewById<WebView>(R.id.publicationContentView)
        assertEquals("file://${publicationFile("issue-7").path}#p3", shadowOf(page).lastLoadedUrl)
        assertTrue(publicationFile("issue-7").exists())
    }
}
