/*
 * Defines a keyed set of elements that supports lookup, folding, removal by key and combining with
 * plus. A single Element is itself a context with one entry. Plus folds the right-hand elements
 * into the left context, replaces elements that share a key, and builds CombinedContext chains
 * that keep any ContinuationInterceptor outermost.
 */
package app.coroutines

interface CoroutineContext {

    interface Element : CoroutineContext {

        val key: Key<*>

        companion object ElementHelpers {

            @Suppress("UNCHECKED_CAST")
            fun <E : Element> getIfKeyMatches(
                element: Element,
                key: Key<E>
            ): E? {
                // Keys are compared with ==, so an element matches only a key equal to its own.
                return if (element.key == key) {
                    element as E
                }
                else {
                    null
                }
            }

            // A lone element folds by applying operation exactly once.
            fun <R> fold2(
                element: Element,
                initial: R,
                operation: (R, Element) -> R
            ): R {
                return operation(initial, element)
            }

            // Returns EmptyContext when the key matches, which CombinedContext.minusKey relies on
            // to unwrap a chain.
            fun minusKeyIfMatches(
                element: Element,
                key: Key<*>
            ): CoroutineContext {
                return if (element.key == key) {
                    EmptyContext
                }
                else {
                    element
                }
            }

            fun plusContext(element: Element, context: CoroutineContext): CoroutineContext {
                return CoroutineContext.ContextHelpers.plusContexts(element, context)
            }
        }

        operator override fun <E : Element> get(key: Key<E>): E? = getIfKeyMatches(this, key)

        override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
            fold2(this, initial, operation)

        override fun minusKey(key: Key<*>): CoroutineContext = minusKeyIfMatches(this, key)

        override fun plus(context: CoroutineContext): CoroutineContext = plusContext(this, context)
    }

    interface Key<E : Element>

    operator fun <E : Element> get(key: Key<E>): E?

    fun <R> fold(initial: R, operation: (R, Element) -> R): R

    fun minusKey(key: Key<*>): CoroutineContext

    /**
     * Elements inherit this through plusContext, so both kinds of context share one merging path.
     */
    operator fun plus(context: CoroutineContext): CoroutineContext =
        ContextHelpers.plusContexts(this, context)

    object ContextHelpers {

        private fun addElement(acc: CoroutineContext, element: Element): CoroutineContext {
            val minusKey = acc.minusKey(element.key)

            if (minusKey === EmptyContext) {
                return element
            }
            else {
                val interceptor = minusKey[ContinuationInterceptor]

                if (interceptor == null) {
                    return CombinedContext(minusKey, element)
                }
                else {
                    val left = minusKey.minusKey(ContinuationInterceptor)

                    if (left === EmptyContext) {
                        return CombinedContext(element, interceptor)
                    }
                    else {
                        return CombinedContext(CombinedContext(left, element), interceptor)
                    }
                }
            }
        }

        // An empty right side returns left untouched. Otherwise each element of context is folded
        // in, oldest first, so a later element with a duplicate key wins.
        fun plusContexts(left: CoroutineContext, context: CoroutineContext): CoroutineContext {
            return if (context === EmptyContext) {
                left
            }
            else {
                context.fold(left, ::addElement)
            }
        }
    }
}
