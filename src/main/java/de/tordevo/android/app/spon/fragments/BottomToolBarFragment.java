/*
 * Drives the bottom navigation bar: back and forward buttons plus a menu of page actions, each
 * turned into a TAP_TOOL_BAR_ACTION with the tapped view or menu id as payload. setupToolbar,
 * called from NavigationFragment.onViewCreated, inflates the menu, tints the icons and hides and
 * disables the page-dependent items. processPageContext then shows and enables each item from the
 * PageContext flags. The bookmark icon is reset to its outline form on each page context and
 * switched by onBookmarkStatusUpdated, the forward button follows onThirdNavigationLevelUpdated,
 * and the audio item opens a popup whose two choices are forwarded the same way.
 */
package de.tordevo.android.app.spon.fragments;

import navigation.MainAction;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.MaterialToolbar;

import de.tordevo.android.app.spon.R;

import kotlin.jvm.internal.Intrinsics;

import app.util2.AppInfo;
import app.util2.ColorUtils;
import app.util.ScreenUtils;
import app.webview.PageContext;

public final class BottomToolBarFragment extends AbstractBottomNavigationFragment {
    /**
     * Forward button container. setupToolbarButtons caches it, and onThirdNavigationLevelUpdated
     * looks it up again if it is still null.
     */
    private LinearLayout actionLayout;

    public BottomToolBarFragment() {
        // The layout id passes through NavigationFragment to the Fragment constructor, which
        // inflates the fragment's view from it.
        super(R.layout.fragment_nav_strip_bottom);
    }

    /**
     * Returns the filled icon when bookmarked and the outline icon otherwise.
     */
    private final int getBookmarkIconRes(boolean isBookmarked) {
        return isBookmarked ? R.drawable.ic_bookmark_filled_header : R.drawable.ic_bookmark_header;
    }

    /**
     * Resolved from the current view on every call, so requireView throws if this is called while
     * the fragment has no view.
     */
    private final Menu getToolbarMenu() {
        View viewFindViewById = requireView().findViewById(R.id.mainToolbar);
        Intrinsics.checkNotNullExpressionValue(viewFindViewById, "findViewById(...)");
        Menu menu = ((MaterialToolbar) viewFindViewById).getMenu();
        Intrinsics.checkNotNullExpressionValue(menu, "getMenu(...)");
        return menu;
    }

    /**
     * Sends the back layout's id as payload. The forward handler below sends its own layout id, so
     * the two taps differ only by payload.
     */
    private static final void setupToolbarButtons$lambda$0(BottomToolBarFragment this$0, View this_apply) {
        this$0.sendActionToActivity(MainAction.TAP_TOOL_BAR_ACTION, R.id.backButtonLayout);
    }

    private static final void setupToolbarButtons$lambda$1(BottomToolBarFragment this$0, View this_apply) {
        this$0.sendActionToActivity(MainAction.TAP_TOOL_BAR_ACTION, R.id.forwardButtonLayout);
    }

    /**
     * Binds back and forward clicks and tints both icons with colorControlNormal so they follow
     * the theme. The tooltips with the navigate strings are set on tablets only.
     */
    private final void setupToolbarButtons(MaterialToolbar toolbar) {
        View viewFindViewById = toolbar.findViewById(R.id.backButtonLayout);
        // The back layout is only used here, but the forward layout is kept in a field because its
        // visibility changes later.
        this.actionLayout = (LinearLayout) toolbar.findViewById(R.id.forwardButtonLayout);
        if (AppInfo.isTabletLayout()) {
            TooltipCompat.setTooltipText(viewFindViewById, getString(R.string.content_description_navigate_back));
            LinearLayout linearLayout = this.actionLayout;
            Intrinsics.checkNotNull(linearLayout);
            TooltipCompat.setTooltipText(linearLayout, getString(R.string.content_description_navigate_forward));
        }
        // The back listener is always attached; the forward listener is attached only if the
        // forward layout was found in this toolbar.
        viewFindViewById.setOnClickListener(clickedView -> setupToolbarButtons$lambda$0(this, clickedView));
        View view = this.actionLayout;
        if (view != null) {
            view.setOnClickListener(clickedView -> setupToolbarButtons$lambda$1(this, clickedView));
        }
        View viewFindViewById2 = toolbar.findViewById(R.id.backIconImageButton);
        ImageButton imageButton = (ImageButton) viewFindViewById2;
        ColorUtils colorUtils = ColorUtils.INSTANCE;
        Context context = requireContext();
        Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
        imageButton.setBackground(colorUtils.getTintedDrawable(R.drawable.back_button_header, R.attr.colorControlNormal, context));
        View viewFindViewById3 = toolbar.findViewById(R.id.forwardIconImageButton);
        ImageButton imageButton2 = (ImageButton) viewFindViewById3;
        Context context2 = requireContext();
        Intrinsics.checkNotNullExpressionValue(context2, "requireContext(...)");
        imageButton2.setBackground(colorUtils.getTintedDrawable(R.drawable.forward_button_header, R.attr.colorControlNormal, context2));
    }

