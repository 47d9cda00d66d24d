/*
 * Keeps a device token's push tag subscriptions in step with a push delivery HTTP endpoint, and
 * records the accepted state and retry times in PushPreferences. The public suspend functions work
 * out a tag list and pass it to sendRequest, usually on Dispatchers.IO. sendRequest opens a POST
 * connection, writes a JSON body chosen by RequestType, reads the response (gzip or plain) and
 * returns a PushApiResult. The connection and response stream are object-wide fields that only
 * sendRequest and closeConnection touch, both synchronized on the object, and sendRequest releases
 * them in its finally block. After a successful call the caller stores the new list through
 * saveTagSubscriptions as a "#"-joined string, and some callers show a toast depending on
 * RegistrationPolicy.
 */
package app.push2

import android.util.Base64
import android.util.Log
import app.push.RegistrationPolicy
import app.push3.PushSettingsFlattener
import app.push3.PushSettingsGroup
import app.push3.PushSettingsListener
import app.session.PushPreferences
import app.util.EntryMatcher
import app.util.FeatureToggle
import app.util.ToastHelper
import app.util.UrlUtils
import app.util2.AppInfo
import app.util2.StringUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A singleton, so the connection fields and the pending callback are shared by every caller in the
 * process.
 */
object PushDeliveryApi {

    /**
     * Strong reference to the listener while fetchDefaultTags waits. The device config is given
     * only a WeakReference, so this field is what keeps the listener reachable until it fires and
     * clears the field itself.
     */
    private var callback: PushSettingsListener? = null


    /**
     * Each value picks the URL suffix and the body builder in sendRequest, and the toast strings
     * in PushApiResult.
     */
    private enum class RequestType {
        LIST,
        SET,
        REG,
        UREG
    }

    /**
     * isSuccess is true only for HTTP 200. response is filled only after a successful LIST, as
     * "#"-joined sourceIds; every other type leaves it empty.
     */
    private class PushApiResult(private val requestType: RequestType) {

        var isSuccess = false
        var response = ""
            set(response) {
                field = response
            }


        /**
         * UREG gets the unsubscribe title, SET and REG share the general title, and LIST gets the
         * refresh title.
         */
        val errorTitleRes: Int
            get() = when (requestType) {
                RequestType.UREG -> R.string.push_unsubscribe_error_title
                RequestType.SET, RequestType.REG -> R.string.push_error_title
                RequestType.LIST -> R.string.push_refresh_error_title
            }

        /**
         * Every request type currently maps to the same message resource.
         */
        val errorMessageRes: Int
            get() = when (requestType) {
                RequestType.UREG, RequestType.SET, RequestType.REG -> R.string.push_error_message
                RequestType.LIST -> R.string.push_error_message
            }
    }

    /**
     * Set for each request by sendRequest and reset to null by closeConnection, so between
     * requests both fields are null.
     */
    private var responseStream: InputStream? = null
    private var connection: HttpURLConnection? = null

    /**
     * Keeps the order of oldTags and drops every element equal to one in tagsToRemove, including
     * repeated ones. Example: ["a","b","b"] minus ["a"] gives ["b","b"].
     */
    private fun subtractTags(
        oldTags: List<String>,
        tagsToRemove: List<String>
    ): List<String> {
        val leftTags = ArrayList<String>()
        for (s in oldTags) {
            if (!tagsToRemove.contains(s)) {
                leftTags.add(s)
            }
        }
        return leftTags
    }

    /**
     * Stores the new connection in the shared field, which sendRequest then writes to and reads
     * from. Both timeouts are 60 * 1000 = 60,000 ms, and connect() runs before sendRequest asks
     * for the output stream.
     */
    @Throws(IOException::class)
    private fun openConnection(requestUrl: String) {
        connection = URL(requestUrl).openConnection() as HttpURLConnection
        connection!!.requestMethod = "POST"
        connection!!.readTimeout = 60 * 1000
        connection!!.connectTimeout = 60 * 1000
        connection!!.addRequestProperty(
            "User-Agent",
            AppInfo.getUserAgent(MainApplication.getInstance())
        )
        connection!!.addRequestProperty("Accept-Encoding", "gzip")
        val authToken = buildAuthToken().toByteArray()
        // NO_WRAP keeps the Base64 credentials on a single line, which a header value needs.
        connection!!.setRequestProperty(
            "Authorization",
            "Basic " + Base64.encodeToString(
                authToken,
                Base64.NO_WRAP
            )
        )
        connection!!.addRequestProperty("Content-Type", "application/json")
        connection!!.instanceFollowRedirects = true
        // the request has a body (Android's connection allows it for POST by itself, the JVM's only with this)
        connection!!.doOutput = true
        connection!!.connect()
    }

