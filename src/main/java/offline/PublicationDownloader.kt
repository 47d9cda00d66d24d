/*
 * Downloads a publication file over HTTPS into app storage, then fetches its JSON metadata and
 * stores a database row built from it; it also lists, prunes, deletes and updates those rows.
 * updatePublication drives the flow: it removes any earlier copy, runs downloadFile, and only on
 * success runs downloadJson and parsePublication, which falls back to placeholder data when the
 * metadata cannot be read. Both download paths keep their connection and streams in mutable fields
 * on this singleton, which closeStreams closes and nulls together, so the two paths share one
 * cleanup step and one downloader state. Network and database work runs on Dispatchers.IO.
 */
package offline

import db.PublicationEntity
import graphics.DialogShower

import android.util.Log
import android.webkit.CookieManager

import app.session.PushPreferences
import app.util.FeatureToggle
import app.util.UrlUtils
import app.util2.AppInfo
import app.util2.DateUtils

import com.google.firebase.crashlytics.FirebaseCrashlytics

import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.database.AppDatabase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.URL
import java.util.zip.GZIPInputStream

import javax.net.ssl.HttpsURLConnection

import org.json.JSONObject

object PublicationDownloader {

    /**
     * Connection, body stream and file output of the current file download, filled by
     * openDownloadConnection and downloadFile and cleared only by closeStreams.
     */
    private var downloadConnection: HttpsURLConnection? = null
    private var downloadStream: InputStream? = null
    private var downloadOutput: OutputStream? = null

    /**
     * Counterpart for the metadata request; because closeStreams resets both sets at once, a
     * cleanup from either path also clears the other path's fields.
     */
    private var jsonConnection: HttpsURLConnection? = null
    private var jsonStream: InputStream? = null

    // ─── Parsing ───────────────────────────────────────────────────────

    private fun fallbackPublication(
        publicationId: String,
        downloadUrl: String,
    ): PublicationEntity {
        // One timestamp feeds both publishDate and downloadFinishedDate, so the placeholder row
        // shows identical values for the two.
        val currentTime = DateUtils.currentTimeSeconds()
        return PublicationEntity(
            id = publicationId,
            issue = "?",
            volume = "?",
            title = publicationId,
            subTitle = "",
            publication = "",
            viewerUrl = "",
            downloadUrl = downloadUrl,
            imageUrl = "",
            publishDate = currentTime,
            downloadFinishedDate = currentTime,
            fileSize = DialogShower.getFileSize(publicationId),
            lastUpdate = "",
            lastPageRead = 0,
        )
    }

    /**
     * Builds the row from metadata; a null json makes json!! throw, and the catch turns that, a
     * missing key or a wrong value type into the fallback row, so this never throws to its caller.
     */
    private fun parsePublication(
        publicationId: String,
        downloadUrl: String,
        json: JSONObject?,
    ): PublicationEntity {
        try {
            val periodical = json!!.getJSONObject("periodical")
            // The issue is read as an int and stored as text, and viewerUrl comes from the
            // periodical object's "title" key while publication comes from its "periodical" key.
            return PublicationEntity(
                id = publicationId,
                issue = json.getInt("issue").toString(),
                volume = json.getString("volume"),
                title = json.getString("title"),
                subTitle = json.getString("sub_title"),
                publication = periodical.getString("periodical"),
                viewerUrl = periodical.getString("title"),
                downloadUrl = downloadUrl,
                imageUrl = json.getString("image"),
                publishDate = json.getInt("publish_date"),
                downloadFinishedDate = DateUtils.currentTimeSeconds(),
                fileSize = DialogShower.getFileSize(publicationId),
                lastUpdate = "",
                lastPageRead = 0,
            )
        } catch (e: Exception) {
            Log.e("offline_publication_tag", "exception parsing meta data for publication. Falling back to dummy data: " + e.message)
            FirebaseCrashlytics.getInstance().log("publicationId: $publicationId")
            FirebaseCrashlytics.getInstance().log("download url: $downloadUrl")
            // The recorded Error carries the label getOfflinePublication, so crash reports from
            // this catch are grouped under that name.
            FirebaseCrashlytics.getInstance().recordException(Error("Exception in " + "getOfflinePublication" + "; Reason: " + e.message))
            return fallbackPublication(publicationId, downloadUrl)
        }
    }

    // ─── Download helpers ──────────────────────────────────────────────

    private fun resolveFileName(url: String): String {
        // The last path segment becomes both the storage file name and the publication id; when it
        // is null or empty the absolute hashCode of the whole URL, as decimal text, is used
        // instead.
        val pathEnding = UrlUtils.getPathEnding(url)
        return if (pathEnding.isNullOrEmpty()) {
            kotlin.math.abs(url.hashCode()).toString()
        } else {
            pathEnding
        }
    }

    /**
     * Only these three codes trigger the manual redirect loops in downloadJson and downloadFile.
     */
    private fun isRedirectCode(code: Int) = code == 301 || code == 302 || code == 303

