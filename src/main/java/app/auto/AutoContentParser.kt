/*
 * Turns the JSON responses for an Android Auto browse node into MediaItemModel children and, for
 * playable clips, a map from media id to the AudioRequest that plays it. getChildren is the only
 * public entry. It first asks needsPagination whether the node's single response holds more than
 * 100 entries. If so, it returns "<parentId>_page_<n>" nodes from createPages instead of the
 * content; otherwise it strips any page suffix and dispatches on the node id and
 * AutoContentStrategy to one parser. The parsers share parsePoster, parseClipId and
 * applyOptionalFields, log and skip malformed entries, and return null instead of a map when they
 * build no AudioRequests.
 */
package app.auto

import android.content.Context
import android.media.browse.MediaBrowser.MediaItem
import android.util.Log
import app.audio.AudioRequest
import app.poster.PosterUrlProcessor
import de.tordevo.android.app.spon.R.plurals as PluralResources
import de.tordevo.android.app.spon.R.string as StringResources
import app.util2.GeneralUrlUtils
import app.util2.StringUtils
import app.auto.browse.BrowseStrategy
import app.auto.browse.StringsWrapper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * AutoContentParser
 *
 * Parses Android Auto data JSON objects into MediaItemModel lists
 */
object AutoContentParser {

    /**
     * Strips the page postfix from parentId
     */
    private fun stripPageSuffix(parentId: String): String =
        if (parentId.contains("_page_")) {
            try {
                // Everything before the first "_page_" is kept, e.g. "podcast_7_page_2" becomes
                // "podcast_7", so a page node is parsed the same way as the node it was split
                // from.
                parentId.split("_page_")[0]
            } catch (e: Exception) {
                Log.e("logging_audio_auto", "Exception when parsing page postfix in parentId $parentId: ${e.localizedMessage}")
                parentId
            }
        } else {
            parentId
        }

    /**
     * Create pages MediaItemModel for the required number of pages
     * to accommodate the totalCount of clips for the specific context
     */
    private fun createPages(parentId: String, jsonObject: JSONObject, totalCount: Int, autoContentStrategy: AutoContentStrategy, context: Context): Pair<List<MediaItemModel>, Map<String, AudioRequest>?> {
        // Builds one browsable node per block of 100 entries without parsing any clips, which is
        // why the returned AudioRequest map is null.
        val pages = ArrayList<MediaItemModel>()

        // Every page shares this poster, taken from the first clip only for podcast and issue
        // nodes.
        val posterData = parseFallbackClip(parentId, jsonObject)

        // up to 100 clips per page
        val numPages = Math.ceil(totalCount.toDouble() / 100.0).toInt()
        // numPages rounds up, e.g. totalCount 250 gives 2.5, so 3 pages with ids parentId_page_1
        // to parentId_page_3; needsPagination only lets totalCount above 100 reach here, so there
        // are at least 2 pages.
        val titlePrefix = getFallbackTitle(parentId, jsonObject, autoContentStrategy, context)

        // Page numbers run from 1 to numPages inclusive, matching the "i/numPages" labels.
        for (i in 1 until numPages + 1) {
            val page: MediaItemModel
            var subtitle: String? = null

            // Add a subtitle for pages if one exists for this level
            if (!StringUtils.isNullOrEmpty(titlePrefix)) {
                // With a prefix, the title is the prefix and the "2/3" position goes into the
                // subtitle; without one, the position itself is the title and subtitle stays null.
                subtitle = "$i/$numPages"

                // use prefix as primary title if not null/empty
                page = MediaItemModel(
                    parentId + "_page_" + i,
                    titlePrefix,
                    posterData.first,
                    posterData.second,
                    MediaItem.FLAG_BROWSABLE
                )
            } else {
                // use label format as primary title
                page = MediaItemModel(
                    parentId + "_page_" + i,
                    "$i/$numPages",
                    posterData.first,
                    posterData.second,
                    MediaItem.FLAG_BROWSABLE
                )
            }
            page.subtitle = subtitle

            // These are the tabs that getChildren sends to parsePodcasts: tab_02 under
            // HOMEPAGE_PODCASTS_PERIODICALS and tab_03 under PERIODICAL_LATEST_BEST_OF.
            val isPeriodicalBestOf = (autoContentStrategy == AutoContentStrategy.HOMEPAGE_PODCASTS_PERIODICALS &&
                parentId == "tab_02") || (
                autoContentStrategy == AutoContentStrategy.PERIODICAL_LATEST_BEST_OF &&
                parentId == "tab_03")

            // Pages of a periodical volume node are browsable too; pages of any other node get
            // browsable false here even though they carry FLAG_BROWSABLE.
            val isPeriodicalLatest = parentId.startsWith("periodical_")

            page.browsable = isPeriodicalBestOf || isPeriodicalLatest

            pages.add(page)
        }

        return Pair(
            pages,
            null
        )
    }

