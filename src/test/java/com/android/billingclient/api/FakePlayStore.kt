package com.android.billingclient.api

import android.app.Activity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Test stand-in for the Play Store's billing service, which these machines don't have. It answers
 * as a store where nothing has been bought: no products are offered and nothing is owned. Only a
 * test's own call offers a product ([offerSubscription]), owns a purchase ([own]) or has the next
 * purchase sheet buy ([buyOnNextFlow]). Tests reach it through [connect].
 */
object FakePlayStore {
    private val products = mutableListOf<ProductDetails>()
    val owned = mutableListOf<Purchase>()
    val acknowledgedTokens = mutableListOf<String>()
    private var nextFlowBuys: String? = null

    fun reset() {
        products.clear(); owned.clear(); acknowledgedTokens.clear(); nextFlowBuys = null
    }

    /** Offers a subscription with one base plan (and, if given, one offer) at [price]. */
    fun offerSubscription(productId: String, basePlanId: String, price: String, offerId: String? = null) {
        fun offer(id: String?) = JSONObject().put("basePlanId", basePlanId).put("offerId", id)
            .put("offerIdToken", "offer-token-$productId-$basePlanId-$id").put("offerTags", JSONArray())
            .put("pricingPhases", JSONArray().put(JSONObject().put("formattedPrice", price)
                .put("priceAmountMicros", 4990000).put("priceCurrencyCode", "EUR").put("billingPeriod", "P1M")
                .put("recurrenceMode", 1).put("billingCycleCount", 0)))
        val offers = JSONArray().put(offer(null))
        if (offerId != null) offers.put(offer(offerId))
        products += ProductDetails(JSONObject().put("productId", productId).put("type", "subs").put("title", productId)
            .put("name", productId).put("description", "").put("subscriptionOfferDetails", offers).toString())
    }

    /** A purchase of [productId] as the store reports it. */
    fun purchase(productId: String, token: String, acknowledged: Boolean = false) = Purchase(JSONObject()
        .put("orderId", "GPA.$token").put("packageName", "de.tordevo.android.app.spon").put("productId", productId)
        .put("purchaseTime", 1L).put("purchaseState", 0).put("purchaseToken", token).put("acknowledged", acknowledged)
        .toString(), "")

    fun own(purchase: Purchase) { owned += purchase }

    /** The next purchase sheet buys its product with [token]; otherwise the user closes it. */
    fun buyOnNextFlow(token: String) { nextFlowBuys = token }

    class Client(private val listener: PurchasesUpdatedListener?) : BillingClient() {
        private val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        override fun startConnection(l: BillingClientStateListener) = l.onBillingSetupFinished(ok)
        override fun endConnection() {}
        override fun isReady() = true
        override fun getConnectionState() = BillingClient.ConnectionState.CONNECTED
        override fun isFeatureSupported(feature: String) = ok
        override fun queryProductDetailsAsync(p: QueryProductDetailsParams, l: ProductDetailsResponseListener) {
            val ids = (p.zza() as Iterable<*>).map { (it as QueryProductDetailsParams.Product).zza() }
            l.onProductDetailsResponse(ok, products.filter { it.productId in ids })
        }
        override fun queryPurchasesAsync(p: QueryPurchasesParams, l: PurchasesResponseListener) =
            l.onQueryPurchasesResponse(ok, if (p.zza() == "subs") owned.toMutableList() else mutableListOf())
        override fun launchBillingFlow(activity: Activity, p: BillingFlowParams): BillingResult {
            val productId = (p.zzh().first() as BillingFlowParams.ProductDetailsParams).zza().productId
            val token = nextFlowBuys.also { nextFlowBuys = null }
            activity.runOnUiThread {
                if (token == null) {
                    listener?.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null)
                } else {
                    val bought = purchase(productId, token).also { owned += it }
                    listener?.onPurchasesUpdated(ok, mutableListOf(bought))
                }
            }
            return ok
        }
        override fun acknowledgePurchase(p: AcknowledgePurchaseParams, l: AcknowledgePurchaseResponseListener) {
            acknowledgedTokens += p.purchaseToken
            l.onAcknowledgePurchaseResponse(ok)
        }
        override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener) = ok
        override fun querySkuDetailsAsync(p: SkuDetailsParams, l: SkuDetailsResponseListener) = throw UnsupportedOperationException()
        override fun queryPurchasesAsync(type: String, l: PurchasesResponseListener) = throw UnsupportedOperationException()
        override fun queryPurchaseHistoryAsync(p: QueryPurchaseHistoryParams, l: PurchaseHistoryResponseListener) = throw UnsupportedOperationException()
        override fun queryPurchaseHistoryAsync(type: String, l: PurchaseHistoryResponseListener) = throw UnsupportedOperationException()
        override fun consumeAsync(p: ConsumeParams, l: ConsumeResponseListener) = throw UnsupportedOperationException()
        override fun getBillingConfigAsync(p: GetBillingConfigParams, l: BillingConfigResponseListener) = throw UnsupportedOperationException()
        override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener) = throw UnsupportedOperationException()
        override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener) = throw UnsupportedOperationException()
        override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) = throw UnsupportedOperationException()
        override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) = throw UnsupportedOperationException()
        override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) = throw UnsupportedOperationException()
        override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) = throw UnsupportedOperationException()
    }
}

/**
 * Connects [handler] (one of the app's billing classes, which is its own client's purchase
 * listener) to this store instead of the Play Store: its billing client is swapped before use.
 */
fun <T : PurchasesUpdatedListener> FakePlayStore.connect(handler: T): T {
    val field = handler.javaClass.getDeclaredField("billingClient")
    field.isAccessible = true
    field.set(handler, FakePlayStore.Client(handler))
    return handler
}
