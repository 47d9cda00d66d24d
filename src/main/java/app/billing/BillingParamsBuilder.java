package app.billing;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;

import e6.p_2;

import q6.m_2;

import java.util.List;

public final class BillingParamsBuilder {
    /**
     * Builds a single-product flow whose offer token is OfferResult.getProductId(). Callers must
     * check that this value is non-empty first, as both launch paths do.
     */
    public final BillingFlowParams.Builder buildOfferParams(ProductDetails productDetails, OfferResult offerResult) {
        m_2.e(productDetails, "productDetails");
        m_2.e(offerResult, "offerTokenResult");
        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);
        String offerToken = offerResult.getProductId();
        m_2.b(offerToken);
        List productDetailsList = p_2.d(productDetailsParamsBuilder.setOfferToken(offerToken).build());
        BillingFlowParams.Builder params = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsList);
        m_2.d(params, "setProductDetailsParamsList(...)");
        return params;
    }

    /**
     * SKU path: the builder carries only the SkuDetails, with no offer token.
     */
    public final BillingFlowParams.Builder buildSkuParams(SkuDetails skuDetails) {
        m_2.e(skuDetails, "skuDetails");
        BillingFlowParams.Builder createSkuBillingFlowParams = BillingFlowParams.newBuilder();
        m_2.d(createSkuBillingFlowParams, "newBuilder(...)");
        createSkuBillingFlowParams.setSkuDetails(skuDetails);
        return createSkuBillingFlowParams;
    }
}
