package app.widget2

import android.appwidget.AppWidgetManager
import android.content.Context

/**
 * Tells the launcher that the list of the given widgets has new data.
 */
class WidgetUpdateTask(private val widgetIds: IntArray, private val context: Context, private val viewId: Int) : Runnable {
    override fun run() {
        AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(widgetIds, viewId)
    }
}
