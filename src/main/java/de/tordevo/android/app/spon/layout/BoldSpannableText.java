/*
 * Wraps text in a CustomFontString that uses the bold National2 font. The context comes from the
 * application singleton, so callers pass only the text.
 */
package de.tordevo.android.app.spon.layout;

import de.tordevo.android.app.spon.application.MainApplication;
import de.tordevo.android.commonlib.layout.CustomFontString;

public class BoldSpannableText extends CustomFontString {

    public BoldSpannableText(final CharSequence text) {
        super(text, MainApplication.getInstance().getApplicationContext());
    }

    @Override
    protected String getFontPath() {
        return "fonts/National2-Bold.otf";
    }
}
