/*
 * Detects a fresh install or a version change by comparing the version code and name saved in
 * PushPreferences with those of the running app, then saves the current ones. checkVersion drives
 * this: it calls onFreshInstall, which only logs, or the overridable onVersionUpgrade, and then
 * sets the upgraded flag. Subclasses fill the widget feed map and the default push tag list
 * through the protected getters, which return the fields themselves. mapSubscribedWidgetFeeds then
 * turns a stored text of feed indices into joined feed sources by looking them up in that map.
 */
package app.util;

import android.util.Log;

import de.tordevo.android.app.spon.application.MainApplication;

import app.session.PushPreferences;
import app.util2.AppInfo;
import app.widget.FeedSourceMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.Regex;

public abstract class AppMigration {

    public static final Companion Companion = new Companion(null);

    /**
     * Static flag shared by every instance and reached through the Companion; within this class
     * only the setter writes it.
     */
    private static boolean migrationDone;

    /**
     * Keys are the index strings found in the stored subscription text. Key "0" holds the feed
     * used when no index matches.
     */
    private Map widgetFeeds = new LinkedHashMap();

    /**
     * Handed to PushPreferences on a version upgrade.
     */
    private List defaultPushTags = new ArrayList();

    /**
     * Empty until checkVersion reads the stored name.
     */
    private String lastVersionName = "";

    private boolean upgraded;

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final boolean getMigrationDone() {
            return AppMigration.getMigrationDone();
        }

        public final void setMigrationDone(boolean migrationDone) {
            AppMigration.setMigrationDone(migrationDone);
        }

        private Companion() {
        }
    }

    private final void onFreshInstall() {
        Log.d("MigrationUtils", "Detected a fresh App install");
    }

    public static final boolean getMigrationDone() {
        return migrationDone;
    }

    protected final Map getWidgetFeeds() {
        return this.widgetFeeds;
    }

    protected final List getDefaultPushTags() {
        return this.defaultPushTags;
    }

    public final String getLastVersionName() {
        return this.lastVersionName;
    }

    public final void checkVersion() {
        int lastVersionCode = PushPreferences.getVersionCode();
        this.lastVersionName = PushPreferences.getPrefsVersionName();
        AppInfo appInfo = AppInfo.INSTANCE;
        int currentVersionCode = appInfo.getVersionCode(MainApplication.INSTANCE.getInstance());
        String currentVersionName = appInfo.getVersionName(MainApplication.INSTANCE.getInstance());
        Log.d("MigrationUtils", "lastVersionCode: " + lastVersionCode);
        Log.d("MigrationUtils", "lastVersionName: " + this.lastVersionName);
        Log.d("MigrationUtils", "thisVersionCode: " + currentVersionCode);
        Log.d("MigrationUtils", "thisVersionName: " + currentVersionName);
        // The current version is saved before the comparison, which works on the local copies, so
        // a second call in the same run sees equal codes: no hook fires and upgraded becomes
        // false.
        PushPreferences.setVersionCode(currentVersionCode);
        PushPreferences.setPrefsVersionName(currentVersionName);
        // A stored code of 0 counts as a fresh install; equal codes trigger neither hook.
        if (lastVersionCode != currentVersionCode && lastVersionCode == 0) {
            onFreshInstall();
        } else if (lastVersionCode != currentVersionCode) {
            onVersionUpgrade();
        }
        int migrationVersion = MainApplication.INSTANCE.getInstance().getResources().getInteger(2131361804);
        boolean hasAuthId = PushPreferences.hasAuthId();
        // Example: stored 0, current 100, threshold resource 50: the code differs but 0 < 50, so
        // upgraded is true only if an auth ID exists. Stored 60 gives true whether or not an auth
        // ID exists.
        this.upgraded = lastVersionCode != currentVersionCode && (lastVersionCode >= migrationVersion || hasAuthId);
    }

    protected void onVersionUpgrade() {
        // Order kept for subclasses that call super: the default tags are recorded as handled
        // before the push preferences are cleared.
        PushPreferences.addHandledDefaultPushTags(this.defaultPushTags);
        PushPreferences.clearPushPreferences();
    }

    public final boolean isUpgraded() {
        return this.upgraded;
    }

    public static final void setMigrationDone(boolean migrationDone) {
        AppMigration.migrationDone = migrationDone;
    }

    public final void setUpgraded(boolean upgraded) {
        this.upgraded = upgraded;
    }

    protected final String mapSubscribedWidgetFeeds(String subscribedWidgetFeedIndices) {
        // Example: "1", separator, "3", separator splits into ["1", "3", ""], and the trim below
        // keeps ["1", "3"]. Indices without a map entry are skipped.
        List list = new Regex("OV=I=XseparatorX=I=VO").split(subscribedWidgetFeedIndices, 0);
        List indices;
        // drop trailing empty parts of the split result
        trimmed: {
            if (!list.isEmpty()) {
                ListIterator iterator = list.listIterator(list.size());
                while (iterator.hasPrevious()) {
                    if (((String) iterator.previous()).length() != 0) {
                        indices = CollectionsKt.take((Iterable) list, iterator.nextIndex() + 1);
                        break trimmed;
                    }
                }
            }
            indices = CollectionsKt.emptyList();
        }
        String[] strArr = (String[]) ((Collection) indices).toArray(new String[0]);
        ArrayList feeds = new ArrayList();
        for (String index : strArr) {
            if (this.widgetFeeds.containsKey(index)) {
                feeds.add(this.widgetFeeds.get(index));
            }
        }
        // When no index matched, including empty input, the feed stored under "0" is used.
        if (feeds.isEmpty()) {
            feeds.add(this.widgetFeeds.get("0"));
        }
        return FeedSourceMapper.instance.joinSources(feeds);
    }
}
