package app.bridge

/**
 * The screen that hands billing answers back to its page.
 */
interface WebViewBridge {
    fun onPriceResult(formattedPrice: String, productId: String, basePlanId: String, offerId: String, hasError: Boolean)

    fun onOfferEligibilityResult(isEligible: Boolean, productId: String, basePlanId: String, offerId: String, hasError: Boolean)
}
