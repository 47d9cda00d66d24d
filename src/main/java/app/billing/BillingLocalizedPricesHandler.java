/*
 * Fetches localized prices for a list of product offers from Google Play Billing and hands each
 * result to the hosting activity through WebViewBridge.onPriceResult. requestPrices connects the
 * BillingClient when it is not yet connected, then processPriceRequest picks one path: a
 * ProductDetails query when BillingSupport reports the feature, a SkuDetails query for requests
 * without plans, or an immediate unavailable reply. Each async callback matches the returned
 * details to the requested offers by product id and sends one result per match, or an empty price
 * for an offer with no match. The connected flag is shared by the connection listener,
 * requestPrices and dispose, and decides whether a request reconnects first.
 */
package app.billing;

import app.logging.BillingErrorLogger;
import app.logging.BillingErrorType;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import app.bridge.WebViewBridge;

import app.webview.ProductOffer;
import app.webview.ProductOfferList;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.List;

public final class BillingLocalizedPricesHandler implements PurchasesUpdatedListener {
   public static final Companion Companion = new Companion((kotlin.jvm.internal.DefaultConstructorMarker)null);
   private Activity activity;
   private BillingClient billingClient;
   /**
    * Set true only after a setup result of OK, and set false again on disconnect or dispose, so a
    * failed setup leaves it false and the next request tries to connect again.
    */
   private boolean connected;
   /**
    * Kotlin lazy builds the BillingQueryBuilder on the first getPriceHelper call and returns that
    * same instance afterwards; skuHelper$delegate below does the same for SkuDetailsParamsBuilder.
    */
   private final Lazy priceHelper$delegate;
   private final Lazy skuHelper$delegate;

