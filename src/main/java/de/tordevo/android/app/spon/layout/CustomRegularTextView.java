/*
 * TextView that gives CustomFontTextView the regular National2 font path through its getFontPath
 * hook. Unlike the other font TextViews here, it also has a context-only constructor, so it can be
 * created from code.
 */
package de.tordevo.android.app.spon.layout;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.tordevo.android.commonlib.layout.CustomFontTextView;

/**
 * TextView which uses the National2 Regular font.
 */
public final class CustomRegularTextView extends CustomFontTextView {

    public CustomRegularTextView(@NonNull Context context) {
        super(context);
    }

    public CustomRegularTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getFontPath() {
        return "fonts/National2-Regular.otf";
    }
}
