/*
 * Base for the bar fragments. Each one reads its content URL from its arguments, builds its
 * toolbar through setupToolbar, and watches a WebPageViewModel held in the activity's
 * ViewModelStore. Page contexts reach processPageContext only when their URL, after
 * stripQueryOrFragment, matches the content URL, so a bar tied to one page ignores updates for
 * another. New URLs or flags arrive as fragment results under getResultKey and go to restoreState.
 * User actions go back up through the parent FragmentManager under nav_fragment_result, together
 * with the current content URL.
 */
package de.tordevo.android.app.spon.fragments;

import navigation.MainAction;

import androidx.core.os.BundleKt;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelLazy;

import kotlin.TuplesKt;
import kotlin.Unit;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import app.util.UrlUtils;
import app.webview.PageContext;
import app.webview.WebPageViewModel;

public abstract class NavigationFragment extends Fragment {
    public static final Companion Companion = new Companion(null);
    /**
     * URL this fragment's toolbar belongs to. It is set from the arguments in onViewCreated,
     * replaced by restoreState and attached to every action sent.
     */
    private String contentUrl;
    /**
     * Resolved on the first getPageViewModel call from the activity's store and factory, so it
     * must not be read before the fragment is attached.
     */
    private final kotlin.Lazy pageViewModel;

    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }

    public NavigationFragment(int i) {
        super(i);
        this.pageViewModel = new ViewModelLazy(Reflection.getOrCreateKotlinClass(WebPageViewModel.class), new ViewModelStoreLookup(this), new FactoryLookup(this));
    }

    /**
     * The request key is ignored, since only getResultKey is registered for this listener.
     */
    private static final Unit onResultReceived$lambda(NavigationFragment this$0, String requestKey, Bundle bundle) {
        Intrinsics.checkNotNullParameter(requestKey, "<unused var>");
        Intrinsics.checkNotNullParameter(bundle, "bundle");
        this$0.restoreState(bundle);
        return Unit.INSTANCE;
    }

    private static final Unit onPageContextChanged$lambda(NavigationFragment this$0, PageContext pageContext) {
        Log.d("NavigationFragment", this$0 + " observing pageContext update: " + pageContext);
        this$0.dispatchPageContext(pageContext);
        return Unit.INSTANCE;
    }

    private static final Unit onBookmarkStatusChanged$lambda(NavigationFragment this$0, Boolean bool) {
        Log.d("NavigationFragment", this$0 + " observing bookmarkStatus update: " + bool);
        this$0.onBookmarkStatusUpdated(bool.booleanValue());
        return Unit.INSTANCE;
    }

    private static final Unit onThirdNavigationLevelChanged$lambda(NavigationFragment this$0, Boolean bool) {
        Log.d("NavigationFragment", this$0 + " observing isThirdNavigationLevel update: " + bool);
        this$0.onThirdNavigationLevelUpdated(bool.booleanValue());
        return Unit.INSTANCE;
    }

    /**
     * Fills in defaults for sendActionToActivity. Bit 2 of the mask replaces the payload with 0;
     * for example, mask 2 with payload 5 still sends 0. A non-null last argument is rejected with
     * UnsupportedOperationException.
     */
    public static void sendAction$default(NavigationFragment navigationFragment, MainAction autoItem, int i, int i2, Object obj) {
        if (obj != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: sendActionToActivity");
        }
        if ((i2 & 2) != 0) {
            i = 0;
        }
        navigationFragment.sendActionToActivity(autoItem, i);
    }

    /**
     * sendActionToActivity with the default payload 0, for callers that send no payload.
     */
    public final void sendActionToActivity(MainAction action) {
        sendAction$default(this, action, 0, 2, null);
    }

    public abstract String getContentUrlArgKey();

    public abstract String getResultKey();

    public abstract void setupToolbar(View view);

    /**
     * String.valueOf turns a null result into the text "null", so two null results count as a
     * match. A mismatch is only logged and the context is dropped.
     */
    private final void dispatchPageContext(PageContext pageContext) {
        UrlUtils urlUtils = UrlUtils.INSTANCE;
        String urls = String.valueOf(urlUtils.stripQueryOrFragment(pageContext.url));
        String urls2 = String.valueOf(urlUtils.stripQueryOrFragment(this.contentUrl));
        if (!Intrinsics.areEqual(urls, urls2)) {
            Log.d("NavigationFragment", this + " - received pageContext for a different content url; ignoring | (from args: " + urls2 + " , from pageContext: " + urls + ")");
            return;
        }
        processPageContext(pageContext);
    }

    /**
     * Passing this as the lifecycle owner means results are delivered only while the fragment is
     * at least started, and the listener is removed when the fragment is destroyed.
     */
    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.d("NavigationFragment", "listening to result Key: " + getResultKey());
        // Results under getResultKey() carry a new content url or flags and are handed to
        // restoreState.
        getParentFragmentManager().setFragmentResultListener(getResultKey(), this,
                (requestKey, result) -> onResultReceived$lambda(this, (String) requestKey, (Bundle) result));
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View views, Bundle bundle) {
        Intrinsics.checkNotNullParameter(views, "view");
        Log.d("NavigationFragment", this + " - onViewCreated");
        // The URL must be set before the observers below, because LiveData delivers its current
        // value on observe and dispatchPageContext compares against this URL.
        String url = requireArguments().getString(getContentUrlArgKey());
        this.contentUrl = url;
        Log.d("NavigationFragment", this + " - required arg == " + url);
        // Subclass toolbar setup runs before observing, so processPageContext finds the menu items
        // already in place.
        setupToolbar(views);
        // Observers are bound to the view lifecycle, so they stop with the view and are added
        // again on each onViewCreated.
        getPageViewModel().getPageContext().observe(getViewLifecycleOwner(), new FunctionObserver(value -> onPageContextChanged$lambda(this, (PageContext) value)));
        getPageViewModel().getSharingEnabled().observe(getViewLifecycleOwner(), new FunctionObserver(value -> onBookmarkStatusChanged$lambda(this, (Boolean) value)));
        getPageViewModel().getLogoEnabled().observe(getViewLifecycleOwner(), new FunctionObserver(value -> onThirdNavigationLevelChanged$lambda(this, (Boolean) value)));
    }

    public final WebPageViewModel getPageViewModel() {
        return (WebPageViewModel) this.pageViewModel.getValue();
    }

    public void onBookmarkStatusUpdated(boolean bookmarkStatus) {
        Log.d("NavigationFragment", this + " - onBookmarkStatusUpdated: " + bookmarkStatus);
    }

    /**
     * Re-dispatches the last page context, if there is one, against the new URL, so a bar whose
     * URL changed after the page loaded still updates.
     */
    public void onContentUrlUpdated() {
        Log.d("NavigationFragment", this + " - onContentUrlUpdated: " + this.contentUrl);
        PageContext pageContext = (PageContext) getPageViewModel().getPageContext().getValue();
        if (pageContext != null) {
            dispatchPageContext(pageContext);
        }
    }

    /**
     * Only a bundle carrying the content URL key updates the URL. AbstractBottomNavigationFragment
     * calls this first and then reads its own key from the same bundle.
     */
    public void restoreState(Bundle bundle) {
        Intrinsics.checkNotNullParameter(bundle, "bundle");
        Log.d("NavigationFragment", "receiving bundle: " + bundle);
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
        Intrinsics.checkNotNullParameter(pageContext, "pageContext");
        Log.d("NavigationFragment", this + " - processing pageContext: " + pageContext + " with url == " + pageContext.url);
    }

    /**
     * Posts the action to the parent FragmentManager under nav_fragment_result. If no listener is
     * active yet, the FragmentManager keeps only the latest result for that key.
     */
    public final void sendActionToActivity(MainAction action, int payload) {
        Intrinsics.checkNotNullParameter(action, "action");
        getParentFragmentManager().setFragmentResult("nav_fragment_result", BundleKt.bundleOf(TuplesKt.to("nav_fragment_action", action), TuplesKt.to("nav_fragment_action_payload", Integer.valueOf(payload)), TuplesKt.to("url_from_fragment", this.contentUrl)));
    }

    /**
     * Works like sendActionToActivity, but the string payload goes under its own key, separate
     * from the int payload.
     */
    public final void sendStringActionToActivity(MainAction action, String actionPayload) {
        Intrinsics.checkNotNullParameter(action, "action");
        Intrinsics.checkNotNullParameter(actionPayload, "actionPayload");
        getParentFragmentManager().setFragmentResult("nav_fragment_result", BundleKt.bundleOf(TuplesKt.to("nav_fragment_action", action), TuplesKt.to("nav_fragment_action_payload_string", actionPayload), TuplesKt.to("url_from_fragment", this.contentUrl)));
    }
}
