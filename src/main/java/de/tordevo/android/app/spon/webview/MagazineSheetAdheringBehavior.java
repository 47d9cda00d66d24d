package de.tordevo.android.app.spon.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import de.tordevo.android.app.spon.R;

/**
 * Verhalten der Kopfleiste, das verschachteltes Scrollen ignoriert, wenn es von einem der
 * drei Magazin-Views ausgelöst wird. Alle übrigen Ereignisse gehen an die
 * {@code super}-Implementierung.
 */
@SuppressWarnings("unused")
public final class MagazineSheetAdheringBehavior extends AppBarLayout.Behavior {

    /**
     * Holds the result of the most recent onStartNestedScroll check and is overwritten on every
     * call.
     */
    private boolean targetExcluded;

    // Nicht entfernen: kompatibel mit View API
    public MagazineSheetAdheringBehavior() {
        // leer
    }

    // Nicht entfernen: kompatibel mit View API
    public MagazineSheetAdheringBehavior(
            @NonNull final Context context,
            @Nullable final AttributeSet attrs
    ) {
        // The two-argument constructor is the one CoordinatorLayout calls reflectively when this
        // behavior is named in layout XML.
        super(context, attrs);
    }

    /**
     * Schließt verschachteltes Scrollen aus, wenn {@code target} einer der drei Magazin-Views ist.
     *
     * @return
     * <ul>
     *     <li>{@code false}, wenn {@code target} ausgeschlossen ist</li>
     *     <li>sonst das Ergebnis von {@code super.onStartNestedScroll(...)}</li>
     * </ul>
     */
    @Override
    public boolean onStartNestedScroll(
            @NonNull final CoordinatorLayout coordinatorLayout,
            @NonNull final AppBarLayout child,
            @NonNull final View directTargetChild,
            @NonNull final View target,
            final int axes,
            final int type
    ) {
        // The match is by view id, so any view carrying one of these three ids is excluded,
        // wherever it sits in the hierarchy.
        this.targetExcluded = (target.getId() == R.id.magazine_byliner_view ||
                target.getId() == R.id.magazine_articles_view ||
                target.getId() == R.id.headlines_magazine_view);
        // For an excluded target the super implementation is never called and false is returned,
        // so the app bar does not take part in that nested scroll.
        return !this.targetExcluded && super.onStartNestedScroll(
                coordinatorLayout,
                child,
                directTargetChild,
                target,
                axes,
                type
        );
    }

}
