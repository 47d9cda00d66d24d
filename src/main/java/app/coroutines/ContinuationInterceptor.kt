/*
 * Defines an element that wraps and releases continuations and is looked up by its companion key.
 * Lookup and removal go through helpers that also accept AbstractKey keys. Such a key matches when
 * isSubKey accepts the interceptor's key and tryCast returns a non-null value.
 */
package app.coroutines

import kotlin.coroutines.Continuation

interface ContinuationInterceptor : CoroutineContext.Element {

    /**
     * The companion object is the key itself. Comparisons such as ContinuationInterceptor == key,
     * and CoroutineContext's plus logic, refer to this object.
     */
    companion object InterceptorKey : CoroutineContext.Key<ContinuationInterceptor>

    object InterceptorHelpers {

        /**
         * Returns the tryCast result for a matching AbstractKey, this interceptor for the plain
         * companion key, and null for any other key.
         */
        fun getElement(
            interceptor: ContinuationInterceptor,
            key: CoroutineContext.Key<*>
        ): CoroutineContext.Element? {
            return if (key is AbstractKey<*, *>) {
                if (key.isSubKey(interceptor.key)) {
                    key.tryCast(interceptor) as? CoroutineContext.Element
                }
                else {
                    null
                }
            }
            else {
                if (ContinuationInterceptor == key) {
                    interceptor
                }
                else {
                    null
                }
            }
        }

        /**
         * Mirrors getElement: returns EmptyContext when the key matches. Otherwise it returns the
         * same interceptor instance, so callers' identity checks see that nothing changed.
         */
        fun minusKeyElement(
            interceptor: ContinuationInterceptor,
            key: CoroutineContext.Key<*>
        ): CoroutineContext {
            return if (key is AbstractKey<*, *>) {
                if (key.isSubKey(interceptor.key) && key.tryCast(interceptor) != null) {
                    EmptyContext
                }
                else {
                    interceptor
                }
            }
            else {
                if (ContinuationInterceptor == key) {
                    EmptyContext
                }
                else {
                    interceptor
                }
            }
        }
    }

    /**
     * The unchecked cast holds because getElement returns non-null only for a key that matched
     * this interceptor.
     */
    @Suppress("UNCHECKED_CAST")
    operator override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? =
        InterceptorHelpers.getElement(this, key) as E?

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext =
        InterceptorHelpers.minusKeyElement(this, key)

    fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T>

    fun releaseInterceptedContinuation(continuation: Continuation<*>)
}