    /**
     * A too-short list yields an empty JSONObject, on which the callers' getJSONArray or getInt
     * calls throw JSONException, so they fall back to empty results or false instead of failing on
     * the index.
     */
    private fun getJsonAt(jsonObjects: List<JSONObject>, index: Int): JSONObject =
        if (jsonObjects.size >= index + 1) {
            jsonObjects[index]
        } else {
            Log.e("logging_audio_auto", "Error when trying to retrieve jsonObject at index $index for parsing! Falling back to empty JSONObject")
            JSONObject()
        }

    /**
     * A missing or non-integer totalCount gives 0.
     */
    private fun parseTotalCount(jsonObject: JSONObject): Int =
        try {
            jsonObject.getInt("totalCount")
        } catch (e: JSONException) {
            Log.e("logging_audio_auto", "JSONException when parsing Android Auto totalCount: {${e.message}}")
            0
        } catch (e: Exception) {
            Log.e("logging_audio_auto", "Exception when parsing Android Auto totalCount: {${e.message}}")
            0
        }

    /**
     * Clips without hasAccess true, or whose id can't be read (e.g. a non-boolean hasAccess), get
     * a generated id, so the clip is still listed under a "clip_" media id.
     */
    private fun parseClipId(jsonObject: JSONObject): String {
        var clipId: String
        try {
            // the id is only read for clips the user has access to
            clipId = if (jsonObject.has("hasAccess") && jsonObject.getBoolean("hasAccess")) {
                jsonObject.getString("id")
            } else {
                ""
            }
        } catch (e: Exception) {
            Log.e("logging_audio_auto", "JSONException when parsing a clip id: {${e.message}}")
            clipId = ""
        }

        // fall back to a generated 8-character id when no id is available
        return if (!StringUtils.isNullOrEmpty(clipId)) {
            clipId
        } else {
            StringUtils.INSTANCE.randomString(8)
        }
    }

    /**
     * Turns the "clips" array into playable items and a LinkedHashMap of AudioRequests keyed by
     * the same "clip_<id>" media id, both in array order. An entry that isn't a JSONObject or has
     * an unreadable field throws, is logged, and ends up in neither result.
     */
    private fun parseCurrentClips(jsonObject: JSONObject, trackingParameter: String, browseStrategy: BrowseStrategy, context: Context): Pair<List<MediaItemModel>, Map<String, AudioRequest>> {
        val mediaItems: MutableList<MediaItemModel> = ArrayList()
        val audioRequests = LinkedHashMap<String, AudioRequest>()

        var jArray: JSONArray?

        try {
            // A response without "clips", including the empty object from getJsonAt, leaves jArray
            // null and the method returns two empty collections.
            jArray = jsonObject.getJSONArray("clips")
        } catch (e: JSONException) {
            Log.e("logging_audio_auto", "JSONException when parsing Android Auto current clips: {${e.message}}")
            jArray = null
        }

        if (jArray != null) {
            for (i in 0 until jArray.length()) {
                try {
                    val clipJsonObject = jArray[i] as JSONObject

                    val clipId = parseClipId(clipJsonObject)
                    val mediaId = "clip_" + clipId
                    val audioUrl: String = if (clipJsonObject.has("audioUrl")) {
                        clipJsonObject.getString("audioUrl")
                    } else {
                        ""
                    }
                    // An absent audioUrl still goes through appendParams, as an empty string.
                    val processedUrl = GeneralUrlUtils.appendParams(
                        audioUrl,
                        arrayOf(trackingParameter)
                    )

                    val headline: String = if (clipJsonObject.has("headline")) {
                        clipJsonObject.getString("headline")
                    } else {
                        // The headline falls back to the fallback_title resource, and the
                        // AudioRequest gets that same text.
                        context.getString(StringResources.fallback_title)
                    }

                    val kicker: String = if (clipJsonObject.has("kicker")) {
                        clipJsonObject.getString("kicker")
                    } else {
                        ""
                    }

                    val posterData = parsePoster(clipJsonObject)

                    // Flags are optional here: without them the item title is the bare headline,
                    // while the AudioRequest always keeps the headline without the flags prefix.
                    var clips = headline
                    if (clipJsonObject.has("flags")) {
                        val flagsJsonArray = clipJsonObject.getJSONArray("flags")

                        clips = browseStrategy.flagsPrefix(flagsJsonArray) + headline
                    }

                    val mediaItem = MediaItemModel(
                        mediaId,
                        clips,
                        posterData.first,
                        posterData.second,
                        MediaItem.FLAG_PLAYABLE
                    )

                    // Add optional fields
                    applyOptionalFields(clipJsonObject, mediaItem)

                    // buildSubtitle runs after applyOptionalFields, so genre, count and duration
                    // are already set when it runs.
                    mediaItem.buildSubtitle()
                    mediaItems.add(mediaItem)

                    // The request carries the tracked URL rather than the raw audioUrl, and is
                    // marked with offline false.
                    val audioRequest = AudioRequest()
                    audioRequest.audioUrl = processedUrl
                    audioRequest.headline = headline
                    audioRequest.kicker = kicker
                    audioRequest.posterUrl = posterData.first
                    audioRequest.offline = false

                    // A later clip with the same media id replaces the earlier request in the map,
                    // while both items stay in the list.
                    audioRequests[mediaId] = audioRequest
                } catch (e: JSONException) {
                    Log.e("logging_audio_auto", "JSONException when parsing an Android Auto current clip: {${e.message}}")
                } catch (e: Exception) {
                    Log.e("logging_audio_auto", "Exception when parsing an Android Auto current clip: {${e.message}}")
                }
            }
        }

        return Pair(mediaItems, audioRequests)
    }

