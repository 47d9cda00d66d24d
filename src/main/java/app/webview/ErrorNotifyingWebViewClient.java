package app.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.lifecycle.MutableLiveData;

import app.util.PageType;
import app.util.UrlUtils;
import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * A WebViewClient that reports network errors of the current main document.
 *
 * Every started page URL (except about:blank) is posted to [pageUrls]. While the page
 * is loading, the first connection-type error of that document is posted to [errorCodes];
 * later errors are ignored until the next page starts.
 */

public abstract class ErrorNotifyingWebViewClient extends WebViewClient {

    public static final Companion Companion = new Companion();

    /**
     * Null until the first non-blank page starts. Until then isCurrentDocument is false and no
     * error is reported.
     */
    private PageType currentDocument;
    private PageLoadState state = PageLoadState.WAITING;
    private final kotlin.Lazy pageUrls = LazyKt.lazy(() -> new MutableLiveData());
    private final kotlin.Lazy errorCodes = LazyKt.lazy(() -> new MutableLiveData());

    // Connect, host lookup, proxy authentication and timeout errors.
    private boolean isNetworkErrorCode(int errorCode) {
        return errorCode == -6 || errorCode == -2 || errorCode == -5 || errorCode == -8;
    }

    /**
     * Matches by URL classification, not by exact URL, so any request whose URL classifies as the
     * same PageType counts as the current document.
     */
    private boolean isCurrentDocument(String url) {
        return this.currentDocument != null && UrlUtils.INSTANCE.classifyUrl(url, false) == this.currentDocument;
    }

    private void notifyError(int errorCode, String failingUrl) {
        Log.d("ErrorNotifyingWebViewCl", "received webview error with errorCode " + errorCode + " | failingUrl == " + failingUrl);
        // All three conditions must hold. Errors of other documents or with other codes leave
        // state at WAITING, so a later matching error can still be reported.
        if (isCurrentDocument(failingUrl) && this.state == PageLoadState.WAITING && isNetworkErrorCode(errorCode)) {
            Log.d("ErrorNotifyingWebViewCl", "Notifying about occurred webView error code: " + errorCode);
            getErrorCodes().postValue(errorCode);
            // Report only the first error of a page load.
            this.state = PageLoadState.IGNORING;
        }
    }

    // Exposes the URLs of started main documents.
    public final MutableLiveData getPageUrls() {
        return (MutableLiveData) this.pageUrls.getValue();
    }

    // Exposes network error codes of the current main document.
    public final MutableLiveData getErrorCodes() {
        return (MutableLiveData) this.errorCodes.getValue();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.d("ErrorNotifyingWebViewCl", "onPageFinished: " + url);
        // Stop tracking: later errors shouldn't trigger UI changes.
        this.state = PageLoadState.IGNORING;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Log.d("ErrorNotifyingWebViewCl", "onPageStarted: " + url);
        // Start tracking only errors that occur for the current main document.
        this.state = PageLoadState.WAITING;
        // about:blank leaves currentDocument and pageUrls untouched, but state still resets to
        // WAITING, so errors are matched against the previous page's type.
        boolean isBlank = "about:blank".equals(url);
        if (!isBlank) {
            this.currentDocument = UrlUtils.INSTANCE.classifyUrl(url, false);
        }
        if (!isBlank) {
            getPageUrls().postValue(url);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (!request.isForMainFrame()) {
            return;
        }
        // A missing request URL is passed on as null.
        Uri url = request.getUrl();
        String urlStr = url != null ? url.toString() : null;
        int errorCode = error.getErrorCode();
        notifyError(errorCode, urlStr);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Both overloads go through notifyError, so the one-report-per-load rule holds whichever
        // one the WebView calls.
        notifyError(errorCode, failingUrl);
    }

    public static final class Companion {

        private Companion() {
        }
    }

    private enum PageLoadState {
        WAITING,
        IGNORING
    }
}
