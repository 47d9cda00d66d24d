package app.billing

import app.webview.ProductOffer
import app.webview.ProductOfferList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The real Play Billing library, with no Play Store on the machine: nothing is bought. */
@RunWith(RobolectricTestRunner::class)
class BillingUnpaidTest {
    @Test
    fun withoutTheStoreNothingIsRegisteredAndPricesAnswerAnError() {
        FakePlenigoServer().use { server ->
            val host = hostScreen()
            BillingUpdateHandler(host).startConnection(true)
            BillingLocalizedPricesHandler(host).requestPrices(ProductOfferList().apply {
                offers += ProductOffer("manager_no_ads_monthly", "p1m", "", true)
            })
            awaitMain { host.results.isNotEmpty() }
            assertEquals(listOf("price manager_no_ads_monthly/p1m/= error=true"), host.results)
            assertEquals(0, server.calls.size)
            assertEquals(false, PurchaseRegistry.INSTANCE.hasPurchases())
        }
    }
}
