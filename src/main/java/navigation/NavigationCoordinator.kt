package navigation

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.util.EdgeToEdgeHelper
import app.util.PageType
import app.util.UrlUtils
import app.webview.WebPageViewModel
import app.webview.WebViewInstance
import androidx.lifecycle.ViewModelProvider
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.fragments.BottomNavigationBarFragment
import de.tordevo.android.app.spon.fragments.BottomToolBarFragment
import de.tordevo.android.app.spon.fragments.CustomerManagementTopToolBarFragment
import de.tordevo.android.app.spon.fragments.TopToolBarFragment
import host.MainScreenHost

/**
 * Puts the toolbar and tab fragments into the activity's bars (R.id.topNavBar, R.id.bottomNavBar)
 * for the page shown, tells them about new pages through their result keys, and hands their
 * actions ("nav_fragment_result") to the activity.
 */
class NavigationCoordinator {

    fun register(activity: AppCompatActivity) {
        activity.supportFragmentManager.setFragmentResultListener(RESULT_KEY, activity) { _, bundle ->
            @Suppress("DEPRECATION")
            val action = bundle.getSerializable("nav_fragment_action") as MainAction
            (activity as MainScreenHost).onFragmentAction(
                action,
                bundle.getInt("nav_fragment_action_payload"),
                bundle.getString("nav_fragment_action_payload_string"),
                bundle.getString("url_from_fragment")
            )
        }
    }

    fun unregister(activity: AppCompatActivity) {
        activity.supportFragmentManager.clearFragmentResultListener(RESULT_KEY)
    }

    /**
     * The top bar is the customer-management one on account pages; the bottom bar is the tab bar on
     * the five top-level web views and the back/forward toolbar elsewhere. A bar of the right kind
     * stays and gets the new url; otherwise it is replaced.
     */
    fun update(
        activity: AppCompatActivity,
        contentUrl: String,
        webViewInstance: WebViewInstance,
        isBackNavigation: Boolean,
        edgeToEdgeHelper: EdgeToEdgeHelper
    ) {
        val fm = activity.supportFragmentManager
        val isAccountPage = UrlUtils.INSTANCE.classifyUrl(contentUrl, false) == PageType.ACCOUNT
        val topClass = if (isAccountPage) CustomerManagementTopToolBarFragment::class.java else TopToolBarFragment::class.java
        val bottomClass = if (webViewInstance.isTopLevel) BottomNavigationBarFragment::class.java else BottomToolBarFragment::class.java
        val transaction = fm.beginTransaction()
        var changed = false
        val top = fm.findFragmentById(R.id.topNavBar)
        if (top == null || top.javaClass != topClass) {
            transaction.replace(R.id.topNavBar, topClass, Bundle().apply { putString(TOP_URL_KEY, contentUrl) })
            changed = true
        } else {
            fm.setFragmentResult(TOP_RESULT_KEY, Bundle().apply { putString(TOP_URL_KEY, contentUrl) })
        }
        val bottomArgs = Bundle().apply {
            putString(BOTTOM_URL_KEY, contentUrl)
            putBoolean(SLIDING_KEY, false)
            if (webViewInstance.isTopLevel) putInt(ACTIVE_INDEX_KEY, webViewInstance.number - 1)
        }
        val bottom = fm.findFragmentById(R.id.bottomNavBar)
        if (bottom == null || bottom.javaClass != bottomClass) {
            transaction.replace(R.id.bottomNavBar, bottomClass, bottomArgs)
            changed = true
        } else {
            fm.setFragmentResult(BOTTOM_RESULT_KEY, bottomArgs)
        }
        if (changed) transaction.commitNow()
        edgeToEdgeHelper.applyNavigationFragmentStyles(activity, TopNavFragmentType.TOP_NAV_FRAGMENT, BottomNavFragmentType.BOTTOM_NAV_FRAGMENT)
    }

    /** Collapses the toolbar's find-in-page bar. */
    fun hideSearchBar(activity: AppCompatActivity) {
        activity.supportFragmentManager.setFragmentResult(TOP_RESULT_KEY, Bundle().apply { putBoolean(COLLAPSE_KEY, true) })
    }

    /** The find-in-page count ("2/5") for the toolbar. */
    fun showSearchResult(activity: AppCompatActivity, searchResult: String) {
        activity.supportFragmentManager.setFragmentResult(TOP_RESULT_KEY, Bundle().apply { putString(SEARCH_RESULT_KEY, searchResult) })
    }

    fun onSearchBarClosed(activity: AppCompatActivity) {
        ViewModelProvider(activity)[WebPageViewModel::class.java].setSearchVisible(false)
    }

    /** The bottom bar slides with the page only when scrolling is on. */
    fun setScrollEnabled(activity: AppCompatActivity, enabled: Boolean) {
        activity.supportFragmentManager.setFragmentResult(BOTTOM_RESULT_KEY, Bundle().apply { putBoolean(SLIDING_KEY, enabled) })
    }

    /** Removes both bars; the next update puts them in again. */
    fun reset(activity: AppCompatActivity) {
        val fm = activity.supportFragmentManager
        val transaction = fm.beginTransaction()
        listOfNotNull(fm.findFragmentById(R.id.topNavBar), fm.findFragmentById(R.id.bottomNavBar))
            .forEach { fragment: Fragment -> transaction.remove(fragment) }
        transaction.commitNow()
    }

    companion object {
        const val RESULT_KEY = "nav_fragment_result"
        private const val TOP_RESULT_KEY = "resultKeyTopFragment"
        private const val BOTTOM_RESULT_KEY = "resultKeyBottomFragment"
        private const val TOP_URL_KEY = "contentUrlTopFragment"
        private const val BOTTOM_URL_KEY = "contentUrlBottomFragment"
        private const val SLIDING_KEY = "isSlatedForSlidingBottomFragment"
        private const val ACTIVE_INDEX_KEY = "activeNavIndexBottomFragment"
        private const val SEARCH_RESULT_KEY = "webViewSearchResultsTextTopFragment"
        private const val COLLAPSE_KEY = "collapseSearchViewTopFragment"
    }
}
