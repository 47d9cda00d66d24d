/*
 * Lets the user pick several entry values and stores them as one string joined by a fixed
 * separator. onPrepareDialogBuilder parses the stored string into checkedItems, the multi-choice
 * listener updates that array as boxes toggle, and onDialogClosed joins the checked values again
 * on a positive close. setEntries keeps the array as long as the entries.
 */
package de.tordevo.android.app.spon.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;

public class NightMultiSelectListPreference extends NightCustomFontListPreference {

    private boolean[] checkedItems = new boolean[this.getEntries().length];

    public NightMultiSelectListPreference(@NonNull final Context context) {
        this(context, null);
    }

    public NightMultiSelectListPreference(
            @NonNull final Context context,
            @Nullable final AttributeSet attrs
    ) {
        super(context, attrs);
    }

    /**
     * Listener target: records each toggle at index which, in the same array the builder was
     * given.
     */
    private void setItemChecked(
            @NonNull final DialogInterface dialog,
            final int which,
            final boolean isChecked
    ) {
        this.checkedItems[which] = isChecked;
    }

    /**
     * Returns null for null or empty input; otherwise "a" + separator + "b" gives {"a", "b"}. The
     * separator holds no regex metacharacters, so split matches it literally.
     */
    public static String[] splitValues(@Nullable final CharSequence value) {
        if (value != null && !"".contentEquals(value)) {
            return ((String) value).split("OV=I=XseparatorX=I=VO");
        }
        return null;
    }

    private void loadCheckedItems() {
        final CharSequence[] checkItems = this.getEntryValues();
        final String[] values = NightMultiSelectListPreference.splitValues(this.getValue());
        // Flags are cleared first so that entries unchecked since the last dialog do not stay set;
        // stored values that match no entry value are ignored.
        Arrays.fill(this.checkedItems, false);
        if (values != null) {
            for (final String value : values) {
                String currentValue = value.trim();
                for(int index = 0; index < checkItems.length; index++){
                    if(checkItems[index].equals(currentValue)){
                        this.checkedItems[index] = true;
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        CharSequence[] checkItems = this.getEntryValues();
        if(positiveResult && checkItems != null) {
            StringBuffer val = new StringBuffer();
            boolean itemChecked = false;

            for (int index = 0; index < checkItems.length; index++) {
                if (this.checkedItems[index]) {
                    val.append(checkItems[index]).append("OV=I=XseparatorX=I=VO");
                    itemChecked = true;
                }
            }

            // With nothing checked, the first entry value is stored, so the result is never empty.
            if (!itemChecked) {
                val.append(checkItems[0]).append("OV=I=XseparatorX=I=VO");
            }

            // The listener sees the buffer with its trailing separator, and only the stored value
            // has it removed: values {a, b, c} with 0 and 2 checked give a+sep+c+sep, stored as
            // a+sep+c.
            if (this.callChangeListener(val)) {
                String value = val.toString();
                if (!value.isEmpty()) {
                    value = value.substring(0, value.length() - "OV=I=XseparatorX=I=VO".length());
                }
                this.setValue(value);
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(@NonNull final AlertDialog.Builder builder) {
        final CharSequence[] entries = this.getEntries();
        final CharSequence[] entryValues = this.getEntryValues();
        if (entries == null || entryValues == null || entries.length != entryValues.length) {
            throw new IllegalStateException("ListPreference requires an entries array and an entryValues array which are both the same length");
        } else {
            this.loadCheckedItems();
            builder.setMultiChoiceItems(
                    entries,
                    this.checkedItems,
                    (dialog, which, isChecked) -> setItemChecked(dialog, which, isChecked)
            );
        }
    }

    @Override
    public void setEntries(@NonNull final CharSequence[] entries) {
        super.setEntries(entries);
        // Reallocates the flags to the new entry count so the indexes from the dialog and
        // onDialogClosed stay in range; earlier selections are dropped until loadCheckedItems runs
        // again.
        this.checkedItems = new boolean[entries.length];
    }

}
