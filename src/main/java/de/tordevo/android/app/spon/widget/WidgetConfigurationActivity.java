/*
 * Hosts the preference screen where users change settings for the small and large widgets. It
 * stores those settings in a separate preferences file. It themes the screen and its injected app
 * bar for night or day mode. While the screen is in front, it listens for changes and pushes some
 * of them to small widgets at once. When the screen is paused, it refreshes every widget type that
 * currently exists, so the remaining settings also take effect.
 */
package de.tordevo.android.app.spon.widget;

import androidx.core.content.ContextCompat;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;

import de.tordevo.android.app.spon.R;
import de.tordevo.android.app.spon.application.MainApplication;
import de.tordevo.android.app.spon.widget.large_widget.LargeWidgetProvider;
import de.tordevo.android.app.spon.widget.small_widget.SmallWidgetProvider;

import app.util.EdgeToEdgeHelper;
import app.util.AndroidVersion;

import app.widget.WidgetHelper;

import app.util2.ColorUtils;
import app.util2.DarkModeDetector;

import app.session.PushPreferences;

/**
 * Configuration activity which enables users to change small and large
 * widget properties.
 */

public class WidgetConfigurationActivity extends PreferenceActivity {

    // -----------------------------------------------------
    //  - Members
    // -----------------------------------------------------

    private View overlayView;

    /** Id of the widget which is being configured. */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Created once per activity and used only on SDK 35 and above to draw behind the system bars.
     */
    private final EdgeToEdgeHelper edgeToEdgeHelper = new EdgeToEdgeHelper();

    /**
     * Kept in a field so that onPause unregisters the same instance that onResume registered.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    /**
     * Created lazily by getDelegate(); it is needed only so the toolbar can act as the action bar
     * of this non-AppCompat activity.
     */
    private AppCompatDelegate delegate;

    // -----------------------------------------------------
    //  - Methods
    // -----------------------------------------------------

    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    private void setupToolbar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    private void onBackClicked(View ignored) {
        finish();
    }

    private void registerPreferenceListener() {
        // A new listener replaces the previous one on every resume; it is registered in onResume
        // and unregistered in onPause.
        preferenceListener = (prefs, key) -> this.handleSettingChanged(prefs, key);
        PushPreferences.registerWidgetConfigListener(preferenceListener);
    }

    private void unregisterPreferenceListener() {
        if (preferenceListener != null) {
            PushPreferences.unregisterWidgetConfigListener(preferenceListener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate so that the views inflated by the base class
        // pick up the night or day styling.
        boolean isNightMode = DarkModeDetector.isDarkModeActive(MainApplication.getInstance());
        if (isNightMode) {
            setTheme(R.style.SettingsActivityLayoutTheme_Night);
        } else {
            setTheme(R.style.SettingsActivityLayoutTheme);
        }

        super.onCreate(savedInstanceState);

        // Find out widget id from intent extras.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // If the launching intent has no extras, or no widget id among them, the id stays
            // INVALID_APPWIDGET_ID.
            this.appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // This must run before addPreferencesFromResource, so the inflated preferences read and
        // write the file named after the package with "_widget_config" appended, not the default
        // preferences file.
        getPreferenceManager().setSharedPreferencesName(getApplicationContext().getPackageName() + "_widget_config");

        if (isNightMode) {
            addPreferencesFromResource(R.xml.widget_preferences_dark);
        } else {
            addPreferencesFromResource(R.xml.widget_preferences);
        }

        if (AndroidVersion.isAtLeastSdk35()) {
            // The overlay is added at index 0 of the decor view, so it sits behind the content;
            // onPostCreate sets its colour to match the status bar.
            this.overlayView = getLayoutInflater().inflate(R.layout.edge_to_edge_status_bar_overlay, null);
            ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
            decorView.addView(overlayView, 0);
            edgeToEdgeHelper.applyEdgeToEdge(this, false);
        }
        // Setup default results.
        intent = new Intent();
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // This result is set up front. If the user simply leaves the screen, the widget host still
        // gets RESULT_OK and keeps the widget rather than treating it as cancelled.
        setResult(Activity.RESULT_OK, intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterPreferenceListener();
        Context context = MainApplication.getInstance().getApplicationContext();
        // Small widgets are reset and large widgets reloaded only if at least one of that kind is
        // placed, so settings that did not trigger an immediate update still take effect.
        if (WidgetHelper.hasSmallWidgets(context)) {
            SmallWidgetProvider.resetWidgets(this);
        }
        if (WidgetHelper.hasLargeWidgets(context)) {
            LargeWidgetProvider.reloadAndUpdate(this);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        boolean isNightMode = DarkModeDetector.isDarkModeActive(MainApplication.getInstance());

        ListView list = findViewById(android.R.id.list);
        list.setDivider(null);

        // This assumes the preference list sits three levels below a LinearLayout in the
        // PreferenceActivity layout; if it does not, the cast fails.
        LinearLayout v = (LinearLayout) list.getParent().getParent().getParent();

        AppBarLayout header;
        if (isNightMode) {
            v.setBackgroundColor(ContextCompat.getColor(this, R.color.background_night));
            header = (AppBarLayout) LayoutInflater.from(this).inflate(R.layout.app_bar_layout_block_dark, v, false);
        } else {
            v.setBackgroundColor(ContextCompat.getColor(this, R.color.toolbarBackground));
            header = (AppBarLayout) LayoutInflater.from(this).inflate(R.layout.app_bar_layout_block, v, false);
        }

        int color = ContextCompat.getColor(this, (isNightMode) ? R.color.colorPrimary_Night : R.color.statusBarColor);
        ColorUtils.applyStatusBarStyle(this, color);

        if (AndroidVersion.isAtLeastSdk35()) {
            if (overlayView != null) {
                View statusBarOverlay = overlayView.findViewById(R.id.settings_status_bar_overlay);
                if (statusBarOverlay != null) {
                    statusBarOverlay.setBackgroundColor(color);
                }
            }
        }

        // The header is inserted at index 0, above the list. The lookups below run after this
        // insertion so they can find its toolbar.
        v.addView(header, 0);

        Toolbar toolbar;
        toolbar = findViewById(R.id.toolbar);

        setupToolbar(toolbar);

        toolbar = header.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
    }

    private void handleSettingChanged(SharedPreferences prefs, String key) {
        // Only the small-widget text size and background keys cause an immediate redraw. Any other
        // key waits until onPause.
        if (("widget_config_textsize_small".equals(key) || "widget_config_small_background".equals(key))
                && WidgetHelper.hasSmallWidgets(MainApplication.getInstance().getApplicationContext())) {
            SmallWidgetProvider.updateWidgets(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerPreferenceListener();
    }
}
