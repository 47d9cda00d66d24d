package app.util;

import android.util.Log;

import d6.f_2;
import d6.g_2;
import d6.n_2;

import e6.H_2;

import q6.m_2;

import app.session.PushPreferences;

public final class MigrationUtils extends AppMigration {
    public static final Companion COMPANION = new Companion(null);
    private static final f_2 instanceLazy = g_2.a(MigrationUtils::createInstance);

    public static final f_2 getInstance() {
        return instanceLazy;
    }

    private static final MigrationUtils createInstance() {
        return new MigrationUtils();
    }

    private final void migrateWidgetFeedSource() {
        if (!PushPreferences.hasMigratedWidgetIndices()) {
            String widgetConfigStringWithDefault = PushPreferences.getWidgetConfigStringWithDefault(
                    "widget_config_feed_source", "0");
            m_2.b(widgetConfigStringWithDefault);
            String combinedFeeds = combineSubscribedFeeds(widgetConfigStringWithDefault);
            PushPreferences.setWidgetConfigString("widget_config_feed_source",
                    combinedFeeds);
            PushPreferences.markWidgetIndicesMigrated();
        }
    }

    @Override // app.util.AppMigration
    protected void onUpgrade() {
        super.onUpgrade();
        Log.d("MigrationUtils", "Detected an App upgrade");
        migrateWidgetFeedSource();
    }

    public MigrationUtils() {
        super();
        getFeedMap().putAll(H_2.i(n_2.a("0", "schlagzeilen"), n_2.a("1", "unternehmen"),
                n_2.a("2", "finanzen"), n_2.a("3", "politik"), n_2.a("4", "lifestyle")));
        getFeedList().add("mmo_eilmeldung");
        getFeedList().add("mmo_recommendation");
        getFeedList().add("mmo_hbm_recommendation");
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(q6.g_2 marker) {
            this();
        }

        public final MigrationUtils get() {
            return (MigrationUtils) MigrationUtils.getInstance().getValue();
        }
    }
}
