/*
 * TextView that gives CustomFontTextView the bold National2 font path through its getFontPath
 * hook. Only the context-and-attributes constructor is declared, which is the one layout inflation
 * uses.
 */
package de.tordevo.android.app.spon.layout;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.tordevo.android.commonlib.layout.CustomFontTextView;

/**
 * TextView which uses the National2 Bold font.
 */
public final class CustomBoldTextView extends CustomFontTextView {

    public CustomBoldTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getFontPath() {
        return "fonts/National2-Bold.otf";
    }
}
