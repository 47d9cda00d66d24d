/*
 * Serves the Android Auto media browse tree. onLoadChildren sends each parent id to one of five
 * paths: the root tabs, a one-folder fallback root, a cached list, a subclass playlist loader or a
 * remote load. A remote load fetches every page URL for the parent in turn on an IO coroutine and
 * hands the JSON to AutoContentParser. It then merges the parsed audio requests into a shared map.
 * Once AutoImageProvider reports the images ready, it sends the converted MediaItems and records
 * each model by media id. The audio-request map is guarded by this instance's monitor and later
 * backs voice search and audio-id lookups.
 */
package app.auto

import android.content.Context
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaMetadataCompat
import android.util.Log
import androidx.media.MediaBrowserServiceCompat.Result
import app.audio.AudioRequest
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import app.auto.browse.BrowseStrategy
import app.auto.browse.StringsWrapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import network.AndroidAutoJsonRequest
import network.RequestFlag
import network.RequestQueue
import org.json.JSONObject
import storage.CacheEntry
import de.tordevo.android.app.spon.R.string as StringResources
import app.auto.url.UrlWrapper
import app.util2.AppInfo
import app.util2.StringUtils
import kotlin.coroutines.resume

/**
 * Subclasses supply the five abstract members. The three constructor collaborators are shared by
 * URL building, parsing and requests.
 */
