package de.tordevo.android.app.spon.snackbar;

import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.material.snackbar.BaseTransientBottomBar;

/**
 * Diese Klasse verbietet das Wegwischen der Meldungen.
 */
public final class NoSwipeBehavior extends BaseTransientBottomBar.Behavior {

    /**
     * Verbietet grundsätzlich das Wegwischen der Meldungen.
     *
     * @param child die Darstellung der Meldung
     * @return immer {@code false}, um das Wegwischen zu verbieten
     */
    @Override
    public boolean canSwipeDismissView(@NonNull final View child) {
        // Returning false for every child turns the swipe-to-dismiss gesture off, whatever state
        // the view is in.
        return false;
    }

}
