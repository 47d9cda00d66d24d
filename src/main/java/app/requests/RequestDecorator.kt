package app.requests

import app.network.RequestOption
import de.tordevo.android.app.spon.application.MainApplication

/**
 * Adds the headers that a request's options ask for.
 */
class RequestDecorator {
    fun decorate(headers: MutableMap<String, String>, options: List<RequestOption>): MutableMap<String, String> {
        if (RequestOption.ADD_USER_AGENT in options) {
            val app = MainApplication.instance
            headers["User-Agent"] = (System.getProperty("http.agent") ?: "Android") + " " + app.packageName + "/" + app.getVersionName()
        }
        return headers
    }
}
