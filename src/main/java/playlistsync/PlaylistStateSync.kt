package playlistsync

import android.util.Log
import android.webkit.CookieManager
import app.analytics.SettingsKeyRegistry
import app.audio.session.AudioPlaylistRepository
import app.audio.session.ChapterParser
import app.session.PushPreferences
import app.util.FeatureToggle
import app.util.UrlUtils
import app.util2.AppInfo
import app.util2.StringUtils
import audio.download.AudioFileStore
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.audio.database.AudioClip
import de.tordevo.android.app.spon.audio.database.AudioEntity
import de.tordevo.android.app.spon.audio.database.DownloadState
import de.tordevo.android.app.spon.audio.database.ListenState
import de.tordevo.android.app.spon.database.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection

/**
 * Synchronizes the audio playlist state with the remote server.
 */
object PlaylistStateSync {
    private const val TAG = "playlist_sync_logging"

    /**
     * These fields are shared by every caller of this object. Overlapping downloads, or
     * overlapping uploads, would close each other's streams.
     */
    private var downloadConnection: HttpsURLConnection? = null
    private var uploadConnection: HttpsURLConnection? = null
    private var downloadStream: InputStream? = null
    private var uploadStream: InputStream? = null
    private var downloadOutput: OutputStream? = null
    private val database = AppDatabase.getInstance(MainApplication.getInstance())

    /**
     * Closes the download connection.
     */
    private fun closeDownloadConnection() {
        // Streams are closed but the connection is not disconnected. Closing downloadStream also
        // closes any GZIPInputStream wrapped around it.
        downloadStream?.close()
        downloadOutput?.close()
        downloadConnection?.errorStream?.close()
        downloadStream = null
        downloadOutput = null
        downloadConnection = null
    }

    /**
     * Closes the upload connection.
     */
    private fun closeUploadConnection() {
        uploadStream?.close()
        uploadConnection?.errorStream?.close()
        uploadConnection?.disconnect()
        uploadStream = null
        uploadConnection = null
    }

    /**
     * Composes the json payload used during sync.
     *
     * @param audios the audios to sync
     * @param deviceUuid the device uuid
     * @param timestamp the timestamp
     * @return the json payload
     */
    private fun composeJsonPayload(audios: List<AudioEntity>, deviceUuid: String, timestamp: Long): String {
        val json = JSONObject()
        val clips = JSONArray()
        try {
            json.put("uuid", deviceUuid)
            json.put("timestamp", timestamp)
            for (clip in audios) {
                val clipJson = JSONObject()
                clipJson.put("id", clip.id)
                clipJson.put("audioUrl", clip.audioUrl)
                clipJson.put("downloadUrl", clip.downloadUrl)
                clipJson.put("headline", clip.headline)
                clipJson.put("kicker", clip.kicker)
                clipJson.put("posterUrl", clip.posterUrl)
                // Long multiplication avoids Int overflow, e.g. 90 s becomes 90000 ms.
                clipJson.put("duration", clip.durationSeconds * 1000L) // seconds to milliseconds
                clipJson.put("currentTime", clip.currentTime)
                clipJson.put("progressState", clip.progressState.name)
                clipJson.put("finished", isCompleted(clip.progressState))
                clipJson.put("completedTimeSeconds", clip.completedTimeSeconds)
                val flags = JSONArray()
                // Empty pieces are dropped, so "a,,b" gives ["a","b"] and an empty flags string
                // gives [].
                for (str in clip.flags.split(",")) {
                    if (!StringUtils.isNullOrEmpty(str)) {
                        flags.put(str)
                    }
                }
                clipJson.put("flags", flags)
                clipJson.put("chapters", ChapterParser.toJson(clip.chapterTitles, clip.chapterTimes))
                clips.put(clipJson)
            }
            json.put("clips", clips)
            val payload = json.toString()
            val payloadSizeInBytes = payload.toByteArray().size
            android.util.Log.d(TAG, "composed json sync payload; size (bytes) ==  $payloadSizeInBytes")
        } catch (e: JSONException) {
            android.util.Log.e(TAG, "composeJsonPayload: exception when composing playlist state json: " + e.message)
        }
        // On a JSONException this still returns whatever was built so far, which may lack "clips"
        // or other keys.
        return json.toString()
    }

