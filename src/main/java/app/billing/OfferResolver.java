/*
 * Picks the subscription offer token to buy for a ProductDetails, given an optional base plan id
 * and offer id from the request. resolveOffer chooses one of four branches by which of the two ids
 * are non-empty, then runs that branch's steps in order. Every step after the first runs only
 * while result.productId is still null, so the first step that finds an offer wins. Fallback steps
 * also mark the result pending and attach a string resource explaining the change. ProductPlanMap
 * supplies a per-product base plan id used as an extra fallback, and getOfferToken fills the
 * message.
 */
package app.billing;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.PricingPhases;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;

import de.tordevo.android.app.spon.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class OfferResolver {
    public static final OfferResolver instance = new OfferResolver();

    private OfferResolver() {
    }

    /**
     * Despite its name, returns the formatted price of the first pricing phase, which resolveOffer
     * stores as the result message. Any null along the chain (no offer, no phases, a null first
     * phase or a null price) gives "", so OfferResult.setMessage never receives null from here.
     */
    private final String getOfferToken(SubscriptionOfferDetails offer) {
        if (offer != null) {
            PricingPhases offerDetails = offer.getPricingPhases();
            if (offerDetails != null) {
                List<PricingPhase> offerDetailsList = offerDetails.getPricingPhaseList();
                if (offerDetailsList != null) {
                    PricingPhase firstOfferDetail = offerDetailsList.get(0);
                    if (firstOfferDetail != null) {
                        String token = firstOfferDetail.getFormattedPrice();
                        if (token != null) {
                            return token;
                        }
                    }
                }
            }
        }
        return "";
    }

    public final OfferResult resolveOffer(ProductDetails productDetails, String basePlanId, String offerId) {
        Intrinsics.checkNotNullParameter(productDetails, "productDetails");

        // Starts with productId null, messageResId -1, message "" and pending false; each branch
        // only overwrites fields.
        final OfferResult result = new OfferResult();

        // A product with no subscription offer details cannot be resolved. The result keeps
        // productId null and carries the not-found message.
        if (productDetails.getSubscriptionOfferDetails() == null) {
            result.setMessageResId(R.string.purchase_error_offer_not_found);
            return result;
        }
        // planIdFix comes from ProductPlanMap, keyed by productDetails.getProductId(). A null or empty value
        // skips every table-based step below.
        String planIdFix = (String) ProductPlanMap.INSTANCE.getPlanMap().get(productDetails.getProductId());

        // Ohne Base Plan Id und ohne Offer Id
        if (((basePlanId == null || basePlanId.length() == 0) && (offerId == null || offerId.length() == 0))) {
            // With neither id given, the code first takes the base offer (offerId null) of the
            // mapped plan, then the first base offer of any plan. Neither step sets pending or a
            // message id.
            if (planIdFix != null && planIdFix.length() != 0) {
                // 1. Variante: Wir können ohne offer die PlanId zuordnen
                for (SubscriptionOfferDetails offer : productDetails.getSubscriptionOfferDetails()) {
                    if (Intrinsics.areEqual(offer.getBasePlanId(), planIdFix) && offer.getOfferId() == null) {
                        result.setProductId(offer != null ? offer.getOfferToken() : null);
                        result.setMessage(getOfferToken(offer));
                        break;
                    }
                }
            }

            // 2. Variante
            // Nur base Plan ID
            // Wird ohne base plan aufgerufen
            if (result.getProductId() == null) {
                        SubscriptionOfferDetails result2 = null;
                        for (SubscriptionOfferDetails offer : productDetails.getSubscriptionOfferDetails()) {
                            if (offer.getOfferId() == null) {
                                result2 = offer;
                                break;
                            }
                        }
                result.setProductId(result2 != null ? result2.getOfferToken() : null);
                result.setMessage(getOfferToken(result2));
            }

            return result;
        }

        // 1. Variante: Kann nur mit base plan Id gelesen werden
        if ((basePlanId != null && basePlanId.length() != 0) && (offerId == null || offerId.length() == 0)) {
            for (SubscriptionOfferDetails offer : productDetails.getSubscriptionOfferDetails()) {
                if (Intrinsics.areEqual(offer.getBasePlanId(), basePlanId) && offer.getOfferId() == null) {
                    result.setProductId(offer != null ? offer.getOfferToken() : null);
                    result.setMessage(getOfferToken(offer));
                    break;
                }
            }

            // 2. Variante: ggfs. aus unserer Tabelle lesen base Plan Id aus Produkt Id
            if (result.getProductId() == null && planIdFix != null && planIdFix.length() != 0) {
                        SubscriptionOfferDetails result2 = null;
                        for (SubscriptionOfferDetails offer : productDetails.getSubscriptionOfferDetails()) {
                            if (Intrinsics.areEqual(offer.getBasePlanId(), planIdFix) && offer.getOfferId() == null) {
                                result2 = offer;
                                break;
                            }
                        }
                result.setProductId(result2 != null ? result2.getOfferToken() : null);
                // Pending and the message id are set even when result2 is null. A failed fallback
                // therefore still leaves pending true and a message id, while productId stays null
                // and the message stays "".
                result.setPending(true);
                result.setMessageResId(R.string.purchase_info_offer_different);
                result.setMessage(getOfferToken(result2));
            }

            // 3. Variante: nur nach Produktdaten gehen: Gibt es ein Angebot ohne offer ID ohne base plan Id
            if (result.getProductId() == null) {
                        SubscriptionOfferDetails result2 = null;
                        for (SubscriptionOfferDetails offer : productDetails.getSubscriptionOfferDetails()) {
                            if (offer.getOfferId() == null) {
                                result2 = offer;
                                break;
                            }
                        }
                result.setProductId(result2 != null ? result2.getOfferToken() : null);
                result.setPending(true);
                result.setMessageResId(R.string.purchase_info_offer_different);
                result.setMessage(getOfferToken(result2));
            }

            return result;
        }

        // 1. Variante: Kann nur mit base plan Id und offer Id gelesen werden
        if ((basePlanId != null && basePlanId.length() != 0) && (offerId != null && offerId.length() != 0)) {
            for (SubscriptionOfferDetails offer : productDetails.getSubscriptionOfferDetails()) {
                if (Intrinsics.areEqual(offer.getBasePlanId(), basePlanId) && Intrinsics.areEqual(offer.getOfferId(), offerId)) {
                    result.setProductId(offer != null ? offer.getOfferToken() : null);
                    result.setMessage(getOfferToken(offer));
                    break;
                }
            }

            // 2. Variante: schaue, ob wenigstens das offer vorhanden ist mit einem anderen base plan
            if (result.getProductId() == null) {
                        SubscriptionOfferDetails result2 = null;
                        for (SubscriptionOfferDetails offer : productDetails.getSubscriptionOfferDetails()) {
                            if (Intrinsics.areEqual(offer.getOfferId(), offerId)) {
                                result2 = offer;
                                break;
                            }
                        }
                result.setProductId(result2 != null ? result2.getOfferToken() : null);
                result.setPending(true);
                result.setMessageResId(R.string.purchase_info_product_different);
                result.setMessage(getOfferToken(result2));
            }

            // 3. Variante: Schaue auf base plan ohne offer
            if (result.getProductId() == null) {
                        SubscriptionOfferDetails result2 = null;
                        for (SubscriptionOfferDetails offer : productDetails.getSubscriptionOfferDetails()) {
                            if (Intrinsics.areEqual(offer.getBasePlanId(), basePlanId) && offer.getOfferId() == null) {
                                result2 = offer;
                                break;
                            }
                        }
                result.setProductId(result2 != null ? result2.getOfferToken() : null);
                result.setPending(true);
                // Each later step overwrites messageResId and pending. If every step fails, the
                // result ends with the last step's "upgrade preselect updated" text and a null
                // productId.
                result.setMessageResId(R.string.purchase_info_upgrade_preselect_updated);
                result.setMessage(getOfferToken(result2));
            }

            //4. Variante: Schaue ggfs. auf bekannte PlanId mit FIX Daten für Produkt ID
            if (result.getProductId() == null && planIdFix != null && planIdFix.length() != 0) {
                        SubscriptionOfferDetails result2 = null;
                        for (SubscriptionOfferDetails offer : productDetails.getSubscriptionOfferDetails()) {
                            if (Intrinsics.areEqual(offer.getBasePlanId(), planIdFix) && offer.getOfferId() == null) {
                                result2 = offer;
                                break;
                            }
                        }
                result.setProductId(result2 != null ? result2.getOfferToken() : null);
                result.setPending(true);
                result.setMessageResId(R.string.purchase_info_upgrade_preselect_updated);
                result.setMessage(getOfferToken(result2));
            }

            // 5. Variante: nur nach Produktdaten gehen: Gibt es ein Angebot ohne offer ID ohne base plan Id
            if (result.getProductId() == null) {
                        SubscriptionOfferDetails result2 = null;
                        for (SubscriptionOfferDetails offer : productDetails.getSubscriptionOfferDetails()) {
                            if (offer.getOfferId() == null) {
                                result2 = offer;
                                break;
                            }
                        }
                result.setProductId(result2 != null ? result2.getOfferToken() : null);
                result.setPending(true);
                result.setMessageResId(R.string.purchase_info_upgrade_preselect_updated);
                result.setMessage(getOfferToken(result2));
            }

            return result;
        }

        // 1. Variante: Kann nur mit offer Id gelesen werden
        if ((basePlanId == null || basePlanId.length() == 0) && (offerId != null && offerId.length() != 0)) {
                    SubscriptionOfferDetails result2 = null;
                    for (SubscriptionOfferDetails offer : productDetails.getSubscriptionOfferDetails()) {
                        if (Intrinsics.areEqual(offer.getOfferId(), offerId)) {
                            result2 = offer;
                            break;
                        }
                    }
            result.setProductId(result2 != null ? result2.getOfferToken() : null);
            result.setMessage(getOfferToken(result2));

            // 2. Variante: wenigstens nach PlanID Info aus ProduktID ggfs.
            if (result.getProductId() == null && planIdFix != null && planIdFix.length() != 0) {
                        SubscriptionOfferDetails result3 = null;
                        for (SubscriptionOfferDetails offer : productDetails.getSubscriptionOfferDetails()) {
                            if (Intrinsics.areEqual(offer.getBasePlanId(), planIdFix) && offer.getOfferId() == null) {
                                result3 = offer;
                                break;
                            }
                        }
                result.setProductId(result3 != null ? result3.getOfferToken() : null);
                result.setPending(true);
                result.setMessageResId(R.string.purchase_info_upgrade_preselect_updated);
                result.setMessage(getOfferToken(result3));
            }

            // 3. Variante: schaue, ob wenigstens eine Angebotsversion vorliegt
            if (result.getProductId() == null) {
                        SubscriptionOfferDetails result3 = null;
                        for (SubscriptionOfferDetails offer : productDetails.getSubscriptionOfferDetails()) {
                            if (offer.getOfferId() == null) {
                                result3 = offer;
                                break;
                            }
                        }
                result.setProductId(result3 != null ? result3.getOfferToken() : null);
                result.setPending(true);
                result.setMessageResId(R.string.purchase_info_upgrade_preselect_updated);
                result.setMessage(getOfferToken(result3));
            }

            return result;
        }
        return result;
    }
}
