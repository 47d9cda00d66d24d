/*
 * Both request classes call decorate from getHeaders with a copy of their headers; it fills in
 * that same map and returns it.
 */
package app.requests

import app.network.RequestOption
import app.util2.AppInfo
import de.tordevo.android.app.spon.application.MainApplication

/**
 * Adds the headers that a request's options ask for.
 */
class RequestDecorator {
    fun decorate(headers: MutableMap<String, String>, options: List<RequestOption>): MutableMap<String, String> {
        if (RequestOption.ADD_USER_AGENT in options) {
            // This overwrites any User-Agent already set.
            headers["User-Agent"] = AppInfo.getUserAgent(MainApplication.instance)
        }
        return headers
    }
}
