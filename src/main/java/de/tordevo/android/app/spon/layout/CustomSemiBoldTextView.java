/*
 * TextView whose getFontPath hook returns the same font file as CustomRegularTextView. It can only
 * be constructed with a context and an attribute set, as during layout inflation.
 */
package de.tordevo.android.app.spon.layout;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.tordevo.android.commonlib.layout.CustomFontTextView;

/**
 * Semi-bold TextView; it is backed by the National2 Regular font file.
 */
public final class CustomSemiBoldTextView extends CustomFontTextView {

    public CustomSemiBoldTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getFontPath() {
        return "fonts/National2-Regular.otf";
    }
}
