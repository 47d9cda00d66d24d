package app.retry

import com.android.volley.DefaultRetryPolicy

/**
 * Volley's retry policy: the timeout per try, how often to retry and the timeout's growth.
 */
class RequestRetryPolicy(timeoutMs: Int, maxRetries: Int, backoffMultiplier: Float) :
    DefaultRetryPolicy(timeoutMs, maxRetries, backoffMultiplier)
