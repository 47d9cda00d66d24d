package app.webview;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.v_2;

import app.audio.AudioRequest;
import d6.j_2;

/**
 * Holds purchase-related data as LiveData:
 * products, prices, offers, eligibility and purchase results.
 */
public final class PurchaseViewModel {

    /**
     * Each holder is written only by its setter below and read through the matching getter.
     * Nothing here keeps one in step with another, so keeping selectedOffer within offerList, for
     * example, is up to the callers.
     */
    private final v_2 productDetails = new v_2();
    private final v_2 loading = new v_2();

    private final v_2 introPrice = new v_2();
    private final v_2 localizedPrice = new v_2();
    private final v_2 formattedPrice = new v_2();

    private final v_2 offerList = new v_2();
    private final v_2 selectedOffer = new v_2();
    private final v_2 eligibleOffers = new v_2();

    private final v_2 purchaseResult = new v_2();

    private final v_2 offerEligible = new v_2();

    public PurchaseViewModel() {
    }

    // --- Getters (read-only LiveData) ---

    public LiveData getProductDetails() {
        // Returns the same holder the setter writes, typed as LiveData, so callers get no setter
        // through this getter.
        return productDetails;
    }

    public LiveData getLoading() {
        return loading;
    }

    public LiveData getIntroPrice() {
        return introPrice;
    }

    public LiveData getLocalizedPrice() {
        return localizedPrice;
    }

    public LiveData getFormattedPrice() {
        return formattedPrice;
    }

    public LiveData getOfferList() {
        return offerList;
    }

    public LiveData getSelectedOffer() {
        return selectedOffer;
    }

    public LiveData getEligibleOffers() {
        return eligibleOffers;
    }

    public LiveData getPurchaseResult() {
        return purchaseResult;
    }

    public LiveData getOfferEligible() {
        return offerEligible;
    }

    // --- Setters ---

    public void setProductDetails(AudioRequest value) {
        productDetails.m(value);
    }

    /**
     * The boolean is boxed before it is stored.
     */
    public void setLoading(boolean value) {
        loading.m(value);
    }

    public void setIntroPrice(j_2 value) {
        introPrice.m(value);
    }

    public void setLocalizedPrice(j_2 value) {
        localizedPrice.m(value);
    }

    public void setFormattedPrice(j_2 value) {
        formattedPrice.m(value);
    }

    public void setOfferList(ProductOfferList value) {
        offerList.m(value);
    }

    public void setSelectedOffer(ProductOfferDetails value) {
        selectedOffer.m(value);
    }

    public void setEligibleOffers(ProductOfferList value) {
        eligibleOffers.m(value);
    }

    public void setPurchaseResult(PageContext value) {
        purchaseResult.m(value);
    }

    public void setOfferEligible(boolean value) {
        offerEligible.m(value);
    }
}
