/*
 * Lazily created AppMigration subclass, reached through Companion.get(). Its constructor fills the
 * inherited widget feed map and the default push tags. init() runs the inherited version check and
 * records isUpgraded() as the migration-done flag. On an upgrade, the stored widget feed source is
 * rewritten once through mapSubscribedWidgetFeeds.
 */
package app.util;

import android.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.session.PushPreferences;

public final class MigrationUtils extends AppMigration {
    public static final Companion COMPANION = new Companion(null);
    /**
     * Kotlin's default lazy is synchronized, so all callers share one instance.
     */
    private static final Lazy instanceLazy = LazyKt.lazy(MigrationUtils::createInstance);

    public static final Lazy getInstance() {
        return instanceLazy;
    }

    private static final MigrationUtils createInstance() {
        return new MigrationUtils();
    }

    private final void migrateWidgetFeedSource() {
        // The migrated flag makes this run only once, even across later upgrades. A missing
        // setting defaults to "0".
        if (!PushPreferences.hasMigratedWidgetIndices()) {
            String widgetConfigStringWithDefault = PushPreferences.getWidgetConfigStringWithDefault(
                    "widget_config_feed_source", "0");
            Intrinsics.checkNotNull(widgetConfigStringWithDefault);
            String combinedFeeds = mapSubscribedWidgetFeeds(widgetConfigStringWithDefault);
            PushPreferences.setWidgetConfigString("widget_config_feed_source",
                    combinedFeeds);
            // The flag is set only after the new value is written, so an exception before this
            // point leaves the migration pending.
            PushPreferences.markWidgetIndicesMigrated();
        }
    }

    @Override // app.util.AppMigration
    protected void onVersionUpgrade() {
        // Base upgrade work runs first, then the widget migration.
        super.onVersionUpgrade();
        Log.d("MigrationUtils", "Detected an App upgrade");
        migrateWidgetFeedSource();
    }

    /**
     * Checks the stored version and marks the migration done when this start is an upgrade.
     */
    public final void init() {
        checkVersion();
        setMigrationDone(isUpgraded());
    }

    public MigrationUtils() {
        super();
        // Keys are the stored index strings "0" to "4". "0" is also the default read during
        // migration.
        getWidgetFeeds().putAll(MapsKt.mapOf(TuplesKt.to("0", "schlagzeilen"), TuplesKt.to("1", "unternehmen"),
                TuplesKt.to("2", "finanzen"), TuplesKt.to("3", "politik"), TuplesKt.to("4", "lifestyle")));
        getDefaultPushTags().add("mmo_eilmeldung");
        getDefaultPushTags().add("mmo_recommendation");
        getDefaultPushTags().add("mmo_hbm_recommendation");
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final MigrationUtils get() {
            return (MigrationUtils) MigrationUtils.getInstance().getValue();
        }
    }
}
