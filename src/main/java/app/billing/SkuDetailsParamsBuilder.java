package app.billing;

import com.android.billingclient.api.SkuDetailsParams;

import app.webview.ProductOffer;
import app.webview.ProductOfferDetails;
import app.webview.ProductOfferList;

import q6.m_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class SkuDetailsParamsBuilder {
    /**
     * Deduplicates product ids in first-seen order, as BillingQueryBuilder does, but sends all ids
     * under one type.
     */
    public final SkuDetailsParams buildOffersParams(ProductOfferList iapOffersRequest) {
        m_2.e(iapOffersRequest, "iapOffersRequest");
        Set seenProductIds = new LinkedHashSet();
        List skuDetailsList = new ArrayList();
        Iterator iterator = iapOffersRequest.getOffers().iterator();
        m_2.d(iterator, "iterator(...)");
        while (iterator.hasNext()) {
            Object item = iterator.next();
            m_2.d(item, "next(...)");
            ProductOffer offer = (ProductOffer) item;
            if (!seenProductIds.contains(offer.getProductId())) {
                seenProductIds.add(offer.getProductId());
                skuDetailsList.add(offer.getProductId());
            }
        }
        // Only the first offer decides the type: A(subscription) followed by B(in-app) queries
        // both as "subs". An empty offer list gives "inapp" together with an empty id list.
        String skuType = (!iapOffersRequest.getOffers().isEmpty() && ((ProductOffer) iapOffersRequest.getOffers().get(0)).isSubscription()) ? "subs" : "inapp";
        SkuDetailsParams.Builder builder = SkuDetailsParams.c();
        m_2.d(builder, "newBuilder(...)");
        builder.b(skuDetailsList).c(skuType);
        SkuDetailsParams skuDetailsParams = builder.a();
        m_2.d(skuDetailsParams, "build(...)");
        return skuDetailsParams;
    }

    public final SkuDetailsParams buildInAppParams(ProductOfferDetails inAppPurchaseRequest) {
        m_2.e(inAppPurchaseRequest, "inAppPurchaseRequest");
        ArrayList skuDetailsList = new ArrayList();
        skuDetailsList.add(inAppPurchaseRequest.getProductId());
        // One id, with its type taken from the request's own flag.
        String skuType = inAppPurchaseRequest.isSubscription() ? "subs" : "inapp";
        SkuDetailsParams.Builder builder = SkuDetailsParams.c();
        m_2.d(builder, "newBuilder(...)");
        builder.b(skuDetailsList).c(skuType);
        SkuDetailsParams skuDetailsParams = builder.a();
        m_2.d(skuDetailsParams, "build(...)");
        return skuDetailsParams;
    }
}
