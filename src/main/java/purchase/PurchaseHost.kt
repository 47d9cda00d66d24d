package purchase

import app.webview.ProductOfferDetails
import app.webview.ProductOfferList

/** The page's purchase requests: buy, localized prices, offer eligibility. */
interface PurchaseHost {
    fun startPurchase(iapRequest: ProductOfferDetails)
    fun loadIapOffers(iapOffersRequest: ProductOfferList)
    fun loadIapOfferDialog(iapOffersRequest: ProductOfferList)
}
