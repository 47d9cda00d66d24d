/*
 * Turns offer requests from app.webview into QueryProductDetailsParams for the Play Billing
 * product-details query. buildOffersQuery walks a ProductOfferList, keeps each product id once in
 * first-seen order, and tags each id with a product type taken from the offer's isAvailable flag.
 * buildInAppQuery does the same for a single ProductOfferDetails.
 */
package app.billing;

import com.android.billingclient.api.QueryProductDetailsParams;

import app.webview.ProductOffer;
import app.webview.ProductOfferDetails;
import app.webview.ProductOfferList;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class BillingQueryBuilder {
    public final QueryProductDetailsParams buildOffersQuery(ProductOfferList iapOffersRequest) {
        Intrinsics.checkNotNullParameter(iapOffersRequest, "iapOffersRequest");
        // The LinkedHashSet only records ids already queued, while the list keeps the order. With
        // offers A (available), B (not available), A (not available), the query holds A as subs
        // and B as inapp, so a duplicate never overrides the first occurrence's type.
        Set seenProductIds = new LinkedHashSet();
        List queryParams = new ArrayList();
        Iterator iterator = iapOffersRequest.getOffers().iterator();
        Intrinsics.checkNotNullExpressionValue(iterator, "iterator(...)");
        while (iterator.hasNext()) {
            Object item = iterator.next();
            Intrinsics.checkNotNullExpressionValue(item, "next(...)");
            ProductOffer offer = (ProductOffer) item;
            if (!seenProductIds.contains(offer.getProductId())) {
                seenProductIds.add(offer.getProductId());
                // isAvailable true maps to the subscription type "subs" and false to "inapp". The
                // type is chosen per product, unlike SkuDetailsParamsBuilder, which uses one type
                // for the whole request.
                QueryProductDetailsParams.Product queryParam = QueryProductDetailsParams.Product.newBuilder().setProductId(offer.getProductId()).setProductType(offer.isAvailable() ? "subs" : "inapp").build();
                Intrinsics.checkNotNullExpressionValue(queryParam, "build(...)");
                queryParams.add(queryParam);
            }
        }
        QueryProductDetailsParams queryParams2 = QueryProductDetailsParams.newBuilder().setProductList(queryParams).build();
        Intrinsics.checkNotNullExpressionValue(queryParams2, "build(...)");
        return queryParams2;
    }

    public final QueryProductDetailsParams buildInAppQuery(ProductOfferDetails inAppPurchaseRequest) {
        Intrinsics.checkNotNullParameter(inAppPurchaseRequest, "inAppPurchaseRequest");
        // Always a one-element list; the type follows isAvailable as in buildOffersQuery.
        List queryParamsList = CollectionsKt.listOf(QueryProductDetailsParams.Product.newBuilder().setProductId(inAppPurchaseRequest.getProductId()).setProductType(inAppPurchaseRequest.isAvailable() ? "subs" : "inapp").build());
        QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder().setProductList(queryParamsList).build();
        Intrinsics.checkNotNullExpressionValue(queryParams, "build(...)");
        return queryParams;
    }
}