abstract class AutoBrowseTree(
    private val urlWrapper: UrlWrapper,
    private val stringsWrapper: StringsWrapper,
    private val autoContentStrategy: AutoContentStrategy
) {

    /**
     * Every remote load launches here, and reset() cancels it, which also ends any pending
     * requestJson suspensions.
     */
    protected val scope = CoroutineScope(Dispatchers.Default)
    /**
     * Keyed by browse parent id. Only loadChildrenAsync writes it, and requesting the browse root
     * clears it.
     */
    private val cache: MutableMap<String, CacheEntry<MutableList<MediaItem>>> = LinkedHashMap()
    /**
     * Keyed by the ids the parser returns. The LinkedHashMap keeps merge order, and that order
     * decides which entry searchAudio and findIdByAudioId return first.
     */
    private val audioRequests: MutableMap<String, AudioRequest> = LinkedHashMap()
    /**
     * Holds each model shown by a remote load, keyed by media id, so getTab can return it later.
     * Root tabs from buildTabs are not stored here.
     */
    private val tabs: MutableMap<String, MediaItemModel> = LinkedHashMap()

    /**
     * A value of 4 or more makes the browse root list the tabs directly. Lower values show one
     * fallback folder first.
     */
    private var version = 4

    protected open fun loadRemoteChildren(
        parentId: String,
        result: Result<MutableList<MediaItem>>,
        context: Context
    ) {
        // Detaching lets the coroutine send the result later. Without it, the media browser
        // service expects a result before onLoadChildren returns.
        result.detach()
        loadChildrenAsync(parentId, result, context)
    }

    fun setVersion(version: Int) {
        this.version = version
    }

    /**
     * Cancelling the scope ends pending page loads. Their listeners then drop late replies because
     * the continuation is no longer active.
     */
    @Synchronized
    fun reset() {
        scope.cancel()
        cache.clear()
        audioRequests.clear()
        tabs.clear()
    }

    /**
     * A null id drops every cached list; otherwise only that parent's list goes, so its next
     * onLoadChildren loads again.
     */
    fun clearMediaItemsCache(id: String? = null) {
        if (id != null) {
            cache.remove(id)
        } else {
            cache.clear()
        }
    }

    fun onLoadChildren(
        parentId: String,
        result: Result<MutableList<MediaItem>>,
        context: Context
    ) {
        Log.d(LOG_TAG, "fillResult for parentId == $parentId")
        // Branch order matters. The root and fallback ids bypass the cache, and the cache is
        // checked before playlists, so a cached entry under a playlist id is served without
        // calling loadPlaylist.
        if (parentId == "spiegel_android_auto_browse_root") {
            Log.d(LOG_TAG, "Retrieving browse root and invalidating cache.")
            cache.clear()
            loadBrowseRoot(result, context)
            return
        }
        if (parentId == "fallback_contents") {
            Log.d(LOG_TAG, "Filling result with root children under fallback parent.")
            loadRootChildren(result, context)
            return
        }
        // Stale entries fall through to be reloaded and overwritten rather than served.
        if (cache.containsKey(parentId) && !cache[parentId]!!.isStale) {
            Log.d(LOG_TAG, "Retrieving mediaItems from cache for parentId == $parentId")
            result.sendResult(cache[parentId]?.items)
            return
        }
        // Any id containing the substring, for example "tab_playlist_2", goes to the subclass.
        if (parentId.contains("playlist")) {
            Log.d(LOG_TAG, "Filling result with playlist items.")
            loadPlaylist(parentId, result, context)
            return
        }

        Log.d(LOG_TAG, "Calling remote API for parentId == $parentId")
        loadRemoteChildren(parentId, result, context)
    }

    protected fun loadChildrenAsync(
        parentId: String,
        result: Result<MutableList<MediaItem>>,
        context: Context
    ) {
        val jsonObjects = mutableListOf<JSONObject>()

        // There is one URL per page, and each page is fetched even if an earlier one failed.
        val pages = AutoContentUrls.INSTANCE.getChildren(parentId, urlWrapper, autoContentStrategy)
        scope.launch {
            withContext(Dispatchers.IO) {
                // This ends true when any page request failed, because requestJson's second value
                // is the failure flag. For example, pages [ok, error] give false || false, then
                // false || true = true.
                var allSuccess = false
                for (page in pages) {
                    val (json, success) = requestJson(page, context)
                    allSuccess = allSuccess || success
                    // A failed page adds an empty JSONObject, so the list keeps one entry per page
                    // in page order.
                    jsonObjects.add(json)
                }
                // The destructured audioRequests shadows the field, so the merge below reaches the
                // field through getAudioRequests().
                val (mediaItems, audioRequests) =
                    AutoContentParser.getChildren(
                        parentId,
                        jsonObjects,
                        getBaseUrl(),
                        getMetadataProvider(),
                        stringsWrapper,
                        autoContentStrategy,
                        context
                    )
                audioRequests?.let { requests ->
                    synchronized(this@AutoBrowseTree) {
                        for (id in requests.keys) {
                            getAudioRequests()[id] = requests[id]!!
                        }
                    }
                }
                AutoImageProvider().provideImages(
                    mediaItems,
                    object : ImagesListener {
                        override fun onImagesProvided() {
                            Log.d(LOG_TAG, "onImagesProvided")
                            val list = mutableListOf<MediaItem>()
                            for (mediaItem in mediaItems) {
                                val media = mediaItem.toMediaItem()
                                list.add(media)
                                // Registered before the result is sent, so getTab can resolve any
                                // item the host shows.
                                tabs[mediaItem.mediaId] = mediaItem
                            }
                            // Only lists from loads in which no page failed are cached.
                            if (!allSuccess) {
                                cache[parentId] = CacheEntry(list, 1800000L)
                            }
                            // An empty list after a failed page is sent as null. An empty list
                            // from fully successful pages is sent as is.
                            if (list.isEmpty() && allSuccess) {
                                result.sendResult(null)
                            } else {
                                result.sendResult(list)
                            }
                        }
                    },
                    context,
                    getImageUrl(context)
                )
            }
        }
    }

    /**
     * Returns the live map, not a copy. The merge in loadChildrenAsync holds the instance lock
     * while writing through it.
     */
    protected fun getAudioRequests() = audioRequests

    @Synchronized
    fun getAudioRequest(parentId: String): AudioRequest? {
        return audioRequests[parentId]
    }

    @Synchronized
    fun searchAudio(searchQuery: String?): Pair<String, AudioRequest>? {
        // With no query, the loop returns the first entry in insertion order. An empty map falls
        // through to the matching passes.
        if (StringUtils.isNullOrEmpty(searchQuery)) {
            for (id in audioRequests.keys) {
                Log.d(LOG_TAG, "query empty; returning any audioRequest")
                return Pair(id, audioRequests[id]!!)
            }
        }
        // The query is sanitised as the candidates are, so both lose the same characters (umlauts).
        val query = SearchTermMatcher.sanitizeTerm(searchQuery)
        // Runs four passes and the first match wins: the whole query against headlines, then
        // against kickers, then each filtered term against headlines, then against kickers.
        for (id in audioRequests.keys) {
            val headline = SearchTermMatcher.sanitizeTerm(audioRequests[id]!!.headline)
            if (SearchTermMatcher.matchesQuery(
                    query!!,
                    headline,
                    false
                )
            ) {
                Log.d(LOG_TAG, "found headline match: $query")
                return Pair(id, audioRequests[id]!!)
            }
        }
        for (id in audioRequests.keys) {
            val kicker = SearchTermMatcher.sanitizeTerm(audioRequests[id]!!.kicker)
            if (SearchTermMatcher.matchesQuery(
                    query!!,
                    kicker,
                    false
                )
            ) {
                Log.d(LOG_TAG, "found kicker match: $query")
                return Pair(id, audioRequests[id]!!)
            }
        }
        if (query != null) {
            // Splits on single spaces only, then drops stop words through SearchTermMatcher.
            // Within a pass, every term is tried on one request before moving to the next request.
            val terms = query.split(" ")
            val filtered = SearchTermMatcher.filterStopWords(terms.toMutableList())
            for (id in audioRequests.keys) {
                val headline = SearchTermMatcher.sanitizeTerm(audioRequests[id]!!.headline)
                for (term in filtered) {
                    if (SearchTermMatcher.matchesQuery(
                            term,
                            headline,
                            false
                        )
                    ) {
                        Log.d(LOG_TAG, "found headline match for individual term == $term")
                        return Pair(id, audioRequests[id]!!)
                    }
                }
            }
            for (id in audioRequests.keys) {
                val kicker = SearchTermMatcher.sanitizeTerm(audioRequests[id]!!.kicker)
                for (term in filtered) {
                    if (SearchTermMatcher.matchesQuery(
                            term,
                            kicker,
                            false
                        )
                    ) {
                        Log.d(LOG_TAG, "found kicker match for individual term == $term")
                        return Pair(id, audioRequests[id]!!)
                    }
                }
            }
        }
        Log.d(LOG_TAG, "no match found")
        return null
    }

    /**
     * Null ids and unknown ids both give null.
     */
    fun getTab(id: String?): MediaItemModel? {
        id?.let {
            return tabs[it]
        }
        return null
    }

    @Synchronized
    fun findIdByAudioId(audioId: String): String? {
        // A linear scan; if several requests share an audio id, the earliest merged key wins.
        for (currentId in audioRequests.keys) {
            val audioRequest = audioRequests[currentId]
            if (audioRequest != null && audioRequest.audioId == audioId) {
                return currentId
            }
        }
        return null
    }

    protected fun getTabs() = tabs

    private fun loadRootChildren(
        result: Result<MutableList<MediaItem>>,
        context: Context
    ) {
        // Detached because the list is only sent from the image callback.
        result.detach()
        // The local tabs shadows the field, so root tabs are not registered for getTab.
        val tabs = buildTabs(context)
        AutoImageProvider().provideImages(
            tabs,
            object : ImagesListener {
                override fun onImagesProvided() {
                    Log.d(LOG_TAG, "onImagesProvided for rootChildren")
                    val list = mutableListOf<MediaItem>()
                    for (tab in tabs) {
                        val media = tab.toMediaItem()
                        list.add(media)
                    }
                    result.sendResult(list)
                }
            },
            context,
            getImageUrl(context)
        )
    }

    private fun loadBrowseRoot(
        result: Result<MutableList<MediaItem>>,
        context: Context
    ) {
        // For example, version 3 sends one browsable item with id fallback_contents. When the host
        // opens it, onLoadChildren routes that id to loadRootChildren.
        if (version >= 4) {
            loadRootChildren(result, context)
        } else {
            val list = mutableListOf<MediaItem>()
            val metadata = MediaMetadataCompat.Builder()
                .putString(
                    MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                    "fallback_contents"
                )
                .putString(
                    MediaMetadataCompat.METADATA_KEY_TITLE,
                    context.getString(StringResources.fallback_title)
                )
                .build()
            list.add(MediaItem(metadata.description, MediaItem.FLAG_BROWSABLE))
            result.sendResult(list)
        }
    }

    // The second value is true when the request failed.
    private suspend fun requestJson(url: String, context: Context): Pair<JSONObject, Boolean> {
        // Bridges the Volley callbacks to a suspend call. Both listeners check isActive, so a
        // reply that arrives after cancellation is logged and dropped instead of resuming.
        return suspendCancellableCoroutine { continuation ->
            val request = AndroidAutoJsonRequest(
                setOf(RequestFlag.ADD_USER_AGENT, RequestFlag.ADD_DOMAIN_COOKIES),
                Request.Method.GET,
                url,
                null,
                object : Response.Listener<JSONObject> {
                    override fun onResponse(response: JSONObject) {
                        if (continuation.isActive) {
                            Log.d(LOG_TAG, "Received Android Auto volley result for url == $url: $response")
                            continuation.resume(Pair(response, false))
                        } else {
                            Log.e(LOG_TAG, "continuation was not active for url == $url; ignoring response")
                        }
                    }
                },
                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        if (continuation.isActive) {
                            Log.d(LOG_TAG, "error retrieving Android Auto volley result for url == $url: $error")
                            // An error resumes normally with an empty object, so the page loop
                            // goes on instead of throwing.
                            continuation.resume(Pair(JSONObject(), true))
                        } else {
                            Log.e(LOG_TAG, "continuation was not active for url == $url; ignoring error")
                        }
                    }
                }
            )
            request.setUrlWrapper(urlWrapper)
            request.setUserAgent(
                AppInfo.getUserAgent(
                    context
                )
            )
            // Every Android Auto JSON request carries this same tag in the queue.
            request.setTag(REQUEST_TAG)
            RequestQueue.add(request, context)
        }
    }

    private fun buildTabs(context: Context): ArrayList<MediaItemModel> {
        val list = ArrayList<MediaItemModel>()
        // Any strategy other than HOMEPAGE_PODCASTS_PERIODICALS gets the periodical, latest and
        // best-of titles and icons.
        val isHomePage = autoContentStrategy == AutoContentStrategy.HOMEPAGE_PODCASTS_PERIODICALS
        val title1 = if (isHomePage) StringResources.tab_homepage else StringResources.tab_periodical
        val title2 = if (isHomePage) StringResources.tab_podcasts else StringResources.tab_latest
        val title3 = if (isHomePage) StringResources.tab_periodicals else StringResources.tab_best_of
        val iconId1 = if (isHomePage) "poster_current_id" else "poster_periodicals_id"
        val iconId2 = if (isHomePage) "poster_podcasts_id" else "poster_latest_id"
        val iconId3 = if (isHomePage) "poster_periodicals_id" else "poster_podcasts_id"
        val item1 = MediaItemModel(
            "tab_01",
            context.getString(title1),
            null,
            iconId1,
            1
        )
        // tab_01 is never browsable. tab_02 is browsable only under the homepage strategy and
        // tab_03 only under PERIODICAL_LATEST_BEST_OF, so under either of those strategies exactly
        // one tab is browsable.
        item1.setBrowsable(false)
        list.add(item1)

        val item2 = MediaItemModel(
            "tab_02",
            context.getString(title2),
            null,
            iconId2,
            1
        )
        item2.setBrowsable(autoContentStrategy == AutoContentStrategy.HOMEPAGE_PODCASTS_PERIODICALS)
        list.add(item2)
        val item3 = MediaItemModel(
            "tab_03",
            context.getString(title3),
            null,
            iconId3,
            1
        )
        item3.setBrowsable(autoContentStrategy == AutoContentStrategy.PERIODICAL_LATEST_BEST_OF)
        list.add(item3)
        // Subclass tabs are appended after the three fixed ones, so they appear after them in the
        // root list.
        addTabs(list)
        return list
    }

    /**
     * Receives the list after tab_01 to tab_03 have been added.
     */
    abstract fun addTabs(list: ArrayList<MediaItemModel>)

    /**
     * Passed to AutoContentParser for every remote load.
     */
    abstract fun getMetadataProvider(): BrowseStrategy

    /**
     * Passed to AutoImageProvider for both remote lists and root tabs.
     */
    abstract fun getImageUrl(context: Context): String

    /**
     * Passed to AutoContentParser together with the fetched pages.
     */
    abstract fun getBaseUrl(): String

    /**
     * Called for uncached ids containing "playlist". It must send or detach the result itself,
     * because onLoadChildren returns right after the call.
     */
    abstract fun loadPlaylist(
        parentId: String,
        result: Result<MutableList<MediaItem>>,
        context: Context
    )

    companion object {
        // Tag for every Log call in this class.
        private const val LOG_TAG = "logging_audio_auto"
        private const val REQUEST_TAG = "android_auto_json_request_tag"
    }
}