    /**
     * Returns the ids of the downloaded audios that are part of the synced playlist.
     * The other downloaded audios are deleted.
     */
    private suspend fun pruneNonSyncedClips(syncIds: List<String>): List<String> =
        withContext(Dispatchers.IO) {
            val db = AppDatabase.getInstance(MainApplication.getInstance())
            val audios = db.audioDao().getAllAudios()
            val syncedList = mutableListOf<String>()
            val toDeleteList = mutableListOf<String>()
            for (audio in audios) {
                // Only clips in some downloaded state are considered. Their files are deleted
                // unless the synced playlist contains their id, and the returned ids are exactly
                // the kept ones.
                if (audio.downloadState != DownloadState.NOT_DOWNLOADED) {
                    if (syncIds.contains(audio.id)) {
                        syncedList.add(audio.id)
                    } else {
                        toDeleteList.add(audio.id)
                    }
                }
            }

            // Runs before the playlist is cleared, so the deleted files are those of the old local
            // playlist.
            AudioFileStore.instance.deleteAudios(toDeleteList)
            return@withContext syncedList
        }

    /**
     * Downloads the playlist state.
     */
    private fun downloadPlaylistState(): JSONObject? {
        val useNewTestFeatures = PushPreferences.isPrefFlagEnabled()
        if (useNewTestFeatures) {
            FeatureToggle.doNothing()
        }
        return try {
            var result: JSONObject? = null
            var responseCode: Int
            openDownloadConnection(UrlUtils.INSTANCE.getPlaylistSyncUrl())
            responseCode = downloadConnection!!.responseCode
            var redirectsCount = 0
            // Follows at most 5 redirects by hand, which covers any the connection did not follow
            // itself. After the fifth, the last redirect's body is read as the result. A missing
            // Location header makes URL(null) throw, and the function returns null.
            while (isRedirectCode(responseCode) && redirectsCount < 5) {
                redirectsCount++
                android.util.Log.d(TAG, "redirect detected while downloading playlist state: $responseCode")
                val location = downloadConnection!!.getHeaderField("Location")
                // The connection fields are shared, so the previous hop must be closed before the
                // next one overwrites them.
                closeDownloadConnection()
                openDownloadConnection(location)
                responseCode = downloadConnection!!.responseCode
            }
            val contentEncoding = downloadConnection!!.contentEncoding
            // Codes 400 and above still have their body parsed as JSON. A non-JSON or null error
            // body throws, and null is returned.
            downloadStream = if (responseCode in 100..399) {
                downloadConnection!!.inputStream
            } else {
                downloadConnection!!.errorStream
            }
            // The match is exact and null-safe: a missing or differently cased encoding is read
            // unwrapped.
            if ("gzip".equals(contentEncoding)) {
                android.util.Log.d(TAG, "found gzip encoding: wrapping in GZIPInputStream.")
                downloadStream = GZIPInputStream(downloadStream)
            }
            val inStreamReader = InputStreamReader(BufferedInputStream(downloadStream))
            val bReader = BufferedReader(inStreamReader)
            var inputStr: String?
            val strBuff = StringBuffer()
            while (bReader.readLine().also { inputStr = it } != null) strBuff.append(inputStr + "\n")
            bReader.close()
            inStreamReader.close()
            result = JSONObject(strBuff.toString())
            android.util.Log.d(
                TAG,
                "download playlist for sync; response code == $responseCode, result == $result"
            )
            result
        } catch (e: Exception) {
            android.util.Log.e(
                TAG,
                "exception downloading playlist state via HttpsURLConnection: $e"
            )
            FirebaseCrashlytics.getInstance().recordException(Error("Exception in downloadPlaylistStateHttpsUrlConnection; Reason: $e"))
            null
        } finally {
            // Runs on success and on failure, so no stream outlives a single download.
            closeDownloadConnection()
        }
    }

