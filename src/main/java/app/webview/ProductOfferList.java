package app.webview;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Aggregates product offers so the UI can make decisions based on whether any offer is unavailable.
 *
 * Construction: use the public constructor() and populate [offers]. The [isWithoutPlans] helper
 * detects "plain" product offers (no basePlan/offer ids).
 *
 * [getFirstProductId] returns the product ID of the first offer, or an empty string if there is none.
 */
public final class ProductOfferList implements Serializable {

    private final ArrayList<ProductOffer> offers = new ArrayList<>();

    /**
     * An empty list yields false.
     */
    public final boolean hasUnavailableOffers() {
        ArrayList<ProductOffer> offers = this.offers;
        if (!(offers instanceof Collection) || !offers.isEmpty()) {
            for (Object element : offers) {
                ProductOffer offer = (ProductOffer) element;
                if (!offer.isAvailable()) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public final String getFirstProductId() {
        if (!this.offers.isEmpty()) {
            return this.offers.get(0).getProductId();
        }
        return "";
    }

    /**
     * The product ids of all offers, comma-separated, for log lines.
     */
    public final String getProductIds() {
        StringBuilder ids = new StringBuilder();
        for (ProductOffer offer : this.offers) {
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(offer.getProductId());
        }
        return ids.toString();
    }

    /**
     * Returns the backing list itself, not a copy. This is how offers are added, and any change is
     * seen by all other methods.
     */
    public final ArrayList<ProductOffer> getOffers() {
        return this.offers;
    }

    /**
     * True for an empty list. Ids are read with length(), so every offer needs a non-null
     * basePlanId and offerId.
     */
    public final boolean isWithoutPlans() {
        Iterator<ProductOffer> iterator = this.offers.iterator();
        while (iterator.hasNext()) {
            Object element = iterator.next();
            ProductOffer offer = (ProductOffer) element;
            if (offer.getBasePlanId().length() > 0 || offer.getOfferId().length() > 0) {
                return false;
            }
        }
        return true;
    }
}
