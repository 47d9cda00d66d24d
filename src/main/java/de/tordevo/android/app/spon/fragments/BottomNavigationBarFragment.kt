/*
 * Fragment for the bottom navigation bar. Item taps go to the activity as
 * SELECT_BOTTOM_NAVIGATION_ITEM. The checked item comes from an index in the arguments or in
 * restored state. For each menu item with a mapped key, it collects stored preferences through
 * MappedFlow and BadgeCollector to toggle that item's badge.
 */
package de.tordevo.android.app.spon.fragments

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.lifecycleScope
import navigation.MainAction
import app.util.BottomPrintMapper
import com.google.android.material.bottomnavigation.BottomNavigationView
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication
import kotlinx.coroutines.launch

class BottomNavigationBarFragment : AbstractBottomNavigationFragment(R.layout.fragment_bottom_navigation_bar) {

    companion object {
        internal const val TAG = "BottomNavBarFragment"

        /**
         * Gives BadgeCollector access to the private view field; it returns null before
         * setupToolbar or the badge lookup has set it.
         */
        @JvmStatic
        fun getBottomNavigationView(fragment: BottomNavigationBarFragment): BottomNavigationView? {
            return fragment.bottomNavigationView
        }
    }

    private var bottomNavigationView: BottomNavigationView? = null

    override fun getContentUrlArgKey(): String {
        return "contentUrlBottomFragment"
    }

    override fun getResultKey(): String? {
        return "resultKeyBottomFragment"
    }

    override fun setupToolbar(view: View) {
        this.bottomNavigationView = view.findViewById<BottomNavigationView?>(R.id.bottom_navigation_bar)
        // findViewById matches the view's own id first, so this returns the same bar as the field.
        val bottomNavBarView = bottomNavigationView!!.findViewById<BottomNavigationView>(R.id.bottom_navigation_bar)
        bottomNavBarView?.setOnItemSelectedListener { item: MenuItem? ->
        Log.d(TAG, "bottom nav item pressed: " + item!!.itemId)
        this.sendActionToActivity(
            MainAction.SELECT_BOTTOM_NAVIGATION_ITEM, item.itemId
        )
        // Returning true lets the tapped item display as selected.
        true
    }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getInt falls back to 0 if the argument is absent, selecting the first item.
        val selectedIndex = requireArguments().getInt("activeNavIndexBottomFragment")
        selectNavItemByIndex(selectedIndex)
        observeBadges()
    }

    override fun restoreState(bundle: Bundle) {
        super.restoreState(bundle)
        if (bundle.containsKey("activeNavIndexBottomFragment")) {
            val selectedIndex = bundle.getInt("activeNavIndexBottomFragment")
            selectNavItemByIndex(selectedIndex)
        }
    }

    private fun selectNavItemByIndex(selectedIndex: Int) {
        val bottomNavigationBar = requireView().findViewById<BottomNavigationView>(R.id.bottom_navigation_bar)
        val menu = bottomNavigationBar.getMenu()
        Log.d(TAG, "selectBottomNavItemByIndex: $selectedIndex")
        // getItem throws for an index outside the menu's item range.
        menu.getItem(selectedIndex).setChecked(true)
    }

    private fun observeBadges() {
        if (bottomNavigationView == null) {
            bottomNavigationView = requireView().findViewById<BottomNavigationView>(R.id.bottom_navigation_bar)
        }

        val menu = bottomNavigationView!!.menu
        val size = menu.size()

        for (i in 0..<size) {
            val item = menu.getItem(i)
            val id = item.itemId
            // Items that have no mapped key get no badge collector.
            val key = BottomPrintMapper.INSTANCE.fromMenuItemId(id)

            if (key != null) {
                // Collection runs in the view lifecycle's scope and stops when the view is
                // destroyed.
                viewLifecycleOwner.lifecycleScope.launch {
                    // Each keyed item gets its own coroutine and its own preferences flow, mapped
                    // to badge-key sets.
                    val preferencesFlow = MappedFlow(
                        MainApplication.getInstance().dataStoreManager.observePreferences(requireContext())
                    )

                    val mapCollector = BadgeCollector(key, this@BottomNavigationBarFragment, item)

                    // Suspends for as long as the preferences flow emits, updating the badge on
                    // every emission.
                    preferencesFlow.collect(mapCollector)
                }
            }
        }
    }
}
