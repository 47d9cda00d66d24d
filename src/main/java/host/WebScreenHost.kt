package host

import app.webview.WebViewInstance

/**
 * The activity that shows the web views; MultiWebViewController reports page events here.
 */
interface WebScreenHost {
    /** A web view's page changed; only the active web view's reports count. */
    fun updateNavigation(contentUrl: String, webViewInstance: WebViewInstance, isBackNavigation: Boolean)

    /** The page in this web view has said it is ready (WebViewReady). */
    fun onWebViewInstanceReady(webViewInstance: WebViewInstance)

    /** A page finished loading in this web view. */
    fun onWebViewUrlChanged(webViewInstance: WebViewInstance)

    /** The lower web view was closed (about:blank). */
    fun onCloseWebView()
}