   public BillingLocalizedPricesHandler(Activity activity) {
      Intrinsics.checkNotNullParameter(activity, "activity");
      this.activity = activity;
      // The client is built with pending purchases enabled for one-time products and this handler
      // as its purchases listener; it is not connected here, only by the first requestPrices call.
      BillingClient client = BillingClient.newBuilder(this.activity).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).setListener((PurchasesUpdatedListener)this).build();
      Intrinsics.checkNotNullExpressionValue(client, "build(...)");
      this.billingClient = client;
      this.priceHelper$delegate = LazyKt.lazy(BillingLocalizedPricesHandler::priceHelper_delegate$lambda$0);
      this.skuHelper$delegate = LazyKt.lazy(BillingLocalizedPricesHandler::skuHelper_delegate$lambda$1);
   }

   private final BillingQueryBuilder getPriceHelper() {
      return (BillingQueryBuilder)this.priceHelper$delegate.getValue();
   }

   private final SkuDetailsParamsBuilder getSkuHelper() {
      return (SkuDetailsParamsBuilder)this.skuHelper$delegate.getValue();
   }

   /**
    * The request is captured by the listener, so its work resumes inside onBillingSetupFinished
    * once setup completes, not when this method returns.
    */
   private final void startConnection(ProductOfferList iapOffersRequest) {
      this.billingClient.startConnection((BillingClientStateListener)(new BillingClientStateListener() {
         @Override
         public void onBillingSetupFinished(BillingResult billingResult) {
            Intrinsics.checkNotNullParameter(billingResult, "billingResult");
            StringBuilder message = new StringBuilder();
            message.append("BillingLocalizedPricesHandler::onBillingSetupFinished: ");
            message.append(billingResult.getResponseCode());
            Log.d("In_App_Purchase_Logging", message.toString());
            // Response code 0 is BillingResponseCode.OK. For any other code, every offer in the
            // request gets an empty price with hasError true, which marks it as a failure rather
            // than a product that was simply not found.
            if (billingResult.getResponseCode() == 0) {
               BillingLocalizedPricesHandler.this.connected = true;
               BillingLocalizedPricesHandler.this.processPriceRequest(iapOffersRequest);
            } else {
               Log.e("In_App_Purchase_Logging", "BillingLocalizedPricesHandler::unable to connect.");
               BillingErrorLogger.INSTANCE.logError(BillingErrorType.CONNECTION_ERROR_LOCALIZED_PRICE, billingResult.getResponseCode(), iapOffersRequest.getProductIds());
               BillingLocalizedPricesHandler.this.sendUnavailable(iapOffersRequest, true);
            }
         }

         // Only the flag is cleared here; nothing is retried, and the next requestPrices call
         // starts a new connection.
         @Override
         public void onBillingServiceDisconnected() {
            Log.d("In_App_Purchase_Logging", "BillingLocalizedPricesHandler::onBillingServiceDisconnected");
            BillingLocalizedPricesHandler.this.connected = false;
         }
      }));
   }

   private static final BillingQueryBuilder priceHelper_delegate$lambda$0() {
      return new BillingQueryBuilder();
   }

   private static final SkuDetailsParamsBuilder skuHelper_delegate$lambda$1() {
      return new SkuDetailsParamsBuilder();
   }

   /**
    * Public entry point: when already connected the request is processed at once, otherwise
    * processing waits for the setup callback.
    */
   public final void requestPrices(ProductOfferList iapOffersRequest) {
      Intrinsics.checkNotNullParameter(iapOffersRequest, "iapOffersRequest");
      if (!this.connected) {
         this.startConnection(iapOffersRequest);
      } else {
         this.processPriceRequest(iapOffersRequest);
      }

   }

   private final void processPriceRequest(ProductOfferList iapOffersRequest) {
      // The checks run in order and the first match wins. A request with unavailable offers is
      // answered at once with hasError false, and the logger gets 0 as its code because no
      // BillingResult exists on this path.
      if (iapOffersRequest.hasUnavailableOffers()) {
         Log.e("In_App_Purchase_Logging", "BillingLocalizedPricesHandler::One-time purchases not supported.");
         BillingErrorLogger.INSTANCE.logError(BillingErrorType.ONE_TIME_PURCHASE_NOT_SUPPORTED_ERROR_LOCALIZED_PRICE, 0, iapOffersRequest.getProductIds());
         this.sendUnavailable(iapOffersRequest, false);
      } else if (BillingSupport.isFeatureSupported$default(BillingSupport.instance, this.billingClient, false, 2, null)) {
         this.queryProductDetails(iapOffersRequest);
      } else if (iapOffersRequest.isWithoutPlans()) {
         this.querySkuDetails(iapOffersRequest);
      } else {
         Log.e("In_App_Purchase_Logging", "BillingLocalizedPricesHandler::Billing Library v.5 api not supported.");
         BillingErrorLogger.INSTANCE.logError(BillingErrorType.BILLING_API_V5_NOT_SUPPORTED_ERROR_LOCALIZED_PRICE, 0, iapOffersRequest.getProductIds());
         this.sendUnavailable(iapOffersRequest, false);
      }

   }

   private final void querySkuDetails(ProductOfferList iapOffersRequest) {
      // getSkuHelper builds the query params from the request's offers, and the callback gets the
      // same request so it can match results back to offers.
      this.billingClient.querySkuDetailsAsync(this.getSkuHelper().buildOffersParams(iapOffersRequest), (billingResult, skuDetailsList) -> querySkuDetails$lambda$5(iapOffersRequest, this, billingResult, skuDetailsList));
   }

   private static final void querySkuDetails$lambda$5(ProductOfferList $iapOffersRequest, BillingLocalizedPricesHandler this$0, BillingResult billingResult, List skuDetailsList) {
      Intrinsics.checkNotNullParameter(billingResult, "billingResult");
      StringBuilder message = new StringBuilder();
      message.append("BillingLocalizedPricesHandler::querySkuDetails - billingResult: ");
      message.append(billingResult.getResponseCode());
      message.append(", ");
      message.append(billingResult.getDebugMessage());
      Log.d("In_App_Purchase_Logging", message.toString());
      // On OK, every requested offer is checked against the whole details list, so a SKU that
      // appears twice sends two results. A null list sends nothing for any offer.
      if (billingResult.getResponseCode() == 0) {
         if (skuDetailsList != null) {
            for(Iterator offers = $iapOffersRequest.getOffers().iterator(); offers.hasNext(); ) {
               Object next = offers.next();
               Intrinsics.checkNotNullExpressionValue(next, "next(...)");
               ProductOffer it = (ProductOffer)next;
               boolean productFound = false;
               Iterator details = skuDetailsList.iterator();

               while(details.hasNext()) {
                  next = details.next();
                  Intrinsics.checkNotNullExpressionValue(next, "next(...)");
                  SkuDetails skuDetails = (SkuDetails)next;
                  String price;
                  if (Intrinsics.areEqual(it.getProductId(), skuDetails.getSku())) {
                     price = skuDetails.getPrice();
                     StringBuilder foundMessage = new StringBuilder();
                     foundMessage.append("BillingLocalizedPricesHandler::found skuDetails with price: ");
                     foundMessage.append(skuDetails);
                     foundMessage.append(" | ");
                     foundMessage.append(price);
                     Log.d("In_App_Purchase_Logging", foundMessage.toString());
                     price = skuDetails.getPrice();
                     Intrinsics.checkNotNullExpressionValue(price, "getPrice(...)");
                     // SkuDetails results always go out with empty basePlanId and offerId, unlike
                     // the ProductDetails path, which forwards the offer's own ids.
                     this$0.sendPrice(price, it.getProductId(), "", "", false);
                     productFound = true;
                  }
               }

               // An offer with no matching SKU still gets a reply: an empty price with hasError
               // false. For example, a request for ids A and B that only returns A sends A's price
               // and an empty price for B.
               if (!productFound) {
                  Log.e("In_App_Purchase_Logging", "BillingLocalizedPricesHandler::sku with matching productId not found.");
                  BillingErrorLogger.INSTANCE.logError(BillingErrorType.SKU_NOT_FOUND_ERROR_LOCALIZED_PRICE, billingResult.getResponseCode(), it.getProductId());
                  this$0.sendPrice("", it.getProductId(), "", "", false);
               }
            }
         }
      } else {
         Log.e("In_App_Purchase_Logging", "BillingLocalizedPricesHandler::unable to query SKU details: " + billingResult.getResponseCode());
         BillingErrorLogger.INSTANCE.logError(BillingErrorType.QUERY_SKU_ERROR_LOCALIZED_PRICE, billingResult.getResponseCode(), $iapOffersRequest.getProductIds());
         // A failed query answers every offer with hasError true, the same way a failed connection
         // does.
         this$0.sendUnavailable($iapOffersRequest, true);
      }

   }

   private final void queryProductDetails(ProductOfferList iapOffersRequest) {
      this.billingClient.queryProductDetailsAsync(this.getPriceHelper().buildOffersQuery(iapOffersRequest), (billingResult, productDetailsList) -> queryProductDetails$lambda$7(iapOffersRequest, this, billingResult, productDetailsList));
   }

   private static final void queryProductDetails$lambda$7(ProductOfferList $iapOffersRequest, BillingLocalizedPricesHandler this$0, BillingResult billingResult, List productDetailsList) {
      boolean productFound;
      Intrinsics.checkNotNullParameter(billingResult, "billingResult");
      Intrinsics.checkNotNullParameter(productDetailsList, "productDetailsList");
      StringBuilder message = new StringBuilder();
      message.append("BillingLocalizedPricesHandler::queryProductDetails - billingResult: ");
      message.append(billingResult.getResponseCode());
      message.append(", ");
      message.append(billingResult.getDebugMessage());
      Log.d("In_App_Purchase_Logging", message.toString());
      // Same matching scheme as the SKU callback, but a match keeps the offer's base plan id and
      // offer id for both resolving and reporting.
      if (billingResult.getResponseCode() == 0) {
         for(Iterator offers = $iapOffersRequest.getOffers().iterator(); offers.hasNext(); ) {
            Object next = offers.next();
            Intrinsics.checkNotNullExpressionValue(next, "next(...)");
            ProductOffer it = (ProductOffer)next;
            productFound = false;
            Iterator details = productDetailsList.iterator();

            while(details.hasNext()) {
               next = details.next();
               Intrinsics.checkNotNullExpressionValue(next, "next(...)");
               ProductDetails productDetail = (ProductDetails)next;
               if (Intrinsics.areEqual(productDetail.getProductId(), it.getProductId())) {
                  // The product id alone picks the ProductDetails; OfferResolver then picks within
                  // it using the requested base plan id and offer id.
                  OfferResult offerTokenResult = OfferResolver.instance.resolveOffer(productDetail, it.getBasePlanId(), it.getOfferId());
                  StringBuilder foundMessage = new StringBuilder();
                  foundMessage.append("BillingLocalizedPricesHandler::found formatted localized price from offerTokenResult: ");
                  foundMessage.append(offerTokenResult.getMessage());
                  Log.d("In_App_Purchase_Logging", foundMessage.toString());
                  // The resolver's message text is sent as the formatted price with hasError
                  // false.
                  this$0.sendPrice(offerTokenResult.getMessage(), it.getProductId(), it.getBasePlanId(), it.getOfferId(), false);
                  productFound = true;
               }
            }

            if (!productFound) {
               Log.e("In_App_Purchase_Logging", "BillingLocalizedPricesHandler::product with matching productId not found.");
               BillingErrorLogger.INSTANCE.logError(BillingErrorType.PRODUCT_NOT_FOUND_ERROR_LOCALIZED_PRICE, billingResult.getResponseCode(), it.getProductId());
               // An unmatched offer gets an empty price that keeps its base plan and offer ids.
               this$0.sendPrice("", it.getProductId(), it.getBasePlanId(), it.getOfferId(), false);
            }
         }
      } else {
         Log.e("In_App_Purchase_Logging", "BillingLocalizedPricesHandler::unable to query product details: " + billingResult.getResponseCode());
         BillingErrorLogger.INSTANCE.logError(BillingErrorType.QUERY_PRODUCT_ERROR_LOCALIZED_PRICE, billingResult.getResponseCode(), $iapOffersRequest.getProductIds());
         this$0.sendUnavailable($iapOffersRequest, true);
      }

   }

   /**
    * Sends an empty price for every offer in the request. hasError is true for connection or query
    * failures and false for the unsupported cases in processPriceRequest.
    */
   private final void sendUnavailable(ProductOfferList iapOffersRequest, boolean hasError) {
      for(Iterator offers = iapOffersRequest.getOffers().iterator(); offers.hasNext(); ) {
         Object next = offers.next();
         Intrinsics.checkNotNullExpressionValue(next, "next(...)");
         ProductOffer it = (ProductOffer)next;
         this.sendPrice("", it.getProductId(), it.getBasePlanId(), it.getOfferId(), hasError);
      }

   }

   private final void sendPrice(String formattedLocalizedPrice, String productId, String basePlanId, String offerId, boolean hasError) {
      Activity current;
      // Nothing is sent once the activity is finishing, so those results are dropped. The activity
      // passed to the constructor must implement WebViewBridge, or the cast below throws
      // ClassCastException.
      if (!(current = this.activity).isFinishing()) {
         StringBuilder message = new StringBuilder();
         message.append("BillingLocalizedPricesHandler::sending formatted localized price: ");
         message.append(formattedLocalizedPrice);
         message.append(" | productId == ");
         message.append(productId);
         message.append(", basePlanId == ");
         message.append(basePlanId);
         message.append(", offerId == ");
         message.append(offerId);
         message.append(", hasError == ");
         message.append(hasError);
         Log.d("In_App_Purchase_Logging", message.toString());
         ((WebViewBridge)current).onPriceResult(formattedLocalizedPrice, productId, basePlanId, offerId, hasError);
      }

   }

   /**
    * Purchase updates reach this listener, but nothing is done with them beyond the non-null
    * check.
    */
   @Override
   public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
      Intrinsics.checkNotNullParameter(billingResult, "billingResult");
   }

   /**
    * The flag is cleared before the connection ends, so any later request goes through
    * startConnection again.
    */
   public final void dispose() {
      Log.d("In_App_Purchase_Logging", "dispose BillingLocalizedPricesHandler");
      this.connected = false;
      this.billingClient.endConnection();
   }

   /**
    * Holds no members; only the Companion field refers to it.
    */
   public static final class Companion {
      private Companion() {
      }

      public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
         this();
      }
   }
}
