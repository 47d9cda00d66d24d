/*
 * Drives a small home-screen widget. It holds the feed items shown, schedules periodic reload
 * broadcasts through AlarmManager, and renders an error, busy or item-flipper layout into
 * RemoteViews for every placed instance. refresh() decides whether a reload is due, raises
 * loadCount, renders the busy state and starts a WidgetDataLoader on the thread pool. The loader
 * fetches, filters, sorts and trims items off the main thread. Back on the main thread it merges
 * them with FeedItemsCache or falls back to it, then calls finishLoad, which lowers loadCount and
 * re-renders. Every setting is read from PushPreferences on each call, so a changed setting takes
 * effect at the next render or load.
 */
package widget;

import app.navigation.UrlBuilder;
import app.session.PushPreferences;
import app.navigation.UrlHelper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import de.tordevo.android.app.spon.application.MainApplication;


import app.util.UrlUtils;

import app.util2.AppInfo;
import app.util2.DarkModeDetector;

import app.widget.BackgroundStyle;
import app.widget.BaseWidgetConfig;
import app.widget.FeedItem;
import app.widget.FeedItemsCache;
import app.widget.WidgetDataClient;
import app.widget.WidgetHelper;
import app.widget.WidgetThemes;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Gets context and the feed-source, dark-mode and refresh-interval helpers it calls from
 * BaseWidgetConfig, since none of them is declared here.
 */
public class SmallWidgetController extends BaseWidgetConfig {
    private static final String TAG = "a";
    /**
     * Raw list of FeedItem that is replaced wholesale by the loader; getItems hands out copies, so
     * rendering iterates a snapshot rather than the live list.
     */
    private List items;
    /**
     * Starts true and is reset to true at the start of each load; it becomes false only when a
     * load produced neither fresh nor cached items, which makes updateWidgets show the error
     * layout.
     */
    private boolean loadSucceeded;
    /**
     * Number of loads in flight: refresh increments it and finishLoad decrements it, and any
     * positive value makes isLoading report busy.
     */
    private int loadCount;
    /**
     * Rank source that only counts up; each accepted item takes the next value, and that rank
     * later becomes the item's click PendingIntent request code.
     */
    private int itemCounter;
    /**
     * Elapsed-realtime stamp of the last load start; 0 means never loaded or forced, which makes
     * isUpdateDue true.
     */
    private long lastUpdateTime = 0;

    /**
     * Seeds the list with a single placeholder item whose link is the home URL, so the widget has
     * something to show and tap before the first load completes.
     */
    public SmallWidgetController(Context context) {
        items = new ArrayList();
        loadSucceeded = true;
        loadCount = 0;
        Log.d(TAG, "New widget controller.");
        this.context = context;
        FeedItem feeditem = new FeedItem();
        feeditem.setSourceLabel("");
        feeditem.setAuthor(MainApplication.getInstance().getResources().getString(2131886647));
        feeditem.setMediaType("");
        feeditem.setPublishedDate("");
        feeditem.setSummary(UrlUtils.getHomeUrl());
        // Post-increment gives the placeholder rank 0 and leaves the counter at 1 for the first
        // fetched item.
        int i = itemCounter;
        itemCounter = i + 1;
        feeditem.setRank(i);
        items.add(feeditem);
    }

    // Font size

    private float getTextSize() {
        // Parses the stored size string, with "14" as the default; a non-numeric value makes
        // Float.parseFloat throw NumberFormatException.
        return Float.parseFloat(PushPreferences.getWidgetConfigStringWithDefault("widget_config_textsize_small", "14"));
    }

    private float getTitleTextSize() {
        // Labels and subtitles use 2 sp less than headlines, e.g. 14 gives 12.
        return getTextSize() - 2f;
    }

    // Feeds

    private boolean isAllFeedsEnabled() {
        // Defaults to true when nothing is stored, so an unconfigured widget uses the single
        // combined feed.
        return PushPreferences.getWidgetConfigBoolean("widget_config_all_feeds", true);
    }

