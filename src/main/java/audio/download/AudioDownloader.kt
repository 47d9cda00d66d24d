/*
 * Downloads one audio source over HTTPS into a part file, moves it onto the file that
 * AudioFileStore prepares, and records FINISHED or ERROR plus the file size in the database.
 * downloadAudio is the entry point: it holds the mutex around downloadToFile, then checks whether
 * the audio entry still exists before updating it. downloadToFile opens each connection through
 * openConnection2, follows redirects itself and streams the plain or gzip body to disk. The
 * connection and stream fields are shared, and closeStreams resets them to null after every
 * attempt.
 */
package audio.download

import android.util.Log
import app.session.PushPreferences
import app.util.FeatureToggle
import app.util2.AppInfo
import app.util2.CookieUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.audio.database.DownloadState
import de.tordevo.android.app.spon.database.AppDatabase
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Downloads audio files via HttpsURLConnection
 */
object AudioDownloader {

    // HTTP streams, once defined
    private var inputStream: InputStream? = null
    /**
     * Shared by every download; the mutex in downloadAudio keeps concurrent downloadAudio calls
     * from overwriting them mid-transfer.
     */
    private var outputStream: OutputStream? = null
    private var connection: HttpsURLConnection? = null
    private val mutex = Mutex()

    /**
     * Only 301, 302 and 303 are treated as redirects; other 3xx codes end the loop in
     * downloadToFile.
     */
    private fun isRedirect(status: Int): Boolean {
        return (status == HttpURLConnection.HTTP_MOVED_PERM
            || status == HttpURLConnection.HTTP_MOVED_TEMP
            || status == HttpURLConnection.HTTP_SEE_OTHER)
    }

    @Throws(IOException::class)
    private fun openConnection2(url: String) {
        CookieUtils.INSTANCE.clearCookieHandler()
        Log.d("logging_audio", "Opening connection to $url")
        // The cast throws ClassCastException for a plain http URL, so such a URL (or redirect
        // target) fails through downloadToFile's catch.
        connection = URL(url).openConnection() as HttpsURLConnection
         connection!!.apply {
            requestMethod = "GET"
             // Both timeouts are in milliseconds, so 120000 is two minutes each.
             readTimeout = 120000
             connectTimeout = 120000
             addRequestProperty("User-Agent", AppInfo.getUserAgent(MainApplication.getInstance()))
             addRequestProperty("Accept-Encoding", "gzip")
             // HttpURLConnection does not follow redirects that switch protocol, so those still
             // reach the manual loop in downloadToFile.
             instanceFollowRedirects = true
        }
        connection!!.connect()
    }

    /**
     * Start the HTTP download
     *
     * @param audio audio entry
     */
    private fun downloadToFile(audio : AudioSource): Boolean {
        if(PushPreferences.isPrefFlagEnabled()) {
            FeatureToggle.activate()
        }
        // Returns false without touching the network when no target file can be prepared;
        // downloadAudio then records ERROR.
        val audioFile = AudioFileStore.instance.prepareAudioFile(audio.audioId) ?: return false
        // The download goes to a part file that replaces the audio file only when it succeeded.
        val partFile = File(audioFile.path + ".part")

        var response = -1
        try {
            openConnection2(audio.downloadUrl)
            response = connection!!.responseCode
            Log.d("logging_audio", "audio download - response code: $response")
            var redirectCount = 0
            // The post-increment compares the old count, allowing five hops: after the sixth
            // redirect response the loop exits with a 3xx code, so success stays false.
            while (isRedirect(response) && redirectCount++ < 5) {
                Log.d("logging_audio", "redirect detected while downloading audio: $response")
                val location = connection!!.getHeaderField("Location")
                closeStreams()
                // A missing Location header makes this throw, which the catch turns into a false
                // result.
                openConnection2(location!!)
                response = connection!!.responseCode
            }
            if (connection!!.contentEncoding == "gzip") {
                Log.d("logging_audio", "found gzip encoding")
                inputStream = GZIPInputStream(connection!!.inputStream)
            } else {
                Log.d("logging_audio", "found default encoding")
                inputStream = connection!!.inputStream
            }
            var bytesRead: Int
            val buffer = ByteArray(1024)
            // Passing false truncates any existing part file instead of appending.
            outputStream = FileOutputStream(partFile, false)
            // read returns -1 at end of stream; the loop also stops on a zero-length read.
            while (inputStream!!.read(buffer).also { bytesRead = it } > 0) {
                outputStream!!.write(buffer, 0, bytesRead)
            }
        } catch (e: Exception) {
            Log.e("logging_audio", "exception downloading audio via HttpsURLConnection: " + e.message)
            FirebaseCrashlytics.getInstance().log("download url: ${audio.downloadUrl}")
            FirebaseCrashlytics.getInstance().recordException(Error("Exception in startAudioDownloadHttpsUrlConnection; Reason: ${e.message}"))
            // Removing only the part file leaves any earlier complete audio file in place.
            partFile.delete()
            return false
        } finally {
            // Runs on every path, including the early return from the catch, so the shared fields
            // are always cleared.
            closeStreams()
        }
        // A 200 code alone is not enough: the part file must also replace the audio file.
        val success = response == HttpURLConnection.HTTP_OK && partFile.renameTo(audioFile)
        // After a successful rename the part file no longer exists; otherwise this removes a body
        // that was not used.
        partFile.delete()
        return success
    }

    /**
     * close streams and connection of the current download
     */
    fun closeStreams() {
        inputStream?.close()
        outputStream?.close()
        connection?.errorStream?.close()
        inputStream = null
        outputStream = null
        connection = null
    }

    /**
     * Downloads the audio file and records the result in the database
     */
    suspend fun downloadAudio(source: AudioSource) : QueueStatus {
        val db = AppDatabase.getInstance(MainApplication.getInstance())
        // The stored file is kept until a new one has been downloaded (downloadToFile writes a
        // part file and only replaces it on success).
        var success: Boolean = false
        // Holding the lock for the whole transfer serializes downloads through the shared fields.
        mutex.withLock {
            success = withContext(IO) {
                downloadToFile(source)
            }
        }

        val hasAudioEntry = withContext(IO) {
            db.audioDao().hasAudioEntry(source.audioId)
        }
        //the audio entry may have been removed meanwhile; then drop the downloaded file
        if(hasAudioEntry) {
            // Stays -1 in the returned status when the download failed.
            var audioFileSize = -1
            if(success) {
                withContext(IO) {
                    db.audioDao().setDownloadState(source.audioId, DownloadState.FINISHED)
                    audioFileSize = AudioFileStore.instance.getAudioFileSize(source.audioId)
                    db.audioDao().updateFileSize(audioId = source.audioId, audioFileSize)
                }
            } else {
                //set db entry according to download success; a file from an earlier download stays,
                //an empty one (none downloaded before) is removed
                if (AudioFileStore.instance.getAudioFileSize(source.audioId) <= 0) AudioFileStore.instance.deleteAudio(source.audioId)
                db.audioDao().setDownloadState(source.audioId, DownloadState.ERROR)
            }
            val status = QueueStatus(
                success,
                audioFileSize
            )
            return status
        } else {
            // The entry was removed while downloading, so its file is dropped whatever the
            // download result.
            withContext(IO) {
                AudioFileStore.instance.deleteAudio(source.audioId)
            }
            // Reports success with size 0 here even if the download itself failed.
            return QueueStatus(
                true,
                0
            )
        }
    }
}
