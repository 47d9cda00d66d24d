package app.billing

import android.os.Bundle
import android.util.Base64
import androidx.appcompat.app.AppCompatActivity
import app.activities.BarAnimator
import app.activities.SettingsHelper
import app.bridge.WebViewBridge
import app.navigation.UrlBuilder
import app.util.UrlUtils
import com.sun.net.httpserver.HttpServer
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import java.net.InetSocketAddress
import java.util.Collections

/**
 * Test stand-in for the customer-management backend: takes the add-purchase POST on 127.0.0.1,
 * answers a token derived from the receipt's purchase token (or [status] without one), and records
 * each call's access token and decoded receipt. The Basic-auth header is neither read nor kept.
 */
class FakePlenigoServer : AutoCloseable {
    data class Call(val accessToken: String?, val receipt: JSONObject)

    val calls: MutableList<Call> = Collections.synchronizedList(mutableListOf())
    @Volatile var status = 200
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
            val receipt = JSONObject(String(Base64.decode(body.getString("receipt"), Base64.NO_WRAP)))
            val accessToken = exchange.requestURI.query?.split("&")?.firstOrNull { it.startsWith("accesstoken=") }?.substringAfter("=")
            calls += Call(accessToken, receipt)
            val answer = (if (status == 200) "{\"token\":\"plenigo-${receipt.getString("purchaseToken")}\"}" else "{}").toByteArray()
            exchange.sendResponseHeaders(status, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        start()
    }

    init {
        // The app's developer setting for the customer-management URL points it here.
        MainApplication.instance.setDevCustomerUrl("http://127.0.0.1:${server.address.port}/")
        UrlUtils.INSTANCE.resetCachedUrls()
    }

    override fun close() = server.stop(0)
}

/** A screen that hosts the billing classes and keeps what they hand back. */
class BillingHostActivity : AppCompatActivity(), WebViewBridge, SettingsHelper, BarAnimator {
    val results: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val redirects: MutableList<String> = Collections.synchronizedList(mutableListOf())

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
    }

    override fun onPriceResult(formattedPrice: String, productId: String, basePlanId: String, offerId: String, hasError: Boolean) {
        results += "price $productId/$basePlanId/$offerId=$formattedPrice error=$hasError"
    }

    override fun onOfferEligibilityResult(isEligible: Boolean, productId: String, basePlanId: String, offerId: String, hasError: Boolean) {
        results += "eligible $productId/$basePlanId/$offerId=$isEligible error=$hasError"
    }

    override fun openRedirect(url: UrlBuilder) {
        redirects += url.build()
    }

    override fun handleRedirect() {
        redirects += "refresh"
    }
}

/**
 * A created host screen. It is not resumed: Firebase Sessions would report the resume to its
 * service, which Robolectric doesn't bind, and its thread's NullPointerException ends the test VM.
 */
fun hostScreen(): BillingHostActivity = Robolectric.buildActivity(BillingHostActivity::class.java).create().get()