    /**
     * Returns true if the clip is completed otherwise returns false.
     *
     * @param currentState the current state of the clip
     * @return whether the clip is completed
     */
    private fun isCompleted(currentState: ListenState): Boolean {
        return currentState == ListenState.COMPLETED
    }

    /**
     * Parses the progress state from the json object.
     *
     * @param audioJson the json to parse
     * @param currentTime the current time of the clip being parsed
     * @return the parsed progress state
     */
    private fun parseProgressState(audioJson: JSONObject, currentTime: Int): ListenState {
        // Precedence is progressState, then finished, then currentTime. valueOf throws
        // IllegalArgumentException for a name not in ListenState. getBoolean throws JSONException
        // when neither key is present.
        if (audioJson.has("progressState")) {
            val stateStr = audioJson.getString("progressState")
            return ListenState.valueOf(stateStr)
        } else if (audioJson.getBoolean("finished")) {
            return ListenState.COMPLETED
        } else if (currentTime > 0) {
            return ListenState.IN_PROGRESS
        } else {
            return ListenState.UNPLAYED
        }
    }

    /**
     * Checks whether json of synced playlist can be used here.
     * Returns a pair consisting of:
     *  - a boolean flag indicating whether the json is eligible for sync.
     *  - timestamp of the playlist to sync, 0L if it could not be read
     *
     * @param downloadedPlaylist json that contains downloaded playlist.
     * @return the pair indicating result and eventual timestamp
     */
    private suspend fun isEligibleForSync(downloadedPlaylist: JSONObject?): Pair<Boolean, Long> {
        var downloadedPlaylistUuid: String? = null
        var downloadedTimestamp = 0L
        // A null playlist or a missing key leaves uuid null or timestamp 0, and either makes the
        // result false. If uuid parses but timestamp is missing, the timestamp stays 0.
        downloadedPlaylist?.let {
            try {
                downloadedPlaylistUuid = it.getString("uuid")
                downloadedTimestamp = it.getLong("timestamp")
            } catch (e: JSONException) {
                Log.e(TAG, "isEligibleForSynchronization: exception when parsing playlist state json: " + e.message)
            }
        }

        // get uuid and timestamp that serves for sync
        val application = MainApplication.getInstance()
        val uuidKey = SettingsKeyRegistry.deviceUuidKey()
        val syncReferenceDeviceUUID = application.dataStoreManager.getString(uuidKey, "", application)
        val downloadTsKey = SettingsKeyRegistry.lastDownloadKey()
        val lastDownloadTimestamp = application.dataStoreManager.getLong(downloadTsKey, 0L, application)

        // Eligible only if:
        // - downloadedPlaylist has a uuid
        // - downloadedPlaylist didn't come from same device
        // - downloadedPlaylist has a timestamp that is > 0L
        // - downloadedPlaylist has a timestamp that is more recent than latest successful download timestamp
        val result = (downloadedPlaylistUuid == null
                || downloadedPlaylistUuid == syncReferenceDeviceUUID
                || downloadedTimestamp <= 0
                || downloadedTimestamp <= lastDownloadTimestamp).not()

        Log.d(
            TAG,
            "sync eligibility result: " + result + " (currentDeviceUuid == " +
                    syncReferenceDeviceUUID + ", incoming uuid == " + downloadedPlaylistUuid +
                    ", last download timestamp (ms) == " + lastDownloadTimestamp +
                    ", incoming timestamp (ms) == " + downloadedTimestamp
        )
        // The timestamp is returned even when not eligible; callers store it only after a
        // successful parse.
        return Pair(result, downloadedTimestamp)
    }

