package de.tordevo.android.app.spon.fragments;

import actions.AutoItem;

import I.c_2;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.K_2;

import d6.n_2;
import d6.p_2;

import q6.m_2;
import q6.y_2;

import app.util.UrlUtils;
import webview.PageContext;
import app.webview.WebPageViewModel;

/**
 * Base for toolbar fragments bound to one content url. It shares WebPageViewModel with the
 * activity and sends user actions back as fragment results.
 */
public abstract class NavigationFragment extends Fragment {
    public static final Companion Companion = new Companion(null);
    /**
     * The page this fragment belongs to. Page contexts for any other url are ignored.
     */
    private String contentUrl;
    private final d6.f_2 pageViewModel;

    public static final class Companion {
        private Companion() {
        }

        public Companion(q6.g_2 marker) {
            this();
        }
    }

    public NavigationFragment(int i) {
        super(i);
        // The view model is taken from the activity's store, so every navigation fragment of one
        // activity sees the same page state.
        this.pageViewModel = K_2.a(this, y_2.b(WebPageViewModel.class), new ViewModelStoreLookup(this), new FactoryLookup(this));
    }

    private static final p_2 onResultReceived$lambda(NavigationFragment this$0, String requestKey, Bundle bundle) {
        m_2.e(requestKey, "<unused var>");
        m_2.e(bundle, "bundle");
        this$0.restoreSearchState(bundle);
        return p_2.a;
    }

    private static final p_2 onPageContextChanged$lambda(NavigationFragment this$0, PageContext pageContext) {
        Log.d("NavigationFragment", this$0 + " observing pageContext update: " + pageContext);
        this$0.dispatchPageContext(pageContext);
        return p_2.a;
    }

    private static final p_2 onBookmarkStatusChanged$lambda(NavigationFragment this$0, Boolean bool) {
        Log.d("NavigationFragment", this$0 + " observing bookmarkStatus update: " + bool);
        this$0.onBookmarkStatusUpdated(bool.booleanValue());
        return p_2.a;
    }

    private static final p_2 onThirdNavigationLevelChanged$lambda(NavigationFragment this$0, Boolean bool) {
        Log.d("NavigationFragment", this$0 + " observing isThirdNavigationLevel update: " + bool);
        this$0.onThirdNavigationLevelUpdated(bool.booleanValue());
        return p_2.a;
    }

    /**
     * Default-argument bridge. If bit 2 of i2 is set, the payload becomes 0. A non-null obj always
     * throws.
     */
    public static void sendAction$default(NavigationFragment navigationFragment, AutoItem autoItem, int i, int i2, Object obj) {
        if (obj != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: sendActionToActivity");
        }
        if ((i2 & 2) != 0) {
            i = 0;
        }
        navigationFragment.sendActionToActivity(autoItem, i);
    }

    public abstract String getContentUrlArgKey();

    public abstract String getResultKey();

    public abstract void setupToolbar(View view);

    /**
     * Compares both urls after stripQueryOrFragment. String.valueOf turns a null result into
     * "null", so two null results count as the same url.
     */
    private final void dispatchPageContext(PageContext pageContext) {
        UrlUtils urlUtils = UrlUtils.instance;
        String urls = String.valueOf(urlUtils.stripQueryOrFragment(pageContext.url));
        String urls2 = String.valueOf(urlUtils.stripQueryOrFragment(this.contentUrl));
        if (!m_2.a(urls, urls2)) {
            Log.d("NavigationFragment", this + " - received pageContext for a different content url; ignoring | (from args: " + urls2 + " , from pageContext: " + urls + ")");
            return;
        }
        processPageContext(pageContext);
    }

    @Override // androidx.fragment.app.Fragment
    public void L0(Bundle bundle) {
        super.L0(bundle);
        Log.d("NavigationFragment", "listening to result Key: " + getResultKey());
        // Results under getResultKey() carry a new content url or flags and are handed to
        // restoreSearchState.
        androidx.fragment.app.p_2.b(this, getResultKey(),
                (requestKey, result) -> onResultReceived$lambda(this, (String) requestKey, (Bundle) result));
    }

