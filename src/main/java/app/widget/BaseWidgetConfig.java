/*
 * Shared widget configuration: resolves the saved feed sources into index strings, rewrites the
 * saved list when some names no longer resolve, and tracks the system dark mode between calls. The
 * context field must be assigned before getContext or getSelectedFeedSources runs.
 */
package app.widget;

import android.content.Context;

import de.tordevo.android.app.spon.widget.NightMultiSelectListPreference;

import app.session.PushPreferences;
import app.util2.DarkModeDetector;
import kotlin.jvm.internal.Intrinsics;

public abstract class BaseWidgetConfig {
    public Context context;
    private boolean lastDarkMode;

    private final String loadFeedSource() {
        return PushPreferences.getWidgetConfigStringWithDefault("widget_config_feed_source", "");
    }

    /**
     * An unset context raises the uninitialized-property exception, so the null return after it is
     * never reached.
     */
    public final Context getContext() {
        Context context = this.context;
        if (context != null) {
            return context;
        }
        Intrinsics.throwUninitializedPropertyAccessException("context");
        return null;
    }

    /**
     * 300000 ms is five minutes.
     */
    protected final int getRefreshIntervalMs() {
        return 300000;
    }

    protected final String[] getSelectedFeedSources() {
        String[] sourceNames = NightMultiSelectListPreference.splitValues(loadFeedSource());

        FeedSourceMapper mapper = FeedSourceMapper.instance;
        Context context = getContext();
        // Unknown names are dropped and an empty result falls back to the first source; either
        // case marks the selection changed, and the saved value is then rewritten with the names
        // that remain.
        FeedSourceSelection sourceSelection = mapper.resolveSources(sourceNames, context);
        if (sourceSelection.isSourcesChanged()) {
            saveFeedSource(mapper.joinSources(sourceSelection.getItems()));
        }
        String[] sources = sourceSelection.getSources();
        return sources;
    }

    /**
     * Reports a change only while the setting follows the system; lastDarkMode starts false, so
     * the first call returns true when the system is dark. Under any other setting it returns
     * false and leaves lastDarkMode as it was.
     */
    protected final boolean hasDarkModeChanged() {
        boolean result = false;
        if(Intrinsics.areEqual(PushPreferences.getDarkModeSetting(), "dark_mode_system")) {
            boolean darkMode = DarkModeDetector.instance.isDarkMode(getContext());
            if(darkMode != lastDarkMode) {
                result = true;
            }
            lastDarkMode = darkMode;
        }
        return result;
    }

    private void saveFeedSource(String sources) {
        PushPreferences.setWidgetConfigString("widget_config_feed_source", sources);
    }
}
