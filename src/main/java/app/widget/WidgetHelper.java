/*
 * Reports whether any large or small widget of this app is placed, by counting the ids the widget
 * manager holds for each provider class. A null context gives false without touching the manager,
 * and each check logs the count it found.
 */
package app.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import de.tordevo.android.app.spon.widget.large_widget.LargeWidgetProvider;
import de.tordevo.android.app.spon.widget.small_widget.SmallWidgetProvider;

public final class WidgetHelper {
    public static final WidgetHelper instance = new WidgetHelper();

    private WidgetHelper() {
    }

    public static boolean hasLargeWidgets(Context context) {
        if (context == null) {
            return false;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName provider = new ComponentName(context, LargeWidgetProvider.class);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(provider);
        // A null id array counts as zero widgets, so the result is false.
        int largeWidgetRemaining = (widgetIds != null) ? widgetIds.length : 0;

        Log.d(WidgetHelper.class.getSimpleName(), "large widgets left: " + largeWidgetRemaining);

        return largeWidgetRemaining > 0;
    }

    /**
     * Same steps as hasLargeWidgets, for the small widget provider.
     */
    public static boolean hasSmallWidgets(Context context) {
        if (context == null) {
            return false;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName provider = new ComponentName(context, SmallWidgetProvider.class);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(provider);
        int smallWidgetRemaining = (widgetIds != null) ? widgetIds.length : 0;

        Log.d(WidgetHelper.class.getSimpleName(), "small widgets left: " + smallWidgetRemaining);

        return smallWidgetRemaining > 0;
    }
}
