package app.coroutines

/**
 * A key for a subtype [E] of the elements that [baseKey] identifies: it matches [baseKey] and
 * itself, and casts an element with [safeCast].
 */
abstract class AbstractKey<B : CoroutineContext.Element, E : B>(
    baseKey: CoroutineContext.Key<B>,
    private val safeCast: (element: CoroutineContext.Element) -> E?,
) : CoroutineContext.Key<E> {
    private val topmostKey: CoroutineContext.Key<*> = if (baseKey is AbstractKey<*, *>) baseKey.topmostKey else baseKey

    fun tryCast(element: CoroutineContext.Element): E? = safeCast(element)

    fun isSubKey(key: CoroutineContext.Key<*>): Boolean = key === this || topmostKey === key
}
