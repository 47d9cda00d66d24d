/*
 * Shows one in-app banner per screen from banner notifications kept in the app database.
 * storeBanner and insertBanner write records; showBanner reads the current one, takes the
 * BannerView cached under the screen's unique id, and posts bindBanner to the UI thread.
 * bindBanner inflates the layout BannerTypeMapper picks, wires the close button and the type's
 * text, links or spinning icon, shows the view and applies the auto-hide time. Static maps keyed
 * by that id hold cached views and running spinners, and every Activity passed in must implement
 * BannerDisplayer.
 */
package banner;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kotlin.Pair;

import de.tordevo.android.app.spon.application.MainApplication;
import de.tordevo.android.app.spon.database.AppDatabase;

import notification.BannerNotification;

import identity.Identifiable;

import app.theme.ThemeAttrs;

import app.util.TouchAreaHelper;

import app.util2.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import kotlin.text.StringsKt;

public final class BannerNotifManager {

    private BannerNotifManager() {}

    public static final BannerNotifManager INSTANCE = new BannerNotifManager();

    /**
     * Read and written only through the accessors below; volatile, so a write on one thread is
     * visible to reads on others.
     */
    private static volatile Pair<String, String> tracker;

    /** @noinspection unchecked*/
    private static final HashMap<Object, Object> bannerCache = new HashMap();
    /** @noinspection unchecked*/
    private static final HashMap<Object, Object> animators = new HashMap();

    public final Pair<String, String> getTracker() {
        return tracker;
    }

    public final void setTracker(Pair<String, String> tracker) {
        this.tracker = tracker;
    }

    /**
     * Only auto-hiding banners get a duration, and a stored value of 0 or less falls back to 4:
     * duration 0 gives 4, duration 7 gives 7.
     */
    private final void applyTimeout(BannerNotification bannerNotification, BannerDisplayer bannerDisplayer) {
        if (bannerNotification.isAutoHide()) {
            int b = bannerNotification.getDuration();
            bannerDisplayer.setBannerDuration(b > 0 ? b : 4);
        }
    }

    /**
     * Colors the layout only when SubDomainResolver returns nonzero, passing that value through
     * ThemeAttrs.resolveColor; a 0 result leaves the layout's own background.
     */
    private final void setBannerBackground(BannerView bannerView, String subdomain) {
        View constraintLayoutView = bannerView.getView();
        constraintLayoutView = (RelativeLayout) constraintLayoutView.findViewById(2131296365);
        int subDomainColor = SubDomainResolver.INSTANCE.resolveSubdomain(subdomain);
        if (subDomainColor != 0) {
            ((RelativeLayout) constraintLayoutView).setBackgroundColor(ThemeAttrs.resolveColor(constraintLayoutView, subDomainColor));
        }
    }

    /**
     * Enlarges the icon's touch area, then attaches the handler. There is no null check, so every
     * layout BannerTypeMapper can return must contain an ImageView with this id.
     */
    private final void bindCloseButton(BannerView bannerView, BannerDisplayer bannerDisplayer) {
        View view = bannerView.getView();
        View findViewById = view.findViewById(2131296366);
        ImageView image = (ImageView) findViewById;
        TouchAreaHelper.INSTANCE.increaseTouchArea(image, 300, true, true);
        image.setOnClickListener(it -> onCloseClicked(bannerView, bannerDisplayer, it));
    }

    /**
     * Hides the view first, then sends REFRESH_BANNERS to the displayer; the cached view stays in
     * the cache.
     */
    private static final void onCloseClicked(BannerView bannerView, BannerDisplayer bannerDisplayer, View view) {
        bannerView.hide();
        bannerDisplayer.handleAction(BannerAction.REFRESH_BANNERS);
    }

