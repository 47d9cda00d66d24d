/*
 * Button that sets its typeface to the bold National2 font right after construction. The font is
 * loaded through FontUtils with the application context, not the context passed in. The code-only
 * constructor and the XML-inflation constructor repeat the same call, so a change of font must be
 * made in both.
 */
package de.tordevo.android.app.spon.layout;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import app.util2.FontUtils;

import de.tordevo.android.app.spon.application.MainApplication;

/**
 * Button which uses the National2 Bold font.
 */
public final class CustomFontButton extends AppCompatButton {

    public CustomFontButton(@NonNull Context context) {
        super(context);

        setTypeface(FontUtils.loadTypeface(
                MainApplication.Companion.getInstance().getApplicationContext(),
                "fonts/National2-Bold.otf"
        ));
    }

    public CustomFontButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        setTypeface(FontUtils.loadTypeface(
                MainApplication.Companion.getInstance().getApplicationContext(),
                "fonts/National2-Bold.otf"
        ));
    }
}