    /**
     * Each selected source is stored as an index string into the names array, e.g. sources
     * {"0","3"} give {names[0], names[3]}; with no selection the result is null.
     */
    private String[] getSelectedFeedNames() {
        String[] selectedfeedsources = getSelectedFeedSources();
        String[] feednames = context.getResources().getStringArray(2130903044);
        String[] selectedfeednames = null;
        if (selectedfeedsources != null) {
            selectedfeednames = new String[selectedfeedsources.length];
        }
        if (selectedfeedsources != null) {
            for (int i = 0; i < selectedfeedsources.length; i++) {
                selectedfeednames[i] = feednames[Integer.parseInt(selectedfeedsources[i])];
            }

        }
        return selectedfeednames;
    }

    private String getFeedName(String feedIndex) {
        String feednames[] = context.getResources().getStringArray(2130903044);
        // Integer.parseInt throws on a non-numeric index and the array access throws on an index
        // out of range.
        return feednames[Integer.parseInt(feedIndex)];
    }

    /**
     * Looks up the URL array with the same index getFeedName uses for the names array, so a
     * source's URL and label come from matching positions.
     */
    private String getFeedUrl(String feedIndex) {
        String feedUrls[] = context.getResources().getStringArray(2130903045);
        return feedUrls[Integer.parseInt(feedIndex)];
    }

    // Background style

    private BackgroundStyle getBackgroundStyle() {
        return BackgroundStyle.fromName(PushPreferences.getWidgetConfigString("widget_config_small_background"));
    }

    // General

    private int getMaxItems() {
        // Defaults to 20; it caps the loaded list and decides in deliverResult whether a result is
        // saved to the cache or merged with it.
        return Integer.parseInt(PushPreferences.getWidgetConfigStringWithDefault("widget_config_max_items", "20"));
    }

    // Timers

