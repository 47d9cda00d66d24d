/*
 * Starts Play Billing purchase flows for single products, offers and subscription upgrades, and
 * turns a failed launch into a logged error plus a dialog. The public entry points build
 * BillingFlowParams through a lazily created BillingParamsBuilder, and every path ends in the
 * private launchBillingFlow, which calls the BillingClient and handles a non-OK result. The two
 * upgrade paths first query owned subscriptions asynchronously. Their callback looks for an owned
 * purchase that matches the ids to replace, attaches its token as update params to the still-open
 * builder, and only then builds and launches. launchWithOffer can instead hand the launch to a
 * retry dialog, passing a LaunchBillingFlowRef that calls back into launchBillingFlow.
 */
package app.billing;

import app.logging.BillingErrorLogger;
import app.logging.BillingErrorType;

import com.android.billingclient.api.QueryPurchasesParams;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class BillingFlowHelper {

    /**
     * Built on first access and reused for the helper's lifetime; Kotlin's default lazy is
     * synchronized, so concurrent first calls still share one instance.
     */
    private final Lazy paramsBuilderLazy = LazyKt.lazy(() -> newParamsBuilder());

    /**
     * Same lazy scheme for the dialog helper used by every error and retry path below.
     */
    private final Lazy errorDialogLazy = LazyKt.lazy(() -> newErrorDialog());

    /**
     * Static entry point that lets LaunchBillingFlowRef, a separate class, run the private
     * launchBillingFlow on a given helper instance.
     */
    public static final void access$launchBillingFlow(BillingFlowHelper billingFlowHelper, Activity activity, BillingClient billingClient, BillingFlowParams flowParams, String productId) {
        billingFlowHelper.launchBillingFlow(activity, billingClient, flowParams, productId);
    }

    private static final BillingDialogs newErrorDialog() {
        return new BillingDialogs();
    }

    private static final BillingParamsBuilder newParamsBuilder() {
        return new BillingParamsBuilder();
    }

    private final BillingDialogs getErrorDialog() {
        return (BillingDialogs) this.errorDialogLazy.getValue();
    }

    private final BillingParamsBuilder getParamsBuilder() {
        return (BillingParamsBuilder) this.paramsBuilderLazy.getValue();
    }

    /**
     * Shared last step of every purchase path. On any response code other than 0 (OK) it logs the
     * failure against productId and shows an error dialog; on 0 nothing more happens here.
     */
    private final void launchBillingFlow(Activity activity, BillingClient billingClient, BillingFlowParams flowParams, String productId) {
        BillingResult billingResult = billingClient.launchBillingFlow(activity, flowParams);
        Intrinsics.checkNotNullExpressionValue(billingResult, "launchBillingFlow(...)");
        Log.d("In_App_Purchase_Logging", "BillingFlowHelper::launchBillingFlow result: " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage());
        if (billingResult.getResponseCode() != 0) {
            BillingErrorLogger.INSTANCE.reportProductError(BillingErrorType.LAUNCH_BILLING_FLOW_ERROR, billingResult.getResponseCode(), productId);
            // Passes the response code so the dialog can match its message to the failure; the
            // trailing arguments are left to showError's defaults.
            BillingDialogs.showError$default(getErrorDialog(), activity, billingResult.getResponseCode(), 0, 0, 12, null);
        }
    }

    /**
     * Continuation of launchUpgradeFlow, run when queryPurchasesAsync delivers the owned
     * subscriptions; it receives the open builder from that call so update params can still be
     * added before build.
     */
    private static final void launchUpgradeFlow$handleSubscriptionUpgradeResult(BillingFlowHelper billingFlowHelper, ArrayList<String> productIdsToUpgradeFrom, BillingFlowParams.Builder flowParamsBuilder, Activity activity, BillingClient billingClient, ProductDetails productDetails, BillingResult billingResult, List list) {
        Intrinsics.checkNotNullParameter(billingResult, "billingResult");
        Intrinsics.checkNotNullParameter(list, "list");
        // A failed query is only reported, not fatal: whatever list arrived is still searched, and
        // if nothing matches the flow launches without update params, as a plain purchase.
        if (billingResult.getResponseCode() != 0) {
            BillingErrorLogger.INSTANCE.reportError(BillingErrorType.BILLING_UPGRADE_QUERY_SUBSCRIPTIONS_ERROR, billingResult.getResponseCode());
        }
        Purchase findPurchaseByProductId = billingFlowHelper.findPurchaseByProductId(list, productIdsToUpgradeFrom);
        if (findPurchaseByProductId != null) {
            Log.d("In_App_Purchase_Logging", "found owned upgradable/downgradable subscription. Adding to purchase flow: " + findPurchaseByProductId.getPurchaseToken());
            // The old purchase token tells the billing library which owned subscription this
            // purchase replaces; replacement mode 1 is fixed for every upgrade.
            BillingFlowParams.SubscriptionUpdateParams subscriptionParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(findPurchaseByProductId.getPurchaseToken()).setSubscriptionReplacementMode(1).build();
            Intrinsics.checkNotNullExpressionValue(subscriptionParams, "build(...)");
            flowParamsBuilder.setSubscriptionUpdateParams(subscriptionParams);
        }
        // Building must wait until the optional update params are set, which is why
        // buildOfferParams returns an unbuilt builder.
        BillingFlowParams flowParams = flowParamsBuilder.build();
        Intrinsics.checkNotNullExpressionValue(flowParams, "build(...)");
        String productId = productDetails.getProductId();
        Intrinsics.checkNotNullExpressionValue(productId, "getProductId(...)");
        billingFlowHelper.launchBillingFlow(activity, billingClient, flowParams, productId);
    }

    /**
     * SKU-based twin of the subscription handler, used by launchSkuUpgradeFlow; it differs only in
     * matching on getSkus and logging errors under the SKU string.
     */
    private static final void launchUpgradeFlow$handleSkuUpgradeResult(BillingFlowHelper billingFlowHelper, ArrayList<String> productIdsToUpgradeFrom, BillingFlowParams.Builder flowParamsBuilder, Activity activity, BillingClient billingClient, SkuDetails skuDetails, BillingResult billingResult, List list) {
        Intrinsics.checkNotNullParameter(billingResult, "billingResult");
        Intrinsics.checkNotNullParameter(list, "list");
        if (billingResult.getResponseCode() != 0) {
            BillingErrorLogger.INSTANCE.reportError(BillingErrorType.BILLING_UPGRADE_QUERY_SUBSCRIPTIONS_ERROR, billingResult.getResponseCode());
        }
        Purchase findPurchaseBySku = billingFlowHelper.findPurchaseBySku(list, productIdsToUpgradeFrom);
        if (findPurchaseBySku != null) {
            Log.d("In_App_Purchase_Logging", "found owned upgradable/downgradable subscription. Adding to purchase flow: " + findPurchaseBySku.getPurchaseToken());
            BillingFlowParams.SubscriptionUpdateParams subscriptionParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(findPurchaseBySku.getPurchaseToken()).setSubscriptionReplacementMode(1).build();
            Intrinsics.checkNotNullExpressionValue(subscriptionParams, "build(...)");
            flowParamsBuilder.setSubscriptionUpdateParams(subscriptionParams);
        }
        BillingFlowParams flowParams = flowParamsBuilder.build();
        Intrinsics.checkNotNullExpressionValue(flowParams, "build(...)");
        String sku = skuDetails.getSku();
        Intrinsics.checkNotNullExpressionValue(sku, "getSku(...)");
        billingFlowHelper.launchBillingFlow(activity, billingClient, flowParams, sku);
    }

    public final void launchWithOffer(Activity activity, BillingClient billingClient, ProductDetails productDetails, String basePlanId, String offerId) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(billingClient, "billingClient");
        Intrinsics.checkNotNullParameter(productDetails, "productDetails");
        Intrinsics.checkNotNullParameter(basePlanId, "basePlanId");
        Intrinsics.checkNotNullParameter(offerId, "offerId");
        OfferResult resolveOffer = OfferResolver.instance.resolveOffer(productDetails, basePlanId, offerId);
        // Takes the error branch when the resolved token is null or empty, or when it exists but
        // is marked pending.
        if (resolveOffer.getProductId() == null || resolveOffer.getProductId().length() == 0 || resolveOffer.isPending()) {
            // Token present but pending: instead of launching now, offer a retry dialog that holds
            // the ready params and a reference back to launchBillingFlow, then log that a fallback
            // was used.
            if (resolveOffer.getProductId() != null && resolveOffer.getProductId().length() != 0) {
                BillingFlowParams flowParams = getParamsBuilder().buildOfferParams(productDetails, resolveOffer).build();
                Intrinsics.checkNotNullExpressionValue(flowParams, "build(...)");
                String productId = productDetails.getProductId();
                Intrinsics.checkNotNullExpressionValue(productId, "getProductId(...)");
                getErrorDialog().showRetryDialog(activity, billingClient, resolveOffer.getMessageResId(), flowParams, productId, new LaunchBillingFlowRef(this));
                String fallbackProductId = productDetails.getProductId();
                Intrinsics.checkNotNullExpressionValue(fallbackProductId, "getProductId(...)");
                BillingErrorLogger.INSTANCE.reportOfferError(BillingErrorType.OFFER_TOKEN_NOT_FOUND_USING_FALLBACK, fallbackProductId, basePlanId, offerId);
                return;
            }
            // No usable token at all: show an error with response code 6 and the resolver's
            // message, and log that no fallback existed.
            getErrorDialog().showError(activity, 6, 2131886224, resolveOffer.getMessageResId());
            String productId = productDetails.getProductId();
            Intrinsics.checkNotNullExpressionValue(productId, "getProductId(...)");
            BillingErrorLogger.INSTANCE.reportOfferError(BillingErrorType.OFFER_TOKEN_NOT_FOUND_NO_FALLBACK, productId, basePlanId, offerId);
            return;
        }
        // Normal case: the token resolved and is not pending, so launch straight away.
        BillingFlowParams flowParams = getParamsBuilder().buildOfferParams(productDetails, resolveOffer).build();
        Intrinsics.checkNotNullExpressionValue(flowParams, "build(...)");
        String productId = productDetails.getProductId();
        Intrinsics.checkNotNullExpressionValue(productId, "getProductId(...)");
        launchBillingFlow(activity, billingClient, flowParams, productId);
    }

    /**
     * Older SkuDetails path with no offer resolution: builds params straight from the SKU and logs
     * any launch failure under the SKU string.
     */
    public final void launchSkuPurchase(Activity activity, BillingClient billingClient, SkuDetails skuDetails) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(billingClient, "billingClient");
        Intrinsics.checkNotNullParameter(skuDetails, "skuDetails");
        BillingFlowParams flowParams = getParamsBuilder().buildSkuParams(skuDetails).build();
        Intrinsics.checkNotNullExpressionValue(flowParams, "build(...)");
        String sku = skuDetails.getSku();
        Intrinsics.checkNotNullExpressionValue(sku, "getSku(...)");
        launchBillingFlow(activity, billingClient, flowParams, sku);
    }

    /**
     * Unlike launchWithOffer, a null, empty or pending token here always ends in a fixed error
     * dialog, with no retry.
     */
    public final void launchUpgradeFlow(Activity activity, BillingClient billingClient, ProductDetails productDetails, ArrayList<String> productIdsToUpgradeFrom, String basePlanId, String offerId) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(billingClient, "billingClient");
        Intrinsics.checkNotNullParameter(productDetails, "productDetails");
        Intrinsics.checkNotNullParameter(productIdsToUpgradeFrom, "productIdsToUpgradeFrom");
        Intrinsics.checkNotNullParameter(basePlanId, "basePlanId");
        Intrinsics.checkNotNullParameter(offerId, "offerId");
        OfferResult resolveOffer = OfferResolver.instance.resolveOffer(productDetails, basePlanId, offerId);
        if (resolveOffer.getProductId() == null || resolveOffer.getProductId().length() == 0 || resolveOffer.isPending()) {
            getErrorDialog().showError(activity, 6, 2131886212, 2131886211);
            String productId = productDetails.getProductId();
            Intrinsics.checkNotNullExpressionValue(productId, "getProductId(...)");
            BillingErrorLogger.INSTANCE.reportOfferError(BillingErrorType.OFFER_TOKEN_NOT_FOUND_NO_FALLBACK, productId, basePlanId, offerId);
            return;
        }
        // The builder stays open and is captured by the callback, so the old purchase token can be
        // added once the query answers; this method returns before that happens.
        BillingFlowParams.Builder billingFlowParamsBuilder = getParamsBuilder().buildOfferParams(productDetails, resolveOffer);
        // Queries only the "subs" type, since only subscriptions are replaced through update
        // params.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), (billingResult, purchases) -> launchUpgradeFlow$handleSubscriptionUpgradeResult(this, productIdsToUpgradeFrom, billingFlowParamsBuilder, activity, billingClient, productDetails, billingResult, purchases));
    }

    public final void launchSkuUpgradeFlow(Activity activity, BillingClient billingClient, SkuDetails skuDetails, ArrayList<String> productIdsToUpgradeFrom) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(billingClient, "billingClient");
        Intrinsics.checkNotNullParameter(skuDetails, "skuDetails");
        Intrinsics.checkNotNullParameter(productIdsToUpgradeFrom, "productIdsToUpgradeFrom");
        BillingFlowParams.Builder billingFlowParamsBuilder = getParamsBuilder().buildSkuParams(skuDetails);
        // Same asynchronous query through the older string-typed overload; the callback then
        // matches on SKUs.
        billingClient.queryPurchasesAsync("subs", (billingResult, purchases) -> launchUpgradeFlow$handleSkuUpgradeResult(this, productIdsToUpgradeFrom, billingFlowParamsBuilder, activity, billingClient, skuDetails, billingResult, purchases));
    }

    // Returns the first purchased subscription whose first product matches one of the given ids
    private final Purchase findPurchaseByProductId(List<Purchase> list, ArrayList<String> arrayList) {
        // The outer loop over requested ids gives them priority: with ids [a, b] and owned
        // purchases [b, a], the purchase for a is returned even though b's comes first; either
        // list being empty yields null.
        for (String productId : arrayList) {
            for (Purchase purchase : list) {
                List products = purchase.getProducts();
                Intrinsics.checkNotNullExpressionValue(products, "getProducts(...)");
                // Only the first product of each purchase is compared, purchases with no products
                // are skipped, and state 1 limits matches to completed purchases.
                if (!products.isEmpty() && Intrinsics.areEqual(purchase.getProducts().get(0), productId) && purchase.getPurchaseState() == 1) {
                    return purchase;
                }
            } 
        } 
        return null;
    }

    // Returns the first purchased subscription whose first SKU matches one of the given ids
    private final Purchase findPurchaseBySku(List<Purchase> list, ArrayList<String> arrayList) {
        // Same id-first order and first-entry, state-1 rules as findPurchaseByProductId.
        Iterator<String> iterator = arrayList.iterator();
        while (iterator.hasNext()) {
            String sku = iterator.next();
            for (Purchase purchase : list) {
                Collection skus = purchase.getSkus();
                Intrinsics.checkNotNullExpressionValue(skus, "getSkus(...)");
                if (!skus.isEmpty() && Intrinsics.areEqual(purchase.getSkus().get(0), sku) && purchase.getPurchaseState() == 1)
                    return purchase; 
            } 
        } 
        return null;
    }
}