    /**
     * The three indexOf calls find the same position, so if the phrase starts at 10 the link
     * covers 10 to 28 and the image spans 29 to the end. LinkMovementMethod routes taps on the
     * text to the span; a layout without this view is skipped.
     */
    private final void bindOfflineLink(BannerView bannerView, Activity activity) {
        View view = bannerView.getView();
        TextView textView = view.findViewById(2131296579);
        if (textView != null) {
            SpannableString text = new SpannableString(activity.getString(2131886506));
            // The link covers 18 characters, the length of "Offline-Bibliothek".
            text.setSpan(new OfflineLinkSpan(bannerView, activity), StringsKt.indexOf(text,"Offline-Bibliothek", 0, false), StringsKt.indexOf(text,"Offline-Bibliothek", 0, false) + 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The image span starts one character after the link text.
            text.setSpan(new ImageSpan(activity, 2131231071), StringsKt.indexOf(text,"Offline-Bibliothek", 0, false) + 18 + 1, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            textView.setText(text);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            // A transparent highlight: a tapped link shows none.
            textView.setHighlightColor(Color.TRANSPARENT);
        }
    }

    /**
     * Links the first 17 characters; the fixed offsets need the message to be at least 17
     * characters long. Both the synchronized-playlist and added-audio banners use it.
     */
    private final void bindPlaylistLink(BannerView bannerView, Activity activity) {
        View view = bannerView.getView();
        TextView  textView = view.findViewById(2131296580);
        if (textView != null) {
            SpannableString text = new SpannableString(activity.getString(2131886205));
            text.setSpan(new PlaylistLinkSpan(bannerView, activity), 0, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(text);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setHighlightColor(Color.TRANSPARENT);
        }
    }

    /**
     * Links characters 58 to 77 (end exclusive); if the message is shorter than 77 characters,
     * setSpan throws IndexOutOfBoundsException.
     */
    private final void bindRefreshLink(BannerView bannerView, Activity activity) {
        View tv = bannerView.getView();
        TextView textView = tv.findViewById(2131296581);
        if (textView != null) {
            SpannableString text = new SpannableString(activity.getString(2131886206));
            text.setSpan(new RefreshLinkSpan(bannerView, activity), 58, 77, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(text);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setHighlightColor(Color.TRANSPARENT);
        }
    }

    /**
     * Writes into the same view id as bindRefreshLink with another message, linking characters 59
     * to 79; either URL is empty when parseBannerField finds no entry.
     */
    private final void bindDownloadLink(BannerView bannerView, String downloadUrl, String metaUrl, Activity activity) {
        View view = bannerView.getView();
        TextView textView = view.findViewById(2131296581);
        if (textView != null) {
            SpannableString text = new SpannableString(activity.getString(2131886502));
            text.setSpan(new DownloadLinkSpan(bannerView, activity, downloadUrl, metaUrl), 59, 79, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(text);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setHighlightColor(Color.TRANSPARENT);
        }
    }

    private final void setSyncedText(BannerView bannerView) {
        View text = bannerView.getView();
        text = (TextView)text.findViewById(2131296755);
        if (text != null) {
            ((TextView)text).setText(MainApplication.Companion.getInstance().getResources().getString(2131886207));
        }
    }

    /**
     * The animator is kept under the displayer id because stopRotation can only cancel what it
     * finds there; without the icon nothing is started or stored.
     */
    private final void startRotation(BannerView bannerView, String displayerId) {
        View view = bannerView.getView();
        ImageView image = view.findViewById(2131296475);
        if (image != null) {
            // One full turn every 1500 ms, repeated forever. The linear interpolator keeps the
            // speed constant.
            ObjectAnimator animator = ObjectAnimator.ofFloat(image, "rotation", new float[] { 0.0f, 360.0f });
            animator.setDuration(1500L);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.start();
            animators.put(displayerId, animator);
        }
    }

    /**
     * An id with no entry is a no-op, so callers can call this unconditionally.
     */
    private final void stopRotation(String displayerId) {
        if (animators.containsKey(displayerId)) {
            ObjectAnimator animation = (ObjectAnimator)animators.get(displayerId);
            if (animation != null) {
                animation.cancel();
            }
            animators.remove(displayerId);
        }
    }

    /**
     * getQuantityString picks the plural form for amount and formats amount into it; in English 1
     * takes the singular form and 3 the plural. A failed parse arrives as 0.
     */
    private final void setAudioCountText(BannerView bannerView, int amount) {
        View view = bannerView.getView();
        TextView textView = view.findViewById(2131296755);
        if (textView != null) {
            textView.setText(MainApplication.Companion.getInstance().getResources().getQuantityString(2131755009, amount, amount));
        }
    }

    /**
     * Returns the same BannerView for an id on every call, so the view outlives dismissBanner and
     * is dropped only by removeBanner. A null stored under the id makes requireNonNull throw; that
     * is logged and null returned, which showBanner treats as nothing to do.
     */
    private final BannerView getOrCreateBanner(String displayerId) {
        try {
            if (!bannerCache.containsKey(displayerId)) {
                bannerCache.put(displayerId, new BannerView());
            }
            Object bannerView = bannerCache.get(displayerId);
            Objects.requireNonNull(bannerView);
            return (BannerView) bannerView;
        } catch (NullPointerException e) {
            Log.e("BannerNotifManager", "Unexpected NullpointerException when retrieving banner for Id: " + displayerId + ": " + e.getMessage());
            return null;
        }
    }

    // The text field holds "#xOx#"-separated entries; returns what follows the first entry containing the key.
    private final String parseBannerField(BannerNotification bannerNotification, String key) {
        // Example: "audioAmount=3#xOx#singleAudioSubdomain=x" with key "audioAmount=" splits into
        // two entries; the first contains the key, splitting it on the key gives "" and "3", and
        // index 1 returns "3". Matching is case-sensitive; any exception is logged and gives "",
        // like no match.
        try {
            List<String> list = StringsKt.split(bannerNotification.getText(), new String[]{"#xOx#"}, false, 0);
            for (String part : list) {
                if (StringsKt.contains(part, key, false)) {
                    return StringsKt.split(part, new String[]{key}, false, 0).get(1);
                }
            }
            return "";
        } catch (Exception e) {
            Log.e("BannerNotifManager", "error parsing banner notification text field: " + e.getMessage());
            return "";
        }
    }

    /**
     * Missing, empty, non-numeric or out-of-int-range fields make Integer.valueOf throw
     * NumberFormatException and yield 0; "3" gives 3, "abc" gives 0.
     */
    private final int parseIntField(BannerNotification bannerNotification, String key) {
        String field= parseBannerField(bannerNotification, key);
        int value = 0;
        try {
            value = Integer.valueOf(field);
        } catch (NumberFormatException ignored) {
        }
        return value;
    }

    /**
     * A null or empty id is always false, even if the view's own id is also empty.
     */
    private final boolean shouldShow(BannerView bannerView, String bannerId) {
        return !StringUtils.isNullOrEmpty(bannerId) && Objects.equals(bannerId, bannerView.getBannerId());
    }

    /**
     * Runs on the UI thread via showBanner. The animation style becomes null for DEFAULT_ANIMATION
     * and 0 for NO_ANIMATION, and the old banner is hidden before anything new is bound; with a
     * null notification it simply stays hidden.
     */
    private static final void bindBanner(AnimationType type, BannerView bannerView, Activity activity, BannerNotification bannerNotification,  View view) {
        bannerView.setAnimationStyle(type == AnimationType.DEFAULT_ANIMATION ? null : Integer.valueOf(0));
        // Cancelled before the switch can start a new spinner, since startRotation's put would
        // otherwise replace a running animator that nothing could then cancel.
        BannerNotifManager.INSTANCE.stopRotation(((Identifiable) activity).getUniqueId());
        bannerView.hide();
        if (bannerNotification != null) {
            bannerView.setBannerId(bannerNotification.getId());
            bannerView.inflate(view, activity, BannerTypeMapper.INSTANCE.layoutForType(bannerNotification.getType()), true);
            BannerDisplayer displayer = (BannerDisplayer) activity;
            BannerNotifManager.INSTANCE.bindCloseButton(bannerView, displayer);
            // Types not listed get only the layout and close button; an ongoing download spins an
            // icon instead of binding links.
            switch (bannerNotification.getType()) {
                case "type_download_ongoing":
                    BannerNotifManager.INSTANCE.startRotation(bannerView, ((Identifiable) activity).getUniqueId());
                    break;
                case "type_download_failed":
                    BannerNotifManager.INSTANCE.bindDownloadLink(bannerView, BannerNotifManager.INSTANCE.parseBannerField(bannerNotification, "downloadUrl="), BannerNotifManager.INSTANCE.parseBannerField(bannerNotification, "metaUrl="), activity);
                    break;
                case "type_playlist_synchronized":
                    BannerNotifManager.INSTANCE.setSyncedText(bannerView);
                    BannerNotifManager.INSTANCE.bindPlaylistLink(bannerView, activity);
                    break;
                case "type_download_successful":
                    BannerNotifManager.INSTANCE.bindOfflineLink(bannerView, activity);
                    break;
                case "type_audios_download_failed":
                    BannerNotifManager.INSTANCE.bindRefreshLink(bannerView, activity);
                    break;
                case "type_audio_entries_added":
                    // Example: "audioAmount=3#xOx#singleAudioSubdomain=x" gives the count 3; a
                    // missing subdomain yields "" and a resolver result of 0.
                    int intField = BannerNotifManager.INSTANCE.parseIntField(bannerNotification, "audioAmount=");
                    String parseBannerField = BannerNotifManager.INSTANCE.parseBannerField(bannerNotification, "singleAudioSubdomain=");
                    BannerNotifManager.INSTANCE.setAudioCountText(bannerView, intField);
                    BannerNotifManager.INSTANCE.setBannerBackground(bannerView, parseBannerField);
                    BannerNotifManager.INSTANCE.bindPlaylistLink(bannerView, activity);
                    break;
            }
            // Shown before the timeout is handed over, and the timeout is set only for auto-hiding
            // notifications.
            bannerView.show();
            BannerNotifManager.INSTANCE.applyTimeout(bannerNotification, displayer);
        }
    }

    // Inserts the banner if its id is unknown, otherwise updates the stored one.
    private static final void saveBanner(AppDatabase appDatabase, BannerNotification bannerNotification) {
        // storeBanner runs this inside runInTransaction, so the lookup and the write happen in one
        // transaction.
        if (appDatabase.bannerNotificationDao().findById(bannerNotification.getId()) == null) {
            appDatabase.bannerNotificationDao().insert(bannerNotification);
        } else {
            appDatabase.bannerNotificationDao().update(bannerNotification.getId(), bannerNotification.getType(), bannerNotification.isAutoHide(), bannerNotification.getDuration(), bannerNotification.getText());
        }
    }

    /**
     * Full teardown for one displayer: hide, cancel the spinner and drop the cached view, so the
     * next showBanner builds a new BannerView. Stored notifications are untouched.
     */
    public final void removeBanner(BannerDisplayer displayer) {
        BannerView bannerView = (BannerView)bannerCache.get(displayer.getUniqueId());
        if (bannerView != null) {
            bannerView.hide();
        }
        stopRotation(displayer.getUniqueId());
        bannerCache.remove(displayer.getUniqueId());
    }

    /**
     * Deletes every stored notification; views already on screen are not hidden here.
     */
    public final void clearAll() {
        AppDatabase.Companion companion = AppDatabase.Companion;
        Context applicationContext = MainApplication.Companion.getInstance().getApplicationContext();
        companion.getInstance(applicationContext).bannerNotificationDao().deleteAll();
    }

    /**
     * Keeps the cached view for reuse. When refresh is true, it also requests a refresh so the next
     * banner can appear.
     */
    public final void dismissBanner(BannerDisplayer displayer, boolean refresh) {
        BannerView bannerView = (BannerView)bannerCache.get(displayer.getUniqueId());
        if (bannerView != null) {
            bannerView.hide();
        }
        if (refresh) {
            displayer.handleAction(BannerAction.REFRESH_BANNERS);
        }
    }

    /**
     * Inserts without the existence check and transaction storeBanner uses; what a duplicate id
     * does depends on the DAO.
     */
    public static final void insertBanner(BannerNotification bannerNotification) {
        AppDatabase.Companion companion = AppDatabase.Companion;
        Context applicationContext = MainApplication.Companion.getInstance().getApplicationContext();
        companion.getInstance(applicationContext).bannerNotificationDao().insert(bannerNotification);
    }

    /**
     * The database read happens on the calling thread; only binding is posted to the UI thread.
     * Example: with a showing view bound to "a", force=false and bannerId "b" does nothing, while
     * "a" or force=true rebinds.
     */
    public final void showBanner(View view, Activity activity, AnimationType type, boolean force, String bannerId) {
        AppDatabase.Companion companion = AppDatabase.Companion;
        Context applicationContext = MainApplication.Companion.getInstance().getApplicationContext();
        BannerNotification bannerNotification = companion.getInstance(applicationContext).bannerNotificationDao().getCurrent();
        var bannerView = INSTANCE.getOrCreateBanner(((Identifiable) activity).getUniqueId());
        // Rebinds when nothing is showing, when forced, or when bannerId matches the bound banner's id.
        if (bannerView != null && (!bannerView.isShowing() || force || INSTANCE.shouldShow(bannerView, bannerId))) {
            activity.runOnUiThread(() -> BannerNotifManager.bindBanner(type, bannerView, activity, bannerNotification, view));
        }
    }

    /**
     * Updates an existing id instead of inserting it again, because saveBanner checks first.
     */
    public static final void storeBanner(BannerNotification bannerNotification) {
        AppDatabase.Companion companion = AppDatabase.Companion;
        Context applicationContext = MainApplication.Companion.getInstance().getApplicationContext();
        AppDatabase database = companion.getInstance(applicationContext);
        database.runInTransaction(() -> BannerNotifManager.saveBanner(database, bannerNotification));
    }
}
