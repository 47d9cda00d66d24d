/*
 * Static accessors for app settings kept in Android SharedPreferences, spread over several files
 * whose names start with the application's package name: a main push file, a widget feed cache, a
 * widget config file and a screen file. Each setter opens an editor, writes its key or batch of
 * keys and calls apply. With apply the in-memory value changes at once and the disk write happens
 * in the background. Tag lists are stored as one string joined with '#', and each list getter
 * splits that string back and returns a new list. Every file lookup uses
 * MainApplication.getInstance() as the context.
 */
package app.session;

import android.content.Context;
import android.content.SharedPreferences;

import de.tordevo.android.app.spon.application.MainApplication;

import app.util.EntryMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util2.BasePreferences;
import app.util2.StringUtils;

public abstract class PushPreferences extends BasePreferences {
    public static String getPrefsVersionName() {
        // Defaults to an empty string rather than null when no version name was stored.
        return getPushPrefs().getString("PREFS_VERSION_NAME_KEY", "");
    }

    /**
     * False for null and for the single empty piece that splitting an empty string yields. Any
     * other array passes even if some pieces are empty: "a##b" splits to [a, "", b] and counts as
     * non-empty.
     */
    private static boolean hasNonEmptyTags(String[] tags) {
        return tags != null && !(tags.length == 1 && tags[0].isEmpty());
    }

    /**
     * The key name comes from BasePreferences.Companion. getPrimaryValue reads the same key and
     * returns null when it is unset.
     */
    public static void setPrimaryValue(String primaryValue) {
        SharedPreferences.Editor editor = getPushPrefs().edit();
        editor.putString(BasePreferences.Companion.getPrimaryValueKey(), primaryValue);
        editor.apply();
    }

    public static int getVersionCode() {
        // Returns 0 when no version code has been stored yet.
        return getPushPrefs().getInt("PREFS_VERSION_CODE_KEY", 0);
    }

    public static void setPushTagsForWorker(List<String> tags, String workerTag) {
        // A null list is written as a null string, which SharedPreferences treats as removing the
        // key. An empty list becomes "". Both read back as an empty list in getPushTagsForWorker.
        String tagsString = tags != null ? String.join("#", tags) : null;
        SharedPreferences.Editor editor = getPushPrefs().edit();
        // Each worker tag gets its own key, so the tags stored for one worker leave every other
        // worker's tags untouched.
        editor.putString("push_tags_for_register_absolute_push_tags_worker_" + workerTag, tagsString);
        editor.apply();
    }

    public static void setDarkModeSetting(String setting) {
        SharedPreferences.Editor editor = getPushPrefs().edit();
        editor.putString("dark_mode_current_setting", setting);
        editor.apply();
    }

    public static String getDarkModeSetting() {
        // Falls back to the system-following value when nothing has been stored.
        return getPushPrefs().getString("dark_mode_current_setting", "dark_mode_system");
    }

    public static boolean hasSeenDarkModeDialog() {
        return getPushPrefs().getBoolean("dark_mode_has_seen_not_supported_dialog", false);
    }

    public static void setDarkModeNotSupportedDialogSeen(boolean hasSeen) {
        SharedPreferences.Editor editor = getPushPrefs().edit();
        editor.putBoolean("dark_mode_has_seen_not_supported_dialog", hasSeen);
        editor.apply();
    }

    public static boolean isPrefFlagEnabled() {
        // Keyed through BasePreferences.Companion; reads false when unset.
        return getPushPrefs().getBoolean(BasePreferences.Companion.getPrefFlagKey(), false);
    }

    public static void setPrefFlag(boolean value) {
        SharedPreferences.Editor editor = getPushPrefs().edit();
        editor.putBoolean(BasePreferences.Companion.getPrefFlagKey(), value);
        editor.apply();
    }

    public static long getFcmTokenRefreshTimestamp() {
        // Returns 0 when no refresh time has ever been stored.
        return getPushPrefs().getLong("next_fcm_token_refresh_timestamp", 0);
    }

