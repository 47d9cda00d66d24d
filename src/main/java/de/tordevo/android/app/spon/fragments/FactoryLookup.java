package de.tordevo.android.app.spon.fragments;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.N_2;

import p6.a_2;

import q6.n_2;

/**
 * Supplies the factory from the same activity, resolved on each invoke, so the fragment must be
 * attached.
 */
public final class FactoryLookup extends n_2 implements a_2 {
    final Fragment fragment;

    public FactoryLookup(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override // p6.a_2
    public final N_2.b_2 invoke() {
        return this.fragment.M1().l1();
    }
}
