/*
 * Adapts a Function1 into a LiveData Observer so NavigationFragment can pass lambdas to observe;
 * each value given to onChanged goes straight to the wrapped function.
 */
package de.tordevo.android.app.spon.fragments;

import androidx.lifecycle.Observer;

import kotlin.Function;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.internal.Intrinsics;

final class FunctionObserver implements Observer, FunctionAdapter {
    private final Function1 function;

    FunctionObserver(Function1 function) {
        Intrinsics.checkNotNullParameter(function, "function");
        this.function = function;
    }

    @Override // androidx.lifecycle.Observer, kotlin.jvm.internal.FunctionAdapter
    public final Function getFunctionDelegate() {
        return this.function;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object value) {
        this.function.invoke(value);
    }

    @Override
    public final boolean equals(Object other) {
        if ((other instanceof Observer) && (other instanceof FunctionAdapter)) {
            return Intrinsics.areEqual(getFunctionDelegate(), ((FunctionAdapter) other).getFunctionDelegate());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return getFunctionDelegate().hashCode();
    }
}
