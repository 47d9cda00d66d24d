/*
 * Wraps text in a CustomFontString that uses the regular National2 font. The context comes from
 * the application singleton, so callers pass only the text.
 */
package de.tordevo.android.app.spon.layout;

import de.tordevo.android.app.spon.application.MainApplication;
import de.tordevo.android.commonlib.layout.CustomFontString;

public final class RegularSpannableText extends CustomFontString {

    public RegularSpannableText(final CharSequence text) {
        super(text, MainApplication.Companion.getInstance().getApplicationContext());
    }

    @Override
    protected String getFontPath() {
        return "fonts/National2-Regular.otf";
    }
}