    /**
     * Body for LIST. appId and platformId are fixed numbers. Android's JSONObject.put removes the
     * key for a null value, so a null token leaves deviceId out.
     */
    private fun buildDeviceBody(token: String?): String {
        val json = JSONObject()
        try {
            json.put("appId", 495)
            json.put("platformId", 15)
            json.put("deviceId", token)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return json.toString()
    }

    /**
     * Body for REG. The tagSourceId array is always present, even when empty.
     */
    private fun buildRegisterBody(
        token: String?,
        tagSourceIds: List<String>
    ): String {
        val json = JSONObject()
        try {
            val jsonArrIds = JSONArray()
            for (tagSourceId in tagSourceIds) {
                jsonArrIds.put(tagSourceId)
            }
            json.put("tagSourceId", jsonArrIds)
            json.put("appId", 495)
            json.put("platformId", 15)
            json.put("deviceId", token)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return json.toString()
    }

    /**
     * Body for SET. The NullPointerException on a null list is thrown inside sendRequest's try
     * block, so it is caught there and the request reports isSuccess false after the connection
     * was already opened.
     */
    private fun buildSetBody(
        token: String?,
        rawTagSourceIds: List<String>?
    ): String {
        if (rawTagSourceIds == null) {
            throw NullPointerException("tagSourceIds null; cannot compose set request parameters.")
        }
        val json = JSONObject()
        val tagSourceIds = JSONArray()
        for (tagSourceId in rawTagSourceIds) {
            tagSourceIds.put(tagSourceId)
        }
        try {
            json.put("tagSourceId", tagSourceIds)
            json.put("appId", 495)
            json.put("platformId", 15)
            json.put("deviceId", token)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return json.toString()
    }

    /**
     * Body for UREG. tagSourceId is left out entirely when the list is null or empty, which is how
     * the callers below send a UREG without tags.
     */
    private fun buildTagBody(
        token: String?,
        tagSourceIds: List<String>?
    ): String {
        val json = JSONObject()
        try {
            if (tagSourceIds != null && !tagSourceIds.isEmpty()) {
                val jsonArrIds = JSONArray()
                for (tagSourceId in tagSourceIds) {
                    jsonArrIds.put(tagSourceId)
                }
                json.put("tagSourceId", jsonArrIds)
            }
            json.put("appId", 495)
            json.put("platformId", 15)
            json.put("deviceId", token)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return json.toString()
    }

    /**
     * Basic auth takes the form "user:password"; the part after the colon comes from
     * ConstantStrings.assembleString.
     */
    private fun buildAuthToken(): String {
        return "API_USER_PLACEHOLDER:" + ConstantStrings.assembleString()
    }

    /**
     * Returns null for a body equal to "OK" or one that is not JSON, where the JSONException is
     * caught. JSON without an "error" key gives an empty string through optString.
     */
    private fun parseErrorResponse(buffer: StringBuffer): String? {
        var error: String? = null

        // read the error object from the response unless it is a plain OK
        try {
            if ("OK" != buffer.toString()) {
                val jsonError = JSONObject(buffer.toString())
                error = jsonError.optString("error")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return error
    }


    /**
     * Splits a "#"-joined string and drops empty pieces, such as the one after a trailing "#",
     * along with tags already recorded as handled defaults. Example: "a#b#" with handled ["b"]
     * gives ["a"]. A null input gives an empty list.
     */
    private fun parseTagSourceIds(tagSourceIds: String?): List<String> {
        val resultList = ArrayList<String>()
        if (tagSourceIds != null) {
            val tagSourceArray = tagSourceIds.split("#")
            val handledDefaultPushTags =
                PushPreferences.getHandledDefaultPushTags()
            for (rawSourceId in tagSourceArray) {
                if (rawSourceId.length > 0 && !EntryMatcher.containsEntry(
                        rawSourceId,
                        handledDefaultPushTags
                    )
                ) {
                    resultList.add(rawSourceId)
                }
            }
        }
        return resultList
    }

    /**
     * reference keeps its order and comes first; tags from the others are appended in order, and
     * null lists are skipped. Example: reference [a,b] and other [b,c] give [a,b,c].
     */
    private fun mergeTagLists(
        reference: List<String>,
        vararg others: List<String>?
    ): List<String> {
        // this will be our return list - a copy of reference list
        val resultList = ArrayList<String>(reference)
        for (other in others) {
            if (other == null) continue
            for (tagSourceId in other) {
                // check whether reference list already contains the tagId - if not,
                // we add it
                if (!EntryMatcher.containsEntry(tagSourceId, reference)) {
                    resultList.add(tagSourceId)
                }
            }
        }
        return resultList
    }

    /**
     * A blocking call, synchronized so that only one request uses the shared connection fields at
     * a time. Every exception is caught and logged rather than rethrown. isSuccess is set as soon
     * as the status code arrives, so a later failure while reading the body still returns that
     * status-based value.
     */
    @Synchronized
    private fun sendRequest(
        requestType: RequestType,
        token: String?,
        tagSourceIds: List<String>? = null
    ): PushApiResult {
        var tagSourceIdsLog = ""
        if (tagSourceIds != null) {
            for (id in tagSourceIds) {
                tagSourceIdsLog += "$id#"
            }
        }
        Log.d(
            "FCM_LOGGING",
            "postRequestPushDeliveryApi: $requestType, $token, $tagSourceIdsLog"
        )
        if (PushPreferences.isPrefFlagEnabled()) {
            FeatureToggle.doNothing()
        }
        val result = PushApiResult(requestType)
        try {

            // open request to represent Android device for this push registration
            val urlSuffix = when (requestType) {
                RequestType.REG -> "reg"
                RequestType.UREG -> "ureg"
                RequestType.SET -> "set"
                RequestType.LIST -> "list"
            }
            // The suffix is appended directly to the resolved base URL, with no separator added
            // here.
            openConnection(UrlUtils.INSTANCE.toAbsoluteUrl(MainApplication.getInstance().getConfigProperty("push_api_url")) + urlSuffix)

            // set project specific push tag subscriptions
            val requestOS =
                BufferedOutputStream(connection!!.outputStream)
            val osw = OutputStreamWriter(requestOS)
            val writer = BufferedWriter(osw)

            // build request parameters
            val params = when (requestType) {
                // REG needs a non-null list; a null one throws here and ends in the catch below
                // with isSuccess false.
                RequestType.REG -> buildRegisterBody(token, tagSourceIds!!)
                RequestType.UREG -> buildTagBody(token, tagSourceIds)
                RequestType.SET -> buildSetBody(token, tagSourceIds)
                RequestType.LIST -> buildDeviceBody(token)
            }
            writer.write(params)
            // Flushing pushes the buffered body to the connection before responseCode, which
            // blocks until the server answers.
            writer.flush()
            val responseCode = connection!!.responseCode
            // Only 200 counts as success; 201 or 204, for example, give false.
            result.isSuccess = responseCode == HttpURLConnection.HTTP_OK
            val encoding = connection!!.contentEncoding
            // For 4xx and 5xx, getInputStream throws, so the body is read from the error stream
            // instead.
            responseStream = if (responseCode in 100..399) {
                connection!!.inputStream
            } else {
                connection!!.getErrorStream()
            }
            // This code set Accept-Encoding itself, so it decompresses the gzip body here rather
            // than relying on the connection.
            if ("gzip" == encoding) {
                Log.d(
                    "FCM_LOGGING",
                    "found gzip encoding: wrapping in GZIPInputStream."
                )
                responseStream = GZIPInputStream(responseStream as InputStream?)
            }
            val bis = BufferedInputStream(responseStream)
            val isr = InputStreamReader(bis)
            val br = BufferedReader(isr)
            val responseBuffer = StringBuffer()
            var line: String?
            while (br.readLine().also { line = it } != null) {
                responseBuffer.append(line).append("\n")
            }
            br.close()
            isr.close()
            // On failure the error is written both to Logcat and to Crashlytics. The breadcrumb
            // log carries the request body after trimToMaxLength.
            if (!result.isSuccess) {

                // read errors and print them in case registration failed
                val error: String? = parseErrorResponse(responseBuffer)
                Log.e(
                    "FCM_LOGGING",
                    (requestType.name + " failed: params = " + params
                        + ", error response == " + error + ", error code = " + responseCode)
                )
                FirebaseCrashlytics.getInstance().log(
                    "E/"
                        + requestType.name + "-params: " + StringUtils.INSTANCE.trimToMaxLength(
                        params
                    )
                )
                FirebaseCrashlytics.getInstance().recordException(
                    Error(
                        "push delivery "
                            + requestType.name + " request failed. error response == " + error
                            + " , error code = " + responseCode
                    )
                )
            }
            // Expects a JSON array of objects. Example: [{"sourceId":"a"},{"sourceId":"b"}] gives
            // "a#b#". Rows without sourceId are skipped. On a parse error the ids gathered so far
            // are still stored and isSuccess stays true.
            if (result.isSuccess && requestType === RequestType.LIST) {
                var responseTagSourceIds = ""
                try {
                    val response = responseBuffer.toString()
                    val jsonArray = JSONArray(response)
                    val jsonSize = jsonArray.length()
                    for (i in 0 until jsonSize) {
                        val jsonRow = jsonArray.getJSONObject(i)
                        if (jsonRow.has("sourceId")) {
                            responseTagSourceIds += jsonRow["sourceId"].toString() + "#"
                        }
                    }
                } catch (e: JSONException) {
                    Log.d("FCM_LOGGING", "list parsing error: " + e.message)
                    e.printStackTrace()
                }
                result.response = responseTagSourceIds
            }
        } catch (e: Exception) {
            Log.e(
                "FCM_LOGGING",
                "exception in postRequestPushDeliveryApi: $e"
            )
        } finally {
            // Runs on success, on failure and on exception, so the shared fields are always null
            // again afterwards.
            closeConnection()
        }
        return result
    }

    /**
     * Suspends until the device config reports push settings, then resumes once with the enabled
     * tag keys joined by PushSettingsFlattener. The listener clears the callback field before
     * resuming.
     */
    private suspend fun fetchDefaultTags(): String = suspendCancellableCoroutine { cont ->
        callback = object : PushSettingsListener {
            override fun onPushSettingsLoaded(settings: PushSettingsGroup?,
                pushActive: Boolean) {
                val concatenatedIds = PushSettingsFlattener.INSTANCE.joinEnabledTagKeys(settings)
                callback = null
                cont.resume(concatenatedIds)
            }
        }

        val weakCallback = WeakReference(callback)
        MainApplication.getInstance().getDeviceConfig().addListener(weakCallback)
    }

    /**
     * The enabled flag is set when there is at least one tag other than a lone "test_tag". For
     * example, [] and ["test_tag"] give false, while ["test_tag","x"] gives true. The tags are
     * stored with a trailing "#", so ["a","b"] becomes "a#b#".
     */
    private fun saveTagSubscriptions(newTags: List<String>) {
        PushPreferences.setC2dmEnabled(newTags.size > 1 || newTags.size == 1 && "test_tag" != newTags[0])

        var subscribedTags = ""
        for (tag in newTags) {
            subscribedTags += "$tag#"
        }
        PushPreferences.setSubscribedTags(subscribedTags)
    }

    /**
     * Shares the object's monitor with sendRequest, so an outside call waits for any request in
     * progress. An IOException while closing is only logged, and the fields are nulled in every
     * case.
     */
    @Synchronized
    fun closeConnection() {
        Log.d("FCM_LOGGING", "cleanupConnection")
        try {
            responseStream?.close()
            connection?.getErrorStream()?.close()
        } catch (e: IOException) {
            Log.d("FCM_LOGGING", "IOException cleaning up push api connections: $e")
        }
        responseStream = null
        connection = null
    }

    /**
     * Moves subscriptions from oldToken to newToken: a LIST (through the old token when there is
     * one), a SET on the new token, then a UREG on the old token. The result is the SET outcome;
     * the UREG outcome is only logged. The next token refresh is due 30 days later after a
     * successful SET or an empty list, and 30 minutes later after a failed SET.
     */
    suspend fun relocatePushTagSubscriptions(
        newToken: String,
        oldToken: String?
    ): Boolean {
        // The refresh result is not checked. newTags below is whatever refreshPushTagSubscriptions
        // stored, or the previously stored list after a failed LIST.
        if (StringUtils.isNullOrEmpty(oldToken)) {
            refreshPushTagSubscriptions(newToken)
        } else {
            refreshPushTagSubscriptions(oldToken)
        }
        val newTags = PushPreferences.getSubscribedTags()

        var tagSourceIdLog = ""
        for (id in newTags) {
            tagSourceIdLog += "$id#"
        }
        Log.d(
            "FCM_LOGGING",
            "relocatePushTagSubscriptions - setting tagSourceIds: $tagSourceIdLog"
        )
        var relocatedTagsSuccess = true

        // no subscribed tags to move to the new token
        if (newTags.isEmpty()) {
            // 30L * 24 * 60 * 60 * 1000 = 2,592,000,000 ms. The Long literal is needed because
            // this is more than Int.MAX_VALUE (2,147,483,647) and would overflow in Int
            // arithmetic.
            val requestDelay: Long = 30L * 24 * 60 * 60 * 1000
            PushPreferences.setFcmTokenRefreshTimestamp(
                System.currentTimeMillis() + requestDelay
            )
            return relocatedTagsSuccess
        }
        val setResult: PushApiResult
        setResult = withContext(Dispatchers.IO) {
            sendRequest(RequestType.SET, newToken, newTags)
        }
        relocatedTagsSuccess = setResult.isSuccess
        Log.d(
            "FCM_LOGGING",
            "relocatePushTagSubscriptions - outcome of tag set request: $relocatedTagsSuccess"
        )
        val requestDelay: Long =
            if (relocatedTagsSuccess) {
                saveTagSubscriptions(newTags)
                30L * 24 * 60 * 60 * 1000
            } else {
                // 30 * 60 * 1000 = 1,800,000 ms fits in an Int and is widened to Long.
                30 * 60 * 1000
            }
        // With the same token or no old token, there is no previous registration to remove.
        if (oldToken == newToken || StringUtils.isNullOrEmpty(oldToken)) {
            PushPreferences.setFcmTokenRefreshTimestamp(
                System.currentTimeMillis() + requestDelay
            )
            return relocatedTagsSuccess
        }
        // A null list makes buildTagBody leave tagSourceId out of the body.
        val uregResult: PushApiResult = withContext(Dispatchers.IO) {
          sendRequest(RequestType.UREG, oldToken, null)
        }
        Log.d(
            "FCM_LOGGING",
            "relocatePushTagSubscriptions - outcome of tag ureg request for previous token: " + uregResult.isSuccess
        )
        // The delay follows the SET outcome, whatever the UREG result.
        PushPreferences.setFcmTokenRefreshTimestamp(System.currentTimeMillis() + requestDelay)
        return relocatedTagsSuccess
    }

    /**
     * Overwrites the stored subscriptions with the LIST result only on success; on failure the
     * stored list is kept.
     */
    suspend fun refreshPushTagSubscriptions(token: String?): Boolean {
        Log.d(
            "FCM_LOGGING",
            "refreshPushTagSubscriptions - listing tags for token == $token"
        )
        var result: PushApiResult
        result = withContext(Dispatchers.IO) {
           sendRequest(RequestType.LIST, token, null)
        }
        Log.d(
            "FCM_LOGGING",
            "refreshPushTagSubscriptions - new hashSeparatedTags: " + result.response
        )
        // A successful LIST with an empty array stores "", which clears the stored subscriptions.
        if (result.isSuccess) {
            PushPreferences.setSubscribedTags(result.response)
        }
        return result.isSuccess
    }

    /**
     * Replaces the whole subscription set. A non-empty list is sent as SET; an empty one is sent
     * as UREG without tags and then stored as empty. On success the title toast appears only under
     * ALWAYS. On failure the message toast appears unless the policy is NEVER, and a null policy
     * counts as not NEVER.
     */
    suspend fun registerAbsolutePushTagsForDeviceToken(
        token: String?,
        newTagSourceIds: List<String>,
        errorPolicy: RegistrationPolicy?
    ): Boolean {
        val success: Boolean
        if (!newTagSourceIds.isEmpty()) {
            val result: PushApiResult =
                withContext(Dispatchers.IO) {
                    sendRequest(RequestType.SET, token, newTagSourceIds)
                }
            success = result.isSuccess
            Log.d(
                "FCM_LOGGING",
                "registerAbsolutePushTagsForDeviceToken - outcome of tag set request: " + result.isSuccess
            )
            if (result.isSuccess) {
                saveTagSubscriptions(newTagSourceIds)
                if (errorPolicy === RegistrationPolicy.ALWAYS) {
                   showErrorToast(result.errorTitleRes)
                }
            } else if (errorPolicy !== RegistrationPolicy.NEVER) {
               showErrorToast(result.errorMessageRes)
            }
        } else {
            val result: PushApiResult = withContext(Dispatchers.IO) {
              sendRequest(RequestType.UREG, token, null)
            }
            success = result.isSuccess
            Log.d(
                "FCM_LOGGING",
                "registerAbsolutePushTagsForDeviceToken - outcome of tag ureg request: " + result.isSuccess
            )
            if (result.isSuccess) {
                saveTagSubscriptions(emptyList())
                if (errorPolicy === RegistrationPolicy.ALWAYS) {
                   showErrorToast(result.errorTitleRes)
                }
            } else if (errorPolicy !== RegistrationPolicy.NEVER) {
               showErrorToast(result.errorMessageRes)
            }
        }
        return success
    }

    /**
     * Merges not-yet-handled default tags, the stored tags and pending onboarding tags, removes
     * the pending not-to-be-subscribed tags, and sends the result as one SET. On success it
     * records the defaults as handled, clears both pending lists and schedules the next update 6
     * hours ahead (21,600,000 ms). On failure the next update is 30 minutes ahead.
     */
    suspend fun registerDefaultPushTagsForDeviceToken(token: String?): Boolean {
        // Read before the refresh, because a successful refresh overwrites the stored tags.
        val emptyTagSubscriptions = PushPreferences.getSubscribedTags().isEmpty()
        val tokenRefreshSuccess = refreshPushTagSubscriptions(token)
        // Stops only when LIST failed and tags were already stored; with nothing stored, it goes
        // ahead even after a failed LIST.
        if (!tokenRefreshSuccess && !emptyTagSubscriptions) {
            return false
        }
        val pushTagSourceIdsJet = fetchDefaultTags()
        Log.d(
            "FCM_LOGGING",
            "registerDefaultPushTags - available default tags: $pushTagSourceIdsJet"
        )
        // Defaults recorded as handled by an earlier successful run are dropped here, so they are
        // not merged in again.
        val defaultTagList = parseTagSourceIds(pushTagSourceIdsJet)
        val onboardingTagList: List<String>? = PushPreferences.getPendingOnboardingTags()
        val currentTagList = PushPreferences.getSubscribedTags()
        // Example: defaults [a], current [b,a], onboarding [c] and remove [b] give merged [a,b,c]
        // and a final list of [a,c].
        val newTagList = mergeTagLists(
            defaultTagList,
            currentTagList,
            onboardingTagList
        )
        val removeTagList: List<String> =
            PushPreferences.getPendingNotToBeSubscribedTags()
        val finalTagList =
            subtractTags(newTagList, removeTagList)
        val result = sendRequest(RequestType.SET, token, finalTagList)
        Log.d(
            "FCM_LOGGING",
            "registerDefaultPushTags - outcome of merged tag set request: " + result.isSuccess
        )
        val setRetentionInMs: Long
        if (result.isSuccess) {
            setRetentionInMs = (6 * 60 * 60 * 1000).toLong()
            saveTagSubscriptions(finalTagList)
            PushPreferences.addHandledDefaultPushTags(defaultTagList)
            PushPreferences.setPendingOnboardingTags(emptyList())
            PushPreferences.setPendingNotToBeSubscribedTags(emptyList())
        } else {
            setRetentionInMs = (30 * 60 * 1000).toLong()
        }
        PushPreferences.setPushUpdateTimestamp(System.currentTimeMillis() + setRetentionInMs)
        return result.isSuccess
    }

    /**
     * Adds tags through REG, which sends only the new ones. On success the stored list becomes the
     * new tags followed by the previously stored ones not among them. An empty list returns true
     * without any request.
     */
    suspend fun registerRelativePushTagsForDeviceToken(
        token: String?,
        newTagSourceIds: List<String>,
        errorPolicy: RegistrationPolicy?
    ): Boolean {
        if (newTagSourceIds.isEmpty()) return true
        val success: Boolean
        val result: PushApiResult = withContext(Dispatchers.IO) {
            sendRequest(RequestType.REG, token, newTagSourceIds)
        }
        success = result.isSuccess
        if (result.isSuccess) {
            // Subscribing "test_tag" also sets the separate test-topic preference.
            if (newTagSourceIds.contains("test_tag")) {
                Log.d(
                    "FCM_LOGGING",
                    "Toggling test push tag on in SharedPref"
                )
                PushPreferences.setTestTopicSubscribed(true)
            }
            val subscribedTags = PushPreferences.getSubscribedTags()

            // merge current list of tags into the new tag list
            val mergedNewTags = mergeTagLists(newTagSourceIds, subscribedTags)
            saveTagSubscriptions(mergedNewTags)
            if (errorPolicy === RegistrationPolicy.ALWAYS) {
                showErrorToast(result.errorTitleRes)
            }
        } else if (errorPolicy !== RegistrationPolicy.NEVER) {
            showErrorToast(result.errorMessageRes)
        }
        Log.d(
            "FCM_LOGGING",
            "registerRelativePushTagsForDeviceToken - outcome of tag reg request: " + result.isSuccess
        )
        return success
    }

    /**
     * Removes only the given tags through UREG, and on success subtracts them from the stored
     * list. An empty list returns true without a request, because an empty UREG body would carry
     * no tagSourceId at all.
     */
    suspend fun unregisterRelativePushTagsForDeviceToken(
        token: String?,
        newTagSourceIds: List<String>,
        errorPolicy: RegistrationPolicy
    ): Boolean {
        if (newTagSourceIds.isEmpty()) return true
        val success: Boolean
        val result: PushApiResult = withContext(Dispatchers.IO) {
            sendRequest(RequestType.UREG, token, newTagSourceIds)
        }
        success = result.isSuccess
        if (result.isSuccess) {
            if (newTagSourceIds.contains("test_tag")) {
                Log.d(
                    "FCM_LOGGING",
                    "Toggling test push tag off in SharedPref"
                )
                PushPreferences.setTestTopicSubscribed(false)
            }
            val subscribedTags = PushPreferences.getSubscribedTags()

            // remove old tags from recent list of tags
            val subtractedTags = subtractTags(subscribedTags, newTagSourceIds)
            saveTagSubscriptions(subtractedTags)
            if (errorPolicy === RegistrationPolicy.ALWAYS) {
                showErrorToast(result.errorTitleRes)
            }
        } else if (errorPolicy !== RegistrationPolicy.NEVER) {
            showErrorToast(result.errorMessageRes)
        }
        Log.d(
            "FCM_LOGGING",
            "unregisterRelativePushTagsForDeviceToken - outcome of tag ureg request: " + result.isSuccess
        )
        return success
    }

    /**
     * Switches to the main dispatcher because toasts have to be shown on the main thread.
     */
    private suspend fun showErrorToast(resId: Int) {
        withContext(Dispatchers.Main) {
            ToastHelper.INSTANCE.showLongToast(
                MainApplication.getInstance(),
                resId
            )
        }
    }
}