    /**
     * Only podcast and issue nodes take the first clip's poster; any other parent, or a failure
     * reading that clip, falls through to a null URL with the placeholder poster id.
     */
    private fun parseFallbackClip(parentId: String, jsonObject: JSONObject): Pair<String?, String?> {
        if (parentId.startsWith("podcast_") ||
            parentId.startsWith("issue_")) {
            try {
                val clipJsonArray = jsonObject.getJSONArray("clips")
                val clipJsonObject = clipJsonArray[0] as JSONObject

                return parsePoster(clipJsonObject)
            } catch (e: JSONException) {
                Log.e("logging_audio_auto", "JSONException when parsing fallback title prefix for podcast clips: {${e.message}}")
            } catch (e: Exception) {
                Log.e("logging_audio_auto", "Exception when parsing fallback title prefix for podcast clips: {${e.message}}")
            }
        }

        return Pair(null, "poster_placeholder_id")
    }

    /**
     * Picks the title prefix for pages: fixed string resources for the three tabs (chosen by
     * strategy), the playlist and latest_issues, or a field of the first entry for podcast,
     * periodical and issue nodes. If that field can't be read, control leaves the if chain and the
     * fallback_title resource is returned.
     */
    private fun getFallbackTitle(parentId: String, jsonObject: JSONObject, autoContentStrategy: AutoContentStrategy, context: Context): String {
        if (parentId == "tab_01") {
            return context.resources.getString(if (autoContentStrategy == AutoContentStrategy.HOMEPAGE_PODCASTS_PERIODICALS) {
                StringResources.tab_01_homepage_title
            } else {
                StringResources.tab_01_periodical_title
            })
        } else if (parentId == "tab_02") {
            return context.resources.getString(if (autoContentStrategy == AutoContentStrategy.HOMEPAGE_PODCASTS_PERIODICALS) {
                StringResources.tab_02_homepage_title
            } else {
                StringResources.tab_02_periodical_title
            })
        } else if (parentId == "tab_03") {
            return context.resources.getString(if (autoContentStrategy == AutoContentStrategy.HOMEPAGE_PODCASTS_PERIODICALS) {
                StringResources.tab_03_homepage_title
            } else {
                StringResources.tab_03_periodical_title
            })
        } else if (parentId == "playlist") {
            return context.resources.getString(StringResources.playlist_title)
        } else if (parentId == "latest_issues") {
            return context.resources.getString(StringResources.latest_issues_title)
        } else if (parentId.startsWith("podcast_")) {
            try {
                val clipJsonArray = jsonObject.getJSONArray("clips")
                val clipJsonObject = clipJsonArray[0] as JSONObject

                // Podcast pages are titled with the first clip's kicker.
                return clipJsonObject.getString("kicker")
            } catch (e: JSONException) {
                Log.e("logging_audio_auto", "JSONException when parsing fallback title prefix for podcast clips: {${e.message}}")
            } catch (e: Exception) {
                Log.e("logging_audio_auto", "Exception when parsing fallback title prefix for podcast clips: {${e.message}}")
            }
        } else if (parentId.startsWith("periodical_")) {
            try {
                val clipJsonArray = jsonObject.getJSONArray("issues")
                val clipJsonObject = clipJsonArray[0] as JSONObject

                // Periodical volume pages use the first issue's volume, read from "issues" rather
                // than "clips".
                return clipJsonObject.getString("volume")
            } catch (e: JSONException) {
                Log.e("logging_audio_auto", "JSONException when parsing fallback title prefix for a single Android Auto periodical: {${e.message}}")
            } catch (e: Exception) {
                Log.e("logging_audio_auto", "Exception when parsing fallback title prefix for a single Android Auto periodical: {${e.message}}")
            }
        } else if (parentId.startsWith("issue_")) {
            try {
                val clipJsonArray = jsonObject.getJSONArray("clips")
                val clipJsonObject = clipJsonArray[0] as JSONObject

                // Issue pages use the first clip's issueTitle.
                return clipJsonObject.getString("issueTitle")
            } catch (e: JSONException) {
                Log.e("logging_audio_auto", "JSONException when parsing fallback title prefix for a single Android Auto issue: {${e.message}}")
            } catch (e: Exception) {
                Log.e("logging_audio_auto", "Exception when parsing fallback title prefix for a single Android Auto issue: {${e.message}}")
            }
        }

        // none of the cases matched
        return context.resources.getString(StringResources.fallback_title)
    }

