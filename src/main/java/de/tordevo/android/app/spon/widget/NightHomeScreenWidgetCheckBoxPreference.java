/*
 * Night variant of the home-screen checkbox preference: it changes only the two color hooks, and
 * the base onBindView applies them with the same fonts and sizes.
 */
package de.tordevo.android.app.spon.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.tordevo.android.app.spon.R;

public final class NightHomeScreenWidgetCheckBoxPreference extends HomeScreenWidgetCheckBoxPreference {

    public NightHomeScreenWidgetCheckBoxPreference(
            @NonNull final Context context,
            @Nullable final AttributeSet attrs
    ) {
        super(context, attrs);
    }

    public NightHomeScreenWidgetCheckBoxPreference(@NonNull final Context context) {
        super(context);
    }

    /**
     * Night ids replace the defaults; the base class resolves both through
     * AppCompatResources.getColorStateList.
     */
    @Override
    protected int getSummaryColorResId() {
        return R.drawable.nightDefaultTextColor;
    }

    @Override
    protected int getAccentColorResId() {
        return R.drawable.nightDefaultCategoryTextColor;
    }

}