    private PendingIntent createBroadcast(String s, int i) {
        // The request code i keeps PendingIntents with the same action apart, and
        // FLAG_UPDATE_CURRENT reuses a matching one instead of creating a duplicate.
        Intent intent = new Intent(context, de.tordevo.android.app.spon.widget.small_widget.SmallWidgetProvider.class);
        intent.setAction(s);
        return PendingIntent.getBroadcast(context, i, intent, AppInfo.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public final synchronized void startTimer() {
        // With no small widget placed, no alarm is scheduled.
        if (!WidgetHelper.hasSmallWidgets(context))
            return;
        AlarmManager alarmmanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // startTimer and stopTimer build this with the same action and code, so stopTimer matches
        // the alarm that startTimer scheduled.
        PendingIntent pendingintent = createBroadcast("ACTION_LOAD_DATA", 473761756);
        long l = SystemClock.elapsedRealtime();
        long l1 = l + getRefreshIntervalMs();
        try {
            // Fires once immediately for an initial load; the repeating alarm then starts one
            // interval later, or right away if this send is rejected as cancelled.
            pendingintent.send();
        } catch (android.app.PendingIntent.CanceledException canceledexception) {
            long l2 = SystemClock.elapsedRealtime();
            Log.d(TAG, (new StringBuilder()).append("initial feed loading failed for small widget: ").append(canceledexception.getMessage()).toString());
            l1 = l2;
        }
        // ELAPSED_REALTIME alarms do not wake a sleeping device; they are delivered when it next
        // wakes.
        alarmmanager.setRepeating(AlarmManager.ELAPSED_REALTIME, l1, getRefreshIntervalMs(), pendingintent);
        Log.d(TAG, "Timer started.");
    }

    public final synchronized void stopTimer() {
        AlarmManager alarmmanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingintent = createBroadcast("ACTION_LOAD_DATA", 473761756);
        // Cancels the PendingIntent itself as well as any alarm that uses it.
        pendingintent.cancel();
        alarmmanager.cancel(pendingintent);
        Log.d(TAG, "Timer stopped.");
    }

    private int getScrollInterval() {
        // Milliseconds between flipper pages, 1000 by default; passed to setFlipInterval on each
        // render.
        return Integer.parseInt(PushPreferences.getWidgetConfigStringWithDefault("widget_config_scroll_interval", "1000"));
    }

    private int getUpdateInterval() {
        // Defaults to 300000 ms, i.e. five minutes between data loads.
        return Integer.parseInt(PushPreferences.getWidgetConfigStringWithDefault("widget_config_update_interval", "300000"));
    }

    // Updating

    private boolean isUpdateDue(long l) {
        // One second of slack counts a call slightly before the full interval as due: with
        // lastUpdateTime 100000 and interval 300000, any l from 399000 on is due.
        return (lastUpdateTime == 0L) || (l >= (lastUpdateTime + (long) getUpdateInterval()) - 1000L);
    }

    public final synchronized void refresh() {
        long l = SystemClock.elapsedRealtime();
        if (hasDarkModeChanged() || isUpdateDue(l)) {
            // Only one load runs at a time; an overlapping call is dropped rather than queued.
            if (!isLoading()) {
                // Raising loadCount before updateWidgets makes this render show the busy layout,
                // and resetting loadSucceeded clears a previous error state.
                loadCount++;
                loadSucceeded = true;
                updateWidgets();
                lastUpdateTime = l;
                (new WidgetDataLoader(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                Log.d(TAG, (new StringBuilder()).append("Fetching new data for small widget at ").append(l).toString());
            } else {
                Log.d(TAG, "No update - busy");
            }
        } else {
            Log.d(TAG, (new StringBuilder()).append("No update. Time: ").append(l).append(" - last update: ").append(lastUpdateTime).toString());
        }
    }

    /**
     * Chooses one of three layouts for every instance: error takes precedence over busy, and busy
     * over the item list.
     */
    public synchronized void updateWidgets() {
        AppWidgetManager appWidgetManager = getAppWidgetManager();
        int widgetIds[] = appWidgetManager.getAppWidgetIds(new ComponentName(context, de.tordevo.android.app.spon.widget.small_widget.SmallWidgetProvider.class));
        if (hasError()) {
            for (int widgetId : widgetIds) {
                Log.d(TAG, "Error 4x1 widget");
                RemoteViews errorViews = new RemoteViews(context.getPackageName(), 2131492910);
                // Fixed request codes 1004, 1005 and 1006 are reused by every layout, so the
                // reload, settings and open-app taps keep one PendingIntent each.
                errorViews.setOnClickPendingIntent(2131296987, createBroadcast("ACTION_LOAD_DATA", 1004));
                Intent configIntent = new Intent(context, de.tordevo.android.app.spon.widget.WidgetConfigurationActivity.class);
                errorViews.setOnClickPendingIntent(2131296992, PendingIntent.getActivity(context, 1005, configIntent, AppInfo.pendingIntentFlags(0x0)));
                Intent openAppIntent = new Intent(context, de.tordevo.android.app.spon.activities.SplashScreenActivity.class);
                errorViews.setOnClickPendingIntent(2131296989, PendingIntent.getActivity(context, 1006, openAppIntent, AppInfo.pendingIntentFlags(0x0)));
                WidgetThemes.applyThemeFilters(errorViews, getBackgroundStyle());
                appWidgetManager.updateAppWidget(widgetId, errorViews);
            }
        } else if (isLoading()) {
            for (int widgetId : widgetIds) {
                Log.d(TAG, "Busy 4x1 widget");
                RemoteViews busyViews = new RemoteViews(context.getPackageName(), 2131492909);
                Intent configIntent = new Intent(context, de.tordevo.android.app.spon.widget.WidgetConfigurationActivity.class);
                busyViews.setOnClickPendingIntent(2131296992, PendingIntent.getActivity(context, 1005, configIntent, AppInfo.pendingIntentFlags(0x0)));
                Intent openAppIntent = new Intent(context, de.tordevo.android.app.spon.activities.SplashScreenActivity.class);
                busyViews.setOnClickPendingIntent(2131296989, PendingIntent.getActivity(context, 1006, openAppIntent, AppInfo.pendingIntentFlags(0x0)));
                WidgetThemes.applyThemeFilters(busyViews, getBackgroundStyle());
                appWidgetManager.updateAppWidget(widgetId, busyViews);
            }

        } else {
            // Works from a copy so a concurrent list swap by the loader cannot disturb the
            // iteration.
            List items = getItems();
            int widgetCount = widgetIds.length;
            for (int index = 0; index < widgetCount; index++) {
                int widgetId = widgetIds[index];
                Log.d(TAG, "Update 4x1 widget");
                RemoteViews widgetViews = new RemoteViews(context.getPackageName(), 2131492908);
                // One view of the list layout is hidden only when there are items to show.
                if ((items != null) && (!items.isEmpty()))
                    widgetViews.setViewVisibility(2131296686, View.INVISIBLE);
                // Clears the container's children before one child layout per item is added.
                widgetViews.removeAllViews(2131296678);
                if ((items != null) && (!items.isEmpty())) {
                    Iterator iterator = items.iterator();
                    while (iterator.hasNext()) {
                        FeedItem feedItem = (FeedItem) iterator.next();
                        RemoteViews itemViews = new RemoteViews(context.getPackageName(), 2131493079);
                        itemViews.setTextViewText(2131296691, feedItem.getDisplayLabel());
                        itemViews.setTextViewText(2131296679, feedItem.getHeadline());
                        itemViews.setTextViewText(2131296687, feedItem.buildSubtitle());
                        float labelTextSize = getTitleTextSize();
                        float headlineTextSize = getTextSize();
                        itemViews.setTextViewTextSize(2131296691, TypedValue.COMPLEX_UNIT_SP, labelTextSize);
                        itemViews.setTextViewTextSize(2131296679, TypedValue.COMPLEX_UNIT_SP, headlineTextSize);
                        itemViews.setTextViewTextSize(2131296687, TypedValue.COMPLEX_UNIT_SP, labelTextSize);
                        // Sets the same flip interval once per item; the last call wins, and all
                        // of them carry the same value.
                        widgetViews.setInt(2131296678, "setFlipInterval", getScrollInterval());
                        String link = feedItem.getSummary();
                        boolean darkMode = DarkModeDetector.isDarkMode(MainApplication.getInstance());
                        BackgroundStyle backgroundStyle = getBackgroundStyle();
                        // alternateIcons selects the alternate icon set for dark or shaded backgrounds
                        int alternateIcons = 0;
                        // Alternate icons are used with the classic background in dark mode or
                        // with the shaded background in any mode. Each media flag then shows one
                        // icon variant or neither, e.g. a locked item on SHADED shows only the
                        // alternate lock icon.
                        if ((darkMode && (backgroundStyle == BackgroundStyle.CLASSIC)) || getBackgroundStyle() == BackgroundStyle.SHADED)
                            alternateIcons = 1;
                        boolean locked = feedItem.isLocked();
                        if (alternateIcons != 0) {
                            itemViews.setViewVisibility(2131296569, View.GONE);
                            itemViews.setViewVisibility(2131296697, locked ? View.VISIBLE : View.GONE);
                        } else {
                            itemViews.setViewVisibility(2131296569, locked ? View.VISIBLE : View.GONE);
                            itemViews.setViewVisibility(2131296697, View.GONE);
                        }
                        boolean video = feedItem.isVideo();
                        if (alternateIcons != 0) {
                            itemViews.setViewVisibility(2131296975, View.GONE);
                            itemViews.setViewVisibility(2131296699, video ? View.VISIBLE : View.GONE);
                        } else {
                            itemViews.setViewVisibility(2131296975, video ? View.VISIBLE : View.GONE);
                            itemViews.setViewVisibility(2131296699, View.GONE);
                        }
                        boolean audio = feedItem.isAudio();
                        if (alternateIcons != 0) {
                            itemViews.setViewVisibility(2131296357, View.GONE);
                            itemViews.setViewVisibility(2131296694, audio ? View.VISIBLE : View.GONE);
                        } else {
                            itemViews.setViewVisibility(2131296357, audio ? View.VISIBLE : View.GONE);
                            itemViews.setViewVisibility(2131296694, View.GONE);
                        }
                        boolean gallery = feedItem.isGallery();
                        if (alternateIcons != 0) {
                            itemViews.setViewVisibility(2131296528, View.GONE);
                            itemViews.setViewVisibility(2131296695, gallery ? View.VISIBLE : View.GONE);
                        } else {
                            itemViews.setViewVisibility(2131296528, gallery ? View.VISIBLE : View.GONE);
                            itemViews.setViewVisibility(2131296695, View.GONE);
                        }
                        WidgetThemes.applyTextColors(itemViews, getBackgroundStyle());
                        UrlBuilder urlBuilder = new UrlBuilder(link);
                        // Every item link carries the same fixed query parameter before UrlHelper
                        // turns it into an intent.
                        urlBuilder.appendQueryParameters(new String[]{"sara_ref=re-in-app-wi"});
                        Intent itemIntent = UrlHelper.createIntent(urlBuilder, context);
                        // Using the item's rank as the request code gives each item its own
                        // PendingIntent, so FLAG_UPDATE_CURRENT does not rewrite one shared intent
                        // with the last item's link.
                        itemViews.setOnClickPendingIntent(2131296675, PendingIntent.getActivity(context, feedItem.getRank(), itemIntent, AppInfo.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)));
                        Intent configIntent = new Intent(context, de.tordevo.android.app.spon.widget.WidgetConfigurationActivity.class);
                        // These handlers are set on the list layout only inside the item loop, so
                        // an empty list renders without them.
                        widgetViews.setOnClickPendingIntent(2131296992, PendingIntent.getActivity(context, 1005, configIntent, AppInfo.pendingIntentFlags(0x0)));
                        Intent openAppIntent = new Intent(context, de.tordevo.android.app.spon.activities.SplashScreenActivity.class);
                        widgetViews.setOnClickPendingIntent(2131296989, PendingIntent.getActivity(context, 1006, openAppIntent, AppInfo.pendingIntentFlags(0x0)));
                        widgetViews.addView(2131296678, itemViews);
                    }
                }
                WidgetThemes.applyThemeFilters(widgetViews, getBackgroundStyle());
                appWidgetManager.updateAppWidget(widgetId, widgetViews);
            }

        }
    }

    /**
     * Counterpart of the increment in refresh: it records the outcome and re-renders, replacing
     * the busy layout with items or the error layout.
     */
    private synchronized void finishLoad(boolean flag) {
        loadCount--;
        loadSucceeded = flag;
        updateWidgets();
    }

    private void logItems() {
        FeedItem feeditem;
        // The loop's update clause logs each item after the body has fetched it.
        for (Iterator iterator = items.iterator(); iterator.hasNext(); Log.d(TAG, (new StringBuilder()).append("Item: ").append(feeditem).toString()))
            feeditem = (FeedItem) iterator.next();

    }

    public synchronized List getItems() {
        return new ArrayList(items);
    }

    public synchronized boolean isLoading() {
        return loadCount > 0;
    }

    public synchronized boolean hasError() {
        return !loadSucceeded;
    }

    /**
     * Zeroing lastUpdateTime between stop and start makes the next refresh() load regardless of
     * how much time has passed.
     */
    public final synchronized void resetTimer() {
        stopTimer();
        lastUpdateTime = 0L;
        startTimer();
    }

    protected final AppWidgetManager getAppWidgetManager() {
        return AppWidgetManager.getInstance(context);
    }


    /**
     * Holds the controller only weakly, so a pending task does not keep it reachable; if it has
     * been collected, both phases return early.
     */
    private static class WidgetDataLoader extends AsyncTask {
        WeakReference controller;

        WidgetDataLoader(SmallWidgetController widgetcontroller) {
            controller = new WeakReference(widgetcontroller);
        }

        /**
         * In all-feeds mode it fetches one URL, built from the home URL and a config property, and
         * labels items with a fixed string resource. Otherwise it fetches each selected source and
         * labels items with that feed's name. Items are skipped when equal to one already kept,
         * when their summary is null, or when the summary is not a web URL. Ranks follow fetch
         * order. An exception stops the remaining fetches but keeps the items gathered so far.
         */
        private List collectItems(SmallWidgetController widgetcontroller) {
            List list;
            list = new ArrayList();
            try {
                if (widgetcontroller.isAllFeedsEnabled()) {
                    String s = (new StringBuilder()).append(UrlUtils.getHomeUrl()).append(MainApplication.getInstance().getConfigProperty("widget_default_feed_relative_url")).toString();
                    Log.d(TAG, (new StringBuilder()).append("Collecting data from: ").append(s).toString());
                    WidgetDataClient widgetdataclient = new WidgetDataClient(s);
                    List list1 = widgetdataclient.fetchItems();
                    Log.d(TAG, (new StringBuilder()).append("Received ").append(list1.size()).append(" item(s).").toString());
                    for (Iterator iterator1 = list1.iterator(); iterator1.hasNext(); ) {
                        FeedItem feeditem = (FeedItem) iterator1.next();
                        if (list.contains(feeditem) || feeditem.getSummary() == null || !android.util.Patterns.WEB_URL.matcher(feeditem.getSummary()).matches())
                            continue;
                        feeditem.setMediaType(widgetcontroller.context.getResources().getString(2131886645));
                        int i1 = widgetcontroller.itemCounter;
                        widgetcontroller.itemCounter = i1 + 1;
                        feeditem.setRank(i1);
                        list.add(feeditem);
                    }

                } else {
                    for (int i = 0; i < widgetcontroller.getSelectedFeedSources().length; i++) {
                        String s1 = (new StringBuilder()).append(UrlUtils.getHomeUrl()).append(widgetcontroller.getFeedUrl(widgetcontroller.getSelectedFeedSources()[i])).toString();
                        Log.d(TAG, (new StringBuilder()).append("Collecting data from: ").append(s1).toString());
                        WidgetDataClient widgetdataclient1 = new WidgetDataClient(s1);
                        List list2 = widgetdataclient1.fetchItems();
                        Log.d(TAG, (new StringBuilder()).append("Received ").append(list2.size()).append(" item(s).").toString());
                        for (Iterator iterator2 = list2.iterator(); iterator2.hasNext(); ) {
                            FeedItem feeditem1 = (FeedItem) iterator2.next();
                            if (list.contains(feeditem1) || feeditem1.getSummary() == null || !android.util.Patterns.WEB_URL.matcher(feeditem1.getSummary()).matches())
                                continue;
                            feeditem1.setMediaType(widgetcontroller.getFeedName(widgetcontroller.getSelectedFeedSources()[i]));
                            int j1 = widgetcontroller.itemCounter;
                            widgetcontroller.itemCounter = j1 + 1;
                            feeditem1.setRank(j1);
                            list.add(feeditem1);
                        }

                    }

                }
            } catch (Exception exception) {
                Log.e(TAG, (new StringBuilder()).append("Error while collecting data: ").append(exception).toString());
            }
            return list;
        }

        protected List loadInBackground(String[] as) {
            Log.d(TAG, "doInBackground");
            SmallWidgetController widgetcontroller = (SmallWidgetController) controller.get();
            if (widgetcontroller == null)
                return new ArrayList();
            List list = collectItems(widgetcontroller);
            // Sorts by FeedItem's own natural ordering, then keeps at most getMaxItems entries,
            // e.g. 35 sorted items with a maximum of 20 leave the first 20.
            Collections.sort(list);
            Log.d(TAG, (new StringBuilder()).append("List contains ").append(list.size()).append(" item(s).").toString());
            List list1 = list.subList(0, Math.min(widgetcontroller.getMaxItems(), list.size()));
            return list1;
        }


        /**
         * Runs on the main thread with three outcomes. A fresh list of exactly the maximum size is
         * saved to the cache, and a shorter one is merged with cached items up to the maximum. An
         * empty result keeps the current list if it has more than one item, so a placeholder-only
         * list still falls through. Otherwise the cache is loaded instead.
         */
        protected void deliverResult(List list) {
            super.onPostExecute(list);
            SmallWidgetController widgetcontroller = (SmallWidgetController) controller.get();
            if (widgetcontroller == null)
                return;
            boolean flag = true;
            if ((list != null) && (!list.isEmpty())) {
                Log.d(TAG, "Replacing list.");
                if (list.size() == widgetcontroller.getMaxItems()) {
                    FeedItemsCache.saveSmallItems(list);
                } else {
                    // Outside all-feeds mode the cache call also gets the selected feed names; in
                    // all-feeds mode it gets null.
                    String cachedfeednames[] = null;
                    if (!widgetcontroller.isAllFeedsEnabled())
                        cachedfeednames = widgetcontroller.getSelectedFeedNames();
                    list = FeedItemsCache.mergeSmallItems(list, widgetcontroller.getMaxItems(), cachedfeednames);
                }
                // Swaps the list under the controller's lock so getItems on another thread sees
                // either the old list or the new one.
                synchronized (widgetcontroller) {
                    widgetcontroller.items.clear();
                    widgetcontroller.items = list;
                }
                Log.d(TAG, (new StringBuilder()).append("Widget data now: ").append(widgetcontroller.getItems().size()).append(" item(s).").toString());
                widgetcontroller.logItems();
            } else if ((widgetcontroller.items != null) && (widgetcontroller.items.size() > 1)) {
                Log.d(TAG, (new StringBuilder()).append("Preserved old list containing ").append(widgetcontroller.getItems().size()).append(" item(s).").toString());
            } else {
                String as[] = null;
                if (!widgetcontroller.isAllFeedsEnabled())
                    as = widgetcontroller.getSelectedFeedNames();
                synchronized (widgetcontroller) {
                    widgetcontroller.items = FeedItemsCache.loadSmallItems(widgetcontroller.getMaxItems(), as);
                }
                if (!widgetcontroller.items.isEmpty()) {
                    Log.d(TAG, (new StringBuilder()).append("Preserved list from shared preferences, containing ").append(widgetcontroller.getItems().size()).append(" item(s).").toString());
                } else {
                    Log.e(TAG, "Neither new nor cached widget data could be loaded.");
                    // Zeroing the stamp makes the next refresh load again at once, and the false
                    // flag makes finishLoad render the error layout.
                    widgetcontroller.lastUpdateTime = 0L;
                    flag = false;
                }
            }
            widgetcontroller.finishLoad(flag);
        }

        /**
         * AsyncTask runs doInBackground on the executor thread and onPostExecute on the main
         * thread; both are raw overrides that cast and forward to the typed helpers above.
         */
        @Override
        protected Object doInBackground(Object[] aobj) {
            return loadInBackground((String[]) aobj);
        }

        @Override
        protected void onPostExecute(Object obj) {
            deliverResult((List) obj);
        }

    }

}