    /**
     * The latest_issues entry is added first, even when "periodicals" is missing, followed by one
     * browsable node per volume of each periodical; no AudioRequests are built, so the map is
     * null.
     */
    private fun parsePeriodicals(jsonObject: JSONObject, context: Context): Pair<List<MediaItemModel>, Map<String, AudioRequest>?> {
        val mediaItems: MutableList<MediaItemModel> = ArrayList()

        // Add a "Latest Issues" item as the entry point to the latest periodical issues
        val latestIssuesTitle: String = context.resources.getString(StringResources.latest_issues_title)
        val latestIssuesItem = MediaItemModel(
            "latest_issues",
            latestIssuesTitle,
            null,
            "poster_placeholder_id",
            MediaItem.FLAG_BROWSABLE
        )
        // The browsable property is set explicitly in addition to FLAG_BROWSABLE.
        latestIssuesItem.browsable = true
        mediaItems.add(latestIssuesItem)

        var jArray: JSONArray?

        try {
            jArray = jsonObject.getJSONArray("periodicals")
        } catch (e: JSONException) {
            Log.e("logging_audio_auto", "JSONException when parsing Android Auto periodicals: {${e.message}}")
            jArray = null
        }

        if (jArray != null) {
            for (i in 0 until jArray.length()) {
                try {
                    val periodicalJsonObject = jArray[i] as JSONObject

                    // A periodical without a "periodical" value is skipped, and one without
                    // "volumes" adds no nodes.
                    val periodical: String = if (periodicalJsonObject.has("periodical")) {
                        periodicalJsonObject.getString("periodical")
                    } else {
                        ""
                    }

                    if (StringUtils.isNullOrEmpty(periodical)) {
                        Log.e("logging_audio_auto", "id for periodical is empty; skipping")
                    } else {
                        val periodicalTitle: String =
                            if (periodicalJsonObject.has("title")) {
                                periodicalJsonObject.getString("title")
                            } else {
                                context.resources.getString(StringResources.fallback_title)
                            }

                        val volumesJsonArray: JSONArray? =
                            if (periodicalJsonObject.has("volumes")) {
                                periodicalJsonObject.getJSONArray("volumes")
                            } else {
                                null
                            }

                        if (volumesJsonArray != null) {
                            for (j in 0 until volumesJsonArray.length()) {
                                // toString turns numeric and string volumes alike into text, e.g.
                                // 12 becomes "12".
                                val volumeString = volumesJsonArray[j].toString()

                                // E.g. periodical "abc" with volume 12 gives id
                                // "periodical_abc_12" titled "12"; getChildren later routes this
                                // id to parseIssues.
                                val volumeId =
                                    "periodical_" + periodical + "_" + volumeString
                                val volume = MediaItemModel(
                                    volumeId,
                                    volumeString,
                                    null,
                                    "poster_placeholder_id",
                                    MediaItem.FLAG_BROWSABLE
                                )

                                // Each volume carries its periodical's title as groupTitle, so
                                // volumes of one periodical share a group label.
                                volume.groupTitle = periodicalTitle
                                volume.browsable = true

                                mediaItems.add(volume)
                            }
                        }
                    }
                } catch (e: JSONException) {
                    Log.e("logging_audio_auto", "JSONException when parsing an Android Auto periodical: {${e.message}}")
                } catch (e: Exception) {
                    Log.e("logging_audio_auto", "Exception when parsing an Android Auto periodical: {${e.message}}")
                }
            }
        }

        return Pair(
            mediaItems,
            null
        )
    }

