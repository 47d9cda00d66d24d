package de.tordevo.android.app.spon.mainscreen

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.util.ActivityButtonBinder
import app.util.AppNavRouter
import app.util.EdgeToEdgeHelper
import app.webview.MultiWebViewController
import app.webview.WebViewInstance
import de.tordevo.android.app.spon.R
import host.LinkActivity
import host.MainScreenHost
import host.ProgressActivity
import host.WebScreenHost
import navigation.MainAction
import navigation.NavigationCoordinator
import purchase.ActionHost
import purchase.ShareHost

/**
 * A host for the main screen's own classes while MainContentActivity is out of the build: the
 * main layout, MultiWebViewController and NavigationCoordinator joined as MainContentActivity joins
 * them. It records what the web layer asks of its host.
 */
class MainScreenTestHost : AppCompatActivity(), WebScreenHost, MainScreenHost, ShareHost, ActionHost,
    LinkActivity, ProgressActivity {
    val controller = MultiWebViewController()
    private val coordinator = NavigationCoordinator()
    val actions = mutableListOf<String>()
    val shared = mutableListOf<Pair<*, *>>()
    var noConnectionShown = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.MainScreenTheme)
        super.onCreate(savedInstanceState)
        coordinator.register(this)
        setContentView(R.layout.activity_main_content)
        ActivityButtonBinder.INSTANCE.setupLayout(this)
        ActivityButtonBinder.INSTANCE.setupRetryButton(this)
        controller.init(this, savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        controller.saveState(this, outState)
    }

    override fun updateNavigation(contentUrl: String, webViewInstance: WebViewInstance, isBackNavigation: Boolean) {
        if (controller.isActive(this, webViewInstance)) {
            coordinator.update(this, contentUrl, webViewInstance, isBackNavigation, EdgeToEdgeHelper())
        }
    }

    override fun onFragmentAction(action: MainAction, payload: Int, searchTerm: String?, url: String?) {
        when (action) {
            MainAction.SELECT_BOTTOM_NAVIGATION_ITEM -> controller.switchTo(this, AppNavRouter.INSTANCE.getWebViewForId(payload))
            MainAction.SEARCH_BAR_ACTION_FIND_MATCHES -> controller.getCurrentWebView(this).findAllAsync(searchTerm!!)
            else -> actions.add("$action:$payload")
        }
    }

    override fun onWebViewInstanceReady(webViewInstance: WebViewInstance) {}
    override fun onWebViewUrlChanged(webViewInstance: WebViewInstance) {}
    override fun onCloseWebView() {}
    override fun shareContent(contentForSharing: Pair<*, *>) { shared.add(contentForSharing) }
    override fun onBundleKeyAction(bundleKey: String) { actions.add(bundleKey) }
    override fun handleTopButton() {}
    override fun handleBottomButton() {}
    override fun onRetryLinkClicked() {}
    override fun onTroubleshootingLinkClicked() {}
    override fun prepareRetry() { ActivityButtonBinder.INSTANCE.hideNoConnectionLayout(this) }
    override fun retry() { controller.reload(this) }
    override fun onNoConnectionShown() { noConnectionShown++ }
}
