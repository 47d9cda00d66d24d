/*
 * Receives calls from JavaScript running in the web view and decodes their JSON string arguments
 * with org.json. Most calls end as an assignment to one property of the single PurchaseViewModel
 * held in eventSink; the getters instead return app facts directly to the page. Navigation
 * requests are pairs of a key read from MainApplication.instance and a payload, which is a string,
 * a nested pair or an onboarding tuple. A JSONException is caught and printed rather than passed
 * back to the page, so a malformed argument usually means no event or an event built from default
 * values. All input handling goes through the private parseJson helper.
 */
package app.webview

import android.util.Log
import android.webkit.JavascriptInterface
import app.audio.AudioRequest
import app.audio.session.AudioPlaylistRepository
import app.audio.session.ChapterParser
import app.session.PushPreferences
import app.util.FontSizeController
import app.util2.AppInfo
import app.util2.CookieUtils
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.audio.database.AudioDbEntity
import de.tordevo.android.app.spon.audio.database.AudioEntryFactory
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The AndroidBridge class is registered as a JavaScript interface of the web view. JavaScript in the web page calls
 * its methods, which forward the requests as events through [eventSink].
 */
class AndroidBridge {
    companion object

    /**
     * Created together with the bridge. Every event-producing JavaScript method writes to one of
     * its properties, such as navigationEventState, navigationPayloadEventState or
     * purchaseRequestState, and nothing else in this class reads them back.
     */
    val eventSink = PurchaseViewModel()