    /**
     * Builds playable podcast episodes and their AudioRequests the same way parseCurrentClips
     * does, keyed by "clip_<id>" in array order.
     */
    private fun parsePodcastClips(jsonObject: JSONObject, trackingParameter: String, browseStrategy: BrowseStrategy, context: Context): Pair<List<MediaItemModel>, Map<String, AudioRequest>> {
        val mediaItems: MutableList<MediaItemModel> = ArrayList()
        val audioRequests = LinkedHashMap<String, AudioRequest>()

        var jArray: JSONArray?

        try {
            jArray = jsonObject.getJSONArray("clips")
        } catch (e: JSONException) {
            Log.e("logging_audio_auto", "JSONException when parsing Android Auto podcast clips: {${e.message}}")
            jArray = null
        }

        if (jArray != null) {
            for (i in 0 until jArray.length()) {
                try {
                    val clipJsonObject = jArray[i] as JSONObject
                    val clipId = parseClipId(clipJsonObject)
                    val mediaId = "clip_" + clipId
                    val audioUrl: String = if (clipJsonObject.has("audioUrl")) {
                        clipJsonObject.getString("audioUrl")
                    } else {
                        ""
                    }
                    val audioClipFullUrl = GeneralUrlUtils.appendParams(
                        audioUrl,
                        arrayOf(trackingParameter)
                    )
                    val headline: String =
                        if (clipJsonObject.has("headline")) {
                            clipJsonObject.getString("headline")
                        } else {
                            // The headline fallback is the fallback_title resource, also used for
                            // the AudioRequest headline.
                            context.resources.getString(StringResources.fallback_title)
                        }
                    var kicker = ""
                    if (clipJsonObject.has("kicker")) {
                        kicker = clipJsonObject.getString("kicker")
                    }

                    val posterData = parsePoster(clipJsonObject)

                    // Unlike parseCurrentClips, "flags" is read unconditionally, so a clip without
                    // it throws a JSONException and is dropped from both results.
                    val clipJsonArray = clipJsonObject.getJSONArray("flags")
                    val title = browseStrategy.flagsPrefix(clipJsonArray) + headline
                    val mediaItem = MediaItemModel(
                        mediaId,
                        title,
                        posterData.first,
                        posterData.second,
                        MediaItem.FLAG_PLAYABLE
                    )
                    applyOptionalFields(clipJsonObject, mediaItem)
                    mediaItem.buildSubtitle()
                    mediaItems.add(mediaItem)
                    val audioRequest = AudioRequest()
                    audioRequest.audioUrl = audioClipFullUrl
                    audioRequest.headline = headline
                    audioRequest.kicker = kicker
                    audioRequest.posterUrl = posterData.first
                    audioRequest.offline = false
                    audioRequests[mediaId] = audioRequest
                } catch (e: JSONException) {
                    Log.e("logging_audio_auto", "JSONException when parsing an Android Auto podcast clip: {${e.message}}")
                } catch (e: Exception) {
                    Log.e("logging_audio_auto", "Exception when parsing an Android Auto podcast clip: {${e.message}}")
                }
            }
        }
        return Pair(
            mediaItems,
            audioRequests
        )
    }

