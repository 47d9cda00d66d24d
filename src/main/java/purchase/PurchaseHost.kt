package purchase

import app.webview.InAppPurchaseRequest
import app.webview.ProductOfferList

/** The page's purchase requests: buy, localized prices, offer eligibility. */
interface PurchaseHost {
    fun startPurchase(iapRequest: InAppPurchaseRequest)
    fun loadIapOffers(iapOffersRequest: ProductOfferList)
    fun loadIapOfferDialog(iapOffersRequest: ProductOfferList)
}
