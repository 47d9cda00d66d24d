package app.billing;

import com.android.billingclient.api.QueryProductDetailsParams;

import app.webview.ProductOffer;
import app.webview.ProductOfferDetails;
import app.webview.ProductOfferList;

import e6.p_2;

import q6.m_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class BillingQueryBuilder {
    /**
     * Builds one product entry per distinct product id, in first-seen order. The first offer seen
     * for an id decides its type. Example: A(subscription), B(in-app), A(in-app) gives A as "subs"
     * and B as "inapp".
     */
    public final QueryProductDetailsParams buildOffersQuery(ProductOfferList iapOffersRequest) {
        m_2.e(iapOffersRequest, "iapOffersRequest");
        Set seenProductIds = new LinkedHashSet();
        List queryParams = new ArrayList();
        Iterator iterator = iapOffersRequest.getOffers().iterator();
        m_2.d(iterator, "iterator(...)");
        while (iterator.hasNext()) {
            Object item = iterator.next();
            m_2.d(item, "next(...)");
            ProductOffer offer = (ProductOffer) item;
            if (!seenProductIds.contains(offer.getProductId())) {
                seenProductIds.add(offer.getProductId());
                // The type is set per product, so subscriptions and in-app items can share one
                // query.
                QueryProductDetailsParams.Product queryParam = QueryProductDetailsParams.Product.a().b(offer.getProductId()).c(offer.isSubscription() ? "subs" : "inapp").a();
                m_2.d(queryParam, "build(...)");
                queryParams.add(queryParam);
            }
        }
        QueryProductDetailsParams queryParams2 = QueryProductDetailsParams.a().b(queryParams).a();
        m_2.d(queryParams2, "build(...)");
        return queryParams2;
    }

    public final QueryProductDetailsParams buildInAppQuery(ProductOfferDetails inAppPurchaseRequest) {
        m_2.e(inAppPurchaseRequest, "inAppPurchaseRequest");
        // Single-product query whose type follows the request's isSubscription flag.
        List queryParamsList = p_2.d(QueryProductDetailsParams.Product.a().b(inAppPurchaseRequest.getProductId()).c(inAppPurchaseRequest.isSubscription() ? "subs" : "inapp").a());
        QueryProductDetailsParams queryParams = QueryProductDetailsParams.a().b(queryParamsList).a();
        m_2.d(queryParams, "build(...)");
        return queryParams;
    }
}
