/*
 * List preference styled for the night theme, in its settings row and in its dialog. onBindView
 * sets the row fonts and night colors and writes the colored, bold dialog title back with
 * setDialogTitle. getDialogTitle and getEntries wrap text in bold or regular spannable types and
 * return text that is already wrapped unchanged, so repeated binds do not nest the markup.
 * showDialog lets the framework build and show the dialog first, then sets its background and
 * styles its three buttons.
 */
package de.tordevo.android.app.spon.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.tordevo.android.app.spon.R;
import de.tordevo.android.app.spon.application.MainApplication;
import de.tordevo.android.app.spon.layout.BoldSpannableText;
import de.tordevo.android.app.spon.layout.RegularSpannableText;

import androidx.appcompat.content.res.AppCompatResources;

import app.util.DialogStyler;

import app.util2.FontUtils;

public class NightCustomFontListPreference extends ListPreference {

    public NightCustomFontListPreference(@NonNull final Context context) {
        super(context);
    }

    public NightCustomFontListPreference(
            @NonNull final Context context,
            @NonNull final AttributeSet attrs
    ) {
        super(context, attrs);
    }

    /**
     * Color resource used as the dialog window background through setBackgroundDrawableResource.
     */
    private int getBackgroundColorResId() {
        return R.color.nightMainContentBackgroundColor;
    }

    private int getSummaryColorResId() {
        return R.drawable.nightDefaultTextColor;
    }

    private int getTitleColorResId() {
        return R.drawable.nightDefaultCategoryTextColor;
    }

    /**
     * Color name read from a string resource and placed as the font color attribute in the HTML
     * title.
     */
    @NonNull
    private String getDialogTitleColorName() {
        return this.getContext().getResources().getString(R.string.dialogTitleColor);
    }

    @NonNull
    @Override
    public CharSequence getDialogTitle() {
        // Once onBindView has stored the wrapped title, super returns a BoldSpannableText, which
        // is returned as is rather than wrapped a second time.
        final CharSequence result = super.getDialogTitle();
        // Wir wollen doppeltes Setzen von Farbe vermeiden:
        if (result instanceof BoldSpannableText) {
            return result;
            }
        // The title is concatenated into HTML as its plain string, so any spans it carried are
        // replaced by the font color markup.
        return new BoldSpannableText(Html.fromHtml("<font color=" +
                this.getDialogTitleColorName() + ">" + result + "</font>"));
    }

    @NonNull
    @Override
    public CharSequence[] getEntries() {
        // Builds a new array on each call and leaves the arrays held by the superclass as they
        // are; entries that are already RegularSpannableText are reused.
        final CharSequence[] sourceEntries = super.getEntries();
        final CharSequence[] result = new CharSequence[sourceEntries.length];
        for (int index = 0; index < sourceEntries.length; index++) {
            // Wir wollen doppeltes Setzen von Farbe vermeiden:
            if (sourceEntries[index] instanceof RegularSpannableText) {
                result[index] = sourceEntries[index];
            } else {
                RegularSpannableText resultItem =
                        new RegularSpannableText(sourceEntries[index]);
                result[index] = resultItem;
            }
        }
        return result;
    }

    /**
     * Besides styling the row, this copies the styled title into the preference with
     * setDialogTitle so later dialogs show it; the check in getDialogTitle keeps this from
     * nesting.
     */
    @Override
    protected void onBindView(@NonNull final View view) {
        super.onBindView(view);

        final TextView titleTextView = view.findViewById(android.R.id.title);
        if (titleTextView != null) {
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            titleTextView.setTypeface(
                    FontUtils.loadTypeface(
                            MainApplication.getInstance().getApplicationContext(),
                            "fonts/National2-Regular.otf"
                    )
            );
            titleTextView.setTextColor(AppCompatResources.getColorStateList(
                    this.getContext(),
                    this.getTitleColorResId()
            ));
        }

        // Gestaltete Dialogüberschrift übernehmen
        this.setDialogTitle(this.getDialogTitle());

        final TextView summaryTextView = view.findViewById(android.R.id.summary);
        if (summaryTextView != null) {
            summaryTextView.setTypeface(
                    FontUtils.loadTypeface(
                            MainApplication.getInstance().getApplicationContext(),
                            "fonts/National2-Regular.otf"
                    )
            );
            summaryTextView.setTextColor(AppCompatResources.getColorStateList(
                    this.getContext(),
                    this.getSummaryColorResId()
            ));
        }
    }

    @Override
    protected void showDialog(@Nullable final Bundle state) {
        // Super creates and shows the dialog; before that getDialog has nothing to style and the
        // buttons do not exist yet.
        super.showDialog(state);

        final Dialog dialog = this.getDialog();
        // Background and button styling apply only when the framework built an AlertDialog.
        if (dialog instanceof AlertDialog) {
            final AlertDialog alertDialog = (AlertDialog) dialog;

            alertDialog.getWindow().setBackgroundDrawableResource(this.getBackgroundColorResId());

            DialogStyler.styleButtonWithOptions(
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE),
                    true,
                    true,
                    true
            );
            DialogStyler.styleButtonWithOptions(
                    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE),
                    true,
                    true,
                    true
            );
            DialogStyler.styleButtonWithOptions(
                    alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL),
                    true,
                    true,
                    true
            );
        }
    }

}
