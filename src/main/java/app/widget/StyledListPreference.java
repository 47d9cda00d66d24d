/*
 * List preference that restyles its row text and its selection dialog. The dialog title and each
 * entry are wrapped in an HTML font tag with the theme color and turned into spans, while values
 * already of those span types pass through, so repeated calls don't wrap twice. onBindView sets
 * the row fonts and colors and stores the styled title; showDialog styles the window and its three
 * buttons once the dialog exists.
 */
package app.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.tordevo.android.app.spon.R;
import de.tordevo.android.app.spon.application.MainApplication;
import de.tordevo.android.app.spon.layout.BoldSpannableText;
import de.tordevo.android.app.spon.layout.RegularSpannableText;

import app.util.DialogStyler;
import app.util2.FontUtils;

public abstract class StyledListPreference extends ListPreference {
    public StyledListPreference(Context context, AttributeSet attrs) {
        super(context, (AttributeSet)attrs);
    }

    private int getDialogBackgroundRes() {
        return R.drawable.preference_dialog_background_selector;
    }

    private String getFontColorHex() {
        String fontColor = getContext().getResources().getString(R.color.theme_op_one);

        return fontColor;
    }

    private int getSummaryColorRes() {
        return R.color.settings_item_summary;
    }

    private int getTitleColorRes() {
        return R.color.settings_item_title;
    }

    /**
     * onBindView stores this result with setDialogTitle, so later calls get a BoldSpannableText
     * from the superclass and return it unchanged. The title text is not escaped, so markup in it
     * is interpreted.
     */
    public CharSequence getDialogTitle() {
        CharSequence superTitle = super.getDialogTitle();
        if (superTitle instanceof BoldSpannableText) {
            return superTitle;
        }
        String htmlSuperTitle = "<font color=" + this.getFontColorHex() + ">" + superTitle + "</font>";
        return new BoldSpannableText(Html.fromHtml((String) htmlSuperTitle));
    }

    /**
     * Builds a new array on every call; entries must be set, since their length is read.
     */
    public CharSequence[] getEntries() {
        CharSequence[] superEntries = super.getEntries();
        CharSequence[] exEntries = new CharSequence[superEntries.length];
        for(int index = 0; index < superEntries.length; ++index) {
            CharSequence entry = superEntries[index];
            if(entry instanceof RegularSpannableText) {
                exEntries[index] = entry;
                continue;
            }
            String htmlEntry = "<font color=" + this.getFontColorHex() + ">" + superEntries[index] + "</font>";
            exEntries[index] = new RegularSpannableText(Html.fromHtml((String) htmlEntry));
        }
        return exEntries;
    }

    protected void onBindView(View view) {
        super.onBindView(view);

        TextView title = (TextView)view.findViewById(android.R.id.title);
        if(title != null) {
            // Unit 1 is density-independent pixels, so the title is 18 dp.
            title.setTextSize(1, 18.0f);
            title.setTypeface(FontUtils.loadTypeface(MainApplication.getInstance().getApplicationContext(), "fonts/National2-Regular.otf"));
            title.setTextColor(androidx.appcompat.content.res.AppCompatResources.getColorStateList(this.getContext(), this.getTitleColorRes()));
        }

        this.setDialogTitle(this.getDialogTitle());

        TextView summary = (TextView)view.findViewById(android.R.id.summary);
        if(summary != null) {
            summary.setTypeface(FontUtils.loadTypeface(MainApplication.getInstance().getApplicationContext(), "fonts/National2-Regular.otf"));
            summary.setTextColor(androidx.appcompat.content.res.AppCompatResources.getColorStateList(this.getContext(), this.getSummaryColorRes()));
        }
    }

    protected void showDialog(Bundle state) {
        // The superclass creates and shows the dialog, so getDialog returns it only after this
        // call.
        super.showDialog(state);
        Dialog dialog = this.getDialog();
        if(dialog instanceof AlertDialog) {
            ((AlertDialog)dialog).getWindow().setBackgroundDrawableResource(this.getDialogBackgroundRes());
            // Codes -1, -2 and -3 are the positive, negative and neutral buttons, and all three
            // get the same styling.
            Button buttonPositive = ((AlertDialog)dialog).getButton(-1);
            DialogStyler.styleButton(buttonPositive, true, true);
            Button buttonNegative = ((AlertDialog)dialog).getButton(-2);
            DialogStyler.styleButton(buttonNegative, true, true);
            Button buttonNeutral = ((AlertDialog)dialog).getButton(-3);
            DialogStyler.styleButton(buttonNeutral, true, true);
        }
    }
}
