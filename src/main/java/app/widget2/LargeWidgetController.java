/*
 * Holds the data and rendering for the large list widget as one process-wide instance. getInstance
 * creates it and starts an AlarmManager timer that broadcasts ACTION_LOAD_DATA to the widget
 * provider. update decides whether a load is due and, if so, starts a FeedLoadTask, which fetches
 * and filters feed items off the main thread and hands them back in applyResult. applyResult swaps
 * in the new list or falls back to the old or cached one. onLoadFinished then calls updateWidgets,
 * which picks the error, busy or content layout from pendingLoads and dataFresh. The items list
 * and these flags are read and written under the instance's monitor.
 */
package app.widget2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Patterns;
import android.widget.RemoteViews;

import de.tordevo.android.app.spon.R;
import de.tordevo.android.app.spon.activities.SplashScreenActivity;
import de.tordevo.android.app.spon.application.MainApplication;
import de.tordevo.android.app.spon.widget.WidgetConfigurationActivity;
import de.tordevo.android.app.spon.widget.large_widget.LargeWidgetProvider;
import de.tordevo.android.app.spon.widget.large_widget.LargeWidgetRemoteViewsService;

import app.session.PushPreferences;
import app.util.UrlUtils;
import app.util2.AppInfo;
import app.widget.BackgroundStyle;
import app.widget.BaseWidgetConfig;
import app.widget.FeedItem;
import app.widget.FeedItemsCache;
import app.widget.WidgetDataClient;
import app.widget.WidgetHelper;
import app.widget.WidgetThemes;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LargeWidgetController extends BaseWidgetConfig {
    private static final String logTag = "b";
    private static LargeWidgetController instance = null;
    /**
     * Current widget entries; they are replaced only inside synchronized blocks, and getItemsCopy
     * hands out copies.
     */
    private List items;
    /**
     * elapsedRealtime in ms at which the last load started; 0 means the next update call is due at
     * once.
     */
    private long lastUpdate = 0;
    private boolean initialLoadDone = false;
    /**
     * Source of ranks for accepted items; it is not reset here, so ranks keep rising across loads
     * in acceptance order.
     */
    private int itemCounter = 0;
    /**
     * Cleared only when a load ends with neither new nor cached data, which makes updateWidgets
     * show the error layout.
     */
    private boolean dataFresh = true;
    /**
     * Loads in flight; update refuses to start another while it is above zero, so it stays at 0 or
     * 1 on that path.
     */
    private int pendingLoads = 0;

    /**
     * Holds the controller only weakly, so a pending task does not keep a released controller
     * alive; if the controller is gone, the task returns an empty list or does nothing.
     */
    private static class FeedLoadTask extends AsyncTask<String, String, List<FeedItem>> {
        private final WeakReference<LargeWidgetController> controllerRef;

        FeedLoadTask(LargeWidgetController alive) {
            this.controllerRef = new WeakReference<>(alive);
        }

        /**
         * Sorts the collected items by their natural order and keeps the head. For example, 35
         * items with a cap of 20 leave the first 20, returned as a subList view of the sorted
         * list.
         */
        @Override
        protected List<FeedItem> doInBackground(String... params) {
            Log.d(LargeWidgetController.logTag, "doInBackground");
            LargeWidgetController controller = controllerRef.get();
            if (controller == null) {
                return new ArrayList<>();
            }

            List<FeedItem> itL = loadFeeds(controller);
            Collections.sort(itL);
            Log.d(LargeWidgetController.logTag, "List contains " + itL.size() + " item(s).");
            return itL.subList(0, Math.min(controller.getMaxItems(), itL.size()));
        }

        /**
         * Fetches either the single all-feeds URL or one URL per selected source, each made of the
         * home URL plus a relative path. Items already collected (by equals) and items whose
         * summary is not a web URL are skipped. Accepted items get the feed's title as media type
         * and the next rank.
         */
        private List<FeedItem> loadFeeds(LargeWidgetController controller) {
            List<FeedItem> itL = new ArrayList<>();

            try {
                if (controller.isAllFeedsEnabled()) {
                    String homeUrl = UrlUtils.getHomeUrl();
                    String allUrl = homeUrl + MainApplication.getInstance().getConfigProperty("widget_default_feed_relative_url");
                    Log.d(LargeWidgetController.logTag, "Collecting data from: " + allUrl);
                    List<FeedItem> feeds = new WidgetDataClient(allUrl).fetchItems();
                    Log.d(LargeWidgetController.logTag, "Received " + feeds.size() + " item(s).");
                    for (FeedItem item : feeds) {
                        if (!itL.contains(item) && item.getSummary() != null && Patterns.WEB_URL.matcher(item.getSummary()).matches()) {
                            item.setMediaType(controller.context.getResources().getString(R.string.widget_all_list_title));
                            item.setRank(controller.itemCounter++);
                            itL.add(item);
                        }
                    }
                } else if (controller.getSelectedFeedSources() != null) {
                    // Each selected source is an index string into the relative-URL and title
                    // arrays.
                    for (int i = 0; i < controller.getSelectedFeedSources().length; i++) {
                        String selHomeUrl = UrlUtils.getHomeUrl();
                        String selectedUrl = selHomeUrl + controller.getFeedRelativeUrl(controller.getSelectedFeedSources()[i]);
                        Log.d(LargeWidgetController.logTag, "Collecting data from: " + selectedUrl);
                        List<FeedItem> items = new WidgetDataClient(selectedUrl).fetchItems();
                        Log.d(LargeWidgetController.logTag, "Received " + items.size() + " item(s).");
                        Iterator it = items.iterator();
                        while (it.hasNext()) {
                            FeedItem item = (FeedItem) it.next();
                            if (!itL.contains(item) && item.getSummary() != null && Patterns.WEB_URL.matcher(item.getSummary()).matches()) {
                                item.setMediaType(controller.getFeedTitle(controller.getSelectedFeedSources()[i]));
                                item.setRank(controller.itemCounter++);
                                itL.add(item);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure ends collection but keeps the items gathered so far, so a partial
                // list can still reach applyResult.
                Log.e(LargeWidgetController.logTag, "Error while collecting data: " + e);
            }

            return itL;
        }

        /**
         * Runs on the main thread with the background result. Non-empty results replace the list.
         * An empty result keeps a current list of two or more items, or else reloads from
         * FeedItemsCache. If that too is empty, lastUpdate is reset and the load is reported as
         * failed.
         */
        protected void applyResult(List<FeedItem> itL) {
            super.onPostExecute(itL);

            LargeWidgetController controller = controllerRef.get();
            if ( controller == null) {
                return;
            }

            boolean dtsLoaded = true;
            if (itL != null && !itL.isEmpty()) {
                List list;
                Log.d(LargeWidgetController.logTag, "Replacing list.");
                // A full result (exactly the cap) is stored in the cache as is. A shorter one is
                // passed to mergeLargeItems with the cap and, unless all feeds are on, the
                // selected titles.
                if (itL.size() == controller.getMaxItems()) {
                    FeedItemsCache.saveLargeItems(itL);
                    list = itL;
                } else {
                    list = FeedItemsCache.mergeLargeItems(
                            itL,
                            controller.getMaxItems(),
                            controller.isAllFeedsEnabled() ? null : controller.getSelectedFeedTitles()
                    );
                }
                // Locks the same monitor as getItemsCopy, so readers see either the old list or
                // the new one.
                synchronized (controller) {
                    controller.items.clear();
                    controller.items = list;
                }
                Log.d(LargeWidgetController.logTag, "Widget data now: " + controller.items.size() + " item(s).");
                controller.logItems();
            } else if (controller.items != null && controller.items.size() > 1) {
                Log.d(LargeWidgetController.logTag, "Preserved old list containing " + controller.items.size() + " item(s).");
            } else {
                String[] selectedTitles = controller.isAllFeedsEnabled() ? null : controller.getSelectedFeedTitles();
                synchronized (controller) {
                    controller.items = FeedItemsCache.loadLargeItems(controller.getMaxItems(), selectedTitles);
                }
                if (!controller.items.isEmpty()) {
                    Log.d(LargeWidgetController.logTag, "Preserved list from shared preferences, containing " + controller.getItemsCopy().size() + " item(s).");
                } else {
                    Log.e(LargeWidgetController.logTag, "Neither new nor cached widget data could be loaded.");
                    // Makes isUpdateDue true on the next update call, so a failed load is retried
                    // without waiting a full interval.
                    controller.lastUpdate = 0;
                    dtsLoaded = false;
                }
            }
            // Always reached once the controller is still present, so pendingLoads is balanced for
            // every load that update started.
            controller.onLoadFinished(dtsLoaded);
        }

        @Override
        protected void onPostExecute(List<FeedItem> result) {
            applyResult(result);
        }
    }

    /**
     * The context is stored in the inherited field, which the resource, preference and
     * widget-manager calls all use.
     */
    private LargeWidgetController(Context context) {
        items = new ArrayList();
        Log.d(logTag, "New widget controller.");
        this.context = context;
    }

    private String formatTime(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return DateFormat.format("HH:mm:ss", c).toString();
    }

    /**
     * Creates the instance lazily and starts its timer only at creation. After release, the next
     * call builds a fresh instance, whose timer again performs an immediate first load.
     */
    public static synchronized LargeWidgetController getInstance(Context applicationContext) {
        LargeWidgetController largeWidgetController;
        synchronized (LargeWidgetController.class) {
            if (instance == null) {
                Log.d(logTag, "init new LargeWidgetController");
                instance = new LargeWidgetController(applicationContext);
                instance.startTimer();
            }
            largeWidgetController = instance;
        }
        return largeWidgetController;
    }

    /**
     * Turns the selected index strings into titles, e.g. sources {"0","2"} give entries 0 and 2 of
     * widget_feed_options. Returns null when no sources are selected.
     */
    private String[] getSelectedFeedTitles() {
        String[] selectedFeeds = getSelectedFeedSources();
        String[] titles = context.getResources().getStringArray(R.array.widget_feed_options);
        String[] selectedFeedTitles = selectedFeeds != null ? new String[selectedFeeds.length] : null;
        if (selectedFeedTitles != null) {
            for (int i = 0; i < selectedFeeds.length; i++) {
                selectedFeedTitles[i] = titles[Integer.parseInt(selectedFeeds[i])];
            }
        }
        return selectedFeedTitles;
    }

    private String getFeedRelativeUrl(String option) {
        return context.getResources().getStringArray(R.array.widget_feed_relative_url)[Integer.parseInt(option)];
    }

    private boolean isAllFeedsEnabled() {
        return PushPreferences.getWidgetConfigBoolean("widget_config_all_feeds", true);
    }

    /**
     * Stored as a string and parsed on each call, with a default of 20. A non-numeric value throws
     * NumberFormatException.
     */
    private int getMaxItems() {
        return Integer.parseInt(PushPreferences.getWidgetConfigStringWithDefault("widget_config_max_items", "20"));
    }

    /**
     * Broadcasts action to LargeWidgetProvider. Matching action and request code yield the same
     * PendingIntent, which is what lets stopTimer cancel the alarm startTimer set.
     */
    private PendingIntent createActionIntent(String action, int requestCode) {
        Intent intent = new Intent(context, LargeWidgetProvider.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, requestCode, intent, AppInfo.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private int getUpdateInterval() {
        return Integer.parseInt(PushPreferences.getWidgetConfigStringWithDefault("widget_config_update_interval", "300000"));
    }

    /**
     * Allows one second of slack. With the default 300000 ms interval and lastUpdate 1000000, any
     * time from 1299000 counts as due, so an alarm arriving slightly early still triggers a load.
     */
    private boolean isUpdateDue(long currentTime) {
        return lastUpdate == 0 || currentTime >= ((lastUpdate + ((long) getUpdateInterval())) - 1000);
    }

    private void logItems() {
        Iterator it = items.iterator();
        while (it.hasNext()) {
            Log.d(logTag, "Item: " + ((FeedItem) it.next()));
        }
    }

    /**
     * Runs WidgetUpdateTask 200 ms later. shutdown lets an already scheduled delayed task still
     * run and frees the thread afterwards.
     */
    private void scheduleDelayedUpdate(int[] widgetIds) {
        ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();
        ses.schedule(new WidgetUpdateTask(widgetIds, context, R.id.widget_list), 200, TimeUnit.MILLISECONDS);
        ses.shutdown();
    }

    /**
     * Builds the busy layout with settings and open-app buttons and the themed background, then
     * pushes it to the given widget ids in one updateAppWidget call.
     */
    private void showBusyState(int[] widgetIds) {
        RemoteViews views = null;
        AppWidgetManager app = AppWidgetManager.getInstance(context);

        for (int widgetId : widgetIds) {
            views = new RemoteViews(context.getPackageName(), R.layout.large_lwidget_layout_busy);

            Intent intent = new Intent(context, WidgetConfigurationActivity.class);
            intent.putExtra("appWidgetId", widgetId);

            views.setOnClickPendingIntent(R.id.button_settings, PendingIntent.getActivity(context, 1002, intent, AppInfo.pendingIntentFlags(0)));

            Intent openApp = new Intent(context, SplashScreenActivity.class);
            views.setOnClickPendingIntent(R.id.button_open_app, PendingIntent.getActivity(context, 1006, openApp, AppInfo.pendingIntentFlags(0)));

            WidgetThemes.applyThemeVisuals(views, getBackgroundStyle());
        }
        app.updateAppWidget(widgetIds, views);
    }

    private void showContent(int[] widgetIds) {
        int i = 0;
        AppWidgetManager app = AppWidgetManager.getInstance(context);
        // An update-interval preference that is absent (read as -1) is taken as an unconfigured
        // widget, and nothing is drawn.
        if (Integer.parseInt(PushPreferences.getWidgetConfigStringWithDefault("widget_config_update_interval", "-1")) == -1) {
            Log.d(logTag, "showContent: no configuration - skipping update.");
            return;
        }
        Log.d(logTag, "showContent: updating " + widgetIds.length + " widget(s).");
        while (i < widgetIds.length) {
            RemoteViews views;
            Intent svcIntent = new Intent(context, LargeWidgetRemoteViewsService.class);
            svcIntent.putExtra("appWidgetId", widgetIds[i]);
            // Encodes the intent, extras included, into its data URI. Intents that differ only in
            // extras count as equal, so this keeps each widget's adapter intent distinct.
            svcIntent.setData(Uri.parse(svcIntent.toUri(1)));
            views = new RemoteViews(context.getPackageName(), R.layout.large_lwidget_layout);

            views.setRemoteAdapter(R.id.widget_list, svcIntent);
            views.setEmptyView(R.id.widget_list, R.id.empty_view);

            // Template intent for clicks on list entries
            Intent clickTemplate = new Intent();
            clickTemplate.setPackage(context.getPackageName());
            // The request code differs per widget index (1007, 1017, ...), so each list gets its
            // own click template.
            views.setPendingIntentTemplate(R.id.widget_list, PendingIntent.getActivity(context, (i * 10) + 1007, clickTemplate, AppInfo.mutablePendingIntentFlags(268435464)));

            views.setOnClickPendingIntent(R.id.button_refresh, createActionIntent("ACTION_LOAD_DATA_FORCE", 23456));

            Intent intent = new Intent(context, WidgetConfigurationActivity.class);
            intent.putExtra("appWidgetId", widgetIds[i]);
            views.setOnClickPendingIntent(R.id.button_app_settings, PendingIntent.getActivity(context, 1002, intent, AppInfo.pendingIntentFlags(0)));

            Intent openApp = new Intent(context, SplashScreenActivity.class);
            views.setOnClickPendingIntent(R.id.button_open_app, PendingIntent.getActivity(context, 1006, openApp, AppInfo.pendingIntentFlags(0)));

            WidgetThemes.applyThemeVisuals(views, getBackgroundStyle());
            app.updateAppWidget(widgetIds[i], views);
            i++;
        }
        // Runs after every widget has its adapter set.
        scheduleDelayedUpdate(widgetIds);
    }

    /**
     * Shows the error layout. Its retry button broadcasts ACTION_RESET_WIDGETS to the provider,
     * beside the same settings and open-app buttons as the busy state.
     */
    private void showErrorState(int[] widgetIds) {
        RemoteViews views = null;
        AppWidgetManager app = AppWidgetManager.getInstance(context);

        for (int widgetId : widgetIds) {
            views = new RemoteViews(context.getPackageName(), R.layout.large_lwidget_layout_error);
            views.setOnClickPendingIntent(R.id.retry_button, createActionIntent("ACTION_RESET_WIDGETS", 1007));

            Intent intent = new Intent(context, WidgetConfigurationActivity.class);
            intent.putExtra("appWidgetId", widgetId);

            views.setOnClickPendingIntent(R.id.button_settings, PendingIntent.getActivity(context, 1002, intent, AppInfo.pendingIntentFlags(0)));

            Intent openApp = new Intent(context, SplashScreenActivity.class);
            views.setOnClickPendingIntent(R.id.button_open_app, PendingIntent.getActivity(context, 1006, openApp, AppInfo.pendingIntentFlags(0)));

            WidgetThemes.applyThemeVisuals(views, getBackgroundStyle());
        }
        app.updateAppWidget(widgetIds, views);
    }

    /**
     * Stops the alarm before dropping the instance, so no repeating broadcast outlives it.
     */
    public static synchronized void release() {
        synchronized (LargeWidgetController.class) {
            if (instance != null) {
                Log.d(logTag, "tearing down large controller");
                instance.stopTimer();
                instance = null;
            }
        }
    }

    /**
     * Called from applyResult on the main thread, ending the load that update counted and
     * redrawing with the outcome.
     */
    private synchronized void onLoadFinished(boolean success) {
        pendingLoads--;
        this.dataFresh = success;
        updateWidgets();
    }

    private String getFeedTitle(String option) {
        return context.getResources().getStringArray(R.array.widget_feed_options)[Integer.parseInt(option)];
    }

    public synchronized ImageSize getImageSize() {
        return ImageSize.parse(PushPreferences.getWidgetConfigString("widget_config_image_size"));
    }

    public synchronized BackgroundStyle getBackgroundStyle() {
        return BackgroundStyle.fromName(PushPreferences.getWidgetConfigString("widget_config_large_background"));
    }

    public synchronized List<FeedItem> getItemsCopy() {
        return new ArrayList<>(items);
    }

    public synchronized boolean isBusy() {
        return pendingLoads > 0;
    }

    public synchronized boolean hasError() {
        return !dataFresh;
    }

    /**
     * Clearing lastUpdate makes the next update due. Because initialLoadDone is then already set,
     * startTimer's repeating alarm starts at the current time.
     */
    public final synchronized void reset() {
        stopTimer();
        lastUpdate = 0;
        startTimer();
    }

    public final void refresh() {
        update(false);
    }

    /**
     * Loads when forced, when hasDarkModeChanged reports true, or when the interval has run out,
     * but never while a load is pending.
     */
    public final synchronized void update(boolean force) {
        long time = SystemClock.elapsedRealtime();
        if (force || hasDarkModeChanged() || isUpdateDue(time)) {
            if (isBusy()) {
                Log.d(logTag, "No update - busy");
                return;
            }
            pendingLoads++;
            // Clears a previous error, so a forced redraw shows the busy layout, not the error
            // one.
            dataFresh = true;
            if (force) {
                updateWidgets();
            }
            Log.d(logTag, "Fetching new data for widgets at " + formatTime(time));
            // Set before the load starts, so calls during the load or within the interval are
            // skipped.
            lastUpdate = time;
            new FeedLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            return;
        }
        Log.d(logTag, "No update. Time: " + formatTime(time) + " - last update: " + formatTime(lastUpdate));
    }

    /**
     * Does nothing while no large widgets exist. On an instance's first call, it sends
     * ACTION_LOAD_DATA at once and starts the repeating alarm one refresh interval later. Later
     * calls start the alarm at the current time. ELAPSED_REALTIME alarms do not wake the device.
     */
    public final synchronized void startTimer() {
        if (!WidgetHelper.hasLargeWidgets(context)) {
            return;
        }

        AlarmManager am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = createActionIntent("ACTION_LOAD_DATA", 473761844);
        if (this.initialLoadDone) {
            am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), (long) getRefreshIntervalMs(), operation);
        } else {
            try {
                operation.send();
            } catch (PendingIntent.CanceledException cee) {
                Log.d(logTag, "initial feed loading failed for large widget: " + cee.getMessage());
            } finally {
                // Set even if sending failed, so later calls take the repeating-only branch.
                this.initialLoadDone = true;
            }
            am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + ((long) getRefreshIntervalMs()), (long) getRefreshIntervalMs(), operation);
        }
        Log.d(logTag, "Timer started. Now loading data.");
    }

    /**
     * Builds the same PendingIntent as startTimer, then cancels both it and the alarm that uses
     * it.
     */
    public final synchronized void stopTimer() {
        AlarmManager am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = createActionIntent("ACTION_LOAD_DATA", 473761844);

        operation.cancel();
        am.cancel(operation);
        Log.d(logTag, "Timer stopped.");
    }

    /**
     * Error takes precedence over busy, and busy over content. A forced update, which has just
     * cleared the error and counted a load, therefore shows the busy layout.
     */
    public synchronized void updateWidgets() {
        ComponentName cn = new ComponentName(context, LargeWidgetProvider.class);
        int[] service = getWidgetManager().getAppWidgetIds(cn);

        if (hasError()) {
            Log.d(logTag, "Error large widget");
            showErrorState(service);
        } else if (isBusy()) {
            Log.d(logTag, "Busy large widget");
            showBusyState(service);
        } else {
            Log.d(logTag, "Updating " + service.length + " large widgets");
            showContent(service);
        }
    }

    protected final AppWidgetManager getWidgetManager() {
        return AppWidgetManager.getInstance(context);
    }
}