    public static void setFcmTokenRefreshTimestamp(long nextRefreshTimestamp) {
        SharedPreferences.Editor editor = getPushPrefs().edit();
        editor.putLong("next_fcm_token_refresh_timestamp", nextRefreshTimestamp);
        editor.apply();
    }

    /**
     * A one-way flag: this class only ever sets it to true.
     */
    public static void markFcmTokenSeen() {
        SharedPreferences.Editor editor = getPushPrefs().edit();
        editor.putBoolean("fcm_has_seen_fcm_token", true);
        editor.apply();
    }

    public static boolean hasSeenFcmToken() {
        return getPushPrefs().getBoolean("fcm_has_seen_fcm_token", false);
    }

    public static long getPushUpdateTimestamp() {
        // Returns 0 when no update time has ever been stored.
        return getPushPrefs().getLong("next_push_update_timestamp", 0);
    }

    public static void setPushUpdateTimestamp(long nextUpdateTimestamp) {
        SharedPreferences.Editor editor = getPushPrefs().edit();
        editor.putLong("next_push_update_timestamp", nextUpdateTimestamp);
        editor.apply();
    }

    public static String getC2dmToken() {
        // Returns null when no token has been stored.
        return getPushPrefs().getString("new_c2dm_token", null);
    }

    public static void setC2dmToken(String newToken) {
        SharedPreferences.Editor editor = getPushPrefs().edit();
        editor.putString("new_c2dm_token", newToken);
        editor.apply();
    }

    /**
     * Splits the stored string on '#' and skips empty pieces, so "a##b" gives [a, b]. A missing
     * key reads as "" and gives an empty list.
     */
    public static List<String> getHandledDefaultPushTags() {
        List<String> handledDefaultPushTags = new ArrayList<>();
        String handledDefaultPushTagsString = getPushPrefs().getString("handled_default_push_tags", "");
        if (!handledDefaultPushTagsString.isEmpty()) {
            String[] tags =
                handledDefaultPushTagsString.split("#");
            for (String tag : tags) {
                if (!tag.isEmpty()) {
                    handledDefaultPushTags.add(tag);
                }
            }
        }
        return handledDefaultPushTags;
    }

    /**
     * Keeps the stored tags first and appends each new tag that EntryMatcher.containsEntry does
     * not find in the growing list. Because each added tag joins that list, a tag repeated inside
     * newTags is checked as well. Example: stored "a#b" with newTags [b, c] gives "a#b#c" when
     * containsEntry matches b. newTags must not be null, since the loop iterates it directly.
     */
    public static void addHandledDefaultPushTags(List<String> newTags) {
        List<String> handledDefaultTags = getHandledDefaultPushTags();
        List<String> handleTags = new ArrayList<>(handledDefaultTags);
        for (String additionalTag : newTags) {
            if (!EntryMatcher.containsEntry(additionalTag, handleTags)) {
                handleTags.add(additionalTag);
            }
        }

        // Puts '#' between entries and none after the last one, which is the form the getter
        // splits. An empty list writes "".
        StringBuilder handledTags = new StringBuilder();
        for (int i = 0; i < handleTags.size(); ++i) {
            handledTags.append(handleTags.get(i));
            if (i < handleTags.size() - 1) {
                handledTags.append("#");
            }
        }

        SharedPreferences.Editor editor = getPushPrefs().edit();
        editor.putString("handled_default_push_tags", handledTags.toString());
        editor.apply();
    }

    public static boolean hasMigratedWidgetIndices() {
        return getPushPrefs().getBoolean("has_migrated_widget_indices_to_names", false);
    }

    /**
     * A one-way flag: this class only ever sets it to true.
     */
    public static void markWidgetIndicesMigrated() {
        SharedPreferences.Editor editor = getPushPrefs().edit();
        editor.putBoolean("has_migrated_widget_indices_to_names", true);
        editor.apply();
    }

    public static String getLargeWidgetFeedItem(int index) {
        // Returns null for an index that has never been written.
        return getWidgetCachePrefs().getString("large_widget_feed_item_" + index, null);
    }