    // Helper method to parse a string into a JSONObject, or return null to indicate a missing string or a parsing failure.
    private fun parseJson(jsonString: String?): JSONObject? {
        // Both a null argument and malformed text such as "{" end here as null, so callers cannot
        // tell the two cases apart.
        var json: JSONObject? = null
        if (jsonString != null) {
            try {
                json = JSONObject(jsonString)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return json
    }

    // parseLoginArgs() handles both Login and Register page requests, returning the targetUrl and domain parameters.
    private fun parseLoginArgs(jsonString: String?): Pair<String, String> {
        val json = parseJson(jsonString)
        var targetUrl = ""
        var domain = ""
        if (json != null) {
            try {
                // optString yields "" for a missing key, so {"targetUrl":"x"} becomes ("x", "")
                // and a null or unparsable argument becomes ("", "").
                targetUrl = json.optString("targetUrl") ?: ""
                domain = json.optString("domain") ?: ""
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return Pair(targetUrl, domain)
    }

    // parseOffers() parses a JSONObject (assumed to contain an "offers" array) into an OfferRequestList.
    private fun parseOffers(json: JSONObject): ProductOfferList {
        val offers = ProductOfferList()
        // getJSONArray throws when "offers" is absent. The exception reaches the catch in
        // sendMessage, so no offer event is assigned at all.
        val jsonArray: JSONArray = json.getJSONArray("offers")

        for (n in 0 until jsonArray.length()) {
            // Each element is cast to JSONObject. productId and isSubscription are required, and
            // one element missing either aborts the whole list, while basePlanId and offerId
            // default to "".
            val offerReq = (jsonArray.get(n) as JSONObject)
            offers.offers.add(
                ProductOffer(
                    offerReq.getString("productId"),
                    offerReq.optString("basePlanId", ""),
                    offerReq.optString("offerId", ""),
                    offerReq.getBoolean("isSubscription")
                )
            )
        }

        return offers
    }

    // parsePath() parses a JSONObject with a path parameter, returning the path parameter (or an empty string)
    private fun parsePath(jsonString: String?): String {
        val json = parseJson(jsonString)
        var path = ""
        if (json != null) {
            try {
                // A missing "path" gives "", which openAccountScreenAccount forwards unchanged as
                // the navigation payload.
                path = json.optString("path")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return path
    }

    // sendAudioPlayback() parses a JSONObject containing an AudioRequest and sends it through eventSink. Fields that
    // can't be parsed are left unset, and the request is sent anyway.
    private fun sendAudioPlayback(jsonString: String?) {
        val audioRequest = AudioRequest()

        val json = parseJson(jsonString)
        if (json != null) {
            try {
                // Unlike the login arguments, "targetUrl" here is a nested object. Fields are read
                // in order, so a missing headline leaves audioUrl set but headline, kicker,
                // posterUrl and chapters at their defaults.
                val targetUrl = json.getJSONObject("targetUrl")
                audioRequest.audioUrl = targetUrl.getString("audioUrl")
                audioRequest.headline = targetUrl.getString("headline")
                audioRequest.kicker = targetUrl.optString("kicker", "")
                audioRequest.posterUrl = targetUrl.getString("posterUrl")
                // optJSONArray returns null when "chapters" is absent. Chapters and their times
                // are copied only when ChapterParser.parse returns a pair.
                ChapterParser.parse(targetUrl.optJSONArray("chapters"))?.let { chapterInfo ->
                    audioRequest.chapters = chapterInfo.first
                    audioRequest.chapterTimes = chapterInfo.second
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        eventSink.audioRequestState = audioRequest
    }

    // MARK: JavaScript Interface Methods

    @JavascriptInterface
    fun addToAudioPlaylist(jsonString: String?) {
        Log.d("AndroidBridge", "addToAudioPlaylist: $jsonString")

        // Every clip is converted before anything is stored. If one clip fails with a
        // JSONException, the whole batch is dropped and no notification event is set.
        val json = parseJson(jsonString)
        if (json != null) {
            try {
                val clips = json.getJSONArray("clips")
                val audioItems: MutableList<AudioDbEntity> = mutableListOf()
                for (i in 0 until clips.length()) {
                    audioItems.add(AudioEntryFactory.fromJsonObject(clips.getJSONObject(i)))
                }

                // The new-entries key is assigned before the repository call, and it is assigned
                // only after all clips converted successfully.
                eventSink.navigationEventState = Pair(MainApplication.instance.notifyPlaylistNewEntriesStateChangedExtraKey, "")
                AudioPlaylistRepository.addAudiosToPlaylist(audioItems)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    @JavascriptInterface
    fun getAdvertisingId(): String {
        val advertisingId = AppInfo.advertisingId(MainApplication.instance)
        Log.d("AndroidBridge", "getAdvertisingId: $advertisingId")
        return advertisingId
    }

    @JavascriptInterface
    fun getAppFontSize(): String {
        val appFontSizeKey = FontSizeController.INSTANCE.currentFontSize
        Log.d("AndroidBridge", "getAppFontSize: $appFontSizeKey")
        return appFontSizeKey
    }

    @JavascriptInterface
    fun getAppVersionCode(): Long {
        // Initializes AppInfo before the version code is read from it further down.
        AppInfo.initialize(MainApplication.instance)

        val devVersionCode = PushPreferences.getDevVersionCode()

        // A developer override wins only when it is positive. For example, 0 or -1 falls through
        // to the installed version code, while 42 is returned as 42.
        if (devVersionCode > 0) {
            Log.d("AndroidBridge", "getAppVersionCode: returning developer override: $devVersionCode")
            return devVersionCode.toLong()
        } else {
            val versionCode = AppInfo.getVersionCode(MainApplication.instance)
            Log.d("AndroidBridge", "getAppVersionCode: $versionCode")
            return versionCode.toLong()
        }
    }

    @JavascriptInterface
    fun getAppVersionName(): String {
        val versionName = AppInfo.getVersionName(MainApplication.instance)
        Log.d("AndroidBridge", "getAppVersionName: $versionName")
        return versionName
    }

    @JavascriptInterface
    fun getBundleId(): String {
        Log.d("AndroidBridge", "getBundleId: ${MainApplication.instance.packageName}")
        // Returns the application's package name, the same value written to the log above.
        return MainApplication.instance.packageName
    }

    @JavascriptInterface
    fun invalidateCookies(unused: String?) {
        Log.d("AndroidBridge", "invalidating cookies via bridge call: $unused")
        // The argument is only written to the log and has no effect on the flush.
        CookieUtils.flushCookies()
    }

    @JavascriptInterface
    fun openAccountScreenAccount(jsonString: String?) {
        Log.d("AndroidBridge", "openAccountScreenAccount: $jsonString")
        val viewRequest = parsePath(jsonString)
        // The path, or "" when missing, becomes the payload under the account key.
        eventSink.navigationEventState = Pair(MainApplication.instance.navigateToAccountExtraKey, viewRequest)
    }

    @JavascriptInterface
    fun openAccountScreenLogin(jsonString: String?) {
        Log.d("AndroidBridge", "openAccountScreenLogin: $jsonString")
        val loginArgs = parseLoginArgs(jsonString)
        // Login and register both assign navigateToLoginExtraKey with the same (targetUrl, domain)
        // payload, so the receiver cannot tell them apart by key.
        eventSink.navigationPayloadEventState = Pair(MainApplication.instance.navigateToLoginExtraKey, loginArgs)
    }

    @JavascriptInterface
    fun openAccountScreenLogout(jsonString: String?) {
        Log.d("AndroidBridge", "openAccountScreenLogout: $jsonString")
        // The argument is logged only, and the payload is always "".
        eventSink.navigationEventState = Pair(MainApplication.instance.navigateToLogoutExtraKey, "")
    }

    @JavascriptInterface
    fun openAccountScreenRegister(jsonString: String?) {
        Log.d("AndroidBridge", "openAccountScreenRegister: $jsonString")
        val loginArgs = parseLoginArgs(jsonString)
        eventSink.navigationPayloadEventState = Pair(MainApplication.instance.navigateToLoginExtraKey, loginArgs)
    }

    @JavascriptInterface
    fun sendMessage(jsonString: String?) {
        Log.d("AndroidBridge", "sendMessage: $jsonString")

        val json = parseJson(jsonString)
        if (json != null) {
            try {
                // "id" is required. An id that matches none of the branches below leaves eventSink
                // untouched.
                when (json.getString("id")) {
                    "WebViewReady" -> {
                        eventSink.webViewReadyState = true
                    }
                    "ShareLink" -> {
                        val sourceTitle = json.getString("title")
                        val sourceUrl = json.getString("link")
                        eventSink.navigationPayloadEventState = Pair(MainApplication.instance.contentForSharingExtraKey, Pair(sourceTitle, sourceUrl))
                    }
                    "OverlayOpened" -> {
                        eventSink.navigationEventState = Pair(MainApplication.instance.overlayOpenedExtraKey, "")
                    }
                    "SubmitOnboarding" -> {
                        // This local shadows the parameter. The pushTags array is serialized back
                        // to JSON text and paired with the postpone flag, and a missing key in
                        // either read aborts the event.
                        val jsonString = json.getJSONArray("pushTags").toString()
                        val postpone = json.getBoolean("postponePermissionDialog")
                        val webPayload = Pair(jsonString, postpone)
                        eventSink.onboardingSubmitState = Pair(MainApplication.instance.submitOnboardingExtraKey, webPayload)
                    }
                    "BookmarkStatus" -> {
                        eventSink.bookmarkStatusState = json.getBoolean("isBookmarked")
                    }
                    "AppNavigation" -> {
                        // A target outside the listed names is ignored without logging.
                        when (json.getString("target")) {
                            "offlinelibrary" -> eventSink.navigationEventState = Pair(MainApplication.instance.navigateToOfflineLibraryExtraKey, "")
                            "appinfo" -> eventSink.navigationEventState = Pair(MainApplication.instance.navigateToNativeSettingsExtraKey, "")
                            "homepage" -> eventSink.navigationEventState = Pair(MainApplication.instance.navigateToHomeExtraKey, "")
                            "push" -> eventSink.navigationEventState = Pair(MainApplication.instance.navigateToPushSettingsExtraKey, "")
                            "fontsize" -> eventSink.navigationEventState = Pair(MainApplication.instance.navigateToFontSizeSettingsExtraKey, "")
                            "darkmode" -> eventSink.navigationEventState = Pair(MainApplication.instance.navigateToNightModeSettingsExtraKey, "")
                            "playlist" -> eventSink.navigationEventState = Pair(MainApplication.instance.navigateToPlaylistExtraKey, "")
                        }
                    }
                    "IsEligibleForOffer" -> {
                        // An empty "offers" array is logged and skipped, whereas a missing array
                        // throws inside parseOffers and is caught below.
                        val offers = parseOffers(json)
                        if (offers.offers.isNotEmpty()) {
                            eventSink.offerEligibilityVerificationDataState = offers
                        } else {
                            Log.e("AndroidBridge", "Not processing offer eligibility request; list of offer requests is empty!")
                        }
                    }
                    "GetFormattedPrice" -> {
                        // Uses the same parsing and empty-list rule as the eligibility request,
                        // but assigns formattedPriceRequestState.
                        val offers = parseOffers(json)
                        if (offers.offers.isNotEmpty()) {
                            eventSink.formattedPriceRequestState = offers
                        } else {
                            Log.e("AndroidBridge", "Not processing GetFormattedPrice request; list of offer requests is empty!")
                        }
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    @JavascriptInterface
    fun sendPageContext(jsonString: String?) {
        Log.d("AndroidBridge", "sendPageContext: $jsonString")
        // PageContext is built even when parsing fails and receives null in that case.
        eventSink.pageContextState = PageContext(parseJson(jsonString))
    }

    @JavascriptInterface
    fun startNativeAudioPlayer(jsonString: String?) {
        Log.d("AndroidBridge", "startNativeAudioPlayer: $jsonString")
        // Audio parsing and the unconditional assignment both happen in sendAudioPlayback.
        sendAudioPlayback(jsonString)
    }

    // triggerDownload() handles HTML and PDF requests by sending an event through eventSink.
    @JavascriptInterface
    fun triggerDownload(jsonString: String?) {
        Log.d("AndroidBridge", "triggerDownload: $jsonString")

        val json = parseJson(jsonString)
        var url: String?
        if (json != null) {
            try {
                // Only the "issue" collection is handled. For type "html" the payload is the pair
                // (url, metaUrl), for "pdf" it is the url alone under openExternalPdfExtraKey, and
                // any other collection or type assigns nothing.
                if ("issue" == json.getString("collection")) {
                    when (json.getString("type")) {
                        "html" -> {
                            url = json.getString("url")
                            val metaUrl = json.getString("metaUrl")
                            eventSink.navigationPayloadEventState = Pair(MainApplication.instance.triggerPublicationDownloadExtraKey, Pair(url, metaUrl))
                        }
                        "pdf" -> {
                            url = json.getString("url")
                            eventSink.navigationEventState = Pair(MainApplication.instance.openExternalPdfExtraKey, url)
                        }
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    // triggerInAppPurchase() sends an InAppPurchaseRequest through eventSink. Fields read before a parsing failure are
    // kept; the request is only sent if a productId was found.
    @JavascriptInterface
    fun triggerInAppPurchase(jsonString: String?) {
        Log.d("AndroidBridge", "triggerInAppPurchase: $jsonString")

        val json = parseJson(jsonString)
        var productId = ""
        var basePlanId = ""
        var offerId = ""
        // isSubscription starts as true, and targetUrl stays null unless the key is present.
        var isSubscription = true
        var targetUrl: String? = null
        if (json != null) {
            try {
                productId = json.getString("productId")
                basePlanId = json.optString("basePlanId", "")
                offerId = json.optString("offerId", "")
                isSubscription = json.getBoolean("isSubscription")
                targetUrl = if (json.has("targetUrl")) json.getString("targetUrl") else null
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // Because fields are read in order, {"productId":"p1"} sets productId and then throws at
        // getBoolean. The request is still sent as ("p1", "", "", true, null).
        if (productId.isNotEmpty()) {
            eventSink.purchaseRequestState = InAppPurchaseRequest(productId, basePlanId, offerId, isSubscription, targetUrl)
        } else {
            Log.e("AndroidBridge", "Not sending InAppPurchaseRequest; productId is empty!")
        }
    }
}
