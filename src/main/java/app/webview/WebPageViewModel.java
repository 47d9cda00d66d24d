/*
 * Shares web page state between screens through LiveData. It holds a current PageContext,
 * per-WebViewInstance page contexts and bookmark flags, toolbar values, search visibility, the
 * account id and a login flag. Setters use LiveData.setValue, which must run on the main thread
 * and notifies active observers synchronously. Per-instance holders are created by the setters, so
 * their getters return null until the matching setter has run once.
 */
package app.webview;

import android.util.Log;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.EnumMap;

public final class WebPageViewModel extends ViewModel {

    public static final Companion Companion = new Companion(null);
    /**
     * One lazily created holder per WebViewInstance. Entries are never removed, so an observer
     * obtained once keeps receiving later updates for that instance.
     */
    private final EnumMap<WebViewInstance, LiveData<Boolean>> bookmarkStatusByWebView;
    private final MutableLiveData<PageContext> pageContext;
    private final EnumMap<WebViewInstance, LiveData<PageContext>> pageContextByWebView;
    private final MutableLiveData<String> headerTitle;
    private final MutableLiveData<Boolean> sharingEnabled;
    private final MutableLiveData<Boolean> logoEnabled;
    private final MutableLiveData<Boolean> bottomSheetEnabled;
    /**
     * Created without an initial value, so observers receive nothing until setSearchVisible runs.
     */
    private final MutableLiveData<Boolean> isSearchActive = new MutableLiveData<>();
    private final MutableLiveData<String> accountId = new MutableLiveData<>();
    private final MutableLiveData<Boolean> isLoggedIn = new MutableLiveData<>();

    public WebPageViewModel() {
        Class<WebViewInstance> cls = WebViewInstance.class;
        this.pageContextByWebView = new EnumMap<>(cls);
        this.pageContext = new MutableLiveData<>();
        this.bookmarkStatusByWebView = new EnumMap<>(cls);
        this.sharingEnabled = new MutableLiveData<>();
        this.logoEnabled = new MutableLiveData<>();
        this.headerTitle = new MutableLiveData<>();
        this.bottomSheetEnabled = new MutableLiveData<>();
    }

    /**
     * Observers receive whatever String setHeaderTitle last stored, which may be null.
     */
    public final LiveData getHeaderTitle() {
        return headerTitle;
    }

    public final LiveData getBookmarkStatus(WebViewInstance webViewInstance) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(webViewInstance, "webViewInstance");
        Log.d("WebPageViewModel", "getBookmarkStatus for " + webViewInstance);
        // Returns null rather than creating a holder, so callers that ask before any
        // setBookmarkStatus must ask again later to observe.
        if (!this.bookmarkStatusByWebView.containsKey(webViewInstance)) {
            return null;
        }
        return this.bookmarkStatusByWebView.get(webViewInstance);
    }

    public final LiveData getPageContextFor(WebViewInstance webViewInstance) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(webViewInstance, "webViewInstance");
        Log.d("WebPageViewModel", "getPageContext for " + webViewInstance);
        if (!this.pageContextByWebView.containsKey(webViewInstance)) {
            return null;
        }
        return this.pageContextByWebView.get(webViewInstance);
    }

    public final LiveData getSharingEnabled() {
        return this.sharingEnabled;
    }

    public final LiveData<PageContext> getPageContext() {
        return this.pageContext;
    }

    public final LiveData getBottomSheetEnabled() {
        return this.bottomSheetEnabled;
    }

    public final LiveData getLogoEnabled() {
        return this.logoEnabled;
    }

    public final void setHeaderTitle(String str) {
        this.headerTitle.setValue(str);
    }

    public final void setBookmarkStatus(WebViewInstance webViewInstance, boolean z) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(webViewInstance, "webViewInstance");
        Log.d("WebPageViewModel", "setBookmarkStatus for " + webViewInstance);
        // The first call for an instance creates its holder and later calls reuse it, so existing
        // observers stay attached.
        if (this.bookmarkStatusByWebView.get(webViewInstance) == null) {
            Log.d("WebPageViewModel", "...initialize MutableLiveData<Boolean> (bookmarkStatus) for " + webViewInstance);
            this.bookmarkStatusByWebView.put(webViewInstance, new MutableLiveData<>());
        }
        Object obj = this.bookmarkStatusByWebView.get(webViewInstance);
        // The holder was ensured just above, so this check passes.
        kotlin.jvm.internal.Intrinsics.checkNotNull(obj);
        ((MutableLiveData) obj).setValue(Boolean.valueOf(z));
    }

    public final void setBottomSheetEnabled(boolean z) {
        // Each call notifies observers, even when the value is unchanged.
        this.bottomSheetEnabled.setValue(z);
    }

    public final void setLogoEnabled(boolean z) {
        this.logoEnabled.setValue(z);
    }

    public final void setSharingEnabled(boolean z) {
        this.sharingEnabled.setValue(z);
    }

    public final void setPageContext(PageContext newPageContext) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(newPageContext, "newPageContext");
        // Updates only the shared holder; per-instance holders are set through setPageContextFor.
        this.pageContext.setValue(newPageContext);
    }

    public final void setPageContextFor(WebViewInstance webViewInstance, PageContext newPageContext) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(webViewInstance, "webViewInstance");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(newPageContext, "newPageContext");
        Log.d("WebPageViewModel", "setPageContext for " + webViewInstance);
        // Same lazy creation as for bookmarks; checking get works because stored holders are never
        // null.
        if (this.pageContextByWebView.get(webViewInstance) == null) {
            Log.d("WebPageViewModel", "..initialize MutableLiveData<PageContext> for " + webViewInstance);
            this.pageContextByWebView.put(webViewInstance, new MutableLiveData<>());
        }
        Object obj = this.pageContextByWebView.get(webViewInstance);
        kotlin.jvm.internal.Intrinsics.checkNotNull(obj);
        ((MutableLiveData) obj).setValue(newPageContext);
    }

    /**
     * True while the toolbar's find-in-page bar is open.
     */
    public final LiveData<Boolean> isSearchActive() {
        return this.isSearchActive;
    }

    public final void setSearchVisible(boolean visible) {
        this.isSearchActive.setValue(visible);
    }

    /**
     * The account id (access token) the customer-management pages hand over; null after logout.
     */
    public final LiveData<String> getAccountId() {
        return this.accountId;
    }

    public final LiveData<Boolean> isLoggedIn() {
        return this.isLoggedIn;
    }

    public final void setAccountId(String id) {
        this.accountId.setValue(id);
        // accountId is set before isLoggedIn, so accountId observers still see the old login flag.
        // A null or zero-length id gives false, and any other id gives true.
        this.isLoggedIn.setValue(id != null && id.length() > 0);
    }

    /**
     * Holds no state; the marker constructor just delegates to the private one.
     */
    public static final class Companion {
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