    /**
     * Overwrites downloadConnection without closing the old one; downloadFile calls closeStreams
     * before each reopen.
     */
    private fun openDownloadConnection(url: String) {
        Log.d("offline_publication_tag", "Opening connection to $url")
        downloadConnection = URL(url).openConnection() as HttpsURLConnection
        downloadConnection!!.requestMethod = "GET"
        downloadConnection!!.readTimeout = 120_000
        downloadConnection!!.connectTimeout = 120_000
        downloadConnection!!.addRequestProperty("User-Agent", AppInfo.getUserAgent(MainApplication.instance))
        // Sends the cookies stored for the home URL with the file request, so the server sees the
        // WebView session; the metadata request in openJsonConnection sends none.
        val cookie = CookieManager.getInstance().getCookie(UrlUtils.getHomeUrl())
        downloadConnection!!.addRequestProperty("Cookie", cookie)
        // Because gzip is requested explicitly, the callers must unwrap the body themselves when
        // Content-Encoding reports gzip.
        downloadConnection!!.addRequestProperty("Accept-Encoding", "gzip")
        // The connection follows some redirects on its own; the callers' loops handle the listed
        // codes still returned to them.
        downloadConnection!!.instanceFollowRedirects = true
        downloadConnection!!.connect()
    }

    private fun openJsonConnection(url: String) {
        Log.d("offline_publication_tag", "Opening connection to $url")
        jsonConnection = URL(url).openConnection() as HttpsURLConnection
        jsonConnection!!.requestMethod = "GET"
        jsonConnection!!.readTimeout = 120_000
        jsonConnection!!.connectTimeout = 120_000
        jsonConnection!!.addRequestProperty("User-Agent", AppInfo.getUserAgent(MainApplication.instance))
        jsonConnection!!.addRequestProperty("Accept-Encoding", "gzip")
        jsonConnection!!.instanceFollowRedirects = true
        jsonConnection!!.connect()
    }

    /**
     * Returns the parsed object, or null after any exception, which makes parsePublication use the
     * fallback row.
     */
    private fun downloadJson(metaUrl: String): JSONObject? {
        if (PushPreferences.isPrefFlagEnabled()) {
            FeatureToggle.doNothing()
        }
        var redirectCounter: Int
        var httpResponse: Int
        var result: JSONObject? = null
        try {
            openJsonConnection(metaUrl)
            redirectCounter = 0
            httpResponse = jsonConnection!!.responseCode
            Log.d("offline_publication_tag", "publication json download - response code: $httpResponse")
            // Follows at most five redirects: after a sixth 302 in a row the loop stops and that
            // response's body is read, and since the status is never checked here, a non-JSON body
            // makes JSONObject throw and the result stays null.
            while (isRedirectCode(httpResponse) && redirectCounter < 5) {
                Log.d("offline_publication_tag", "redirect detected while downloading publication json: $httpResponse")
                // The Location header is read before disconnecting; if it is absent the !! throws
                // and the method returns null.
                val redirectUrl = jsonConnection!!.getHeaderField("Location")
                jsonConnection!!.disconnect()
                closeStreams()
                openJsonConnection(redirectUrl!!)
                httpResponse = jsonConnection!!.responseCode
                redirectCounter++
            }
            // Only an exact "gzip" value is unwrapped; any other encoding is read as is.
            jsonStream = if (jsonConnection!!.contentEncoding == "gzip") {
                Log.d("offline_publication_tag", "found gzip encoding")
                GZIPInputStream(jsonConnection!!.inputStream)
            } else {
                Log.d("offline_publication_tag", "found default encoding")
                jsonConnection!!.inputStream
            }
            val inputStream = BufferedInputStream(jsonStream)
            val inputStreamReader = InputStreamReader(inputStream)
            val bufferedReader = BufferedReader(inputStreamReader)
            val jsonStringBuffer = StringBuffer()
            var line: String?
            while (bufferedReader.readLine().also { line = it } != null) {
                jsonStringBuffer.append(line + "\n")
            }
            bufferedReader.close()
            inputStreamReader.close()
            val jsonString = jsonStringBuffer.toString()
            result = JSONObject(jsonString)
            // The finally block calls closeStreams again; by then the fields are null, so the
            // second call closes nothing.
            closeStreams()
        } catch (e: Exception) {
            Log.e("offline_publication_tag", "exception downloading publication json via HttpsURLConnection: " + e.message)
            FirebaseCrashlytics.getInstance().log("meta url: $metaUrl")
            FirebaseCrashlytics.getInstance().recordException(Error("Exception in " + "parseJsonHttpsUrlConnection" + "; Reason: " + e.message))
        } finally {
            closeStreams()
        }
        return result
    }

