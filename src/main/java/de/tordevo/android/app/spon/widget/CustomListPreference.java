package de.tordevo.android.app.spon.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.widget.StyledListPreference;

/**
 * Übernimmt vor dem Aufbau des Dialogs die Einträge aus {@code getEntries()} neu.
 */
public class CustomListPreference extends StyledListPreference {

    // Nicht entfernen: kompatibel mit View API
    public CustomListPreference(
            @NonNull final Context context,
            @Nullable final AttributeSet attrs
    ) {
        super(context, attrs);
    }

    // Nicht entfernen: kompatibel mit View API
    public CustomListPreference(@NonNull final Context context) {
        this(context, null);
    }

    @Override
    protected void onPrepareDialogBuilder(@NonNull final AlertDialog.Builder builder) {
        // Runs before super, so the builder sees entries that have already passed through
        // getEntries() and been stored back with setEntries().
        this.setEntries(this.getEntries());
        super.onPrepareDialogBuilder(builder);
    }

}