    /**
     * Routes menu clicks. The spacer returns false, so its tap is not consumed. The audio item
     * opens the popup, and every other item id is forwarded as the TAP_TOOL_BAR_ACTION payload.
     */
    private static final boolean setupToolbarMenu$lambda$5(BottomToolBarFragment this$0, MenuItem item) {
        if (item.getItemId() == R.id.actionSpacer || item.getItemId() == R.id.actionAudio) {
            if (item.getItemId() == R.id.actionAudio) {
                // The anchor is looked up in the activity's view tree by the audio item's id;
                // checkNotNull throws if no view with that id is found.
                View viewFindViewById = this$0.requireActivity().findViewById(R.id.actionAudio);
                Intrinsics.checkNotNull(viewFindViewById);
                this$0.showPopupMenu(viewFindViewById);
                return true;
            }
            return false;
        }
        this$0.sendActionToActivity(MainAction.TAP_TOOL_BAR_ACTION, item.getItemId());
        return true;
    }

    /**
     * Builds a new popup on each audio tap and tints the disable and slow entries to the theme's
     * control color. Both entries are sent as TAP_TOOL_BAR_ACTION with their own id. The listener
     * returns true for every item, so any other item is consumed without sending anything.
     */
    private final void showPopupMenu(View anchorView) {
        PopupMenu popupMenu = new PopupMenu(requireActivity(), anchorView);
        // Popup menus hide item icons by default; this makes the tinted icons visible.
        popupMenu.setForceShowIcon(true);
        popupMenu.inflate(R.menu.header_audio_menu);
        MenuItem itemFindItem = popupMenu.getMenu().findItem(R.id.actionAudioDisable);
        if (itemFindItem != null) {
            ColorUtils colorUtils = ColorUtils.INSTANCE;
            FragmentActivity activity = requireActivity();
            Intrinsics.checkNotNullExpressionValue(activity, "requireActivity(...)");
            itemFindItem.setIcon(colorUtils.getTintedDrawable(R.drawable.ic_audio_disable_header, R.attr.colorControlNormal, activity));
        }
        MenuItem itemFindItem2 = popupMenu.getMenu().findItem(R.id.actionAudioSlow);
        if (itemFindItem2 != null) {
            ColorUtils colorUtils2 = ColorUtils.INSTANCE;
            FragmentActivity activity2 = requireActivity();
            Intrinsics.checkNotNullExpressionValue(activity2, "requireActivity(...)");
            itemFindItem2.setIcon(colorUtils2.getTintedDrawable(R.drawable.ic_audio_slow_normal_header, R.attr.colorControlNormal, activity2));
        }
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            Intrinsics.checkNotNull(menuItem);
            int itemId = menuItem.getItemId();
            if (itemId != R.id.actionAudioDisable) {
                if (itemId == R.id.actionAudioSlow) {
                    sendActionToActivity(MainAction.TAP_TOOL_BAR_ACTION, R.id.actionAudioSlow);
                }
            } else {
                sendActionToActivity(MainAction.TAP_TOOL_BAR_ACTION, R.id.actionAudioDisable);
            }
            return true;
        });
        popupMenu.show();
    }

    @Override // de.tordevo.android.app.spon.fragments.NavigationFragment
    public String getContentUrlArgKey() {
        // Argument key under which this bar's content URL is passed; NavigationFragment reads it
        // in onViewCreated and restoreState.
        return "contentUrlBottomFragment";
    }

    @Override // de.tordevo.android.app.spon.fragments.NavigationFragment
    public String getResultKey() {
        // Request key this bar listens on in the parent FragmentManager; results under it reach
        // restoreState.
        return "resultKeyBottomFragment";
    }

    @Override // de.tordevo.android.app.spon.fragments.NavigationFragment
    public void onBookmarkStatusUpdated(boolean bookmarkStatus) {
        super.onBookmarkStatusUpdated(bookmarkStatus);
        MenuItem menuItemFindItem = getToolbarMenu().findItem(R.id.actionBookmark);
        ColorUtils colorUtils = ColorUtils.INSTANCE;
        int bookmarkIconRes = getBookmarkIconRes(bookmarkStatus);
        FragmentActivity activity = requireActivity();
        Intrinsics.checkNotNullExpressionValue(activity, "requireActivity(...)");
        menuItemFindItem.setIcon(colorUtils.getTintedDrawable(bookmarkIconRes, R.attr.colorControlNormal, activity));
    }

    @Override // de.tordevo.android.app.spon.fragments.NavigationFragment
    public void onThirdNavigationLevelUpdated(boolean isThirdNavigationLevel) {
        super.onThirdNavigationLevelUpdated(isThirdNavigationLevel);
        // Falls back to a fresh lookup in case this runs before setupToolbarButtons has cached the
        // layout.
        if (this.actionLayout == null) {
            View viewFindViewById = requireView().findViewById(R.id.mainToolbar);
            Intrinsics.checkNotNullExpressionValue(viewFindViewById, "findViewById(...)");
            this.actionLayout = (LinearLayout) ((MaterialToolbar) viewFindViewById).findViewById(R.id.forwardButtonLayout);
        }
        View view = this.actionLayout;
        if (view != null) {
            view.setVisibility(isThirdNavigationLevel ? 0 : 8);
        }
        View view2 = this.actionLayout;
        if (view2 != null) {
            view2.setEnabled(isThirdNavigationLevel);
        }
    }

    @Override // de.tordevo.android.app.spon.fragments.NavigationFragment
    public void processPageContext(PageContext pageContext) {
        Intrinsics.checkNotNullParameter(pageContext, "pageContext");
        super.processPageContext(pageContext);
        Menu menuToolbarMenu = getToolbarMenu();
        MenuItem menuItemFindItem = menuToolbarMenu.findItem(R.id.actionAllContent);
        if (menuItemFindItem != null) {
            menuItemFindItem.setVisible(pageContext.giftArticleEnabled);
        }
        if (menuItemFindItem != null) {
            menuItemFindItem.setEnabled(pageContext.giftArticleEnabled);
        }
        MenuItem menuItemFindItem2 = menuToolbarMenu.findItem(R.id.actionAudio);
        if (menuItemFindItem2 != null) {
            menuItemFindItem2.setVisible(pageContext.isAudioEnabled());
        }
        if (menuItemFindItem2 != null) {
            menuItemFindItem2.setEnabled(pageContext.isAudioEnabled());
        }
        MenuItem menuItemFindItem3 = menuToolbarMenu.findItem(R.id.actionBookmark);
        if (menuItemFindItem3 != null) {
            ColorUtils colorUtils = ColorUtils.INSTANCE;
            // Every new page starts with the outline bookmark icon; onBookmarkStatusUpdated
            // switches it to filled when needed.
            int bookmarkIconRes = getBookmarkIconRes(false);
            FragmentActivity activity = requireActivity();
            Intrinsics.checkNotNullExpressionValue(activity, "requireActivity(...)");
            menuItemFindItem3.setIcon(colorUtils.getTintedDrawable(bookmarkIconRes, R.attr.colorControlNormal, activity));
        }
        if (menuItemFindItem3 != null) {
            menuItemFindItem3.setVisible(pageContext.bookmarkEnabled);
        }
        if (menuItemFindItem3 != null) {
            menuItemFindItem3.setEnabled(pageContext.bookmarkEnabled);
        }
        MenuItem menuItemFindItem4 = menuToolbarMenu.findItem(R.id.actionComments);
        if (menuItemFindItem4 != null) {
            menuItemFindItem4.setVisible(pageContext.commentsEnabled);
        }
        if (menuItemFindItem4 != null) {
            menuItemFindItem4.setEnabled(pageContext.commentsEnabled);
        }
        MenuItem menuItemFindItem5 = menuToolbarMenu.findItem(R.id.actionShare);
        if (menuItemFindItem5 != null) {
            menuItemFindItem5.setVisible(pageContext.sharingEnabled);
        }
        if (menuItemFindItem5 == null) {
            return;
        }
        menuItemFindItem5.setEnabled(pageContext.sharingEnabled);
    }

    @Override // de.tordevo.android.app.spon.fragments.NavigationFragment
    public void setupToolbar(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        MaterialToolbar materialToolbar = (MaterialToolbar) view.findViewById(R.id.mainToolbar);
        // The menu must be inflated before the findItem calls below, which would otherwise find no
        // items.
        materialToolbar.inflateMenu(R.menu.header_toolbar_menu);
        setupToolbarButtons(materialToolbar);
        Menu menu = materialToolbar.getMenu();
        MenuItem menuItemFindItem = menu.findItem(R.id.actionAllContent);
        if (menuItemFindItem != null) {
            ColorUtils colorUtils = ColorUtils.INSTANCE;
            Context context = requireContext();
            Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
            menuItemFindItem.setIcon(colorUtils.getTintedDrawable(R.drawable.ic_all_content_header, R.attr.colorControlNormal, context));
        }
        if (menuItemFindItem != null) {
            menuItemFindItem.setVisible(false);
        }
        if (menuItemFindItem != null) {
            menuItemFindItem.setEnabled(false);
        }
        MenuItem menuItemFindItem2 = menu.findItem(R.id.actionAudio);
        if (menuItemFindItem2 != null) {
            ColorUtils colorUtils2 = ColorUtils.INSTANCE;
            Context context = requireContext();
            Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
            menuItemFindItem2.setIcon(colorUtils2.getTintedDrawable(R.drawable.ic_audio_normal_header, R.attr.colorControlNormal, context));
        }
        if (menuItemFindItem2 != null) {
            menuItemFindItem2.setVisible(false);
        }
        if (menuItemFindItem2 != null) {
            menuItemFindItem2.setEnabled(false);
        }
        MenuItem menuItemFindItem3 = menu.findItem(R.id.actionBookmark);
        if (menuItemFindItem3 != null) {
            ColorUtils colorUtils3 = ColorUtils.INSTANCE;
            Context context = requireContext();
            Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
            menuItemFindItem3.setIcon(colorUtils3.getTintedDrawable(R.drawable.ic_bookmark_header, R.attr.colorControlNormal, context));
        }
        if (menuItemFindItem3 != null) {
            menuItemFindItem3.setVisible(false);
        }
        if (menuItemFindItem3 != null) {
            menuItemFindItem3.setEnabled(false);
        }
        MenuItem menuItemFindItem4 = menu.findItem(R.id.actionComments);
        if (menuItemFindItem4 != null) {
            ColorUtils colorUtils4 = ColorUtils.INSTANCE;
            Context context = requireContext();
            Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
            menuItemFindItem4.setIcon(colorUtils4.getTintedDrawable(R.drawable.ic_comments_header, R.attr.colorControlNormal, context));
        }
        if (menuItemFindItem4 != null) {
            menuItemFindItem4.setVisible(false);
        }
        if (menuItemFindItem4 != null) {
            menuItemFindItem4.setEnabled(false);
        }
        MenuItem menuItemFindItem5 = menu.findItem(R.id.actionShare);
        if (menuItemFindItem5 != null) {
            ColorUtils colorUtils5 = ColorUtils.INSTANCE;
            Context context = requireContext();
            Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
            menuItemFindItem5.setIcon(colorUtils5.getTintedDrawable(R.drawable.ic_share_header, R.attr.colorControlNormal, context));
        }
        if (menuItemFindItem5 != null) {
            menuItemFindItem5.setVisible(false);
        }
        if (menuItemFindItem5 != null) {
            menuItemFindItem5.setEnabled(false);
        }
        // Fixed-width, full-height spacer used as the action view of the spacer item
        Context context = requireContext();
        View view2 = new View(context);
        Context spacerContext = requireContext();
        Intrinsics.checkNotNullExpressionValue(spacerContext, "requireContext(...)");
        // The width is 10 dp converted to pixels for the current display; the -1 height is
        // ViewGroup.LayoutParams.MATCH_PARENT.
        int spacerWidth = ScreenUtils.dpToPx(10.0f, spacerContext);
        view2.setLayoutParams(new ViewGroup.LayoutParams(spacerWidth, -1));
        MenuItem menuItemFindItem6 = menu.findItem(R.id.actionSpacer);
        // Unlike the other items, this lookup is not guarded: the menu must contain actionSpacer
        // or the check throws.
        Intrinsics.checkNotNullExpressionValue(menuItemFindItem6, "findItem(...)");
        menuItemFindItem6.setActionView(view2);
        materialToolbar.setOnMenuItemClickListener(menuItem -> setupToolbarMenu$lambda$5(this, menuItem));
    }
}
