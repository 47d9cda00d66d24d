package app.webview;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper for composing JSON payloads passed to the WebView.
 *
 * The class is stateless. All methods return a JSON string that
 * includes at least an "id" field identifying the payload type.
 */
public final class JavascriptCalls {

    /**
     * Shared instance; the private constructor allows no other.
     */
    public static final JavascriptCalls instance = new JavascriptCalls();

    /** Payload that tells the page where it is and whether the user is logged in. */
    public final String buildPageStatusPayload(String url, String queryString, boolean isLoggedIn) {
        JSONObject message = new JSONObject();
        try {
            message.put("id", "PageStatus");
            message.put("url", url);
            message.put("queryString", queryString);
            message.put("isLoggedIn", isLoggedIn);
        } catch (JSONException e) {
            Log.e("JavascriptCalls", "error composing page status payload: " + e.getMessage());
        }
        return message.toString();
    }

    /** Payload that adds or deletes the bookmark of a document in a collection. */
    public final String buildBookmarkStatusPayload(String documentId, String collection, boolean isBookmarked) {
        JSONObject message = new JSONObject();
        try {
            // isBookmarked is the current state, so true yields DeleteBookmark and false yields
            // AddBookmark.
            message.put("id", isBookmarked ? "DeleteBookmark" : "AddBookmark");
            message.put("documentId", documentId);
            message.put("collection", collection);
        } catch (JSONException e) {
            Log.e("JavascriptCalls", "error composing bookmark status payload: " + e.getMessage());
        }
        String string = message.toString();
        return string;
    }

    public final String buildCreateGiftArticlePayload(String documentId, String documentUrl, String collection) {
        JSONObject message = new JSONObject();
        try {
            message.put("id", "CreateGiftArticle");
            message.put("documentId", documentId);
            message.put("documentUrl", documentUrl);
            message.put("collection", collection);
        } catch (JSONException e) {
            Log.e("JavascriptCalls", "error composing CreateGiftArticle payload: " + e.getMessage());
        }
        String string = message.toString();
        return string;
    }

    /** Reports whether a product offer is eligible or ineligible and includes identifiers. */
    public final String buildEligibleForOfferPayload(boolean isEligible, String productId, String basePlanId, String offerId, boolean isAvailable) {
        JSONObject message = new JSONObject();
        try {
            message.put("id", "EligibleForOffer");
            // A null argument removes the key rather than writing null, so a null productId, for
            // example, leaves productId out of the payload.
            message.put("productId", productId);
            message.put("basePlanId", basePlanId);
            message.put("offerId", offerId);
            message.put("isEligible", isEligible);
            message.put("hasError", isAvailable);
        } catch (JSONException e) {
            Log.e("JavascriptCalls", "error composing OfferEligibility payload: " + e.getMessage());
        }
        String string = message.toString();
        return string;
    }

    /** Signals that a document audio item should be added to the playlist. */
    public final String buildAddDocumentAudioPayload() {
        JSONObject message = new JSONObject();
        try {
            // Carries only the id; the target item is not part of the payload.
            message.put("id", "AddDocumentAudioToPlaylist");
        } catch (JSONException e) {
            Log.e("JavascriptCalls", "error composing AddDocumentAudioToPlaylist payload: " + e.getMessage());
        }
        String string = message.toString();
        return string;
    }

    /** Formatted localized price of a product offer for UI display. */
    public final String buildFormattedPricePayload(String formattedLocalizedPrice, String productId, String basePlanId, String offerId, boolean isAvailable) {
        JSONObject message = new JSONObject();
        try {
            // Same keys as EligibleForOffer, except that formattedPrice takes the place of
            // isEligible.
            message.put("id", "FormattedPrice");
            message.put("productId", productId);
            message.put("basePlanId", basePlanId);
            message.put("offerId", offerId);
            message.put("formattedPrice", formattedLocalizedPrice);
            message.put("hasError", isAvailable);
        } catch (JSONException e) {
            Log.e("JavascriptCalls", "error composing FormattedLocalizedPrice payload: " + e.getMessage());
        }
        String string = message.toString();
        return string;
    }

    private JavascriptCalls() {
    }
}
