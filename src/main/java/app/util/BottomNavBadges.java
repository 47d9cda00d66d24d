package app.util;

import android.content.res.Resources;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import I2.BadgeDrawable;

public final class BottomNavBadges {

    public static final BottomNavBadges INSTANCE = new BottomNavBadges();

    private BottomNavBadges() {
    }

    public final void hideBadge(BottomNavigationView bottomNavigationView, int menuItemId) {
        // getBadge returns null when the item has no badge, so hiding never creates one.
        BadgeDrawable badge = bottomNavigationView.getBadge(menuItemId);
        if (badge != null) {
            badge.V(false);
        }
    }

    public final void showBadge(BottomNavigationView bottomNavigationView, int menuItemId, Resources resources) {
        // Creates the badge on first use. Later calls reuse it and apply the same resources again.
        BadgeDrawable badge = bottomNavigationView.getOrCreateBadge(menuItemId);
        badge.P((int) resources.getDimension(2131165286));
        badge.S((int) resources.getDimension(2131165287));
        badge.O(O2.a_2.d(bottomNavigationView, 2130968820));
        badge.V(true);
    }
}
