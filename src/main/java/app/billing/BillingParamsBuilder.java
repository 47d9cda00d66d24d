/*
 * Creates open BillingFlowParams builders for the two billing APIs the helper supports:
 * ProductDetails with an offer token, and the older SkuDetails. The builders are returned unbuilt
 * so callers can add subscription update params before calling build.
 */
package app.billing;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class BillingParamsBuilder {
    /**
     * Wraps one product with its offer token, taken from offerResult.getProductId(); checkNotNull
     * throws if that value is null, so callers check it is non-empty first.
     */
    public final BillingFlowParams.Builder buildOfferParams(ProductDetails productDetails, OfferResult offerResult) {
        Intrinsics.checkNotNullParameter(productDetails, "productDetails");
        Intrinsics.checkNotNullParameter(offerResult, "offerTokenResult");
        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);
        String offerToken = offerResult.getProductId();
        Intrinsics.checkNotNull(offerToken);
        List productDetailsList = CollectionsKt.listOf(productDetailsParamsBuilder.setOfferToken(offerToken).build());
        BillingFlowParams.Builder params = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsList);
        Intrinsics.checkNotNullExpressionValue(params, "setProductDetailsParamsList(...)");
        return params;
    }

    /**
     * Sets only the SKU details; no offer token is involved on this path.
     */
    public final BillingFlowParams.Builder buildSkuParams(SkuDetails skuDetails) {
        Intrinsics.checkNotNullParameter(skuDetails, "skuDetails");
        BillingFlowParams.Builder createSkuBillingFlowParams = BillingFlowParams.newBuilder();
        Intrinsics.checkNotNullExpressionValue(createSkuBillingFlowParams, "newBuilder(...)");
        createSkuBillingFlowParams.setSkuDetails(skuDetails);
        return createSkuBillingFlowParams;
    }
}