    /**
     * Writes indices 0 to size-1 in a single apply. Keys at higher indices from an earlier, longer
     * list are not removed: writing 3 items after 5 leaves indices 3 and 4 holding the older
     * values.
     */
    public static void setLargeWidgetFeedItems(List<String> feedUrls) {
        SharedPreferences.Editor editor = getWidgetCachePrefs().edit();
        for (int i = 0; i < feedUrls.size(); i++) {
            editor.putString("large_widget_feed_item_" + i, feedUrls.get(i));
        }
        editor.apply();
    }

    public static String getSmallWidgetFeedItem(int index) {
        return getWidgetCachePrefs().getString("small_widget_feed_item_" + index, null);
    }

    /**
     * Uses the same index scheme and the same cache file as the large widget items, under its own
     * key prefix.
     */
    public static void setSmallWidgetFeedItems(List<String> feedUrls) {
        SharedPreferences.Editor editor = getWidgetCachePrefs().edit();
        for (int i = 0; i < feedUrls.size(); i++) {
            editor.putString("small_widget_feed_item_" + i, feedUrls.get(i));
        }
        editor.apply();
    }

    /**
     * A file separate from the push preferences, named by appending a fixed postfix to the package
     * name.
     */
    private static SharedPreferences getWidgetCachePrefs() {
        return MainApplication.getInstance().getSharedPreferences(
            MainApplication.getInstance().getPackageName() + "widget_cache_name_postfix", Context.MODE_PRIVATE);
    }

    public static String getWidgetConfigString(String key) {
        // Passes null as the default, so a missing key reads as null.
        return getWidgetConfigStringWithDefault(key, null);
    }

    public static String getWidgetConfigStringWithDefault(String key, String defaultValue) {
        return getWidgetConfigPrefs().getString(key, defaultValue);
    }

    /**
     * Writes any caller-supplied key into the widget config file. Listeners registered on that
     * file are notified of the change.
     */
    public static void setWidgetConfigString(String key, String value) {
        SharedPreferences.Editor editor = getWidgetConfigPrefs().edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static boolean getWidgetConfigBoolean(String key, boolean defaultValue) {
        return getWidgetConfigPrefs().getBoolean(key, defaultValue);
    }

    /**
     * SharedPreferences holds registered listeners only weakly, so the caller must keep its own
     * reference for callbacks to keep arriving. To unregister, pass the same instance.
     */
    public static void registerWidgetConfigListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getWidgetConfigPrefs().registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterWidgetConfigListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getWidgetConfigPrefs().unregisterOnSharedPreferenceChangeListener(listener);
    }


    public static int getC2dmHash() {
        return getPushPrefs().getInt("c2dm.hash", 0);
    }

    public static void setC2dmHash(int newHash) {
        SharedPreferences.Editor editor = getPushPrefs().edit();
        editor.putInt("c2dm.hash", newHash);
        editor.apply();
    }

    public static boolean isC2dmEnabled() {
        return getPushPrefs().getBoolean("c2dm", false);
    }

    public static void setC2dmEnabled(boolean enabled) {
        SharedPreferences.Editor editor = getPushPrefs().edit();
        editor.putBoolean("c2dm", enabled);
        editor.apply();
    }

    public static boolean isC2dmSoundEnabled() {
        // Sound and vibration read as enabled when never set, while the main c2dm flag reads as
        // disabled.
        return getPushPrefs().getBoolean("c2dm_sound", true);
    }

    public static void disableC2dmSound() {
        SharedPreferences.Editor editor = getPushPrefs().edit();
        editor.putBoolean("c2dm_sound", false);
        editor.apply();
    }

    public static void enableC2dmSound() {
        SharedPreferences.Editor editor = getPushPrefs().edit();
        editor.putBoolean("c2dm_sound", true);
        editor.apply();
    }

    public static boolean isC2dmVibrateEnabled() {
        return getPushPrefs().getBoolean("c2dm_vibrate", true);
    }

    public static void disableC2dmVibrate() {
        SharedPreferences.Editor editor = getPushPrefs().edit();
        editor.putBoolean("c2dm_vibrate", false);
        editor.apply();
    }