    @Override // androidx.fragment.app.Fragment
    public void l1(View views, Bundle bundle) {
        m_2.e(views, "view");
        Log.d("NavigationFragment", this + " - onViewCreated");
        // The url is read before the toolbar and observers exist, so the first page context is
        // already filtered against it.
        String url = N1().getString(getContentUrlArgKey());
        this.contentUrl = url;
        Log.d("NavigationFragment", this + " - required arg == " + url);
        setupToolbar(views);
        getPageViewModel().getPageContext().i(r0(), new FunctionObserver(value -> onPageContextChanged$lambda(this, (PageContext) value)));
        getPageViewModel().getSharingEnabled().i(r0(), new FunctionObserver(value -> onBookmarkStatusChanged$lambda(this, (Boolean) value)));
        getPageViewModel().getLogoEnabled().i(r0(), new FunctionObserver(value -> onThirdNavigationLevelChanged$lambda(this, (Boolean) value)));
    }

    public final WebPageViewModel getPageViewModel() {
        return (WebPageViewModel) this.pageViewModel.getValue();
    }

    public void onBookmarkStatusUpdated(boolean bookmarkStatus) {
        Log.d("NavigationFragment", this + " - onBookmarkStatusUpdated: " + bookmarkStatus);
    }

    /**
     * Replays the current page context against the new url, so the toolbar catches up without
     * waiting for the next update.
     */
    public void onContentUrlUpdated() {
        Log.d("NavigationFragment", this + " - onContentUrlUpdated: " + this.contentUrl);
        PageContext pageContext = (PageContext) getPageViewModel().getPageContext().e();
        if (pageContext != null) {
            dispatchPageContext(pageContext);
        }
    }

    public void restoreSearchState(Bundle bundle) {
        m_2.e(bundle, "bundle");
        Log.d("NavigationFragment", "receiving bundle: " + bundle);
        // Only a bundle with the url key changes the url. Other keys are left to subclasses.
        if (bundle.containsKey(getContentUrlArgKey())) {
            String url = bundle.getString(getContentUrlArgKey());
            this.contentUrl = url;
            Log.d("NavigationFragment", this + " receiving content url: " + url);
            onContentUrlUpdated();
        }
    }

    public void onThirdNavigationLevelUpdated(boolean isThirdNavigationLevel) {
        Log.d("NavigationFragment", this + " - onBookmarkStatusUpdated: " + isThirdNavigationLevel);
    }

    public void processPageContext(PageContext pageContext) {
        m_2.e(pageContext, "pageContext");
        Log.d("NavigationFragment", this + " - processing pageContext: " + pageContext + " with url == " + pageContext.url);
    }

    /**
     * Every action goes to the single key "nav_fragment_result", together with the int payload and
     * this fragment's url, so the receiver knows which page sent it.
     */
    public final void sendActionToActivity(AutoItem action, int payload) {
        m_2.e(action, "action");
        androidx.fragment.app.p_2.a(this, "nav_fragment_result", c_2.a(n_2.a("nav_fragment_action", action), n_2.a("nav_fragment_action_payload", Integer.valueOf(payload)), n_2.a("url_from_fragment", this.contentUrl)));
    }

    /**
     * Same as sendActionToActivity, but the payload is a string under its own key.
     */
    public final void sendStringActionToActivity(AutoItem action, String actionPayload) {
        m_2.e(action, "action");
        m_2.e(actionPayload, "actionPayload");
        androidx.fragment.app.p_2.a(this, "nav_fragment_result", c_2.a(n_2.a("nav_fragment_action", action), n_2.a("nav_fragment_action_payload_string", actionPayload), n_2.a("url_from_fragment", this.contentUrl)));
    }
}
