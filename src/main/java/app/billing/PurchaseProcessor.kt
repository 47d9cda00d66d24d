package app.billing

import android.app.Activity
import android.util.Log
import app.activities.BarAnimator
import app.activities.SettingsHelper
import app.analytics.PreferenceKeys
import app.navigation.UrlBuilder
import app.util.AudioServiceStarter
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.BillingClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.tordevo.android.app.spon.application.MainApplication

class PurchaseProcessor {

    companion object {

        private const val logTag = "In_App_Purchase_Logging"

    }

    /**
     * Created only when the first error has to be shown.
     */
    private val helper: BillingDialogs by lazy { createHelper() }

    // url to redirect to after purchase success
    var purchaseRedirectTarget: UrlBuilder? = null

    /**
     * url to redirect to after processing a list of purchases
     */
    var refreshRedirectTarget: UrlBuilder? = null

    /**
     * creates the helper that shows billing errors.
     */
    private fun createHelper(): BillingDialogs {
        return BillingDialogs()
    }

    /**
     * perform redirect attempt
     */
    private fun redirectAfterPurchase(activity: Activity, forRefresh: Boolean = false) {
        if (MainApplication.instance.currentActivity != null) {
            val currentActivity = MainApplication.instance.currentActivity!!

            if (!currentActivity.isFinishing) {
                AudioServiceStarter.INSTANCE.startAudioService(currentActivity)
            }
        }

        // select the correct url to redirect to:
        var redirectUrl: UrlBuilder? = if (forRefresh) refreshRedirectTarget else purchaseRedirectTarget

        // reset redirect url after processing:
        refreshRedirectTarget = null
        purchaseRedirectTarget = null

        // validate redirect url:
        if (redirectUrl != null) {

            // redirect now!
            redirect(activity, redirectUrl)
        } else {
            val menmonics = if (forRefresh) "'redirectOnRefreshUrl'" else "'redirectOnPurchaseUrl'"
            Log.e(logTag, "Unable to redirect to $menmonics because the url is null.")
            FirebaseCrashlytics.getInstance().recordException(Error("Unable to redirect to $menmonics because the url is null."))
        }
    }

    /**
     * redirect to the given url.
     */
    private fun redirect(activity: Activity, url: UrlBuilder) {
        // validate current activity:
        val currentActivity = MainApplication.instance.currentActivity
        // If the activity is current or no activity is known, only a SettingsHelper opens the url.
        // Otherwise only a current BarAnimator is notified, without the url.
        if (currentActivity === activity || currentActivity == null) {
            // redirect in current activity
            when (activity) {
                is SettingsHelper -> activity.openRedirect(url)
            }
        } else {
            // notify current activity:
            when (currentActivity) {
                is BarAnimator -> currentActivity.handleRedirect()
            }
        }
    }

    /**
     * Purchases not in the PURCHASED state return silently, without an error dialog.
     */
    suspend fun processPurchase(activity: Activity, authBilling: BillingClient, purchase: Purchase) {
        // verify purchase state:
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            Log.d(logTag, "PurchaseProcessor::processPurchase - found purchase with state != PURCHASED: " + purchase.purchaseState)
            return
        }

        // post purchase to plenigo backend:
        val purchaseInfo = PurchaseInfo.factory.fromPurchase(purchase, BillingSupport.instance.isFeatureSupported(authBilling, true))
        val token = PlenigoApiManager().addPurchase(purchaseInfo)

        // if we got an ID back, store the purchase:
        if (token.isNotEmpty()) {
            // log what we postet:
            Log.d(logTag, "PurchaseProcessor::processPurchase - Purchase successfully added to Plenigo: $token")
            // The token is stored as originalOrderId before registry and cookie store receive the
            // purchase, so both hold it.
            purchaseInfo.originalOrderId = token

            PurchaseRegistry.INSTANCE.addPurchase(purchaseInfo)
            PurchaseCookieStore.INSTANCE.addPurchase(purchaseInfo)
            PurchaseCookieStore.INSTANCE.syncCookie()

            // reset the stored value:
            val dataStoreManager = MainApplication.instance.dataStoreManager
            // The stored purchase value is reset to 0 only after a successful post.
            dataStoreManager.putLong(PreferenceKeys.purchaseKey(), 0L, activity)

            redirectAfterPurchase(activity)
        } else {
            // else, always show error
            helper.showError(activity, 6)
            Log.e(logTag, "PurchaseProcessor::processPurchase - Adding purchase to Plenigo failed!")
        }
    }

    /**
     * Purchases are posted one by one. Failed ones are only logged and left out of the stored
     * list.
     */
    suspend fun processPurchases(activity: Activity, authBilling: BillingClient, purchases: ArrayList<Purchase>) {
        val accountPurchases = ArrayList<PurchaseInfo>()

        for (purchase in purchases) {
            // filter "PURCHASED" purchases: (= ignore pending / canceled /...)
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                Log.d(logTag, "PurchaseProcessor::processPurchases - found purchased purchase: $purchase")

                val purchaseInfo = PurchaseInfo.factory.fromPurchase(purchase, BillingSupport.instance.isFeatureSupported(authBilling, true))

                // add to plenigo account
                val token = PlenigoApiManager().addPurchase(purchaseInfo)

                // if we got an ID back, store the purchase:
                if (token.isNotEmpty()) {
                    // log what we postet:
                    Log.d(logTag, "PurchaseProcessor::processPurchases - Purchase successfully added to Plenigo: $token")
                    purchaseInfo.originalOrderId = token

                    accountPurchases.add(purchaseInfo)
                } else {
                    Log.e(logTag, "PurchaseProcessor::processPurchases - Adding purchase to Plenigo failed!")
                }
            } else {
                Log.d(logTag, "PurchaseProcessor::processPurchases - found purchase with state != PURCHASED: " + purchase.purchaseState)
            }
        }

        // show error when no purchase could be added to user's account:
        if (accountPurchases.isEmpty() && purchases.isNotEmpty()) {
            helper.showError(activity, 6)
        } else {
            // After partial success, only the purchases that got a token are stored.
            PurchaseRegistry.INSTANCE.setPurchases(accountPurchases)
            PurchaseCookieStore.INSTANCE.replacePurchases(accountPurchases)
            PurchaseCookieStore.INSTANCE.syncCookie()

            // reset the stored value:
            val dataStoreManager = MainApplication.instance.dataStoreManager
            dataStoreManager.putLong(PreferenceKeys.purchaseKey(), 0L, activity)

            redirectAfterPurchase(activity, true)
        }
    }

}
