/*
 * TextView that gives CustomFontTextView the narrow bold National2 font path through its
 * getFontPath hook. Only the context-and-attributes constructor is declared, so it is created
 * through layout inflation.
 */
package de.tordevo.android.app.spon.layout;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.tordevo.android.commonlib.layout.CustomFontTextView;

/**
 * TextView which uses the National2 Narrow Bold font.
 */
public final class CustomExtraBoldTextView extends CustomFontTextView {

    public CustomExtraBoldTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getFontPath() {
        return "fonts/National2Narrow-Bold.otf";
    }
}