    public static void enableC2dmVibrate() {
        SharedPreferences.Editor editor = getPushPrefs().edit();
        editor.putBoolean("c2dm_vibrate", true);
        editor.apply();
    }

    public static boolean isPushInitialTagsPending() {
        // Reads false when the flag has never been written.
        return getPushPrefs().getBoolean("push_is_initial_default_tags_pending", false);
    }

    public static void setPushInitialDefaultTagsPending(boolean isPending) {
        SharedPreferences.Editor editor = getPushPrefs().edit();
        editor.putBoolean("push_is_initial_default_tags_pending", isPending);
        editor.apply();
    }

    /**
     * Parsed like getHandledDefaultPushTags: split on '#', empty pieces skipped, and a missing key
     * gives an empty list.
     */
    public static List<String> getPendingNotToBeSubscribedTags() {
        List<String> pendingSubscribedTags = new ArrayList<>();
        String tagsString = getPushPrefs().getString("push_pending_not_to_be_subscribed_tags", "");
        if (!tagsString.isEmpty()) {
            String[] tags = tagsString.split("#");
            for (String tag : tags) {
                if (!tag.isEmpty()) {
                    pendingSubscribedTags.add(tag);
                }
            }
        }
        return pendingSubscribedTags;
    }

    /**
     * Replaces the whole stored list with the given one, joined with '#' and no trailing
     * separator. An empty list writes "" and reads back as empty. tags must not be null.
     */
    public static void setPendingNotToBeSubscribedTags(List<String> tags) {
        StringBuilder tagsString = new StringBuilder();
        for (int i = 0; i < tags.size(); ++i) {
            tagsString.append(tags.get(i));
            if (i < tags.size() - 1) {
                tagsString.append("#");
            }
        }

        SharedPreferences.Editor editor = getPushPrefs().edit();
        editor.putString("push_pending_not_to_be_subscribed_tags", tagsString.toString());
        editor.apply();
    }

    /**
     * Stored and parsed the same way as the not-to-be-subscribed tags, under its own key.
     */
    public static List<String> getPendingOnboardingTags() {
        List<String> pendingOnboardingTags = new ArrayList<>();
        String tagsString = getPushPrefs().getString("push_pending_onboarding_tags", "");
        if (!tagsString.isEmpty()) {
            String[] tags = tagsString.split("#");
            for (String tag : tags) {
                if (!tag.isEmpty()) {
                    pendingOnboardingTags.add(tag);
                }
            }
        }
        return pendingOnboardingTags;
    }

    public static void setPendingOnboardingTags(List<String> tags) {
        StringBuilder tagsString = new StringBuilder();
        for (int i = 0; i < tags.size(); ++i) {
            tagsString.append(tags.get(i));
            if (i < tags.size() - 1) {
                tagsString.append("#");
            }
        }

        SharedPreferences.Editor editor = getPushPrefs().edit();
        editor.putString("push_pending_onboarding_tags", tagsString.toString());
        editor.apply();
    }

    /** Whether the main screen's one-time notice that no web view is available was shown. */
    public static boolean isInfoDialogShown() {
        return getPushPrefs().getBoolean("info_dialog_shown", false);
    }

    public static void setInfoDialogShown(boolean shown) {
        getPushPrefs().edit().putBoolean("info_dialog_shown", shown).apply();
    }

    /**
     * Its only use here is clearPushPreferences, which empties it.
     */
    private static SharedPreferences getScreenPrefs() {
        return MainApplication.getInstance().getSharedPreferences(
            MainApplication.getInstance().getPackageName() + "push_screen_preferences", Context.MODE_PRIVATE);
    }

    private static SharedPreferences getWidgetConfigPrefs() {
        return MainApplication.getInstance().getSharedPreferences(
            MainApplication.getInstance().getPackageName() + "_widget_config", Context.MODE_PRIVATE);
    }

    /**
     * The main push file, named from the package name plus the postfix supplied by
     * BasePreferences.Companion. Most keys in this class live here.
     */
    private static SharedPreferences getPushPrefs() {
        return MainApplication.getInstance().getSharedPreferences(MainApplication.getInstance().getPackageName() +
            BasePreferences.Companion.getPrefsNamePostfix(), Context.MODE_PRIVATE);
    }

