/*
 * Robolectric tests of the billing classes, run against FakePlayStore and a local fake backend
 * server. They cover a purchase, a page's purchase on the main screen, a backend failure, price
 * and offer-eligibility lookups, syncing owned purchases, and the account-link worker. Each test
 * starts from an empty store, purchase registry, purchase cookie and result store. Each test gets
 * a new server, which is closed after it.
 */
package app.billing

import de.tordevo.android.app.spon.awaitMain
import android.util.Base64
import de.tordevo.android.app.spon.mainscreen.bridge
import de.tordevo.android.app.spon.mainscreen.current
import de.tordevo.android.app.spon.mainscreen.webViewIn
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.activities.MainContentActivity
import org.robolectric.Shadows.shadowOf
import android.webkit.CookieManager
import android.widget.TextView
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import app.navigation.UrlBuilder
import app.session.PushPreferences
import app.webview.InAppPurchaseRequest
import app.webview.ProductOffer
import app.webview.ProductOfferList
import com.android.billingclient.api.FakePlayStore
import com.android.billingclient.api.connect
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.billing.account_linking.LinkAccountWorker
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import ui.feedback.ResultStatus
import ui.feedback.ResultStore

@RunWith(RobolectricTestRunner::class)
class BillingJobsTest {
    private lateinit var server: FakePlenigoServer
    private lateinit var host: BillingHostActivity
    private val product = "manager_no_ads_monthly"

    @Before
    fun setUp() {
        // These stores are singletons that outlive a single test, so each one the tests assert on
        // is emptied first.
        FakePlayStore.reset()
        PurchaseRegistry.INSTANCE.setPurchases(emptyList())
        PurchaseCookieStore.INSTANCE.replacePurchases(emptyList<PurchaseInfo>())
        ResultStore.instance.clearResult()
        // The new server binds a free port and points the app's customer URL at it, so it must
        // exist before any purchase reaches the backend.
        server = FakePlenigoServer()
        host = hostScreen()
    }

    @After
    fun tearDown() = server.close()

    /**
     * The purchase cookie the app writes for the URL in that string resource; the tests check its
     * tokens value.
     */
    private fun cookie() = CookieManager.getInstance().getCookie(MainApplication.instance.getString(2131886272))

    /**
     * Launches a monthly purchase through a BillingHandler on the fake store. A successful first
     * purchase redirects to the first UrlBuilder, which carries isInitialPurchase=true.
     */
    private fun buy() = FakePlayStore.connect(BillingHandler(host)).launchPurchase(InAppPurchaseRequest(product, "p1m", "", true, "/x"),
        arrayListOf(), UrlBuilder("https://news.example/x?isInitialPurchase=true"), UrlBuilder("https://news.example/x"))

    @Test
    fun aPurchaseIsRegisteredWithTheBackendKeptInTheCookieAndRedirected() {
        FakePlayStore.offerSubscription(product, "p1m", "4,99 €")
        // Makes the next purchase flow succeed with this store token. Without this call, as in the
        // failure test's first buy, nothing is bought or sent to the backend.
        FakePlayStore.buyOnNextFlow("google-token-1")
        buy()
        awaitMain { host.redirects.isNotEmpty() }
        assertEquals(listOf("https://news.example/x?isInitialPurchase=true"), host.redirects)
        // The backend got exactly one call; its receipt, decoded by the fake server, names the
        // store token, the product and the package.
        val receipt = server.calls.single().receipt
        assertEquals("google-token-1", receipt.getString("purchaseToken"))
        assertEquals(product, receipt.getString("productId"))
        assertEquals("de.tordevo.android.app.spon", receipt.getString("packageName"))
        // The fake backend answers with a token built from the store token, and the registry keeps
        // it as the purchase's originalOrderId.
        assertEquals("plenigo-google-token-1", PurchaseRegistry.INSTANCE.purchases!!.single().originalOrderId)
        // The cookie holds that backend token, base64-encoded without line wraps.
        assertEquals("plenigoTokens=" + Base64.encodeToString("plenigo-google-token-1".toByteArray(), Base64.NO_WRAP), cookie())
    }

    @Test
    fun aPagesPurchaseOnTheMainScreenIsBoughtRegisteredAndThePageRedirected() {
        val screen = Robolectric.buildActivity(MainContentActivity::class.java).setup().get()
        // The main screen's own billing handler, on the tests' store instead of the Play Store.
        MainContentActivity::class.java.getDeclaredField("accountLinkHandler").apply { isAccessible = true }
            .set(screen, FakePlayStore.connect(BillingHandler(screen)))
        FakePlayStore.offerSubscription(product, "p1m", "4,99 €")
        FakePlayStore.buyOnNextFlow("google-token-9")
        val webView = current(screen)
        // Starts the purchase through the web view's bridge, with the same JSON a page would send.
        bridge(webView)
            .triggerInAppPurchase("""{"productId":"$product","basePlanId":"p1m","isSubscription":true,"targetUrl":"/x"}""")
        // Registered with the backend, the page opens in the lower web view as a first purchase.
        val lower = { webViewIn(screen.findViewById(R.id.lowerWebViewContainer)) }
        // Waits for both the backend call and the lower web view loading a URL marked as a first
        // purchase. The lambda looks the web view up again on each check, because the container
        // may still be empty at first.
        awaitMain { server.calls.isNotEmpty() && lower()?.let { shadowOf(it).lastLoadedUrl?.contains("isInitialPurchase=true") } == true }
        assertEquals("google-token-9", server.calls.single().receipt.getString("purchaseToken"))
    }

