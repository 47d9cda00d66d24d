/*
 * Reports, for each requested product offer, whether Google Play Billing currently makes it
 * available, through WebViewBridge.onOfferEligibilityResult on the hosting activity. requestOffers
 * connects the BillingClient when needed, then processOfferRequest either queries ProductDetails
 * or answers every offer with false. The query callback matches details to offers by product id
 * and asks OfferResolver to resolve the requested base plan and offer; eligibility requires a
 * non-empty resolved product id and a result that is not pending. The connected flag is shared by
 * the connection listener, requestOffers and dispose.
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

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.List;

public final class BillingOfferEligibilityHandler implements PurchasesUpdatedListener {
   private Activity activity;
   private BillingClient billingClient;
   /**
    * True only between an OK setup result and a disconnect or dispose; requestOffers reads it to
    * decide whether to connect first.
    */
   private boolean connected;
   private final Lazy offerHelper$delegate;

   public BillingOfferEligibilityHandler(Activity activity) {
      Intrinsics.checkNotNullParameter(activity, "activity");
      this.activity = activity;
      // Built the same way as in the price handler: pending one-time purchases are enabled, this
      // handler is the purchases listener, and no connection is opened until the first request.
      BillingClient client = BillingClient.newBuilder(this.activity).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).setListener((PurchasesUpdatedListener)this).build();
      Intrinsics.checkNotNullExpressionValue(client, "build(...)");
      this.billingClient = client;
      this.offerHelper$delegate = LazyKt.lazy(BillingOfferEligibilityHandler::offerHelper_delegate$lambda$0);
   }

   private final BillingQueryBuilder getOfferHelper() {
      return (BillingQueryBuilder)this.offerHelper$delegate.getValue();
   }

   /**
    * The request is captured by the listener and is processed only after setup reports OK; any
    * other code answers every offer with false and hasError true.
    */
   private final void startConnection(ProductOfferList iapOffersRequest) {
      this.billingClient.startConnection((BillingClientStateListener)(new BillingClientStateListener() {
         @Override
         public void onBillingSetupFinished(BillingResult billingResult) {
            Intrinsics.checkNotNullParameter(billingResult, "billingResult");
            StringBuilder message = new StringBuilder();
            message.append("BillingOfferEligibilityHandler::onBillingSetupFinished: ");
            message.append(billingResult.getResponseCode());
            Log.d("In_App_Purchase_Logging", message.toString());
            if (billingResult.getResponseCode() == 0) {
               BillingOfferEligibilityHandler.this.connected = true;
               BillingOfferEligibilityHandler.this.processOfferRequest(iapOffersRequest);
            } else {
               Log.e("In_App_Purchase_Logging", "BillingOfferEligibilityHandler::unable to connect.");
               BillingErrorLogger.INSTANCE.logError(BillingErrorType.CONNECTION_ERROR_OFFER_ELIGIBILITY, billingResult.getResponseCode(), iapOffersRequest.getProductIds());
               BillingOfferEligibilityHandler.this.sendOfferResult(iapOffersRequest, true);
            }
         }

         // Only the flag is cleared; the next requestOffers call reconnects.
         @Override
         public void onBillingServiceDisconnected() {
            Log.d("In_App_Purchase_Logging", "BillingOfferEligibilityHandler::onBillingServiceDisconnected");
            BillingOfferEligibilityHandler.this.connected = false;
         }
      }));
   }

   /**
    * Result callback for queryProductDetails. For each requested offer it scans the whole details
    * list, so a product id listed twice sends two results.
    */
   private static final void startConnection$lambda$2(ProductOfferList $iapOffersRequest, BillingOfferEligibilityHandler this$0, BillingResult billingResult, List productDetailsList) {
      Intrinsics.checkNotNullParameter(billingResult, "billingResult");
      Intrinsics.checkNotNullParameter(productDetailsList, "productDetailsList");
      StringBuilder message = new StringBuilder();
      message.append("BillingOfferEligibilityHandler::queryProductDetails - billingResult: ");
      message.append(billingResult.getResponseCode());
      message.append(", ");
      message.append(billingResult.getDebugMessage());
      Log.d("In_App_Purchase_Logging", message.toString());
      if (billingResult.getResponseCode() == 0) {
         for(Iterator offers = $iapOffersRequest.getOffers().iterator(); offers.hasNext(); ) {
            Object next = offers.next();
            Intrinsics.checkNotNullExpressionValue(next, "next(...)");
            ProductOffer it = (ProductOffer)next;
            boolean productFound = false;
            Iterator details = productDetailsList.iterator();

            while(details.hasNext()) {
               next = details.next();
               Intrinsics.checkNotNullExpressionValue(next, "next(...)");
               ProductDetails productDetail = (ProductDetails)next;
               boolean isProductEligible;
               if (Intrinsics.areEqual(productDetail.getProductId(), it.getProductId())) {
                  OfferResult offerTokenResult = OfferResolver.instance.resolveOffer(productDetail, it.getBasePlanId(), it.getOfferId());
                  CharSequence offerProductId = offerTokenResult.getProductId();
                  // Example: a resolved product id "x" that is not pending makes the offer
                  // eligible; an empty or null id, or a pending result, makes it ineligible.
                  // Either way this is reported with hasError false.
                  if (offerProductId != null && offerProductId.length() != 0 && !offerTokenResult.isPending()) {
                     isProductEligible = true;
                  } else {
                     isProductEligible = false;
                  }

                  StringBuilder foundMessage = new StringBuilder();
                  foundMessage.append("BillingOfferEligibilityHandler::found eligibility for offer: ");
                  foundMessage.append(isProductEligible);
                  foundMessage.append(" (product Id == ");
                  foundMessage.append(it.getProductId());
                  foundMessage.append(" | base plan Id == ");
                  foundMessage.append(it.getBasePlanId());
                  foundMessage.append(" | offer Id == ");
                  foundMessage.append(it.getOfferId());
                  foundMessage.append(")");
                  Log.d("In_App_Purchase_Logging", foundMessage.toString());
                  this$0.sendOffer(isProductEligible, it.getProductId(), it.getBasePlanId(), it.getOfferId(), false);
                  productFound = true;
               }
            }

            // An offer with no matching product is reported as ineligible with hasError false,
            // which separates it from a failed query, where hasError is true.
            if (!productFound) {
               Log.e("In_App_Purchase_Logging", "BillingOfferEligibilityHandler::product with matching productId not found.");
               BillingErrorLogger.INSTANCE.logError(BillingErrorType.PRODUCT_NOT_FOUND_ERROR_OFFER_ELIGIBILITY, billingResult.getResponseCode(), it.getProductId());
               this$0.sendOffer(false, it.getProductId(), it.getBasePlanId(), it.getOfferId(), false);
            }
         }
      } else {
         Log.e("In_App_Purchase_Logging", "BillingOfferEligibilityHandler::unable to query product details: " + billingResult.getResponseCode());
         BillingErrorLogger.INSTANCE.logError(BillingErrorType.QUERY_PRODUCT_ERROR_OFFER_ELIGIBILITY, billingResult.getResponseCode(), $iapOffersRequest.getProductIds());
         // A failed query marks every offer ineligible with hasError true.
         this$0.sendOfferResult($iapOffersRequest, true);
      }

   }

   private static final BillingQueryBuilder offerHelper_delegate$lambda$0() {
      return new BillingQueryBuilder();
   }

   /**
    * Public entry point: processes the request at once when connected, otherwise only after the
    * setup callback.
    */
   public final void requestOffers(ProductOfferList iapOffersRequest) {
      Intrinsics.checkNotNullParameter(iapOffersRequest, "iapOffersRequest");
      if (!this.connected) {
         this.startConnection(iapOffersRequest);
      } else {
         this.processOfferRequest(iapOffersRequest);
      }

   }

   private final void queryProductDetails(ProductOfferList iapOffersRequest) {
      this.billingClient.queryProductDetailsAsync(this.getOfferHelper().buildOffersQuery(iapOffersRequest), (billingResult, productDetailsList) -> startConnection$lambda$2(iapOffersRequest, this, billingResult, productDetailsList));
   }

   private final void processOfferRequest(ProductOfferList iapOffersRequest) {
      // Unlike the price handler, this has no SkuDetails fallback: unavailable offers and a client
      // without the feature both get false for every offer with hasError false, and the logger
      // gets code 0 because no BillingResult exists here.
      if (iapOffersRequest.hasUnavailableOffers()) {
         Log.e("In_App_Purchase_Logging", "BillingOfferEligibilityHandler::One-time purchases not supported.");
         BillingErrorLogger.INSTANCE.logError(BillingErrorType.ONE_TIME_PURCHASE_NOT_SUPPORTED_ERROR_OFFER_ELIGIBILITY, 0, iapOffersRequest.getProductIds());
         this.sendOfferResult(iapOffersRequest, false);
      } else if (BillingSupport.isFeatureSupported$default(BillingSupport.instance, this.billingClient, false, 2, null)) {
         this.queryProductDetails(iapOffersRequest);
      } else {
         Log.e("In_App_Purchase_Logging", "BillingOfferEligibilityHandler::Billing Library v.5 api not supported.");
         BillingErrorLogger.INSTANCE.logError(BillingErrorType.BILLING_API_V5_NOT_SUPPORTED_ERROR_OFFER_ELIGIBILITY, 0, iapOffersRequest.getProductIds());
         this.sendOfferResult(iapOffersRequest, false);
      }

   }

   /**
    * Every offer gets false. hasError is true for connection and query failures and false for the
    * unsupported cases.
    */
   private final void sendOfferResult(ProductOfferList iapOffersRequest, boolean hasError) {
      for(Iterator offers = iapOffersRequest.getOffers().iterator(); offers.hasNext(); ) {
         Object next = offers.next();
         Intrinsics.checkNotNullExpressionValue(next, "next(...)");
         ProductOffer it = (ProductOffer)next;
         this.sendOffer(false, it.getProductId(), it.getBasePlanId(), it.getOfferId(), hasError);
      }

   }

   private final void sendOffer(boolean isProductEligible, String productId, String basePlanId, String offerId, boolean hasError) {
      Activity current;
      // Results are dropped while the activity is finishing. The activity must implement
      // WebViewBridge, or the cast below throws ClassCastException.
      if (!(current = this.activity).isFinishing()) {
         StringBuilder message = new StringBuilder();
         message.append("BillingOfferEligibilityHandler::sending offer eligibility: ");
         message.append(isProductEligible);
         message.append(" | productId == ");
         message.append(productId);
         message.append(", basePlanId == ");
         message.append(basePlanId);
         message.append(", offerId == ");
         message.append(offerId);
         message.append(", hasError == ");
         message.append(hasError);
         Log.d("In_App_Purchase_Logging", message.toString());
         ((WebViewBridge)current).onOfferEligibilityResult(isProductEligible, productId, basePlanId, offerId, hasError);
      }

   }

   /**
    * Purchase updates are received, but nothing beyond the non-null check is done with them.
    */
   @Override
   public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
      Intrinsics.checkNotNullParameter(billingResult, "billingResult");
   }

   /**
    * Clearing the flag makes any later requestOffers go through startConnection.
    */
   public final void dispose() {
      Log.d("In_App_Purchase_Logging", "dispose BillingOfferEligibilityHandler");
      this.connected = false;
      this.billingClient.endConnection();
   }
}