    /**
     * Each podcast becomes a browsable "podcast_<id>" node with a clip-count subtitle; no
     * AudioRequests are built, so the map is null.
     */
    private fun parsePodcasts(jsonObject: JSONObject, context: Context): Pair<List<MediaItemModel>, Map<String, AudioRequest>?> {
        val mediaItems: MutableList<MediaItemModel> = ArrayList()
        val jArray: JSONArray?

        try {
            jArray = jsonObject.getJSONArray("podcasts")
        } catch (e: JSONException) {
            Log.e("logging_audio_auto", "JSONException when parsing Android Auto podcasts: {${e.message}}")
            // A missing "podcasts" array returns the empty list at once.
            return Pair(mediaItems, null)
        }

        if (jArray != null) {
            for (i in 0 until jArray.length()) {
                try {
                    val podcastJsonObject = jArray[i] as JSONObject

                    // The emptiness check below sees "" only when the id key is absent, since a
                    // present id always gets the "podcast_" prefix.
                    val mediaId = if (podcastJsonObject.has("id")) {
                        "podcast_" + podcastJsonObject.getString("id")
                    } else {
                        ""
                    }

                    if (StringUtils.isNullOrEmpty(mediaId)) {
                        Log.e("logging_audio_auto", "id for podcast is empty; skipping")
                    } else {
                        val title: String =
                            if (podcastJsonObject.has("title")) {
                                podcastJsonObject.getString("title")
                            } else {
                                context.resources.getString(StringResources.fallback_title)
                            }
                        // A missing totalClips counts as 0, and a podcast with 0 clips is left out
                        // of the list.
                        val totalClips = if (podcastJsonObject.has("totalClips")) {
                            podcastJsonObject.getInt("totalClips")
                        } else {
                            0
                        }

                        if (totalClips == 0) {
                            Log.d("logging_audio_auto", "Found no entries in podcast \"$title\"; excluding podcast from list.")
                        } else {
                            val posterData = parsePoster(podcastJsonObject)

                            val mediaItem = MediaItemModel(
                                mediaId,
                                title,
                                posterData.first,
                                posterData.second,
                                MediaItem.FLAG_BROWSABLE
                            )
                            // totalClips is both the plural quantity and the format argument, e.g.
                            // 5 picks the plural form for 5 and fills in 5.
                            val subtitle = context.resources.getQuantityString(
                                PluralResources.clip_count,
                                totalClips,
                                totalClips
                            )
                            mediaItem.subtitle = subtitle
                            mediaItems.add(mediaItem)
                        }
                    }
                } catch (e: JSONException) {
                    Log.e("logging_audio_auto", "JSONException when parsing an Android Auto podcast: {${e.message}}")
                } catch (e: Exception) {
                    Log.e("logging_audio_auto", "Exception when parsing an Android Auto podcast: {${e.message}}")
                }
            }
        }

        return Pair(
            mediaItems,
            null
        )
    }

    /**
     * Returns (posterUrl, posterId). imageUrl wins; posterUrl is used when imageUrl is absent,
     * empty or unreadable; with neither key both values are null.
     */
    private fun parsePoster(jsonObject: JSONObject): Pair<String?, String?> {
        var posterUrl: String? = null
        try {
            posterUrl = if (jsonObject.has("imageUrl")) {
                jsonObject.getString("imageUrl")
            } else {
                null
            }
        } catch (e: JSONException) {
            Log.e("logging_audio_auto", "JSONException when parsing imageUrl: {${e.message}}")
        }

        // Use posterUrl as fallback if imageUrl is not present or empty
        if (StringUtils.isNullOrEmpty(posterUrl) && jsonObject.has("posterUrl")) {
            try {
                Log.d("logging_audio_auto", "imageUrl was empty, falling back to posterUrl")
                posterUrl = jsonObject.getString("posterUrl")
            } catch (e: JSONException) {
                Log.e("logging_audio_auto", "JSONException when parsing posterUrl: {${e.message}}")
            }
        }

        // toPosterId runs only on the non-empty branch, so a missing URL gives a null poster id
        // rather than a call with an empty string.
        val posterId = if (StringUtils.isNullOrEmpty(posterUrl)) {
            null
        } else {
            PosterUrlProcessor.toPosterId(posterUrl!!)
        }

        Log.d("logging_audio_auto", "Parsed poster data: $posterUrl -> $posterId")
        return Pair(posterUrl, posterId)
    }

