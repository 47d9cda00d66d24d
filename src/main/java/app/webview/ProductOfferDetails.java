/*
 * Serializable description of one offer picked for purchase. The ids and availability are fixed at
 * construction. The formatted price is set only by the five-argument constructor. The redirect
 * path is the one field that can change afterwards.
 */
package app.webview;

import java.io.Serializable;

public class ProductOfferDetails implements Serializable {

    private final boolean isAvailable;
    private final String basePlanId;
    private final String offerId;
    private final String productId;
    /**
     * Stays null when the four-argument constructor is used, and no setter exists for it.
     */
    private String formattedPrice;
    /**
     * The page the purchase returns to (the bridge's targetUrl), or null.
     */
    private String redirectPath;

    public ProductOfferDetails(String productId, String basePlanId, String offerId, boolean isAvailable) {
        this.productId = productId;
        this.basePlanId = basePlanId;
        this.offerId = offerId;
        this.isAvailable = isAvailable;
    }

    public ProductOfferDetails(String productId, String basePlanId, String offerId, boolean isAvailable, String formattedPrice) {
        // Delegates so that the four shared fields are assigned in one place before the price is
        // added.
        this(productId, basePlanId, offerId, isAvailable);
        this.formattedPrice = formattedPrice;
    }

    public final String getBasePlanId() {
        return basePlanId;
    }

    public final String getOfferId() {
        return offerId;
    }

    public final String getProductId() {
        return productId;
    }

    public final String getFormattedPrice() {
        return formattedPrice;
    }

    public final boolean isAvailable() {
        return isAvailable;
    }

    public final String getRedirectPath() {
        return redirectPath;
    }

    /**
     * Can be called repeatedly, and the last call wins; passing null clears the path.
     */
    public final void setRedirectPath(String redirectPath) {
        this.redirectPath = redirectPath;
    }
}
