/*
 * Turns a parent ID from the Android Auto browse tree into the URL or URLs its children are
 * fetched from. getChildren first strips an optional page cursor. It then resolves the fixed tab
 * IDs through the given AutoContentStrategy, and resolves prefixed IDs by cutting the embedded IDs
 * back out and splicing them into UrlWrapper bases or templates. Each private builder logs the URL
 * it composed and returns a one- or two-element list. Unknown IDs, and podcast, periodical or
 * issue IDs that cannot be cut apart, yield a list holding one empty string instead of an
 * exception.
 */
package app.auto;

import android.util.Log;

import app.auto.url.UrlWrapper;

import kotlin.collections.CollectionsKt;

import kotlin.text.StringsKt;

import java.util.List;

/**
 * Android Auto organizes its content in a tree where each branch determines the next level.
 *
 * In this tree,
 *     - First level branches, also called "root" branches,
 *       are represented by fixed, strategy-aware IDs like "tab_01".
 *
 *     - Lower level branches and leaves of the tree are represented by parent IDs
 *       which embed the parts of the URL their content is fetched from,
 *       so that the URL can be re-generated from the parent ID.
 *       A parent ID may end in "_page_" followed by the cursor of the page to fetch.
 */
public final class AutoContentUrls {

    public static final AutoContentUrls INSTANCE = new AutoContentUrls();

    private AutoContentUrls() {}

    /**
     * Cursor stays 0 when there is no page suffix, and the paged builders read 0 as "use the bare
     * base URL". Tab and latest_issues IDs must match exactly, while the others match by prefix in
     * the order shown, so an ID starting with "podcast_" never reaches the periodical branch.
     */
    public final List<String> getChildren(String parentId, UrlWrapper urlWrapper, AutoContentStrategy autoContentStrategy) {

        // Strip an optional "_page_<cursor>" suffix from the parent ID.
        int cursor = 0;
        if (StringsKt.contains(parentId, "_page_", false)) {
            String parentIdOnly = parentId;
            try {
                // Splitting "podcast_42_page_3" gives ["podcast_42", "3"], so the ID becomes
                // podcast_42 and the cursor becomes 3.
                List split = StringsKt.split(parentId, new String[]{"_page_"}, false, 0);
                parentIdOnly = (String) split.get(0);
                // A non-numeric cursor such as "tab_01_page_x" throws here after split[0] was
                // already kept, so the ID becomes tab_01 with cursor 0 and the error is only
                // logged.
                cursor = Integer.parseInt((String) split.get(1));
            } catch (Exception e) {
                Log.e("logging_audio_auto", "Exception when parsing page postfix in parentId " + parentId + ": " + e.getLocalizedMessage());
            }
            parentId = parentIdOnly;
        }

        // Depending on the strategy, the same periodicalsUrl and podcastsUrl builders serve
        // different tabs. Only those two builders receive the cursor; the homepage and
        // latest-audio lists always ask for their first page.
        if (parentId.equals("tab_01")) {
            switch (autoContentStrategy) {
                case HOMEPAGE_PODCASTS_PERIODICALS:
                    return homepageUrls(urlWrapper);

                case PERIODICAL_LATEST_BEST_OF:
                    return periodicalsUrl(urlWrapper, cursor);

                // Reached only by an enum constant that is not handled here; a null strategy
                // already fails at the switch itself with a NullPointerException.
                default:
                    throw new kotlin.NoWhenBranchMatchedException();
            }

        } else if (parentId.equals("tab_02")) {
            switch (autoContentStrategy) {
                case HOMEPAGE_PODCASTS_PERIODICALS:
                    return podcastsUrl(urlWrapper, cursor);

                case PERIODICAL_LATEST_BEST_OF:
                    return latestAudioUrl(urlWrapper);

                default:
                    throw new kotlin.NoWhenBranchMatchedException();
            }

        } else if (parentId.equals("tab_03")) {
            switch (autoContentStrategy) {
                case HOMEPAGE_PODCASTS_PERIODICALS:
                    return periodicalsUrl(urlWrapper, cursor);

                case PERIODICAL_LATEST_BEST_OF:
                    return podcastsUrl(urlWrapper, cursor);

                default:
                    throw new kotlin.NoWhenBranchMatchedException();
            }

        } else if (parentId.equals("latest_issues")) {
            // The cursor is ignored here, and the latest-issues list always asks for two items
            // from the first page.
            return latestIssuesUrl(urlWrapper);

        } else if (StringsKt.startsWith(parentId, "podcast_", false)) {
            return podcastClipsUrl(urlWrapper, cursor, parentId);

        } else if (StringsKt.startsWith(parentId, "periodical_", false)) {
            return periodicalVolumeIssuesUrl(urlWrapper, cursor, parentId);

        } else if (StringsKt.startsWith(parentId, "issue_", false)) {
            return issueClipsUrl(urlWrapper, cursor, parentId);

        } else {
            // Unrecognized IDs get one empty URL rather than an empty list, so callers still
            // receive exactly one element.
            return CollectionsKt.listOf("");
        }
    }

    /**
     * Returns two URLs in a fixed order: the current items first with 10 per page, then the clips
     * with 20 per page, both starting at cursor 1.
     */
    private List homepageUrls(UrlWrapper urlWrapper) {

        String currentTopUrl = urlWrapper.homepageUrl();
        String audioTopUrl = urlWrapper.homepageClipsUrl();

        String currentUrl = currentTopUrl + "pagesize10/cursor1/";
        String audioUrl = audioTopUrl + "pagesize20/cursor1/";
        Log.d("logging_audio_auto", "composing android auto urls for current clips and tts articles: " + currentUrl + ", " + audioUrl);
        return CollectionsKt.listOf(currentUrl, audioUrl);
    }

