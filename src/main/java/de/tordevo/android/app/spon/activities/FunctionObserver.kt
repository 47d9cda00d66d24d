/*
 * Adapts a Kotlin function to a lifecycle Observer, passing every onChanged value, null included,
 * straight to that function.
 */
package de.tordevo.android.app.spon.activities

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class FunctionObserver<T>(function: (T?) -> Unit) :
    FunctionAdapter, Observer<T?> {
    override fun onChanged(t: T?) {
        return function.invoke(t)
    }

    override fun getFunctionDelegate(): Function<*> {
        return function
    }

    /**
     * Wrappers count as equal when both are FunctionAdapter observers with equal function
     * delegates, and hashCode uses the same delegate so equal wrappers hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Observer<*> && other is FunctionAdapter) {
            return getFunctionDelegate() == other.getFunctionDelegate()
        }
        return false
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }

    private val function: (T?) -> Unit

    init {
        this.function = function
    }
}
