package app.webview

/**
 * A page's purchase request: the offer to buy (isAvailable holds isSubscription), the path to
 * redirect to after the purchase, and the id that tracks it.
 */
class InAppPurchaseRequest(
    productId: String,
    basePlanId: String,
    offerId: String,
    isSubscription: Boolean,
    redirectPath: String?,
    val trackingId: String = ""
) : ProductOfferDetails(productId, basePlanId, offerId, isSubscription) {
    init {
        setRedirectPath(redirectPath)
    }
}
