package de.tordevo.android.app.spon.fragments;

import androidx.lifecycle.w_2;

import d6.c_2;

import p6.l_2;

import q6.h_2;
import q6.m_2;

/**
 * Wraps a function as an observer. Equality and hash come from the wrapped function, so two
 * wrappers of the same function are equal.
 */
final class FunctionObserver implements w_2, h_2 {
    private final l_2 function;

    FunctionObserver(l_2 function) {
        m_2.e(function, "function");
        this.function = function;
    }

    @Override // androidx.lifecycle.w_2, q6.h_2
    public final c_2 a() {
        return this.function;
    }

    @Override // androidx.lifecycle.w_2
    public final void b(Object value) {
        this.function.invoke(value);
    }

    @Override
    public final boolean equals(Object other) {
        // Equal only to objects that are both observer and function holder.
        if ((other instanceof w_2) && (other instanceof h_2)) {
            return m_2.a(a(), ((h_2) other).a());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return a().hashCode();
    }
}
