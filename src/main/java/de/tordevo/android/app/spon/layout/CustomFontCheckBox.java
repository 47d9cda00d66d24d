/*
 * Material checkbox that replaces its typeface with the regular National2 font right after
 * construction. The font is loaded through FontUtils with the application context. Only the
 * context-and-attributes constructor is declared, so it cannot be created from a context alone.
 */
package de.tordevo.android.app.spon.layout;

import com.google.android.material.checkbox.MaterialCheckBox;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util2.FontUtils;

import de.tordevo.android.app.spon.application.MainApplication;

/**
 * Checkbox which uses the National2 Regular font.
 */
public final class CustomFontCheckBox extends MaterialCheckBox {

    public CustomFontCheckBox(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        setTypeface(FontUtils.loadTypeface(
                MainApplication.Companion.getInstance().getApplicationContext(),
                "fonts/National2-Regular.otf"
        ));
    }
}
