/*
 * Posts Google Play purchases to the Plenigo add endpoint and returns the token the server sends
 * back. addPurchase builds the URL with or without an access token, opens a POST connection with
 * Basic auth and gzip headers, and writes a JSON body whose receipt is a Base64-encoded inner
 * JSON. It then reads the response, inflating gzip if needed, and parses "token" only on status
 * 200. The connection and response stream live in instance fields shared by openConnection,
 * addPurchase and closeStreams, so overlapping calls on one instance would overwrite each other's
 * fields. addPurchases runs addPurchase for each purchase in turn.
 */
package app.billing

import android.util.Base64
import android.util.Log
import app.session.PushPreferences
import app.util.FeatureToggle
import app.util.UrlUtils
import app.util2.AppInfo
import app.util2.StringUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import ui.feedback.EncodedStringDecoder
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.URL
import java.util.zip.GZIPInputStream
import java.net.HttpURLConnection

class PlenigoApiManager {

    companion object {

        private const val logTag = "In_App_Purchase_Logging"

        // user name for basic authentication
        private const val AUTH_DOMAIN = "YOUR_CLIENT_ID"

    }

    /**
     * Set by openConnection, read by addPurchase and reset by closeStreams, so it is non-null only
     * while a call is running.
     */
    private var connection: HttpURLConnection? = null
    private var responseStream: InputStream? = null

    /**
     * An IOException while closing is logged, not rethrown, and both fields are still nulled, so
     * the next call starts from empty state.
     */
    private fun closeStreams() {
        try {
            responseStream?.close()
            connection?.errorStream?.close()
        } catch (e: IOException) {
            Log.e(logTag, "Exception cleaning up streams and connections in PlenigoApiManager: $e")
        }
        responseStream = null
        connection = null
    }

    /**
     * Gives "<plenigoAddUrl>?domain=<plenigo_domain>", with the domain read from the string
     * resource.
     */
    private fun buildApiUrl(): String {
        val serverUrl = UrlUtils.INSTANCE.plenigoAddUrl
        return "$serverUrl?domain=${MainApplication.instance.getString(R.string.plenigo_domain)}"
    }

    /**
     * A null or empty token falls back to the domain-only URL; otherwise the token is put first,
     * right after "?".
     */
    private fun buildApiUrl(accessToken: String?): String {
        // if we have no access token, forward to method that builds url w/o access token:
        if (StringUtils.isNullOrEmpty(accessToken)) {
            return buildApiUrl()
        }

        val serverUrl = UrlUtils.INSTANCE.plenigoAddUrl
        return "$serverUrl?accesstoken=$accessToken&domain=${MainApplication.instance.getString(R.string.plenigo_domain)}"
    }

