/*
 * Serializable value for one product offer. The constructor sets its four fields once, and the
 * getters only read them. ProductOfferList treats an offer whose base plan and offer ids are both
 * empty as one without plans.
 */
package app.webview;

import java.io.Serializable;

public final class ProductOffer implements Serializable {

    private final String basePlanId;
    private final String offerId;
    private final String productId;
    private final boolean isAvailable;

    public ProductOffer(String productId, String basePlanId, String offerId, boolean isAvailable) {
        this.productId = productId;
        this.basePlanId = basePlanId;
        this.offerId = offerId;
        this.isAvailable = isAvailable;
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

    public final boolean isAvailable() {
        return isAvailable;
    }
}
