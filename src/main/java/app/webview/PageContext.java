/*
 * Builds a page's configuration from a JSON object: feature flags, titles, identifiers, URL,
 * colors, push subscription, an audio clip and a toolbar scroll override. The constructor first
 * sets defaults. parseFields then walks each key once, either assigning a field directly or
 * handing a nested object to a helper, and finally logs the result. Keys it does not list are
 * ignored and missing keys keep their defaults. A JSONException on one key is logged and skipped
 * without stopping the rest. After construction, only the public fields can still change.
 */
package app.webview;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import app.audio.AudioRequest;
import app.audio.session.ChapterParser;
import app.util2.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class PageContext implements Serializable {

    public static final Companion Companion = new Companion(null);
    private boolean audioEnabled;
    /**
     * Stays null unless a "clip" object with all its required strings parses.
     */
    private AudioRequest audioRequest;
    public boolean audioPlaylistEnabled;
    public boolean bookmarkEnabled;
    public boolean commentsEnabled;
    private String collection;
    public String documentId;
    public boolean offlineLibraryEnabled;
    private String pushSubscriptionName;
    private String pushSubscriptionTag;
    private boolean pushBarEnabled;
    public boolean textToSpeechEnabled;
    public boolean sharingEnabled;
    public String socialMediaTitle;
    public String headerTitle;
    public String subDomain;
    public String url;
    private boolean bottomSheetEnabled;
    private boolean logoEnabled;
    public boolean giftArticleEnabled;

    private String statusBarColorDay;
    private String statusBarColorNight;
    private String topToolBarColorDay;
    private String topToolBarColorNight;
    /**
     * Set only by the isCollapsibleHeaderEnabled key, and left at NO_BEHAVIOR_OVERRIDE when that
     * key is absent or not a readable boolean.
     */
    private ScrollOverrideBehavior scrollOverrideBehavior;
    /**
     * Given its default through an initializer, which runs before the constructor body and so
     * before parsing.
     */
    private String displayMode = "";

    public PageContext(JSONObject jsonObject) {
        // Defaults are assigned before parsing so that keys absent from the JSON, or skipped after
        // an error, leave these values. logoEnabled is the only flag that defaults to true.
        this.socialMediaTitle = "";
        this.documentId = "";
        this.collection = "";
        this.headerTitle = "";
        this.url = "";
        this.subDomain = "";
        this.logoEnabled = true;
        this.statusBarColorDay = "";
        this.statusBarColorNight = "";
        this.topToolBarColorDay = "";
        this.topToolBarColorNight = "";
        this.pushSubscriptionName = "";
        this.pushSubscriptionTag = "";
        this.scrollOverrideBehavior = ScrollOverrideBehavior.NO_BEHAVIOR_OVERRIDE;

        parseFields(jsonObject);
    }

    /**
     * audioUrl, headline and posterUrl are required: getString throws JSONException when one is
     * missing, and parseFields catches it, leaving audioRequest unset. kicker falls back to empty.
     * The request is stored only after every field is read, so a missing required string never
     * leaves a half-filled request.
     */
    private final void parseClip(JSONObject it) throws JSONException {
        AudioRequest request = new AudioRequest();
        request.setAudioUrl(it.getString("audioUrl"));
        request.setHeadline(it.getString("headline"));
        request.setKicker(it.optString("kicker", ""));
        request.setPosterUrl(it.getString("posterUrl"));
        // optJSONArray yields null when chapters is absent or not an array. The parser's pair
        // supplies chapters first and their times second, and a null pair leaves both unset.
        kotlin.Pair chapterPair = ChapterParser.INSTANCE.parse(it.optJSONArray("chapters"));
        if (chapterPair != null) {
            request.setChapters((ArrayList) chapterPair.getFirst());
        }
        if (chapterPair != null) {
            request.setChapterTimes((ArrayList) chapterPair.getSecond());
        }

        this.audioRequest = request;
    }

    private final void parseFields(JSONObject json) {
        // A null object leaves every default in place and skips logging.
        if (json == null) {
            Log.e("PageContext", "Could not to parse pageContext, JSONObject is null!");
            return;
        }

        Iterator it = json.keys();
        while (it.hasNext()) {
            String key = (String) it.next();
            if (StringUtils.isNullOrEmpty(key) || key == null) {
                continue;
            }

            // The try covers one key at a time, so a malformed value skips only that key. If clip
            // lacks a headline, for example, the flags and titles around it are still read.
            try {
                switch (key) {
                    case "isCollapsibleHeaderEnabled":
                        // Passes the whole object because parseScrollOverride reads this same key
                        // itself.
                        this.scrollOverrideBehavior = parseScrollOverride(json);
                        break;

                    case "clip":
                        // getJSONObject throws when the value is not an object, and the catch
                        // below logs it.
                        JSONObject jsonObject = json.getJSONObject(key);
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(jsonObject, "getJSONObject(...)");
                        parseClip(jsonObject);
                        break;

                    case "push":
                        JSONObject pushObject = json.getJSONObject(key);
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(pushObject, "getJSONObject(...)");
                        parsePush(pushObject);
                        break;

                    case "colors":
                        JSONObject colorsObject = json.getJSONObject(key);
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(colorsObject, "getJSONObject(...)");
                        parseColors(colorsObject);
                        break;

                    case "bottomSheet":
                        JSONObject bottomSheetObject = json.getJSONObject(key);
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bottomSheetObject, "getJSONObject(...)");
                        parseBottomSheet(bottomSheetObject);
                        break;

                    case "socialMediaTitle":
                        // String keys use optString, which turns non-string values into their text
                        // instead of throwing.
                        this.socialMediaTitle = json.optString(key, "");
                        break;

                    case "headerTitle":
                        this.headerTitle = json.optString(key, "");
                        break;

                    case "documentId":
                        this.documentId = json.optString(key, "");
                        break;

                    case "collection":
                        this.collection = json.optString(key, "");
                        break;

                    case "isTextToSpeechEnabled":
                        // Boolean flags use optBoolean with false, so a value that cannot be read
                        // as a boolean turns the feature off rather than failing.
                        this.textToSpeechEnabled = json.optBoolean(key, false);
                        break;

                    case "isSharingEnabled":
                        this.sharingEnabled = json.optBoolean(key, false);
                        break;

                    case "isOfflineLibraryEnabled":
                        this.offlineLibraryEnabled = json.optBoolean(key, false);
                        break;

                    case "isAudioPlaylistEnabled":
                        this.audioPlaylistEnabled = json.optBoolean(key, false);
                        break;

                    case "isGiftArticleEnabled":
                        this.giftArticleEnabled = json.optBoolean(key, false);
                        break;

                    case "isBookmarkEnabled":
                        this.bookmarkEnabled = json.optBoolean(key, false);
                        break;

                    case "isAudioEnabled":
                        this.audioEnabled = json.optBoolean(key, false);
                        break;

                    case "isLogoEnabled":
                        // Unlike the other flags, the logo falls back to true, matching the
                        // constructor default.
                        this.logoEnabled = json.optBoolean(key, true);
                        break;

                    case "isCommentsEnabled":
                        this.commentsEnabled = json.optBoolean(key, false);
                        break;

                    case "url":
                        this.url = json.optString(key, "");
                        break;

                    case "displayMode":
                        this.displayMode = json.optString(key, "");
                        break;

                    case "subdomain":
                        this.subDomain = json.optString(key, "");
                        break;
                }
            } catch (JSONException e) {
                Log.e("PageContext", "Error parsing pageContext key " + key + ": " + e);
            }
        }

        // Logging runs once after all keys are read, so it reports the final values.
        logFields(json);
    }

    private final void parseBottomSheet(JSONObject bottomSheetObject) {
        // A bottomSheet object without isEnabled turns the sheet off.
        this.bottomSheetEnabled = bottomSheetObject.optBoolean("isEnabled", false);
    }

    private final void parsePush(JSONObject pushObject) {
        // Each push entry falls back on its own, so an object with only name keeps the bar off and
        // the tag empty.
        this.pushBarEnabled = pushObject.optBoolean("isPushBarEnabled", false);
        this.pushSubscriptionName = pushObject.optString("name", "");
        this.pushSubscriptionTag = pushObject.optString("subscription" , "");
    }

    private final void parseColors(JSONObject colorsObject) {
        // Light values go to the day fields and dark values to the night fields. statusBar keys
        // set the status bar colors and headerBar keys set the top toolbar colors.
        this.statusBarColorDay = colorsObject.optString("statusBarLight", "");
        this.statusBarColorNight = colorsObject.optString("statusBarDark", "");
        this.topToolBarColorDay = colorsObject.optString("headerBarLight", "");
        this.topToolBarColorNight = colorsObject.optString("headerBarDark", "");
    }

    private final ScrollOverrideBehavior parseScrollOverride(JSONObject json) {
        try {
            // true gives ENFORCE_SCROLL and false gives ENFORCE_NO_SCROLL. A value getBoolean
            // cannot read, such as a number, falls back to NO_BEHAVIOR_OVERRIDE here instead of
            // reaching the catch in parseFields.
            return json.getBoolean("isCollapsibleHeaderEnabled")
                    ? ScrollOverrideBehavior.ENFORCE_SCROLL
                    : ScrollOverrideBehavior.ENFORCE_NO_SCROLL;

        } catch (JSONException e) {
            return ScrollOverrideBehavior.NO_BEHAVIOR_OVERRIDE;
        }
    }

    /**
     * Copies every field to a local and writes one debug line with the parsed values and the
     * source JSON. Several labels differ from the field names, such as actionBarTitle for
     * headerTitle.
     */
    private final void logFields(JSONObject json) {
        String headerTitle = this.headerTitle;
        String socialMediaTitle = this.socialMediaTitle;
        String documentId = this.documentId;
        String collection = this.collection;
        boolean commentsEnabled = this.commentsEnabled;
        boolean textToSpeechEnabled = this.textToSpeechEnabled;
        boolean sharingEnabled = this.sharingEnabled;
        boolean offlineLibraryEnabled = this.offlineLibraryEnabled;
        boolean audioPlaylistEnabled = this.audioPlaylistEnabled;
        boolean bookmarkEnabled = this.bookmarkEnabled;
        boolean giftArticleEnabled = this.giftArticleEnabled;
        String url = this.url;
        String subDomain = this.subDomain;
        boolean audioEnabled = this.audioEnabled;
        AudioRequest audioRequest = this.audioRequest;
        boolean bottomSheetEnabled = this.bottomSheetEnabled;
        boolean logoEnabled = this.logoEnabled;
        String statusBarColorDay = this.statusBarColorDay;
        String statusBarColorNight = this.statusBarColorNight;
        String topToolBarColorDay = this.topToolBarColorDay;
        String topToolBarColorNight = this.topToolBarColorNight;
        boolean pushBarEnabled = this.pushBarEnabled;
        String pushSubscriptionName = this.pushSubscriptionName;
        String pushSubscriptionTag = this.pushSubscriptionTag;
        ScrollOverrideBehavior scrollOverrideBehavior = this.scrollOverrideBehavior;
        Log.d("PageContext", "parsed PageContext fields: actionBarTitle=" + headerTitle + ", socialMediaTitle=" + socialMediaTitle + ", " +
                                "documentId=" + documentId + ", collection=" + collection + ", isCommentsEnabled=" + commentsEnabled + ", " +
                                "isTextToSpeechEnabled=" + textToSpeechEnabled + ", isSharingEnabled=" + sharingEnabled + ", " +
                                "isOfflineLibraryEnabled=" + offlineLibraryEnabled + ", isAudioPlaylistEnabled=" + audioPlaylistEnabled + ", " +
                                "isBookmarkEnabled=" + bookmarkEnabled + ", isGiftArticleEnabled=" + giftArticleEnabled + ", url=" + url + ", subDomain=" + subDomain + ", " +
                                "isAudioEnabled=" + audioEnabled + ", audioRequest=" + audioRequest + ", isMagazineBottomSheetEnabled=" + bottomSheetEnabled + ", " +
                                "isTopToolbarLogoEnabled=" + logoEnabled + ", statusBarColorDayHexCode=" + statusBarColorDay + ", statusBarColorNightHexCode=" + statusBarColorNight + "," +
                                "topToolBarColorDayHexCode=" + topToolBarColorDay + ", topToolBarColorNightHexCode=" + topToolBarColorNight + ", isPushBarEnabled=" + pushBarEnabled + ", " +
                                "pushSubscriptionName=" + pushSubscriptionName + ", pushSubscriptionTag=" + pushSubscriptionTag + ", topToolbarScrollOverrideBehavior=" + scrollOverrideBehavior + " | " +
                                "original JSON: " + json);
    }

    /**
     * Null when no clip was parsed.
     */
    public final AudioRequest getAudioRequest() {
        return this.audioRequest;
    }

    public final String getCollection() {
        return this.collection;
    }

    public final String getPushSubscriptionName() {
        return this.pushSubscriptionName;
    }

    public final String getPushSubscriptionTag() {
        return this.pushSubscriptionTag;
    }

    public final String getStatusBarColorDay() {
        return this.statusBarColorDay;
    }

    public final String getStatusBarColorNight() {
        return this.statusBarColorNight;
    }

    public final String getTopToolBarColorDay() {
        return this.topToolBarColorDay;
    }

    public final String getTopToolBarColorNight() {
        return this.topToolBarColorNight;
    }
    public final ScrollOverrideBehavior getScrollOverrideBehavior() {
        return this.scrollOverrideBehavior;
    }
    /** The query of the page's URL ("a=1&b=2"), or null. */
    public final String getQueryString() {
        // Skips parsing for a null or zero-length URL. Otherwise android.net.Uri returns the
        // decoded part after the question mark, so a query written as a%3D1 comes back as a=1.
        return url == null || url.length() == 0 ? null : android.net.Uri.parse(url).getQuery();
    }

    /** How the page wants to be shown: "fullscreen" without the app's bars, anything else with them. */
    public final String getDisplayMode() {
        return displayMode;
    }

    /**
     * False unless the JSON sets isAudioEnabled, whether or not a clip parsed.
     */
    public final boolean isAudioEnabled() {
        return this.audioEnabled;
    }

    public final boolean isBottomSheetEnabled() {
        return this.bottomSheetEnabled;
    }

    /**
     * Read from the push object's isPushBarEnabled, not from a top-level key.
     */
    public final boolean isPushBarEnabled() {
        return this.pushBarEnabled;
    }

    /**
     * Stays true unless the JSON sets isLogoEnabled to false.
     */
    public final boolean isLogoEnabled() {
        return this.logoEnabled;
    }

    /**
     * Holds no state; the public marker constructor only delegates to the private one.
     */
    public static final class Companion {
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
