/*
 * Builds SkuDetailsParams for the older SKU-based Play Billing query from the same app.webview
 * offer requests that BillingQueryBuilder handles. Product ids are de-duplicated in first-seen
 * order as there, but one SKU type covers the whole request, taken from the first offer's
 * isAvailable flag.
 */
package app.billing;

import com.android.billingclient.api.SkuDetailsParams;

import app.webview.ProductOffer;
import app.webview.ProductOfferDetails;
import app.webview.ProductOfferList;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class SkuDetailsParamsBuilder {
    public final SkuDetailsParams buildOffersParams(ProductOfferList iapOffersRequest) {
        Intrinsics.checkNotNullParameter(iapOffersRequest, "iapOffersRequest");
        // The set only guards against repeats, while the list keeps first-seen order, so ids A, B,
        // A become [A, B].
        Set seenProductIds = new LinkedHashSet();
        List skuDetailsList = new ArrayList();
        Iterator iterator = iapOffersRequest.getOffers().iterator();
        Intrinsics.checkNotNullExpressionValue(iterator, "iterator(...)");
        while (iterator.hasNext()) {
            Object item = iterator.next();
            Intrinsics.checkNotNullExpressionValue(item, "next(...)");
            ProductOffer offer = (ProductOffer) item;
            if (!seenProductIds.contains(offer.getProductId())) {
                seenProductIds.add(offer.getProductId());
                skuDetailsList.add(offer.getProductId());
            }
        }
        // A single type applies to every SKU. With offers A (not available) then B (available),
        // both are queried as "inapp". With no offers, the type is "inapp" and the SKU list is
        // empty.
        String skuType = (!iapOffersRequest.getOffers().isEmpty() && ((ProductOffer) iapOffersRequest.getOffers().get(0)).isAvailable()) ? "subs" : "inapp";
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        Intrinsics.checkNotNullExpressionValue(builder, "newBuilder(...)");
        builder.setSkusList(skuDetailsList).setType(skuType);
        SkuDetailsParams skuDetailsParams = builder.build();
        Intrinsics.checkNotNullExpressionValue(skuDetailsParams, "build(...)");
        return skuDetailsParams;
    }

    public final SkuDetailsParams buildInAppParams(ProductOfferDetails inAppPurchaseRequest) {
        Intrinsics.checkNotNullParameter(inAppPurchaseRequest, "inAppPurchaseRequest");
        ArrayList skuDetailsList = new ArrayList();
        // Exactly one SKU; its type follows isAvailable as in BillingQueryBuilder.buildInAppQuery.
        skuDetailsList.add(inAppPurchaseRequest.getProductId());
        String skuType = inAppPurchaseRequest.isAvailable() ? "subs" : "inapp";
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        Intrinsics.checkNotNullExpressionValue(builder, "newBuilder(...)");
        builder.setSkusList(skuDetailsList).setType(skuType);
        SkuDetailsParams skuDetailsParams = builder.build();
        Intrinsics.checkNotNullExpressionValue(skuDetailsParams, "build(...)");
        return skuDetailsParams;
    }
}