    /**
     * Returns true only when the final response is 200 and the body was fully copied; no storage
     * file, an exception, or any other final status gives false.
     */
    private fun downloadFile(url: String): Boolean {
        if (PushPreferences.isPrefFlagEnabled()) {
            FeatureToggle.doNothing()
        }
        var redirectCounter: Int
        var httpResponse: Int
        val fileName = resolveFileName(url)
        // Without a storage file it gives up before any network request.
        val file = DialogShower.getStorageFile(fileName) ?: return false
        try {
            openDownloadConnection(url)
            redirectCounter = 0
            httpResponse = downloadConnection!!.responseCode
            Log.d("offline_publication_tag", "publication download - response code: $httpResponse")
            var redirectUrl: String?
            while (isRedirectCode(httpResponse) && redirectCounter < 5) {
                Log.d("offline_publication_tag", "redirect detected while downloading publication: $httpResponse")
                redirectUrl = downloadConnection!!.getHeaderField("Location")
                // Unlike downloadJson, the old connection is not disconnected here; closeStreams
                // only drops the reference before reopening.
                closeStreams()
                openDownloadConnection(redirectUrl!!)
                httpResponse = downloadConnection!!.responseCode
                redirectCounter++
            }
            downloadStream = if (downloadConnection!!.contentEncoding == "gzip") {
                Log.d("offline_publication_tag", "found gzip encoding")
                GZIPInputStream(downloadConnection!!.inputStream)
            } else {
                Log.d("offline_publication_tag", "found default encoding")
                downloadConnection!!.inputStream
            }
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            val unsignedByte = ByteArray(1024)
            // Opened without append, so a file left by an earlier download is overwritten.
            downloadOutput = FileOutputStream(file, false)
            var count: Int
            while (downloadStream!!.read(unsignedByte).also { count = it } > 0) {
                downloadOutput!!.write(unsignedByte, 0, count)
            }
            // The status is checked after the body is written: for example a final 206 writes its
            // body yet returns false, and updatePublication then deletes that file.
            return httpResponse == 200
        } catch (e: Exception) {
            Log.e("offline_publication_tag", "exception downloading publication via HttpsURLConnection: " + e.message)
            FirebaseCrashlytics.getInstance().log("download url: $url")
            FirebaseCrashlytics.getInstance().recordException(Error("Exception in " + "startDownloadHttpsUrlConnection" + "; Reason: " + e.message))
            return false
        } finally {
            closeStreams()
        }
    }

    /**
     * Closes whichever streams are open, including error streams, then nulls every field; with
     * nothing open, each null-checked call is skipped.
     */
    fun closeStreams() {
        downloadStream?.close()
        downloadOutput?.close()
        downloadConnection?.errorStream?.close()

        jsonStream?.close()
        jsonConnection?.errorStream?.close()

        downloadStream = null
        downloadOutput = null
        downloadConnection = null

        jsonConnection = null
        jsonStream = null
    }

    /**
     * Old rows beyond maxIssueCount are loaded before they are deleted, because their list is
     * needed afterwards to remove their files; reversing the order would leave the files on disk.
     * The file deletion runs on the caller's dispatcher.
     */
    suspend fun refreshPublications() {
        val maxIssueCount = SettingsHelper.maxIssueCount
        val appDatabase = AppDatabase.getInstance(MainApplication.instance)
        val oldIssues = withContext(Dispatchers.IO) {
            appDatabase.issueDao().loadOldIssues(maxIssueCount)
        }
        withContext(Dispatchers.IO) {
            appDatabase.issueDao().deleteOldIssues(maxIssueCount)
        }
        DialogShower.deleteFiles(oldIssues)
    }

    /**
     * The file and its row are removed in the same IO block, file first.
     */
    suspend fun deletePublication(publicationId: String) {
        withContext(Dispatchers.IO) {
            DialogShower.deleteFile(publicationId)
            val appDatabase = AppDatabase.getInstance(MainApplication.instance)
            appDatabase.issueDao().deleteIssueById(publicationId)
        }
    }

    /**
     * The resolved file name also serves as the publication id. Any earlier copy is removed first
     * so the download replaces it, and a failed download deletes the partial file. Metadata is
     * fetched only after a successful download, and a metadata failure still inserts the fallback
     * row and returns true.
     */
    suspend fun updatePublication(downloadUrl: String, metaUrl: String): Boolean {
        val fileName = resolveFileName(downloadUrl)

        deletePublication(fileName)
        val success = withContext(Dispatchers.IO) {
            downloadFile(downloadUrl)
        }
        if (success) {
            withContext(Dispatchers.IO) {
                val json = downloadJson(metaUrl)
                val entry: PublicationEntity = parsePublication(fileName, downloadUrl, json)
                AppDatabase.getInstance(MainApplication.instance.applicationContext).issueDao().insertIssue(entry)
            }
        } else {
            deletePublication(fileName)
        }
        return success
    }

    /**
     * Returns every stored row as a new mutable list, loaded on the IO dispatcher.
     */
    suspend fun loadAllPublications() =
        withContext(Dispatchers.IO) {
            AppDatabase.getInstance(MainApplication.instance).issueDao().getAllIssues().toMutableList()
        }

    /**
     * Saves the reading state, lastUpdate and page id, on the row with this id.
     */
    suspend fun updateIssueState(publicationId: String, lastUpdate: String, pageId: Int) {
        withContext(Dispatchers.IO) {
            val appDatabase = AppDatabase.getInstance(MainApplication.instance)
            appDatabase.issueDao().updateIssueState(publicationId, lastUpdate, pageId)
        }
    }
}
