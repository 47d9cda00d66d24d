/*
 * Base fragment for a top toolbar. It holds the toolbar, the logo/navigation button and a search
 * bar helper, and forwards their taps and search events to the activity as MainAction messages.
 * setupToolbar fills the view references, and later PageContext updates use them to set the logo
 * and to theme the toolbar, status bar colours and app bar elevation. Subclasses supply
 * configureToolbar and applyToolbarStyle. Until setupToolbar has run, or after onDestroyView
 * clears the references, the guarded updates do nothing.
 */
package de.tordevo.android.app.spon.fragments

import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import navigation.MainAction
import app.analytics.PreferenceKeys
import app.search.SearchBarListener
import app.util.AppNavRouter
import app.util.CustomizedSearchBar
import app.util.ThemeColorHelper
import app.util2.ImageUtils
import app.webview.PageContext
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication
import kotlinx.coroutines.launch

abstract class AbstractTopToolbarFragment :
    NavigationFragment(R.layout.fragment_top_navigation_thumbnail_logo),
    SearchBarListener {

    companion object {
        private const val TAG = "TopToolBarFragment"
    }

    /**
     * Set in setupToolbar and cleared in onDestroyView, so null means there is no toolbar view to
     * update.
     */
    private var toolbar: MaterialToolbar? = null
    /**
     * Looked up from the activity on first use and not cleared in onDestroyView, so it stays
     * across view recreation.
     */
    var appBarLayout: AppBarLayout? = null
    var toolbarContainer: View? = null

    private var searchBarHelper: CustomizedSearchBar? = null
    private var actionButton: ImageView? = null

    /** Observe and include results text on fragment-local basis in toolbar searchview. */
    override fun restoreState(bundle: Bundle) {
        super.restoreState(bundle)
        // The guard is needed because the dev-options lookup goes through requireView, which
        // throws when there is no view.
        if (view != null) updateDevOptionsMenuItem()

        val key = "webViewSearchResultsTextTopFragment"
        if (bundle.containsKey(key)) {
            val text = bundle.getString(key)
            Log.d(TAG, "$this receiving new search results String: $text")
            // Before setupToolbar runs, searchBarHelper is null and the results text is dropped.
            searchBarHelper?.setResultsText(text!!)
        }

        val key2 = "collapseSearchViewTopFragment"
        if (bundle.containsKey(key2)) {
            Log.d(TAG, "$this receiving 'hide search view'")
            // Only the presence of the key triggers the collapse; its value is never read.
            searchBarHelper?.collapse()
        }
    }

    /** Callback for observed pageContext processing. */
    override fun processPageContext(pageContext: PageContext) {
        super.processPageContext(pageContext)
        // The logo button is updated before toolbar theming; both read the same PageContext.
        updateActionButton(pageContext)
        updateToolbar(pageContext)
    }

    override fun getContentUrlArgKey(): String {
        return "contentUrlTopFragment"
    }

    override fun getResultKey(): String {
        return "resultKeyTopFragment"
    }

    fun getToolbar(): MaterialToolbar? {
        return this.toolbar
    }

    override fun onSearchQueryChanged(searchQuery: String) {
        // The query goes to the activity as FIND_MATCHES; this fragment does no matching itself.
        this.sendStringActionToActivity(MainAction.SEARCH_BAR_ACTION_FIND_MATCHES, searchQuery)
    }

    override fun onFindNextMatch() {
        this.sendActionToActivity(MainAction.SEARCH_BAR_ACTION_FIND_NEXT_MATCH)
    }

    override fun onFindPreviousMatch() {
        this.sendActionToActivity(MainAction.SEARCH_BAR_ACTION_FIND_PREVIOUS_MATCH)
    }

    override fun onClearMatches() {
        this.sendActionToActivity(MainAction.SEARCH_BAR_ACTION_CLEAR_MATCHES)
    }

    override fun onSearchVisibilityChanged(isVisible: Boolean) {
        // Search visibility lives in pageViewModel, not in this fragment.
        pageViewModel.setSearchVisible(isVisible)
    }

    override fun setupToolbar(view: View) {
        this.toolbar = view.findViewById(R.id.toolbar)
        // The menu must be inflated before updateDevOptionsMenuItem, which looks up
        // action_dev_options in this menu.
        this.toolbar!!.inflateMenu(R.menu.toolbar_menu)
        updateDevOptionsMenuItem()

        // Only the dev-options item is consumed; returning false for other items leaves them to
        // default handling.
        this.toolbar!!.setOnMenuItemClickListener { item: MenuItem? ->
        if ((item!!.itemId == R.id.action_dev_options)) {
            this.sendActionToActivity(MainAction.TAP_TOOL_BAR_ACTION, item.itemId)
            return@setOnMenuItemClickListener true
        }

        return@setOnMenuItemClickListener false
    }

        actionButton = toolbar!!.findViewById<ImageView?>(R.id.navigation_button)
        // The navigation button sends the same TAP_TOOL_BAR_ACTION as the dev-options item, told
        // apart only by the id passed along.
        actionButton!!.setOnClickListener { view1: View? ->
            this.sendActionToActivity(
                MainAction.TAP_TOOL_BAR_ACTION,
                R.id.navigation_button
            )
        }

        // The subclass hook runs after the listeners are attached and before the search view is
        // added to the menu.
        configureToolbar(toolbar!!)

        this.searchBarHelper = CustomizedSearchBar(this.requireContext(), this)
        val tv = TypedValue()
        requireActivity().getTheme()
            .resolveAttribute(android.R.attr.actionBarSize, tv, true)
        // Converts the theme's actionBarSize into pixels. For example, 56dp at density 3.0 gives
        // 168 px, which is passed as the search view height.
        val actionBarHeight: Int =
            TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
        searchBarHelper!!.setupSearchView(toolbar!!.getMenu(), actionBarHeight)
    }

    abstract fun configureToolbar(toolbar: MaterialToolbar)
    abstract fun applyToolbarStyle(toolbar: MaterialToolbar, statusBarIsLight: Boolean, pageContext: PageContext)

    private fun updateDevOptionsMenuItem() {
        // Read synchronously so the menu item is found before the coroutine starts; this throws if
        // the fragment has no view.
        val toolbarMenu: Menu = this.toolbarMenu
        val devOptions = toolbarMenu.findItem(R.id.action_dev_options)

        // Runs in the fragment's lifecycleScope, so the item updates asynchronously after the
        // stored flags are read.
        lifecycleScope.launch {
            val dataStoreManager =
                MainApplication.getInstance().dataStoreManager
            val keys = listOf(
                PreferenceKeys.PRIMARY_DEV_OPTIONS_ENABLED,
                PreferenceKeys.SECONDARY_DEV_OPTIONS_ENABLED
            )
            // The item is shown and enabled together when getAnyBoolean reports true for either
            // dev-options key, with false as the fallback.
            val isVisible = dataStoreManager.getAnyBoolean(keys, false, requireContext())
            // findItem returns null if the menu has no such item, and the safe calls then skip the
            // update.
            devOptions?.setVisible(isVisible)
            devOptions?.setEnabled(isVisible)
            Log.d(TAG, "$this updating dev options menu item in top fragment: $isVisible")
        }
    }

    private val toolbarMenu: Menu
        get() {
            // Looks up the toolbar from the current view on every access instead of using the
            // cached field.
            val toolbar = requireView().findViewById<MaterialToolbar>(R.id.toolbar)
            return toolbar.menu
        }

    private fun updateActionButton(pageContext: PageContext) {
        if (this.toolbar != null) {
            // Visibility is set only while the toolbar reference exists; the icon below is set
            // regardless.
            this.actionButton?.visibility = if (pageContext.isLogoEnabled) View.VISIBLE else View.GONE
        }

        if (pageContext.isLogoEnabled) {
            // Set thumbnail logo according to the page context.
            val iconResourceId =
                AppNavRouter.INSTANCE.getIconResource(pageContext.subDomain)
            ImageUtils.INSTANCE.setImageViewDrawable(
                requireView(),
                R.id.navigation_button,
                iconResourceId,
                MainApplication.getInstance()
            )
        }
    }

    private fun updateToolbar(pageContext: PageContext) {
        if (this.toolbar != null) {
            if (this.toolbarContainer == null) {
                this.toolbarContainer = requireActivity().findViewById(R.id.main_container)
            }

            // Takes the day and night variants of the status bar and toolbar colours. The returned
            // result drives the subclass style, the elevation and the search bar colours below.
            val result = ThemeColorHelper.INSTANCE.applyToolbarTheme(
                this.requireActivity(),
                this.toolbar!!,
                this.toolbarContainer!!,
                pageContext.statusBarColorDay,
                pageContext.statusBarColorNight,
                pageContext.topToolBarColorDay,
                pageContext.topToolBarColorNight
            )

            // The subclass receives isBrightToolbarBackground as its statusBarIsLight argument.
            applyToolbarStyle(toolbar!!, result.isBrightToolbarBackground, pageContext)

            //Switch off elevation if a custom-colored toolbar is being displayed
            if (this.appBarLayout == null) {
                this.appBarLayout = requireActivity().findViewById(R.id.appbar)
            }
            // A custom-coloured toolbar gets zero elevation; otherwise the default action bar
            // elevation is restored, so switching pages resets it.
            if (result.hasCustomColoredToolbar) {
                appBarLayout?.setElevation(0f)
            } else {
                appBarLayout?.setElevation(requireActivity().resources.getDimension(R.dimen.action_bar_default_elevation))
            }

            searchBarHelper?.applyToolbarColors(result);
        }
    }

    override fun onDestroyView() {
        // View-bound references are cleared before super so later guarded updates do nothing.
        this.searchBarHelper = null
        this.toolbar = null
        this.actionButton = null
        super.onDestroyView()
    }
}
