/*
 * Passes each request to the queue that RequestQueueProvider keeps, so callers need only a
 * Context.
 */
package network

import android.content.Context
import app.network.RequestQueueProvider
import com.android.volley.Request

/** The app's one Volley queue. */
object RequestQueue {
    fun add(request: Request<*>, context: Context) {
        RequestQueueProvider.addToQueue(request, context)
    }
}
