/*
 * Supplies the collection views of the large widget. On creation it obtains the shared
 * LargeWidgetController. Each factory request then gets a new WidgetViewsFactory built from the
 * application context and the request intent.
 */
package de.tordevo.android.app.spon.widget.large_widget;

import android.content.Intent;
import android.util.Log;

import app.widget2.LargeWidgetController;

public class LargeWidgetRemoteViewsService extends android.widget.RemoteViewsService {

    private final static String TAG = LargeWidgetRemoteViewsService.class.getSimpleName();

    @Override
    public void onCreate() {

        // The controller instance is fetched before super.onCreate; its return value is not kept.
        LargeWidgetController.getInstance(getApplicationContext());

        super.onCreate();
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {

        Log.d(TAG, "onGetViewFactory: creating remote views factory.");
        return new WidgetViewsFactory(
                this.getApplicationContext(),
                intent);
    }
}