    /**
     * The body looks like {"type":"google","receipt":"<Base64 of {packageName, productId,
     * purchaseToken}>"}. On a JSONException the trace is printed and whatever mainJson holds so
     * far is returned, e.g. "{}" if the first put failed.
     */
    private fun composeRequestBody(purchaseInfo: PurchaseInfo): String {
        val ret = StringBuilder()
        val mainJson = JSONObject()
        val googleJson = JSONObject()

        Log.d(logTag, "composing purchase: " + purchaseInfo.orderId + " | " +
                purchaseInfo.productId + " | " + purchaseInfo.purchaseToken)
        try {
            // set required fields of google json
            googleJson.put("packageName", purchaseInfo.orderId)
            googleJson.put("productId", purchaseInfo.productId)
            googleJson.put("purchaseToken", purchaseInfo.purchaseToken)

            // build receipt
            val googleJsonString = googleJson.toString()
            val googleJsonBytes = googleJsonString.toByteArray()
            // NO_WRAP leaves out line breaks, so the receipt stays a single-line JSON string
            // value.
            val googleJsonBase64 = Base64.encodeToString(googleJsonBytes, Base64.NO_WRAP)

            // main json is composed of type & google json
            mainJson.put("type", "google")
            mainJson.put("receipt", googleJsonBase64)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        ret.append(mainJson.toString())

        return ret.toString()
    }

    /**
     * The result is "user:password" for Basic auth, with AUTH_DOMAIN as the user and the decoder
     * output as the password.
     */
    private fun getClientCredentials(): String {
        return "$AUTH_DOMAIN:${EncodedStringDecoder.instance.decode()}"
    }

    /**
     * This must run before addPurchase takes connection.outputStream, because it assigns the
     * connection field that addPurchase reads with !!.
     */
    private fun openConnection(api: String) {
        val url = URL(api)

        // connect
        connection = url.openConnection() as HttpURLConnection
        connection!!.let {
            // set request method
            it.requestMethod = "POST"

            // set timeout
            it.readTimeout = 120000
            // Both values are in milliseconds, so 120000 allows two minutes for connecting and two
            // minutes for each read.
            it.connectTimeout = 120000

            // add user-agent
            it.addRequestProperty("User-Agent", AppInfo.getUserAgent(MainApplication.instance))

            // accept gzipped content:
            it.addRequestProperty("Accept-Encoding", "gzip")

            // add custom header
            val credentials = getClientCredentials().toByteArray()
            val credentialsBase64 = Base64.encodeToString(credentials, Base64.NO_WRAP)
            // setRequestProperty replaces any earlier Authorization value, while the
            // addRequestProperty calls append.
            it.setRequestProperty("Authorization", "Basic $credentialsBase64")
            it.addRequestProperty("Content-Type", "application/json")

            // follow redirects
            it.instanceFollowRedirects = true

            // the request has a body (Android's connection allows it for POST without this flag)
            it.doOutput = true

            // connect
            it.connect()
        }
    }

    /**
     * Throws JSONException if the body is not JSON or has no "token". addPurchase catches it, so
     * its result stays "".
     */
    private fun parseToken(response: String): String {
        // build json from response
        val json = JSONObject(response)
        val token = json.getString("token")
        return token
    }

    /**
     * Runs on the IO dispatcher. The result is the token on status 200, and "" on any other status
     * or on any exception.
     */
    suspend fun addPurchase(purchaseInfo: PurchaseInfo, accessToken: String? = null) = withContext(Dispatchers.IO) {
        if (PushPreferences.isPrefFlagEnabled()) {
            FeatureToggle.doNothing()
        }

        // variable that holds the token, initially empty as if server didn't return code 200
        var ret = ""

        try {
            // build api url
            val api = buildApiUrl(accessToken)
            // substringBefore cuts the logged URL at "?accesstoken=", keeping the token out of the
            // log. When that marker is absent, the whole URL is logged.
            Log.d(logTag, "Adding purchase to plenigo" +
                    (if (StringUtils.isNullOrEmpty(accessToken)) " (w/o accessToken)" else " with accessToken") +
                        ", api == ${api.substringBefore("?accesstoken=")}, productId == ${purchaseInfo.productId}, " +
                        "packageName == ${purchaseInfo.orderId}, purchaseToken == ${purchaseInfo.purchaseToken}")

            // open connection
            openConnection(api)

            // open output stream
            val outputStream = connection!!.outputStream
            val bos = BufferedOutputStream(outputStream)
            val os = OutputStreamWriter(bos)
            val wr = BufferedWriter(os)

            // write request body
            val requestBody = composeRequestBody(purchaseInfo)
            wr.write(requestBody)
            wr.flush()

            // read response body
            val code: Int = connection!!.responseCode
            // Only exactly 200 counts as success. A 201 is read from inputStream but still yields
            // "".
            val status = code == 200
            // HttpURLConnection throws from inputStream on 4xx/5xx codes, so those bodies are read
            // from errorStream.
            responseStream = if (code in 100..399) {
                connection!!.inputStream
            } else {
                // errorStream may be null when the server sent no body. The !! below then throws,
                // and the catch leaves the token empty.
                connection!!.errorStream
            }

            // maybe need to unzip the response stream:
            if ("gzip" == connection!!.contentEncoding) {
                Log.d(logTag, "found gzip encoding: wrapping in GZIPInputStream.")
                responseStream = GZIPInputStream(responseStream!!)
            }

            val inputStream = responseStream!!
            val bis = BufferedInputStream(inputStream)
            val isr = InputStreamReader(bis)
            val br = BufferedReader(isr)

            val response = StringBuffer()
            var r: String?
            while (br.readLine().also { r = it } != null) {
                // Each line gets a trailing "\n". JSONObject tolerates this trailing whitespace
                // when parsing.
                response.append(r + "\n")
            }

            // Closing the reader closes the whole chain down to responseStream, which closeStreams
            // closes again later.
            br.close()
            isr.close()

            Log.d(logTag, "Response of adding purchase to Plenigo: $code, $response")

            // Both branches log the request body, shortened by trimToMaxLength, and record a
            // non-fatal Crashlytics event.
            if (status) {
                // success: parse token:
                ret = parseToken(response.toString())

                // report success to crashlytics:
                FirebaseCrashlytics.getInstance().log("E/Plenigo-add-API call-params: " + StringUtils.INSTANCE.trimToMaxLength(requestBody))
                FirebaseCrashlytics.getInstance().recordException(Throwable("Successfully added In-App-Purchase to Plenigo."))
            } else {
                FirebaseCrashlytics.getInstance().log("E/Plenigo-add-API call-params: " + StringUtils.INSTANCE.trimToMaxLength(requestBody))
                FirebaseCrashlytics.getInstance().recordException(java.lang.Exception("Received non-OK status code when trying to add In-App-Purchase to Plenigo: response == $response, code = $code"))
            }
        } catch (e: Exception) {
            // Catches every Exception, including IOException, JSONException and the
            // NullPointerException from !!, so ret keeps "".
            Log.e(logTag, "exception adding purchase to Plenigo via HttpsURLConnection: $e")
        } finally {
            Log.d(logTag, "cleaning up plenigo api manager...")

            // always clean up!
            closeStreams()
        }

        return@withContext ret
    }

    /**
     * Posts every purchase even after a failure and returns false if any returned token is empty.
     * An empty list returns true.
     */
    suspend fun addPurchases(purchases: List<PurchaseInfo>, accessToken: String?): Boolean {
        var ret = true

        for (purchase in purchases) {
            val token = withContext(Dispatchers.IO) { addPurchase(purchase, accessToken) }
            if (StringUtils.isNullOrEmpty(token)) {
                ret = false
            }
        }

        return ret
    }

}
