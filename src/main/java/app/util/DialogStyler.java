/*
 * Applies the app's National2 fonts and colour pairs to buttons and to AlertDialog text views
 * through a singleton whose private helpers skip null views. styleDialog shows the dialog first,
 * then finds its message, title and button views and passes them to the same helpers the public
 * button methods use, so dialog buttons get the bold font but keep their default colours.
 */
package app.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.core.content.ContextCompat;
import app.util2.FontUtils;
import de.tordevo.android.app.spon.application.MainApplication;

public final class DialogStyler {

    public static final DialogStyler INSTANCE = new DialogStyler();

    private DialogStyler() {}

    public static final void styleButton(Button button, boolean selected, boolean fixMarginLeftLandscape) {
        styleButtonWithOptions(button, selected, fixMarginLeftLandscape, false);
    }

    /**
     * Every button gets the bold font; colours change only when selected is true, and
     * fixMarginLeftLandscape only resets letter spacing to zero.
     */
    public static final void styleButtonWithOptions(
            Button button,
            boolean selected,
            boolean fixMarginLeftLandscape,
            boolean swapColors
    ) {
        DialogStyler styler = INSTANCE;
        styler.applyBoldFont(button);
        if (selected) {
            styler.applyButtonColors(button, swapColors);
        }
        if (fixMarginLeftLandscape && button != null) {
            button.setLetterSpacing(0.0f);
        }
    }

    private final void applyBoldFont(TextView view) {
        if (view != null) {
            // Fonts are loaded with the application context from MainApplication, not with the
            // view's own context.
            Context appContext = MainApplication.Companion.getInstance().getApplicationContext();
            Typeface boldFont = FontUtils.loadTypeface(appContext, "fonts/National2-Bold.otf");
            view.setTypeface(boldFont);
        }
    }

    private final void applyButtonColors(Button button, boolean swapColors) {
        if (button != null) {
            // Each branch reads a text colour and a background colour resource from the button's
            // context; swapColors picks the other pair.
            if (swapColors) {
                int textColor = ContextCompat.getColor(button.getContext(), 2131100471);
                int backgroundColor = ContextCompat.getColor(button.getContext(), 2131100468);
                button.setTextColor(textColor);
                button.setBackgroundColor(backgroundColor);
            } else {
                int textColor = ContextCompat.getColor(button.getContext(), 2131100529);
                int backgroundColor = ContextCompat.getColor(button.getContext(), 2131100526);
                button.setTextColor(textColor);
                button.setBackgroundColor(backgroundColor);
            }
        }
    }

    private final void applyRegularFont(TextView view) {
        if (view != null) {
            Context appContext = MainApplication.Companion.getInstance().getApplicationContext();
            Typeface regularFont = FontUtils.loadTypeface(appContext, "fonts/National2-Regular.otf");
            view.setTypeface(regularFont);
        }
    }

    /**
     * Shows the dialog, then applies the app fonts to its title, message and buttons.
     */
    public final void styleDialog(AlertDialog alertDialog) {
        // The dialog must be shown before the lookups, since its content views are not created
        // until then and findViewById would return null.
        alertDialog.show();
        TextView messageView = (TextView) alertDialog.findViewById(android.R.id.message);
        applyRegularFont(messageView);
        MainApplication.Companion companion = MainApplication.Companion;
        // The title view is looked up by name in the app's package; getIdentifier returns 0 when
        // no such id exists, and the title is then left unstyled.
        int alertTitleId = companion.getInstance().getResources().getIdentifier("alertTitle", "id", companion.getInstance().getPackageName());
        if (alertTitleId > 0) {
            TextView titlePanel = (TextView) alertDialog.findViewById(alertTitleId);
            applyBoldFont(titlePanel);
        }
        // Positive, negative and neutral buttons in turn; with selected false only the bold font
        // is applied, and a button the dialog lacks comes back null, which the helpers skip.
        styleButtonWithOptions(alertDialog.getButton(-1), false, false, false);
        styleButtonWithOptions(alertDialog.getButton(-2), false, false, false);
        styleButtonWithOptions(alertDialog.getButton(-3), false, false, false);
    }
}
