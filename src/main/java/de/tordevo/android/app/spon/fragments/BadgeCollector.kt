/*
 * Collects sets of badge keys for one bottom-navigation item. On each emission it shows that
 * item's badge if the set contains the item's key, and hides it otherwise.
 */
package de.tordevo.android.app.spon.fragments

import android.util.Log
import android.view.MenuItem
import app.util.BottomNavBadges
import app.util2.StringUtils
import kotlinx.coroutines.flow.FlowCollector

class BadgeCollector(val key:String, val fragment: BottomNavigationBarFragment, val item: MenuItem): FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        this.handleBadgeKeys(value)
    }

    private fun handleBadgeKeys(keys: Set<String?>?) {
        Log.d(
            BottomNavigationBarFragment.TAG,
            "collecting bottom navigation badge keys: $keys"
        )

        // Each emission is checked on its own, so a key removed from the set hides the badge on
        // the next emit.
        if (StringUtils.INSTANCE.containsString(keys, key)) {
            // The !! requires the fragment's bottom navigation view to be set while collection
            // runs.
            BottomNavBadges.INSTANCE.showBadge(
                BottomNavigationBarFragment.getBottomNavigationView(fragment)!!,
                item.itemId,
                fragment.getResources()
            )
        } else {
            BottomNavBadges.INSTANCE.hideBadge(
                BottomNavigationBarFragment.getBottomNavigationView(fragment)!!,
                item.itemId
            )
        }
    }
}