    /**
     * Returns true if the code is a redirect code.
     *
     * @param responseCode the code to check
     * @return whether the code is a redirect code
     */
    private fun isRedirectCode(responseCode: Int): Boolean {
        // Only 301, 302 and 303 count; 307 and 308 end the loop and their body is read as the
        // response.
        return responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                responseCode == HttpURLConnection.HTTP_SEE_OTHER
    }

    /**
     * Opens the download connection.
     *
     * @param url the download url
     */
    private fun openDownloadConnection(url: String) {
        downloadConnection = (URL(url).openConnection() as HttpsURLConnection).apply {
            requestMethod = "GET"
            // 120 000 ms is two minutes, applied separately to connecting and to each read.
            readTimeout = 120_000
            connectTimeout = 120_000
            addRequestProperty("User-Agent", AppInfo.getUserAgent(MainApplication.getInstance()))
            // Setting Accept-Encoding by hand turns off the connection's transparent
            // decompression, so the gzip body is unwrapped manually after the redirects are
            // resolved.
            addRequestProperty("Accept-Encoding", "gzip")
            addRequestProperty("Content-Type", "application/json")
            // Sends the WebView's cookies for the home URL, so the request carries the same
            // session as the web content.
            addRequestProperty("Cookie", CookieManager.getInstance().getCookie(UrlUtils.getHomeUrl()))
            instanceFollowRedirects = true
        }
        downloadConnection!!.connect()
    }

    /**
     * Opens the upload connection.
     *
     * @param url the upload url
     */
    private fun openUploadConnection(url: String) {
        uploadConnection = (URL(url).openConnection() as HttpsURLConnection).apply {
            requestMethod = "PUT"
            readTimeout = 120_000
            connectTimeout = 120_000
            addRequestProperty("User-Agent", AppInfo.getUserAgent(MainApplication.getInstance()))
            addRequestProperty("Content-Type", "application/json")
            addRequestProperty("Cookie", CookieManager.getInstance().getCookie(UrlUtils.getHomeUrl()))
            instanceFollowRedirects = true
        }
        uploadConnection!!.connect()
    }

    /**
     * Parses the clips of the downloaded json.
     * Each entry of "clips" is expected to have:
     *   - currentTime
     *   - progressState or finished
     *   - completedTimeSeconds - (optional)
     *
     * @param jsonObject the json to parse
     * @return a list of AudioClip
     */
    private fun parseClips(jsonObject: JSONObject): List<AudioClip> {
        val clips = mutableListOf<AudioClip>()
        val clipsJson: JSONArray = jsonObject.getJSONArray("clips")
        val clipCount = clipsJson.length()
        // An empty "clips" array yields an empty list. A missing "clips" key throws JSONException,
        // which aborts the sync.
        for (index in 0..clipCount - 1) {
            val audioJson = clipsJson.getJSONObject(index)
            val clip = AudioClip.fromJson(audioJson)
            // currentTime is required; getInt throws JSONException when it is absent.
            clip.currentTime = audioJson.getInt("currentTime")
            clip.progressState = parseProgressState(audioJson, clip.currentTime)
            // When absent, the value set by fromJson is kept.
            if (audioJson.has("completedTimeSeconds")) {
                clip.completedTimeSeconds = audioJson.getInt("completedTimeSeconds")
            }
            clips.add(clip)
        }
        return clips
    }

