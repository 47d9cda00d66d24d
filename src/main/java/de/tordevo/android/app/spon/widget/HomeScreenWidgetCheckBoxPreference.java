/*
 * Checkbox preference for the home-screen widget settings that restyles its row every time it is
 * bound. The title gets 18 dip, the regular font and the accent color, the checkbox gets the
 * accent tint, and the summary gets the regular font and the summary color. Both colors come from
 * protected hooks that onBindView reads on each bind, so a subclass changes the palette by
 * overriding only those hooks, as the night variant does.
 */
package de.tordevo.android.app.spon.widget;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.tordevo.android.app.spon.R;
import de.tordevo.android.app.spon.application.MainApplication;

import androidx.appcompat.content.res.AppCompatResources;

import app.util2.FontUtils;

public class HomeScreenWidgetCheckBoxPreference extends CheckBoxPreference {

    // Nicht entfernen: kompatibel mit View API
    public HomeScreenWidgetCheckBoxPreference(
            @NonNull final Context context,
            @Nullable final AttributeSet attrs
    ) {
        super(context, attrs);
    }

    // Nicht entfernen: kompatibel mit View API
    public HomeScreenWidgetCheckBoxPreference(@NonNull final Context context) {
        // Passes a null attribute set so both constructors end in the same super call.
        this(context, null);
    }

    /**
     * Hook for subclasses. The returned id is passed to AppCompatResources.getColorStateList
     * together with the context.
     */
    protected int getSummaryColorResId() {
        return R.drawable.defaultTextColor;
    }

    /**
     * Read twice per bind, for the title text color and for the checkbox tint, so the id must
     * resolve through AppCompatResources.getColorStateList.
     */
    protected int getAccentColorResId() {
        return R.drawable.defaultCategoryTextColor;
    }

    @Override
    protected void onBindView(@NonNull final View view) {
        // Super binds the text and checked state first; styling afterwards keeps that binding from
        // overwriting the fonts and colors.
        super.onBindView(view);

        final TextView titleTextView = view.findViewById(android.R.id.title);
        // Each view is looked up by its framework id and skipped when the row layout lacks it, so
        // a layout without a summary or checkbox still binds.
        if (titleTextView != null) {
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            titleTextView.setTextColor(AppCompatResources.getColorStateList(
                    this.getContext(),
                    this.getAccentColorResId()
            ));
            titleTextView.setTypeface(
                    FontUtils.loadTypeface(
                            MainApplication.getInstance().getApplicationContext(),
                            "fonts/National2-Regular.otf"
                    )
            );
        }

        final CompoundButton checkbox = (CheckBox) view.findViewById(android.R.id.checkbox);
        if (checkbox != null) {
            checkbox.setButtonTintList(AppCompatResources.getColorStateList(
                    this.getContext(),
                    this.getAccentColorResId()
            ));
        }

        final TextView summaryTextView = view.findViewById(android.R.id.summary);
        if (summaryTextView != null) {
            summaryTextView.setTypeface(
                    FontUtils.loadTypeface(
                            MainApplication.getInstance().getApplicationContext(),
                            "fonts/National2-Regular.otf"
                    )
            );
            summaryTextView.setTextColor(AppCompatResources.getColorStateList(
                    this.getContext(),
                    this.getSummaryColorResId()
            ));
        }
    }
}
