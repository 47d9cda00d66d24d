/*
 * The queue is created lazily on the first getQueue call from the application context, so it holds
 * no activity; every later call returns that same queue.
 */
package app.network

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * The app's one Volley request queue.
 */
object RequestQueueProvider {
    private var queue: RequestQueue? = null

    /**
     * Synchronized so that two threads arriving together cannot create two queues.
     */
    @Synchronized
    fun getQueue(context: Context): RequestQueue =
        queue ?: Volley.newRequestQueue(context.applicationContext).also { queue = it }

    fun <T> addToQueue(request: Request<T>, context: Context) {
        getQueue(context).add(request)
    }
}
