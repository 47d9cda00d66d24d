/*
 * Keeps a multi-select list as one string. onPrepareDialogBuilder splits the stored value into
 * checkedItems and hands that array to a multi-choice list, whose clicks update it; onDialogClosed
 * joins the checked entry values back in entry order and stores them if the change listener
 * agrees. checkedItems is shared between the two calls, so closing relies on a prepare for the
 * same entries.
 */
package de.tordevo.android.app.spon.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Day-theme twin of {@link NightMultiSelectListPreference}: a multi-select list whose selection is
 * stored as the chosen entry values joined by "OV=I=XseparatorX=I=VO".
 */
public class MultiSelectListPreference extends CustomListPreference {

    private static final String SEPARATOR = "OV=I=XseparatorX=I=VO";

    /** One flag per entry, filled from the stored value each time the dialog opens. */
    private boolean[] checkedItems = new boolean[0];

    public MultiSelectListPreference(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiSelectListPreference(@NonNull final Context context) {
        this(context, null);
    }

    @Override
    protected void onPrepareDialogBuilder(@NonNull final AlertDialog.Builder builder) {
        final CharSequence[] entries = this.getEntries();
        final CharSequence[] entryValues = this.getEntryValues();
        // Entries and values are read by the same index: entry i is shown, and value i is stored.
        if (entries == null || entryValues == null || entries.length != entryValues.length) {
            throw new IllegalStateException("ListPreference requires an entries array and an entryValues array which are both the same length");
        }
        this.checkedItems = new boolean[entryValues.length];
        // A null split leaves every item unchecked.
        final String[] values = NightMultiSelectListPreference.splitValues(this.getValue());
        if (values != null) {
            for (final String value : values) {
                for (int index = 0; index < entryValues.length; index++) {
                    // Parts are trimmed before matching, and a part that matches no entry value is
                    // skipped; stored "a", separator, "c" with values a, b, c checks indices 0 and
                    // 2.
                    if (entryValues[index].equals(value.trim())) {
                        this.checkedItems[index] = true;
                        break;
                    }
                }
            }
        }
        // The listener writes into the same array the dialog shows, so the toggles are still there
        // when onDialogClosed reads it.
        builder.setMultiChoiceItems(entries, this.checkedItems, (dialog, which, isChecked) -> this.checkedItems[which] = isChecked);
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        final CharSequence[] entryValues = this.getEntryValues();
        if (!positiveResult || entryValues == null) {
            return;
        }
        final StringBuilder value = new StringBuilder();
        // Bounded by both lengths, as the entry values may differ from those the dialog was
        // prepared with.
        for (int index = 0; index < entryValues.length && index < this.checkedItems.length; index++) {
            if (this.checkedItems[index]) {
                // The separator goes before every part but the first: indices 0 and 2 checked give
                // "a", separator, "c".
                value.append(value.length() > 0 ? SEPARATOR : "").append(entryValues[index]);
            }
        }
        // As in the night variant, a confirmed dialog never stores an empty selection.
        if (value.length() == 0) {
            value.append(entryValues[0]);
        }
        // When the change listener returns false, the stored value stays as it was.
        if (this.callChangeListener(value.toString())) {
            this.setValue(value.toString());
        }
    }
}