    /**
     * Turns the "issues" array into browsable "issue_<id>" nodes; used both for a periodical
     * volume and for latest_issues, and it returns a null AudioRequest map.
     */
    private fun parseIssues(jsonObject: JSONObject): Pair<List<MediaItemModel>, Map<String, AudioRequest>?> {
        val mediaItems: MutableList<MediaItemModel> = ArrayList()

        var jArray: JSONArray?

        try {
            jArray = jsonObject.getJSONArray("issues")
        } catch (e: JSONException) {
            Log.e("logging_audio_auto", "JSONException when parsing issues for a single Android Auto periodical for specific volume: {${e.message}}")
            jArray = null
        }

        if (jArray != null) {
            for (i in 0 until jArray.length()) {
                try {
                    val issueJsonObject = jArray[i] as JSONObject
                    // An issue without an id is logged and skipped.
                    val issueId = if (issueJsonObject.has("id")) {
                        issueJsonObject.getString("id")
                    } else {
                        ""
                    }

                    if (StringUtils.isNullOrEmpty(issueId)) {
                        Log.e("logging_audio_auto", "id for single periodical is empty; skipping")
                    } else {
                        val mediaId = "issue_" + issueId
                        val volume = if (issueJsonObject.has("volume")) {
                            issueJsonObject.getString("volume")
                        } else {
                            ""
                        }
                        val issue = if (issueJsonObject.has("issue")) {
                            issueJsonObject.getString("issue")
                        } else {
                            ""
                        }
                        // E.g. volume "12" and issue "3" give "12/3"; a missing issue gives "12/".
                        val title = "$volume/$issue"
                        val posterData = parsePoster(issueJsonObject)

                        mediaItems.add(
                            MediaItemModel(
                                mediaId,
                                title,
                                posterData.first,
                                posterData.second,
                                MediaItem.FLAG_BROWSABLE
                            )
                        )
                    }
                } catch (e: JSONException) {
                    Log.e("logging_audio_auto", "JSONException when parsing an issue for a single Android Auto periodical for specific volume: {${e.message}}")
                } catch (e: Exception) {
                    Log.e("logging_audio_auto", "Exception when parsing an issue for a single Android Auto periodical for specific volume: {${e.message}}")
                }
            }
        }

        return Pair(
            mediaItems,
            null
        )
    }

    /**
     * Index 0 is parsed as new clips and index 1 as pinned clips, each labelled through
     * groupTitle, with new clips first in the list. A missing second response yields no pinned
     * clips, through getJsonAt's empty object.
     */
    private fun mergeClipLists(jsonObjects: List<JSONObject>, trackingParameter: String, browseStrategy: BrowseStrategy, stringsWrapper: StringsWrapper, context: Context): Pair<List<MediaItemModel>, HashMap<String, AudioRequest>> {
        val newClips = parseCurrentClips(getJsonAt(jsonObjects, 0), trackingParameter, browseStrategy, context)
        val pinnedClips = parseCurrentClips(getJsonAt(jsonObjects, 1), trackingParameter, browseStrategy, context)

        val newLabel = context.getString(StringResources.new_clips_title)
        val pinnedLabel = context.getString(stringsWrapper.pinnedClipsTitle())

        for (item in newClips.first) {
            item.groupTitle = newLabel
        }

        for (item in pinnedClips.first) {
            item.groupTitle = pinnedLabel
        }

        val combinedPages = newClips.first + pinnedClips.first

        // Kotlin's Map.plus builds a LinkedHashMap, a HashMap subclass, so the cast holds; on a
        // shared media id the pinned clip's request replaces the new clip's.
        val combinedAudioRequests = (newClips.second + pinnedClips.second) as HashMap<String, AudioRequest>

        return Pair(
            combinedPages,
            combinedAudioRequests
        )
    }

    /**
     * A non-integer publishDate or non-long duration throws here; the calling loop catches it and
     * drops the whole clip.
     */
    private fun applyOptionalFields(jsonObject: JSONObject, mediaItem: MediaItemModel) {
        if (jsonObject.has("kicker")) {
            mediaItem.genre = jsonObject.getString("kicker")
        }
        if (jsonObject.has("publishDate")) {
            mediaItem.count = jsonObject.getInt("publishDate")
        }
        if (jsonObject.has("duration")) {
            mediaItem.duration = jsonObject.getLong("duration")
        }
    }

    /**
     * Paginates only a node without "_page_" in its id, backed by exactly one response holding
     * more than 100 entries, and never the new-clips nodes or latest_issues. E.g. "podcast_7" with
     * one response and totalCount 250 gives true; "podcast_7_page_2" gives false, so its response
     * is parsed as clips.
     */
    private fun needsPagination(parentId: String, jsonObjects: List<JSONObject>, autoContentStrategy: AutoContentStrategy): Boolean {
        val isPageNode = parentId.contains("_page_")
        try {
            // A missing totalCount throws and yields false, as does an empty jsonObjects list
            // through getJsonAt.
            val totalCount = getJsonAt(jsonObjects, 0).getInt("totalCount")

            val isNewClipsCuratedNode = (
                autoContentStrategy == AutoContentStrategy.HOMEPAGE_PODCASTS_PERIODICALS &&
                    parentId == "tab_01") || (
                    autoContentStrategy == AutoContentStrategy.PERIODICAL_LATEST_BEST_OF &&
                        parentId == "tab_02") || (
                        parentId == "latest_issues")

            return !isPageNode &&
                jsonObjects.size == 1 &&
                !isNewClipsCuratedNode &&
                totalCount > 100
        } catch (e: JSONException) {
            Log.e("logging_audio_auto", "JSONException when determining pagination need: {${e.message}}")
            return false
        }
    }