    /**
     * Uploads the current playlist state to the remote server using HttpsURLConnection.
     * The json contains the device uuid and the current timestamp.
     * @param audios the list of AudioEntity objects to upload
     * @param deviceUuid the uuid of the current device
     */
    private fun uploadPlaylistState(audios: List<AudioEntity>, deviceUuid: String) {
        val useNewTestFeatures = PushPreferences.isPrefFlagEnabled()
        if (useNewTestFeatures) {
            FeatureToggle.doNothing()
        }
        try {
            openUploadConnection(UrlUtils.INSTANCE.getPlaylistSyncUrl())
            val outputStream = uploadConnection!!.outputStream
            val bufferedOutputStream = BufferedOutputStream(outputStream)
            val outWriter = OutputStreamWriter(bufferedOutputStream)
            val bufferedWriter = BufferedWriter(outWriter)

            // This device's wall-clock time becomes the upload timestamp, and other devices
            // compare it with their stored last-download timestamp.
            val timestamp = System.currentTimeMillis()

            // Create json payload.
            val jsonPayload = composeJsonPayload(audios, deviceUuid, timestamp)
            bufferedWriter.write(jsonPayload)
            bufferedWriter.flush()
            bufferedWriter.close()
            // Reading responseCode waits for the server's reply, so this log call blocks until the
            // PUT finishes or times out.
            android.util.Log.d(
                TAG, "upload playlist state for sync; connection response code == " + uploadConnection!!.responseCode
            )
            if (uploadConnection!!.responseCode in 100..399) {
                uploadStream = uploadConnection!!.inputStream
            }
        } catch (e: Exception) {
            android.util.Log.e(
                TAG,
                "exception uploading playlist state via HttpsURLConnection: $e"
            )
            FirebaseCrashlytics.getInstance().recordException(
                Error("Exception in uploadPlaylistStateHttpsUrlConnection; Reason: $e")
            )
        } finally {
            closeUploadConnection()
        }
    }

    /**
     * Downloads a remote playlist and, if deemed sync-eligible,
     * replaces the local playlist with it and notifies the listeners.
     */
    suspend fun synchronizePlaylists() {
        // Download the remote playlist state.
        val downloadedPlaylist = withContext(Dispatchers.IO) {
            downloadPlaylistState()
        }

        // Get sync references from data store, and perform check whether downloaded json is synced more recently than reference.
        val (isEligibleForSync, downloadedTimestamp) = isEligibleForSync(downloadedPlaylist)
        // A failed download, this device's own upload, or an older or equal timestamp all end here
        // with no local change.
        if (!isEligibleForSync) {
            return
        }

        // Populate clips list from downloaded json.
        val syncedClips: List<de.tordevo.android.app.spon.audio.database.AudioClip>
        try {
            // The non-null assertion holds because eligibility needs a parsed uuid, which needs a
            // non-null playlist.
            syncedClips = parseClips(downloadedPlaylist!!)
        } catch (e: JSONException) {
            android.util.Log.e(TAG, "Exception during parsing of downloaded playlist state. Bailing out: $e")
            return
        } catch (e: IllegalArgumentException) {
            android.util.Log.e(TAG, "Exception during parsing of downloaded playlist state. Bailing out: $e")
            return
        }
        val application = MainApplication.getInstance()
        val lastDownloadKey = SettingsKeyRegistry.lastDownloadKey()
        // The timestamp is stored before pruning and clearing, so the same remote playlist is
        // never applied twice, even if a later step throws.
        application.dataStoreManager.putLong(lastDownloadKey, downloadedTimestamp, application)

        val syncIds = syncedClips.map { it.audioId() }
        val onlySyncedIds = pruneNonSyncedClips(syncIds)

        // First, clear the current rows; the files of the kept entries stay (pruned above).
        withContext(Dispatchers.IO) { database.audioDao().deleteAll() }
        // Reported on every successful sync, not only on errors.
        FirebaseCrashlytics.getInstance().recordException(Throwable("Successfully synchronized playlist data from different device."))

        // Lastly, persist the new playlist locally and inform the listeners.
        AudioPlaylistRepository.addAudiosAndNotify(syncedClips, onlySyncedIds, "BANNER_TYPE_SYNCED")
    }

    /**
     * Uploads the state of all locally stored audios together with the device uuid.
     */
    suspend fun uploadLocalState() = withContext(Dispatchers.IO) {
        // Includes every stored audio, whether downloaded or not.
        val audios = database.audioDao().getAllAudios()
        val deviceUuid = SettingsHelper.getDeviceUuid()
        uploadPlaylistState(audios, deviceUuid)
    }

}
