/*
 * Stores several context elements as a left-leaning chain, where each node pairs one element with
 * everything added before it, and the innermost left is a single element. Lookup, removal and
 * equality walk the chain from the newest element leftward. Fold runs the other way and visits the
 * oldest element first.
 */
package app.coroutines

import java.io.Serializable

internal class CombinedContext(
    private val left: CoroutineContext,
    private val element: CoroutineContext.Element
) : CoroutineContext, Serializable {

    /**
     * Starts at 2 for this node's element and its left side, then adds one for each further nested
     * node. For example, ((a, b), c) gives 2, then 3 once left (a, b) is found to be combined, and
     * stops at a.
     */
    private fun size(): Int {
        var size = 2
        var cur = this.left

        while (true) {
            val combined = when (cur) {
                is CombinedContext -> cur
                else -> {
                    return size
                }
            }

            size += 1

            cur = combined.left
        }
    }

    /**
     * A key maps to at most one element here, so the element counts as present only when looking
     * up its key returns an equal element.
     */
    private fun containsElement(element: CoroutineContext.Element): Boolean {
        return get(element.key) == element
    }

    /**
     * Walks the other chain and checks that each of its elements is in this context. The final
     * left, which is not a CombinedContext, is checked as a single element.
     */
    private fun containsAll(context: CombinedContext): Boolean {
        var cur = context

        while (containsElement(cur.element)) {
            val next = cur.left

            when (next) {
                !is CombinedContext -> {
                    return containsElement(next as CoroutineContext.Element)
                }
            }

            cur = next
        }

        return false
    }

    private fun appendElement(acc: String, element: CoroutineContext.Element): String {
        return if (acc.isEmpty()) {
            element.toString()
        }
        else {
            "$acc, $element"
        }
    }

    /**
     * The left side folds first, so operation sees the oldest elements first and this node's
     * element last.
     */
    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R {
        return operation(left.fold(initial, operation), element)
    }

    /**
     * Checks the newest element first and returns the first match. At the innermost non-combined
     * context it hands over to that context's own get.
     */
    operator override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        var cur = this

        while (true) {
            val get = cur.element[key]

            if (get != null) {
                return get
            }

            val left = cur.left

            when (left) {
                !is CombinedContext -> {
                    return left[key]
                }
            }

            cur = left
        }
    }

    /**
     * Equality ignores order: equal sizes, plus every element of this found in other, means both
     * hold the same elements.
     */
    override fun equals(other: Any?): Boolean {
        return this === other || (other is CombinedContext &&
                other.size() == size() &&
                other.containsAll(this))
    }

    /**
     * Applied recursively, this sums the hashes of all elements, so the hash is also independent
     * of order, matching equals.
     */
    override fun hashCode(): Int {
        return left.hashCode() + element.hashCode()
    }

    /**
     * If this node's element matches, it is dropped and left is returned. Otherwise the identity
     * checks return this unchanged when nothing was removed, and unwrap to the bare element when
     * the left side became empty.
     */
    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        return if (element[key] != null) {
            left
        }
        else {
            val newLeft = left.minusKey(key)

            when {
                newLeft === left -> this
                newLeft === EmptyContext -> element
                else -> CombinedContext(newLeft, element)
            }
        }
    }

    /**
     * appendElement puts ", " before every element except the first, giving for example "[a, b]".
     */
    override fun toString(): String {
        return "[${fold("", ::appendElement)}]"
    }
}