    /**
     * Returns a node's children and, for clip listings, the AudioRequests keyed by their media
     * ids. Any id that matches no branch gets an empty list and a null map.
     */
    fun getChildren(parentId: String,
                    jsonObjects: List<JSONObject>,
                    trackingParameter: String,
                    browseStrategy: BrowseStrategy,
                    stringsWrapper: StringsWrapper,
                    autoContentStrategy: AutoContentStrategy,
                    context: Context) : Pair<List<MediaItemModel>, Map<String, AudioRequest>?> {
        // pagination is only required if there is exactly 1 request
        if (needsPagination(parentId, jsonObjects, autoContentStrategy)) {
            // totalCount is read again here; needsPagination has already confirmed it is above
            // 100.
            val totalCount = parseTotalCount(getJsonAt(jsonObjects, 0))

            return createPages(parentId,
                getJsonAt(jsonObjects, 0),
                totalCount,
                autoContentStrategy,
                context)
        } else {
            // Page ids are reduced to their parent id, so a page's response goes through the
            // parent's parser.
            val strippedParentId = stripPageSuffix(parentId)

            // The same tab id maps to different content per strategy: under
            // HOMEPAGE_PODCASTS_PERIODICALS tab_01 merges new and pinned clips, tab_02 lists
            // podcasts and tab_03 lists periodicals; under PERIODICAL_LATEST_BEST_OF tab_01 lists
            // periodicals, tab_02 lists clips and tab_03 lists podcasts.
            if (strippedParentId == "tab_01") {
                return when (autoContentStrategy) {
                    AutoContentStrategy.HOMEPAGE_PODCASTS_PERIODICALS -> {
                        mergeClipLists(jsonObjects, trackingParameter, browseStrategy, stringsWrapper, context)
                    }
                    AutoContentStrategy.PERIODICAL_LATEST_BEST_OF -> {
                        parsePeriodicals(getJsonAt(jsonObjects, 0), context)
                    }
                }
            } else if (strippedParentId == "tab_02") {
                return when (autoContentStrategy) {
                    AutoContentStrategy.HOMEPAGE_PODCASTS_PERIODICALS -> {
                        parsePodcasts(getJsonAt(jsonObjects, 0), context)
                    }
                    AutoContentStrategy.PERIODICAL_LATEST_BEST_OF -> {
                        parseCurrentClips(getJsonAt(jsonObjects, 0), trackingParameter, browseStrategy, context)
                    }
                }
            } else if (strippedParentId == "tab_03") {
                return when (autoContentStrategy) {
                    AutoContentStrategy.HOMEPAGE_PODCASTS_PERIODICALS -> {
                        parsePeriodicals(getJsonAt(jsonObjects, 0), context)
                    }
                    AutoContentStrategy.PERIODICAL_LATEST_BEST_OF -> {
                        parsePodcasts(getJsonAt(jsonObjects, 0), context)
                    }
                }
            } else if (strippedParentId.startsWith("podcast_")) {
                // specific podcast
                return parsePodcastClips(getJsonAt(jsonObjects, 0),
                    trackingParameter,
                    browseStrategy,
                    context)
            } else if (strippedParentId.startsWith("periodical_")) {
                // Periodicals - return issues for specific volume
                return parseIssues(getJsonAt(jsonObjects, 0))
            } else if (strippedParentId.startsWith("issue_")) {
                // Specific periodical issue
                return parseCurrentClips(getJsonAt(jsonObjects, 0),
                    trackingParameter,
                    browseStrategy,
                    context)
            } else if (strippedParentId == "latest_issues") {
                // reached from the "Latest Issues" item added in parsePeriodicals
                return parseIssues(getJsonAt(jsonObjects, 0))
            }
        }

        // parentId does not correspond to any handled cases
        return Pair(
            ArrayList<MediaItemModel>(),
            null
        )
    }
}