    public static void setVersionCode(int newVersionCode) {
        SharedPreferences.Editor editor = getPushPrefs().edit();
        editor.putInt("PREFS_VERSION_CODE_KEY", newVersionCode);
        editor.apply();
    }

    public static String getPrimaryValue() {
        return getPushPrefs().getString(BasePreferences.Companion.getPrimaryValueKey(), null);
    }

    public static void setPrefsVersionName(String newVersionName) {
        SharedPreferences.Editor editor = getPushPrefs().edit();
        editor.putString("PREFS_VERSION_NAME_KEY", newVersionName);
        editor.apply();
    }

    public static String getFontSize() {
        // Returns null when no font size has been stored.
        return getPushPrefs().getString("font_size", null);
    }

    public static void setFontSize(String fontSize) {
        SharedPreferences.Editor editor = getPushPrefs().edit();
        editor.putString("font_size", fontSize);
        editor.apply();
    }

    public static int getDevVersionCode() {
        // Returns 0 when never set.
        return getPushPrefs().getInt("dev_version_code_287543446", 0);
    }

    public static void setDevVersionCode(int newDevVersionCode) {
        SharedPreferences.Editor editor = getPushPrefs().edit();
        editor.putInt("dev_version_code_287543446", newDevVersionCode);
        editor.apply();
    }

    /**
     * Unlike the pending-tag getters, this keeps empty pieces unless the whole string is empty.
     * "a##b" gives [a, "", b], while a missing key or "" gives an empty list. split drops trailing
     * empty pieces, so "a#b#" gives [a, b].
     */
    public static List<String> getSubscribedTags() {
        String tagsString = getPushPrefs().getString("subscribed_tags", null);
        String[] tags = tagsString != null ? tagsString.split("#") : null;
        if (hasNonEmptyTags(tags)) {
            return new ArrayList<>(Arrays.asList(tags));
        }
        return new ArrayList<>();
    }

    /**
     * Stores the string exactly as given. The caller must supply the '#'-joined form that
     * getSubscribedTags splits on.
     */
    public static void setSubscribedTags(String tags) {
        SharedPreferences.Editor editor = getPushPrefs().edit();
        editor.putString("subscribed_tags", tags);
        editor.apply();
    }

    public static boolean isTestTopicSubscribed() {
        return getPushPrefs().getBoolean("subscribe_ethinking_test", false);
    }

    public static void setTestTopicSubscribed(boolean subscribed) {
        SharedPreferences.Editor editor = getPushPrefs().edit();
        editor.putBoolean("subscribe_ethinking_test", subscribed);
        editor.apply();
    }

    /**
     * Reads the key that setPushTagsForWorker writes for the same worker tag and parses it like
     * getSubscribedTags.
     */
    public static List<String> getPushTagsForWorker(String workerTag) {
        SharedPreferences preferences = getPushPrefs();
        String key = "push_tags_for_register_absolute_push_tags_worker_" + workerTag;
        String tagsString = preferences.getString(key, null);
        String[] tags = tagsString != null ? tagsString.split("#") : null;
        if (hasNonEmptyTags(tags)) {
            return new ArrayList<>(Arrays.asList(tags));
        }
        return new ArrayList<>();
    }

    /**
     * Empties only the screen preferences file. The push, widget cache and widget config files
     * keep their entries.
     */
    public static void clearPushPreferences() {
        SharedPreferences.Editor screenEditor = getScreenPrefs().edit();
        screenEditor.clear();
        screenEditor.apply();
    }

    public static boolean hasAuthId() {
        // Reads a separate file whose fixed name is not prefixed with the package name. Returns
        // true only when a stored authId exists and StringUtils.isNullOrEmpty rejects neither null
        // nor empty for it.
        return !StringUtils.isNullOrEmpty(MainApplication.getInstance().getSharedPreferences("11f_settings", Context.MODE_PRIVATE).getString("authId", null));
    }
}
