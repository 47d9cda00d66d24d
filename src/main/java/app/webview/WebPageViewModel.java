package app.webview;

import android.util.Log;

import androidx.lifecycle.L_2;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.v_2;

import java.util.EnumMap;

public final class WebPageViewModel extends L_2 {

    public static final Companion Companion = new Companion(null);
    private final EnumMap<WebViewInstance, LiveData<Boolean>> bookmarkStatusByWebView;
    private final v_2<PageContext> pageContext;
    private final EnumMap<WebViewInstance, LiveData<PageContext>> pageContextByWebView;
    private final v_2<String> headerTitle;
    private final v_2<Boolean> sharingEnabled;
    private final v_2<Boolean> logoEnabled;
    private final v_2<Boolean> bottomSheetEnabled;

    public WebPageViewModel() {
        Class<WebViewInstance> cls = WebViewInstance.class;
        this.pageContextByWebView = new EnumMap<>(cls);
        this.pageContext = new v_2<>();
        this.bookmarkStatusByWebView = new EnumMap<>(cls);
        this.sharingEnabled = new v_2<>();
        this.logoEnabled = new v_2<>();
        this.headerTitle = new v_2<>();
        this.bottomSheetEnabled = new v_2<>();
    }

    public final LiveData getHeaderTitle() {
        return headerTitle;
    }

    public final LiveData getBookmarkStatus(WebViewInstance webViewInstance) {
        q6.m_2.e(webViewInstance, "webViewInstance");
        Log.d("WebPageViewModel", "getBookmarkStatus for " + webViewInstance);
        if (!this.bookmarkStatusByWebView.containsKey(webViewInstance)) {
            return null;
        }
        return this.bookmarkStatusByWebView.get(webViewInstance);
    }

    public final LiveData getPageContextFor(WebViewInstance webViewInstance) {
        q6.m_2.e(webViewInstance, "webViewInstance");
        Log.d("WebPageViewModel", "getPageContext for " + webViewInstance);
        if (!this.pageContextByWebView.containsKey(webViewInstance)) {
            return null;
        }
        return this.pageContextByWebView.get(webViewInstance);
    }

    public final LiveData getSharingEnabled() {
        return this.sharingEnabled;
    }

    public final LiveData getPageContext() {
        return this.pageContext;
    }

    public final LiveData getBottomSheetEnabled() {
        return this.bottomSheetEnabled;
    }

    public final LiveData getLogoEnabled() {
        return this.logoEnabled;
    }

    public final void setHeaderTitle(String str) {
        this.headerTitle.p(str);
    }

    public final void setBookmarkStatus(WebViewInstance webViewInstance, boolean z) {
        q6.m_2.e(webViewInstance, "webViewInstance");
        Log.d("WebPageViewModel", "setBookmarkStatus for " + webViewInstance);
        if (this.bookmarkStatusByWebView.get(webViewInstance) == null) {
            Log.d("WebPageViewModel", "...initialize MutableLiveData<Boolean> (bookmarkStatus) for " + webViewInstance);
            this.bookmarkStatusByWebView.put(webViewInstance, new v_2<>());
        }
        Object obj = this.bookmarkStatusByWebView.get(webViewInstance);
        q6.m_2.b(obj);
        ((v_2) obj).p(Boolean.valueOf(z));
    }

    public final void setBottomSheetEnabled(boolean z) {
        this.bottomSheetEnabled.p(z);
    }

    public final void setLogoEnabled(boolean z) {
        this.logoEnabled.p(z);
    }

    public final void setSharingEnabled(boolean z) {
        this.sharingEnabled.p(z);
    }

    public final void setPageContext(PageContext newPageContext) {
        q6.m_2.e(newPageContext, "newPageContext");
        this.pageContext.p(newPageContext);
    }

    public final void setPageContextFor(WebViewInstance webViewInstance, PageContext newPageContext) {
        q6.m_2.e(webViewInstance, "webViewInstance");
        q6.m_2.e(newPageContext, "newPageContext");
        Log.d("WebPageViewModel", "setPageContext for " + webViewInstance);
        if (this.pageContextByWebView.get(webViewInstance) == null) {
            Log.d("WebPageViewModel", "..initialize MutableLiveData<PageContext> for " + webViewInstance);
            this.pageContextByWebView.put(webViewInstance, new v_2<>());
        }
        Object obj = this.pageContextByWebView.get(webViewInstance);
        q6.m_2.b(obj);
        ((v_2) obj).p(newPageContext);
    }

    public static final class Companion {
        public Companion(q6.g_2 marker) {
            this();
        }

        private Companion() {
        }
    }
}