    @Test
    fun aBackendFailureShowsTheErrorDialogWithItsCodeAndACancelChangesNothing() {
        FakePlayStore.offerSubscription(product, "p1m", "4,99 €")
        buy()
        // The condition is always true; it only lets the cancelled flow's queued main-thread work
        // run before the checks.
        awaitMain { true }
        assertEquals(0, server.calls.size)
        assertEquals(null, ShadowDialog.getLatestDialog())

        // From here the backend answers 500 with an empty body: the store purchase succeeds, but
        // registering it fails.
        server.status = 500
        FakePlayStore.buyOnNextFlow("google-token-2")
        buy()
        awaitMain { ShadowDialog.getLatestDialog()?.isShowing == true }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        // The dialog's message ends with the error code the app shows for this failure.
        assertTrue(message, message.endsWith("Fehlercode: 6"))
        assertTrue(host.redirects.isEmpty())
        // A failed registration leaves no redirect and no registered purchase.
        assertEquals(false, PurchaseRegistry.INSTANCE.hasPurchases())
    }

    @Test
    fun pricesAnswerTheStoresPriceAndAnEmptyOneForAnUnknownProduct() {
        FakePlayStore.offerSubscription(product, "p1m", "4,99 €")
        val offers = ProductOfferList().apply {
            offers += ProductOffer(product, "p1m", "", true)
            offers += ProductOffer("unknown_product", "p1m", "", true)
        }
        FakePlayStore.connect(BillingLocalizedPricesHandler(host)).requestPrices(offers)
        awaitMain { host.results.size == 2 }
        // The format comes from BillingHostActivity.onPriceResult. The offer id is empty in both
        // results, hence "/=". The unknown product gets an empty price but no error flag.
        assertEquals(listOf("price $product/p1m/=4,99 € error=false", "price unknown_product/p1m/= error=false"), host.results)
    }

    @Test
    fun anOfferIsEligibleOnlyWhenTheStoreOffersItToThisUser() {
        // The store offers only the "trial" offer, so "used-trial" below must come back
        // ineligible.
        FakePlayStore.offerSubscription(product, "p1m", "4,99 €", offerId = "trial")
        val offers = ProductOfferList().apply {
            offers += ProductOffer(product, "p1m", "trial", true)
            offers += ProductOffer(product, "p1m", "used-trial", true)
        }
        FakePlayStore.connect(BillingOfferEligibilityHandler(host)).requestOffers(offers)
        awaitMain { host.results.size == 2 }
        // Eligibility follows the store's offers, and neither answer counts as an error.
        assertEquals(listOf("eligible $product/p1m/trial=true error=false", "eligible $product/p1m/used-trial=false error=false"), host.results)
    }

    @Test
    fun syncRegistersOwnedPurchasesRenewsTheCookieAndAcknowledgesWithTheStoresToken() {
        // One purchase is still unacknowledged and the other is already acknowledged, so only the
        // first should be acknowledged.
        FakePlayStore.own(FakePlayStore.purchase(product, "google-token-3"))
        FakePlayStore.own(FakePlayStore.purchase("manager_combined_monthly_pdf_2", "google-token-4", acknowledged = true))
        FakePlayStore.connect(BillingUpdateHandler(host)).startConnection(false)
        awaitMain { FakePlayStore.acknowledgedTokens.isNotEmpty() }
        assertEquals(listOf("google-token-3"), FakePlayStore.acknowledgedTokens)
        // Both owned purchases are registered with the backend, in the order they were owned.
        assertEquals(listOf("plenigo-google-token-3", "plenigo-google-token-4"), PurchaseRegistry.INSTANCE.purchases!!.map { it.originalOrderId })
        // The cookie joins the backend tokens with commas; comparing them as a set ignores their
        // order.
        val tokens = String(Base64.decode(cookie()!!.substringAfter("plenigoTokens="), Base64.NO_WRAP)).split(",").toSet()
        assertEquals(setOf("plenigo-google-token-3", "plenigo-google-token-4"), tokens)
    }

    @Test
    fun linkAccountWorkerSendsThePurchasesWithTheAccessTokenAndKeepsTheOutcome() {
        // A registered purchase with its backend token already set, which the worker then sends.
        val info = PurchaseInfo.factory.fromPurchase(FakePlayStore.purchase(product, "google-token-5"), true)
        info.originalOrderId = "plenigo-google-token-5"
        PurchaseRegistry.INSTANCE.addPurchase(info)
        // The value the worker sends as the access token, as the assertion below checks.
        PushPreferences.setPrimaryValue("access-1")
        val worker = TestListenableWorkerBuilder.from(MainApplication.instance, LinkAccountWorker::class.java).build()
        // doWork suspends, so runBlocking waits for its result.
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        // The fake server reads this from the accesstoken query parameter.
        assertEquals("access-1", server.calls.single().accessToken)
        assertEquals("google-token-5", server.calls.single().receipt.getString("purchaseToken"))
        assertEquals(ResultStatus.SUCCESS, ResultStore.instance.lastResult)

        // The same worker runs again while the backend answers 403, and the stored result turns to
        // ERROR.
        server.status = 403
        runBlocking { worker.doWork() }
        assertEquals(ResultStatus.ERROR, ResultStore.instance.lastResult)
    }
}
