/*
 * Night variant of the home-screen preference category: all four constructors pass straight
 * through, and only the title color hook is overridden, which the base onBindView applies after
 * setting the size and bold font.
 */
package de.tordevo.android.app.spon.widget;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.tordevo.android.app.spon.R;

public final class NightHomeScreenWidgetPreferenceCategory extends HomeScreenWidgetPreferenceCategory {

    public NightHomeScreenWidgetPreferenceCategory(
            @NonNull final Context context,
            @Nullable final AttributeSet attrs,
            final int defStyleAttr,
            final int defStyleRes
    ) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public NightHomeScreenWidgetPreferenceCategory(
            @NonNull final Context context,
            @Nullable final AttributeSet attrs,
            final int defStyleAttr
    ) {
        super(context, attrs, defStyleAttr);
    }

    public NightHomeScreenWidgetPreferenceCategory(
            @NonNull final Context context,
            @Nullable final AttributeSet attrs
    ) {
        super(context, attrs);
    }

    public NightHomeScreenWidgetPreferenceCategory(@NonNull final Context context) {
        super(context);
    }

    /**
     * Returns a resolved color value, not a resource id, because the base class hands it directly
     * to setTextColor; it is looked up against the current context on each bind.
     */
    @Override
    protected int getTitleColorResId() {
        return ContextCompat.getColor(
                this.getContext(),
                R.color.nightMainContentPrimaryTextColor
        );
    }

}