    private List latestAudioUrl(UrlWrapper urlWrapper) {
        String latestAudioUrl = urlWrapper.latestAudioBase() + "pagesize20/cursor1/";
        Log.d("logging_audio_auto", "composing android auto url for latest audios: " + latestAudioUrl);
        return CollectionsKt.listOf(latestAudioUrl);
    }

    private List latestIssuesUrl(UrlWrapper urlWrapper) {
        String latestIssuesUrl = urlWrapper.latestIssuesBase() + "pagesize2/cursor1/";
        Log.d("logging_audio_auto", "composing android auto url for the latest issues: " + latestIssuesUrl);
        return CollectionsKt.listOf(latestIssuesUrl);
    }

    /**
     * With cursor 0 the bare base is returned. With cursor 2 the result is the base plus
     * "pagesize100/cursor2/", appended directly with no separator added.
     */
    private List periodicalsUrl(UrlWrapper urlWrapper, int cursor) {
        String periodicalsUrl = urlWrapper.periodicalsBase();
        if (cursor > 0) {
            periodicalsUrl += "pagesize100/cursor" + cursor + "/";
        }
        Log.d("logging_audio_auto", "composing android auto url for periodicals: " + periodicalsUrl);
        return CollectionsKt.listOf(periodicalsUrl);
    }

    private List podcastsUrl(UrlWrapper urlWrapper, int cursor) {
        String podcastsBaseUrl = urlWrapper.podcastsBase();
        if (cursor > 0) {
            podcastsBaseUrl += "pagesize100/cursor" + cursor + "/";
        }
        Log.d("logging_audio_auto", "composing android auto url for podcasts: " + podcastsBaseUrl);
        return CollectionsKt.listOf(podcastsBaseUrl);
    }

    /**
     * Everything after "podcast_" is taken as the podcast ID: "podcast_42" splits into ["", "42"]
     * and gives podcastsBase + "42/clips/". A bare "podcast_" gives an empty ID, not an exception.
     */
    private List podcastClipsUrl(UrlWrapper urlWrapper, int cursor, String parentId) {
        try {
            String podcastId = (String) StringsKt.split(parentId, new String[]{"podcast_"}, false, 0).get(1);
            String podcastAudiosUrl = urlWrapper.podcastsBase() + podcastId + "/clips/";
            if (cursor > 0) {
                podcastAudiosUrl += "pagesize100/cursor" + cursor + "/";
            }
            Log.d("logging_audio_auto", "composing android auto url for a single podcast's clips: " + podcastAudiosUrl);
            return CollectionsKt.listOf(podcastAudiosUrl);

        } catch (Exception e) {
            Log.e("logging_audio_auto", "Exception when parsing podcast ID in cleaned parentId " + parentId + ": " + e.getLocalizedMessage());
            return CollectionsKt.listOf("");
        }
    }

    /**
     * Expects periodical_<periodicalId>_<volumeId>, so "periodical_7_3" splits on "_" into
     * ["periodical", "7", "3"]. Parts after index 2 are ignored. Fewer than three parts throws an
     * index exception, which is caught and turned into one empty URL.
     */
    private List periodicalVolumeIssuesUrl(UrlWrapper urlWrapper, int cursor, String parentId) {
        try {
            List split = StringsKt.split(parentId, new String[]{"_"}, false, 0);
            String periodicalId = (String) split.get(1);
            String periodicalVolumeId = (String) split.get(2);
            // The literal %1s and %2s markers in the template are replaced as plain text, not
            // through String.format.
            String periodicalIssuesUrl = StringsKt.replace(StringsKt.replace(urlWrapper.periodicalVolumeTemplate(), "%1s", periodicalId, false), "%2s", periodicalVolumeId, false);
            if (cursor > 0) {
                periodicalIssuesUrl += "pagesize100/cursor" + cursor + "/";
            }
            Log.d("logging_audio_auto", "composing android auto url for a single periodical's volume's issues: " + periodicalIssuesUrl);
            return CollectionsKt.listOf(periodicalIssuesUrl);

        } catch (Exception e) {
            Log.e("logging_audio_auto", "Exception when parsing periodical or volume in cleaned parentId " + parentId + ": " + e.getLocalizedMessage());
            return CollectionsKt.listOf("");
        }
    }

    /**
     * For "issue_15", the issue ID "15" replaces every literal %1s in the issue clips template.
     * The page suffix follows only when the cursor is above 0.
     */
    private List issueClipsUrl(UrlWrapper urlWrapper, int cursor, String parentId) {
        try {
            String issueId = (String) StringsKt.split(parentId, new String[]{"issue_"}, false, 0).get(1);
            String issueAudiosUrl = StringsKt.replace(urlWrapper.issueClipsTemplate(), "%1s", issueId, false);
            if (cursor > 0) {
                issueAudiosUrl += "pagesize100/cursor" + cursor + "/";
            }
            Log.d("logging_audio_auto", "composing android auto url for a single issue's clips: " + issueAudiosUrl);
            return CollectionsKt.listOf(issueAudiosUrl);

        } catch (Exception e) {
            Log.e("logging_audio_auto", "Exception when parsing issue ID in cleaned parentId " + parentId + ": " + e.getLocalizedMessage());
            return CollectionsKt.listOf("");
        }
    }
}
