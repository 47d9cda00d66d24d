/*
 * Drives one in-app purchase through the Play Billing client for one activity. launchPurchase
 * connects if needed, then queries product details, or legacy SKU details when the client lacks
 * support, and hands the matching entry to BillingFlowHelper to open a plain or upgrade purchase
 * flow. Results come back through onPurchasesUpdated, which sends each bought item to a shared
 * PurchaseProcessor on a background coroutine. On an already-owned error it re-queries owned
 * purchases through QueryPurchasesHelper instead. The connected flag, set by the connection
 * callbacks and cleared by dispose, decides whether a purchase reconnects first and whether the
 * upgrade and recovery steps run.
 */
package app.billing

import android.app.Activity
import android.util.Log
import app.logging.BillingErrorLogger
import app.logging.BillingErrorType
import app.navigation.UrlBuilder
import app.webview.InAppPurchaseRequest
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Registered as the client's purchases listener in init, so onPurchasesUpdated receives the
 * outcome of every flow launched here.
 */
class BillingHandler(
    activity: Activity
) : PurchasesUpdatedListener {

    /**
     * Activity used to build the client, show error dialogs, launch flows and process purchases;
     * set once in init.
     */
    private var activity: Activity
    private var billingClient: BillingClient
    /**
     * Helpers are built lazily on first use, and each handler keeps one instance of each, so state
     * stored on them lasts for the handler's lifetime.
     */
    private val productDetailsBuilder by lazy { createProductDetailsBuilder() }
    private val skuDetailsBuilder by lazy { createSkuDetailsBuilder() }
    private val errorHandler by lazy { createErrorHandler() }
    /**
     * One PurchaseProcessor serves both the launch side, which sets its redirect targets, and
     * onPurchasesUpdated, which processes purchases with it.
     */
    private val purchaseFlow by lazy { createPurchaseFlow() }
    private val purchaseDispatcher by lazy { createPurchaseDispatcher() }
    private val queryPurchasesHelper by lazy { createQueryPurchasesHelper() }
    /**
     * Scope on the Default dispatcher for purchase processing and recovery; dispose cancels it.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default)
    /**
     * True only between a setup callback with OK and the next disconnect or dispose; read by
     * launchPurchase and by the upgrade and recovery branches.
     */
    private var connected = false

    init {
        this.activity = activity
        // Enables pending one-time purchases and registers this handler as the listener for all
        // purchase updates.
        billingClient = BillingClient.newBuilder(activity).enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .setListener(this)
            .build()
    }

    private fun createProductDetailsBuilder() = BillingQueryBuilder()

    private fun createSkuDetailsBuilder() = SkuDetailsParamsBuilder()

    private fun createErrorHandler() = BillingDialogs()

    private fun createPurchaseFlow() = PurchaseProcessor()

    private fun createPurchaseDispatcher() = BillingFlowHelper()

    private fun createQueryPurchasesHelper() = QueryPurchasesHelper()

    /**
     * Starts the connection asynchronously and continues to startPurchase only from a setup
     * callback with OK. Any other code is logged with the product id and shown as an error dialog,
     * and no purchase is started.
     */
    private fun connectAndPurchase(inAppPurchaseRequest: InAppPurchaseRequest, productIdsToUpgradeFrom: ArrayList<String>, redirectOnPurchaseUrl: UrlBuilder, redirectOnRefreshUrl: UrlBuilder) {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Log.d("In_App_Purchase_Logging", "BillingHandler::onBillingSetupFinished: ${billingResult.responseCode}")
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    connected = true
                    startPurchase(inAppPurchaseRequest, productIdsToUpgradeFrom, redirectOnPurchaseUrl, redirectOnRefreshUrl)
                } else {
                    BillingErrorLogger.logWithId(BillingErrorType.CONNECTION_ERROR, billingResult.responseCode, inAppPurchaseRequest.productId)
                    errorHandler.showError(activity, billingResult.responseCode)
                }
            }

            // A disconnect only clears the flag; the next launchPurchase reconnects before
            // purchasing.
            override fun onBillingServiceDisconnected() {
                Log.d("In_App_Purchase_Logging", "BillingHandler::onBillingServiceDisconnected")
                connected = false
            }
        })
    }

    /**
     * Queries details for the requested product; the async callback forwards the result and list
     * unchanged to handleProductDetails.
     */
    private fun queryProductDetails(inAppPurchaseRequest: InAppPurchaseRequest, productIdsToUpgradeFrom: ArrayList<String>, redirectOnPurchaseUrl: UrlBuilder, redirectOnRefreshUrl: UrlBuilder) {
        val params = productDetailsBuilder.buildInAppQuery(inAppPurchaseRequest)
        billingClient.queryProductDetailsAsync(params)  { billingResult: BillingResult, productDetailsList ->
            handleProductDetails(inAppPurchaseRequest, this, redirectOnPurchaseUrl, redirectOnRefreshUrl, productIdsToUpgradeFrom, billingResult, productDetailsList)
        }
    }

    /**
     * Finds the entry whose productId equals the requested one and launches a flow for it, after
     * logging and showing a non-OK result. Example: productIdsToUpgradeFrom = ["basic"],
     * isAvailable true and connected true launch the upgrade flow from "basic" with the request's
     * base plan and offer. An empty list, or isAvailable false, launches a plain purchase with
     * that base plan and offer instead.
     */
    private fun handleProductDetails(
        inAppPurchaseRequest: InAppPurchaseRequest,
        billingHandler: BillingHandler,
        redirectOnPurchaseUrl: UrlBuilder,
        redirectOnRefreshUrl: UrlBuilder,
        productIdsToUpgradeFrom: ArrayList<String>,
        billingResult: BillingResult,
        productDetailsList: List<ProductDetails>
    ) {
        Log.d("In_App_Purchase_Logging", "BillingHandler::queryProductDetails - billingResult: ${billingResult.responseCode}, ${billingResult.debugMessage}")
        if (billingResult.responseCode != BillingResponseCode.OK) {
            BillingErrorLogger.logWithId(BillingErrorType.QUERY_PRODUCT_ERROR, billingResult.responseCode, inAppPurchaseRequest.productId)
            billingHandler.errorHandler.showError(billingHandler.activity, billingResult.responseCode)
        }
        for (productDetail in productDetailsList) {
            if (productDetail.productId == inAppPurchaseRequest.productId) {
                // Redirect targets are stored on the shared PurchaseProcessor before the flow
                // opens, because onPurchasesUpdated later passes each purchase to that same
                // instance.
                billingHandler.purchaseFlow.purchaseRedirectTarget = redirectOnPurchaseUrl
                billingHandler.purchaseFlow.refreshRedirectTarget = redirectOnRefreshUrl
                Log.d("In_App_Purchase_Logging", "BillingHandler::found productDetails: $productDetail")
                if (productIdsToUpgradeFrom.isNotEmpty() && inAppPurchaseRequest.isAvailable) {
                    if (billingHandler.connected) {
                        billingHandler.purchaseDispatcher.launchUpgradeFlow(billingHandler.activity, billingHandler.billingClient, productDetail, productIdsToUpgradeFrom, inAppPurchaseRequest.basePlanId, inAppPurchaseRequest.offerId)
                    } else{
                        // Without a connection the upgrade is not launched; only a connection
                        // error with code 0 is logged.
                        BillingErrorLogger.log(BillingErrorType.CONNECTION_ERROR, 0)
                    }
                } else {
                    billingHandler.purchaseDispatcher.launchWithOffer(billingHandler.activity, billingHandler.billingClient, productDetail, inAppPurchaseRequest.basePlanId, inAppPurchaseRequest.offerId)
                }
            }
        }
    }

    /**
     * Chooses the query path: the product details API when BillingSupport reports the feature
     * supported for this client, otherwise legacy SKU details. The legacy calls here take no base
     * plan or offer. A request with either one set therefore goes to showUpgradeDialog, which
     * receives querySkuDetailsLegacy as the step to continue with.
     */
    private fun startPurchase(inAppPurchaseRequest: InAppPurchaseRequest, productIdsToUpgradeFrom: ArrayList<String>, redirectOnPurchaseUrl: UrlBuilder, redirectOnRefreshUrl: UrlBuilder) {
        if (BillingSupport.instance.isFeatureSupported(billingClient, true)) {
            queryProductDetails(inAppPurchaseRequest, productIdsToUpgradeFrom, redirectOnPurchaseUrl, redirectOnRefreshUrl)
        } else {
            if (inAppPurchaseRequest.basePlanId.isEmpty() && inAppPurchaseRequest.offerId.isEmpty()){
                querySkuDetailsLegacy(inAppPurchaseRequest, productIdsToUpgradeFrom, redirectOnPurchaseUrl, redirectOnRefreshUrl)
            } else {
                errorHandler.showUpgradeDialog(activity, inAppPurchaseRequest, productIdsToUpgradeFrom, redirectOnPurchaseUrl, redirectOnRefreshUrl, this::querySkuDetailsLegacy)
            }
        }
    }

    /**
     * Legacy counterpart of queryProductDetails; the returned list may be null, and
     * handleSkuDetails then matches nothing.
     */
    private fun querySkuDetailsLegacy(inAppPurchaseRequest: InAppPurchaseRequest, productIdsToUpgradeFrom: ArrayList<String>, redirectOnPurchaseUrl: UrlBuilder, redirectOnRefreshUrl: UrlBuilder) {
        val params = skuDetailsBuilder.buildInAppParams(inAppPurchaseRequest)
        billingClient.querySkuDetailsAsync(params)  { billingResult: BillingResult, skuDetailsList: List<SkuDetails>? ->
            handleSkuDetails(inAppPurchaseRequest, this, redirectOnPurchaseUrl, redirectOnRefreshUrl, productIdsToUpgradeFrom, billingResult, skuDetailsList)
        }
    }

    /**
     * Mirrors handleProductDetails for SkuDetails: it matches on sku and uses the SKU purchase and
     * upgrade calls, which take no base plan or offer.
     */
    private fun handleSkuDetails(
        inAppPurchaseRequest: InAppPurchaseRequest,
        billingHandler: BillingHandler,
        redirectOnPurchaseUrl: UrlBuilder,
        redirectOnRefreshUrl: UrlBuilder,
        productIdsToUpgradeFrom: ArrayList<String>,
        billingResult: BillingResult,
        skuDetailsList: List<SkuDetails>?
    ) {
        Log.d("In_App_Purchase_Logging", "BillingHandler::querySkuDetails - billingResult: ${billingResult.responseCode}, ${billingResult.debugMessage}")
        if (billingResult.responseCode != BillingResponseCode.OK) {
            BillingErrorLogger.logWithId(BillingErrorType.QUERY_SKU_ERROR, billingResult.responseCode, inAppPurchaseRequest.productId)
            billingHandler.errorHandler.showError(billingHandler.activity, billingResult.responseCode)
        }
        skuDetailsList?.forEach { skuDetail ->
            if (inAppPurchaseRequest.productId == skuDetail.sku
            ) {
                billingHandler.purchaseFlow.purchaseRedirectTarget = redirectOnPurchaseUrl
                billingHandler.purchaseFlow.refreshRedirectTarget = redirectOnRefreshUrl
                Log.d("In_App_Purchase_Logging", "BillingHandler::found skuDetails: $skuDetail")
                if (productIdsToUpgradeFrom.isNotEmpty() && inAppPurchaseRequest.isAvailable) {
                    if (billingHandler.connected) {
                        billingHandler.purchaseDispatcher.launchSkuUpgradeFlow(billingHandler.activity, billingHandler.billingClient, skuDetail, productIdsToUpgradeFrom)
                    } else {
                        BillingErrorLogger.log(BillingErrorType.CONNECTION_ERROR, 0)
                    }
                } else {
                    billingHandler.purchaseDispatcher.launchSkuPurchase(billingHandler.activity, billingHandler.billingClient, skuDetail)
                }
            }
        }
    }

    /**
     * Public entry point: it connects first when not connected and otherwise starts the purchase
     * at once. An empty productIdsToUpgradeFrom always leads to a plain purchase.
     */
    fun launchPurchase(inAppPurchaseRequest: InAppPurchaseRequest, productIdsToUpgradeFrom: ArrayList<String>, redirectOnPurchaseUrl: UrlBuilder, redirectOnRefreshUrl: UrlBuilder) {
        if (!connected) {
            connectAndPurchase(inAppPurchaseRequest, productIdsToUpgradeFrom, redirectOnPurchaseUrl, redirectOnRefreshUrl)
        } else {
            startPurchase(inAppPurchaseRequest, productIdsToUpgradeFrom, redirectOnPurchaseUrl, redirectOnRefreshUrl)
        }
    }

    /**
     * Handles purchase updates reported by the billing client.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {

        // With OK, each purchase in a non-null list is processed in its own coroutine on the
        // Default dispatcher; a null list does nothing.
        if (billingResult.responseCode == BillingResponseCode.OK) {
            purchases?.forEach { purchase ->
                Log.d("In_App_Purchase_Logging", "onPurchasesUpdated - handlePurchase: ${BillingSupport.instance.getPurchaseItems(billingClient, purchase)}")
                coroutineScope.launch {
                    purchaseFlow.processPurchase(activity, billingClient, purchase)
                }
            }
        } else if (billingResult.responseCode == BillingResponseCode.USER_CANCELED) {
            // A user cancel is only logged, with no dialog.
            Log.d("In_App_Purchase_Logging", "onPurchasesUpdated - user cancelled")
        } else if (billingResult.responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Already owned: owned subscriptions and one-time purchases are fetched again and
            // processed, which needs a live connection. Without one, only a connection error with
            // code 0 is logged.
            Log.e("In_App_Purchase_Logging", "onPurchasesUpdated - purchase error: ${billingResult.responseCode}, ${billingResult.debugMessage}")
            if (connected) {
                coroutineScope.launch {
                    queryPurchasesHelper.queryAndLaunchPurchases(activity, billingClient, purchaseFlow)
                }
            } else {
                BillingErrorLogger.log(BillingErrorType.CONNECTION_ERROR, 0)
            }
        } else {
            // Any other code is logged and shown to the user as an error dialog.
            Log.e("In_App_Purchase_Logging", "onPurchasesUpdated - purchase error: ${billingResult.responseCode}, ${billingResult.debugMessage}")
            BillingErrorLogger.log(BillingErrorType.ON_PURCHASES_UPDATED_ERROR, billingResult.responseCode)
            errorHandler.showError(activity, billingResult.responseCode)
        }
    }

    /**
     * Clears the flag, ends the client connection and cancels the scope, so coroutines still
     * running in it are cancelled.
     */
    fun dispose() {
        Log.d("In_App_Purchase_Logging", "dispose BillingHandler")
        connected = false
        billingClient.endConnection()
        coroutineScope.cancel()
    }
}
