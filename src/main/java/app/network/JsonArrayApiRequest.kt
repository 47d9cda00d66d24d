/*
 * Volley calls getHeaders when it sends the request, so the headers and the decorator must be set
 * before the request is queued. Without a decorator, the stored map is sent as it is.
 */
package app.network

import app.requests.RequestDecorator
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import org.json.JSONArray

/**
 * A JSON array request that sends the given headers, decorated as its options ask.
 */
class JsonArrayApiRequest(
    private val options: List<RequestOption>,
    method: Int,
    url: String?,
    body: JSONArray?,
    listener: Response.Listener<JSONArray>,
    errorListener: Response.ErrorListener?,
) : JsonArrayRequest(method, url, body, listener, errorListener) {
    private var decorator: RequestDecorator? = null
    private var headers: MutableMap<String, String> = HashMap()

    fun setDecorator(decorator: RequestDecorator) {
        this.decorator = decorator
    }

    fun setHeaders(headers: MutableMap<String, String>) {
        this.headers = headers
    }

    /**
     * The decorator gets a copy, so a User-Agent it adds never enters the map passed to
     * setHeaders, and repeated calls start from the same headers.
     */
    override fun getHeaders(): MutableMap<String, String> =
        decorator?.decorate(HashMap(headers), options) ?: headers
}
