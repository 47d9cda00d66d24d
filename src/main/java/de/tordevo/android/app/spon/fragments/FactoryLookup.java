/*
 * Supplies the host activity's default ViewModelProvider factory to NavigationFragment's
 * ViewModelLazy. It runs on first access, and requireActivity throws if the fragment is detached
 * at that point.
 */
package de.tordevo.android.app.spon.fragments;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class FactoryLookup extends Lambda implements Function0 {
    final Fragment fragment;

    public FactoryLookup(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override 
    public final ViewModelProvider.Factory invoke() {
        return this.fragment.requireActivity().getDefaultViewModelProviderFactory();
    }
}
