/*
 * Shows or hides the badge on one bottom-navigation menu item.
 */
package app.util;

import android.content.res.Resources;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.google.android.material.badge.BadgeDrawable;

public final class BottomNavBadges {

    public static final BottomNavBadges INSTANCE = new BottomNavBadges();

    private BottomNavBadges() {
    }

    public final void hideBadge(BottomNavigationView bottomNavigationView, int menuItemId) {
        BadgeDrawable badge = bottomNavigationView.getBadge(menuItemId);
        if (badge != null) {
            badge.setVisible(false);
        }
    }

    /**
     * Creates the badge if it is missing, sets its offsets from two dimension resources and its
     * color from a theme attribute, then shows it. hideBadge never creates a badge.
     */
    public final void showBadge(BottomNavigationView bottomNavigationView, int menuItemId, Resources resources) {
        BadgeDrawable badge = bottomNavigationView.getOrCreateBadge(menuItemId);
        badge.setHorizontalOffset((int) resources.getDimension(2131165286));
        badge.setVerticalOffset((int) resources.getDimension(2131165287));
        badge.setBackgroundColor(com.google.android.material.color.MaterialColors.getColor(bottomNavigationView, 2130968820));
        badge.setVisible(true);
    }
}
