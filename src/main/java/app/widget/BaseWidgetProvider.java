/*
 * Base for the app's widget providers that adds a debug log of how many widgets were removed.
 */
package app.widget;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.util.Log;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class BaseWidgetProvider extends AppWidgetProvider {
    public static final WidgetProviderCompanion companion = new WidgetProviderCompanion(null);

    /**
     * Null appWidgetIds throw before the superclass runs; the message names the concrete subclass
     * while the log tag stays the base class name.
     */
    public void onDeleted(Context context, final int[] appWidgetIds) {
        Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");
        super.onDeleted(context, appWidgetIds);
        String message = this.getClass().getSimpleName()
                + "::onDeleted: deleted " + appWidgetIds.length + " widget(s).";
        Log.d(BaseWidgetProvider.class.getSimpleName(), message);
    }

    public static final class WidgetProviderCompanion {
        public WidgetProviderCompanion(DefaultConstructorMarker marker) {
            this();
        }

        private WidgetProviderCompanion() {
        }
    }
}
