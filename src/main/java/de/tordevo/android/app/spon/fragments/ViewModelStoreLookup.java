package de.tordevo.android.app.spon.fragments;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Q_2;

import p6.a_2;

import q6.m_2;
import q6.n_2;

/**
 * Supplies the host activity's view model store, so view models are shared by all of its
 * fragments. Resolved on each invoke, so it needs an attached fragment.
 */
public final class ViewModelStoreLookup extends n_2 implements a_2 {
    final Fragment fragment;

    public ViewModelStoreLookup(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override // p6.a_2
    public final Q_2 invoke() {
        Q_2 viewModelStore = this.fragment.M1().U();
        m_2.d(viewModelStore, "requireActivity().viewModelStore");
        return viewModelStore;
    }
}
