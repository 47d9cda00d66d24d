/*
 * Keeps the host activity informed of how much vertical space the bottom bar takes, by sending
 * HANDLE_BOTTOM_UI_HEIGHT_PX actions through sendActionToActivity. The sliding flag comes from the
 * fragment arguments in onViewCreated and may later arrive in a result bundle through
 * restoreState. While the flag is set the reported height is 0; otherwise it is the view's
 * measured height. bottomUiHeight caches the last value sent, so an unchanged height is not sent
 * again. observeLayoutHeight waits for a layout pass, while applyBottomUiHeight reads the height
 * at once.
 */
package de.tordevo.android.app.spon.fragments;

import navigation.MainAction;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import kotlin.jvm.internal.Intrinsics;

public abstract class AbstractBottomNavigationFragment extends NavigationFragment {

    public static final Companion Companion = new Companion(null);
    /**
     * Last height sent to the activity. The starting value of -1 differs from any measured height,
     * including 0, so the first report always goes out.
     */
    private int bottomUiHeight = -1;
    /**
     * When true, the bar is reported as 0 px tall, whatever its measured height.
     */
    private boolean slatedForSliding;

    public AbstractBottomNavigationFragment(int i) {
        super(i);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Runs on view creation and on each configuration change. When sliding, it reports 0 at once
     * without waiting for layout: a cached -1 sends 0 and stores 0, and a second call finds 0 and
     * sends nothing. Otherwise it registers a listener, because the view's height is only final
     * once layout has completed.
     */
    private final void observeLayoutHeight() {
        if (this.slatedForSliding) {
            if (this.bottomUiHeight != 0) {
                sendActionToActivity(MainAction.HANDLE_BOTTOM_UI_HEIGHT_PX, 0);
                this.bottomUiHeight = 0;
                return;
            }
            return;
        }
        View view = getView();
        if (view != null) {
            ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            if (viewTreeObserver != null) {
                // Report the height once, after the next layout pass
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
                    public void onGlobalLayout() {
                        Integer num;
                        View view2 = AbstractBottomNavigationFragment.this.getView();
                        if (view2 != null) {
                            ViewTreeObserver viewTreeObserver2 = view2.getViewTreeObserver();
                            if (viewTreeObserver2 != null) {
                                // Removing itself first makes the listener fire only once; left
                                // attached, it would run on every layout pass of the view tree.
                                viewTreeObserver2.removeOnGlobalLayoutListener(this);
                            }
                        }
                        View view3 = AbstractBottomNavigationFragment.this.getView();
                        if (view3 != null) {
                            num = Integer.valueOf(view3.getHeight());
                        } else {
                            num = null;
                        }
                        // If the view is gone by the time layout runs, nothing is reported and the
                        // cache stays as it was.
                        if (num != null) {
                            int currentHeight = AbstractBottomNavigationFragment.this.bottomUiHeight;
                            int newHeight = num.intValue();
                            // Example: cached 0 and measured 140 stores 140 and sends 140; a later
                            // pass that measures 140 again sends nothing.
                            if (newHeight != currentHeight) {
                                AbstractBottomNavigationFragment.this.bottomUiHeight = num;
                                AbstractBottomNavigationFragment.this.sendActionToActivity(MainAction.HANDLE_BOTTOM_UI_HEIGHT_PX, num.intValue());
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Uses the same change-only reporting as the layout listener, but reads the height
     * synchronously; it runs when the sliding flag changes after layout has already happened. With
     * no view and no sliding, nothing is sent and the cache is kept.
     */
    private final void applyBottomUiHeight() {
        int newHeight;
        Integer num;
        if (this.slatedForSliding) {
            newHeight = 0;
            num = Integer.valueOf(newHeight);
        } else {
            View view = getView();
            if (view == null) {
                num = null;
            } else {
                int height = view.getHeight();
                newHeight = height;
                num = Integer.valueOf(height);
            }
        }
        if (num != null) {
            int currentHeight = this.bottomUiHeight;
            int newHeight2 = num.intValue();
            if (newHeight2 != currentHeight) {
                this.bottomUiHeight = num;
                sendActionToActivity(MainAction.HANDLE_BOTTOM_UI_HEIGHT_PX, num.intValue());
            }
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View views, Bundle bundle) {
        Intrinsics.checkNotNullParameter(views, "view");
        Log.d("AbstractBottomNavFrag", this + " - onViewCreated");
        super.onViewCreated(views, bundle);
        // A missing key means the bar is not sliding. Read after super.onViewCreated, so the toolbar is
        // already set up.
        boolean z = requireArguments().getBoolean("isSlatedForSlidingBottomFragment", false);
        this.slatedForSliding = z;
        Log.d("AbstractBottomNavFrag", this + " - required arg == " + z);
        observeLayoutHeight();
    }

    @Override // androidx.fragment.app.Fragment
    public void onConfigurationChanged(Configuration configuration) {
        Intrinsics.checkNotNullParameter(configuration, "newConfig");
        super.onConfigurationChanged(configuration);
        observeLayoutHeight();
    }

    @Override // de.tordevo.android.app.spon.fragments.NavigationFragment
    public void restoreState(Bundle bundle) {
        Intrinsics.checkNotNullParameter(bundle, "bundle");
        super.restoreState(bundle);
        // Only a bundle that carries the flag changes it; other results leave slatedForSliding as
        // it is.
        if (bundle.containsKey("isSlatedForSlidingBottomFragment")) {
            boolean z = bundle.getBoolean("isSlatedForSlidingBottomFragment");
            this.slatedForSliding = z;
            Log.d("AbstractBottomNavFrag", this + " receiving isSlatedForSliding: " + z);
            applyBottomUiHeight();
        }
    }
}
