package de.tordevo.android.app.spon.widget;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.tordevo.android.app.spon.R;
import de.tordevo.android.app.spon.application.MainApplication;

import app.util2.FontUtils;

/**
 * Category header with an 18dip bold title. Subclasses change only the title color, through
 * getTitleColorResId.
 */
public class HomeScreenWidgetPreferenceCategory extends PreferenceCategory {

    // Nicht entfernen: kompatibel mit View API
    public HomeScreenWidgetPreferenceCategory(
            @NonNull final Context context,
            @Nullable final AttributeSet attrs,
            final int defStyleAttr,
            final int defStyleRes
    ) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // Nicht entfernen: kompatibel mit View API
    public HomeScreenWidgetPreferenceCategory(
            @NonNull final Context context,
            @Nullable final AttributeSet attrs,
            final int defStyleAttr
    ) {
        super(context, attrs, defStyleAttr);
    }

    // Nicht entfernen: kompatibel mit View API
    public HomeScreenWidgetPreferenceCategory(
        @NonNull final Context context,
        @Nullable final AttributeSet attrs
    ) {
        super(context, attrs);
    }

    // Nicht entfernen: kompatibel mit View API
    public HomeScreenWidgetPreferenceCategory(@NonNull final Context context) {
        super(context);
    }

    /**
     * Despite its name, the value returned here goes straight into setTextColor. Overrides must
     * therefore return what ContextCompat.getColor gives for a color resource, not a raw resource id.
     */
    protected int getTitleColorResId() {
        return ContextCompat.getColor(
                this.getContext(),
                R.color.defaultCategoryTextColor
        );
    }

    @Override
    protected void onBindView(@NonNull final View view) {
        // Styling comes after super so the default binding does not overwrite it.
        super.onBindView(view);

        final TextView titleTextView = view.findViewById(android.R.id.title);
        if (titleTextView != null) {
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            titleTextView.setTypeface(FontUtils.loadTypeface(
                    MainApplication.getInstance().getApplicationContext(),
                    "fonts/National2-Bold.otf"
            ));
            titleTextView.setTextColor(getTitleColorResId());
        }
    }

}
