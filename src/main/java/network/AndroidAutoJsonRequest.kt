/*
 * Builds the car's JSON request headers from the constructor's flags when Volley sends the
 * request. ADD_USER_AGENT adds the value given to setUserAgent. ADD_DOMAIN_COOKIES adds the
 * cookies that the web view's CookieManager holds for the request URL. A setter called after the
 * request is sent has no effect on it.
 */
package network

import android.net.Uri
import android.webkit.CookieManager
import app.auto.url.UrlWrapper
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

/** What an [AndroidAutoJsonRequest] adds to its headers. */
enum class RequestFlag { ADD_USER_AGENT, ADD_DOMAIN_COOKIES }

/** The car's JSON request: the app's user agent and the web view's cookies of the URL's domain. */
class AndroidAutoJsonRequest(
    private val flags: Set<RequestFlag>,
    method: Int,
    url: String,
    body: JSONObject?,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener,
) : JsonObjectRequest(method, url, body, listener, errorListener) {
    private var urlWrapper: UrlWrapper? = null
    /**
     * Null until setUserAgent runs; while it is null, ADD_USER_AGENT adds no header.
     */
    private var userAgent: String? = null

    fun setUrlWrapper(urlWrapper: UrlWrapper) {
        this.urlWrapper = urlWrapper
    }

    fun setUserAgent(userAgent: String) {
        this.userAgent = userAgent
    }

    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        if (RequestFlag.ADD_USER_AGENT in flags) userAgent?.let { headers["User-Agent"] = it }
        if (RequestFlag.ADD_DOMAIN_COOKIES in flags) {
            val host = Uri.parse(url).host
            // A URL without a host, or a CookieManager call that throws, leaves cookies null, so
            // no Cookie header is added.
            val cookies = host?.let { runCatching { CookieManager.getInstance().getCookie(url) }.getOrNull() }
            if (!cookies.isNullOrEmpty()) headers["Cookie"] = cookies
        }
        return headers
    }
}
