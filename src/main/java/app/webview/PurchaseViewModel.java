/*
 * Keeps the latest value of ten independent LiveData holders that the bridge writes and UI code
 * observes. Each holder has three entry points: a getter that returns it as read-only LiveData, a
 * setter that posts a value, and a getter for the current value. The setters use postValue, so
 * they may be called from any thread. A posted value reaches observers and getValue only after the
 * main thread runs the post, and when several posts come before that, only the last one is kept.
 */
package app.webview;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.audio.AudioRequest;
import kotlin.Pair;

/**
 * Holds purchase-related data as LiveData:
 * products, prices, offers, eligibility and purchase results.
 */
public final class PurchaseViewModel {

    /**
     * Field names don't match the accessor names, so use the setter that writes each field as the
     * map. For example, productDetails holds the audio request and loading holds the
     * web-view-ready flag.
     */
    private final MutableLiveData productDetails = new MutableLiveData();
    private final MutableLiveData loading = new MutableLiveData();

    /**
     * Shared by the navigation event accessors and events(), so all three see the same posts.
     */
    private final MutableLiveData<Pair> introPrice = new MutableLiveData();
    private final MutableLiveData localizedPrice = new MutableLiveData();
    private final MutableLiveData formattedPrice = new MutableLiveData();

    private final MutableLiveData offerList = new MutableLiveData();
    private final MutableLiveData selectedOffer = new MutableLiveData();
    private final MutableLiveData eligibleOffers = new MutableLiveData();

    private final MutableLiveData purchaseResult = new MutableLiveData();

    private final MutableLiveData offerEligible = new MutableLiveData();

    public PurchaseViewModel() {
    }

    // --- Getters (read-only LiveData) ---

    public LiveData getAudioRequestLiveData() {
        // Returns the holder itself, upcast, so callers can observe it but cannot post to it
        // without a cast.
        return productDetails;
    }

    public LiveData getWebViewReadyLiveData() {
        return loading;
    }

    public LiveData getNavigationEventLiveData() {
        return introPrice;
    }

    public LiveData getNavigationPayloadEventLiveData() {
        return localizedPrice;
    }

    public LiveData getOnboardingSubmitLiveData() {
        return formattedPrice;
    }

    public LiveData getOfferEligibilityVerificationDataLiveData() {
        return offerList;
    }

    public LiveData getPurchaseRequestLiveData() {
        return selectedOffer;
    }

    public LiveData getFormattedPriceRequestLiveData() {
        return eligibleOffers;
    }

    public LiveData getPageContextLiveData() {
        return purchaseResult;
    }

    public LiveData getBookmarkStatusLiveData() {
        return offerEligible;
    }

    // --- Setters ---

    public void setAudioRequestState(AudioRequest value) {
        // Can run on a background thread; observers are called later on the main thread.
        productDetails.postValue(value);
    }

    public void setWebViewReadyState(boolean value) {
        loading.postValue(value);
    }

    public void setNavigationEventState(Pair value) {
        introPrice.postValue(value);
    }

    public void setNavigationPayloadEventState(Pair value) {
        localizedPrice.postValue(value);
    }

    public void setOnboardingSubmitState(Pair value) {
        formattedPrice.postValue(value);
    }

    public void setOfferEligibilityVerificationDataState(ProductOfferList value) {
        offerList.postValue(value);
    }

    public void setPurchaseRequestState(ProductOfferDetails value) {
        selectedOffer.postValue(value);
    }

    public void setFormattedPriceRequestState(ProductOfferList value) {
        eligibleOffers.postValue(value);
    }

    public void setPageContextState(PageContext value) {
        purchaseResult.postValue(value);
    }

    public void setBookmarkStatusState(boolean value) {
        offerEligible.postValue(value);
    }

    // --- The latest value of each holder, read under the name the bridge writes ---

    public AudioRequest getAudioRequestState() {
        // Returns null until a first post has been dispatched. The cast holds because only
        // setAudioRequestState writes this holder.
        return (AudioRequest) productDetails.getValue();
    }

    public Boolean getWebViewReadyState() {
        // Returns a boxed Boolean that is null before the first dispatched post, so unboxing it at
        // that point throws a NullPointerException.
        return (Boolean) loading.getValue();
    }

    public Pair getNavigationEventState() {
        return (Pair) introPrice.getValue();
    }

    public Pair getNavigationPayloadEventState() {
        return (Pair) localizedPrice.getValue();
    }

    public Pair getOnboardingSubmitState() {
        return (Pair) formattedPrice.getValue();
    }

    public ProductOfferList getOfferEligibilityVerificationDataState() {
        return (ProductOfferList) offerList.getValue();
    }

    public ProductOfferDetails getPurchaseRequestState() {
        return (ProductOfferDetails) selectedOffer.getValue();
    }

    public ProductOfferList getFormattedPriceRequestState() {
        return (ProductOfferList) eligibleOffers.getValue();
    }

    public PageContext getPageContextState() {
        return (PageContext) purchaseResult.getValue();
    }

    public Boolean getBookmarkStatusState() {
        return (Boolean) offerEligible.getValue();
    }

    /**
     * The navigation events (a key and its value), for observers that only look at the key.
     */
    public LiveData<Pair> events() {
        // Returns the same object as getNavigationEventLiveData, typed with Pair.
        return introPrice;
    }
}
