/*
 * Keeps the app's purchase record in step with the Play Billing store for one activity.
 * startConnection connects the client and, once setup succeeds, an IO coroutine queries
 * subscription and one-time purchases, merges them, registers each purchased one with the backend,
 * and publishes the accepted set to the registry and cookie store. Accepted purchases the store
 * has not yet acknowledged are then acknowledged, with results arriving in
 * onAcknowledgePurchaseResponse. The connected flag, set by setup and cleared on disconnect or
 * dispose, gates acknowledgement, and dispose ends the connection and cancels the coroutine scope.
 */
package app.billing

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.InAppMessageParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.tordevo.android.app.spon.billing.logging.BillingException
import app.logging.BillingErrorLogger
import app.logging.BillingErrorType
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.util2.StringUtils

/**
 * Serves as the client's listener for both purchase updates and acknowledgements. After dispose
 * the scope is cancelled, so coroutines launched by a later setup would be cancelled at once.
 */
class BillingUpdateHandler(private var activity: Activity) : PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {
    /**
     * True only between a successful setup and a disconnect or dispose; acknowledgePurchases reads
     * it before each acknowledgement.
     */
    private var connected = false
    /**
     * Work starts on the main dispatcher and switches to IO for the store and backend calls in
     * syncPurchases.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    private val repository by lazy { QueryPurchasesHelper() }

    /**
     * The listener is this, whose update callback ignores everything, so purchase state here comes
     * only from the explicit queries in syncPurchases.
     */
    private var billingClient = BillingClient
        .newBuilder(activity)
        .enablePendingPurchases(PendingPurchasesParams
            .newBuilder()
            .enableOneTimeProducts()
            .build())
        .setListener(this)
        .build()

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        //Updates from onPurchasesUpdated are not used.
    }

    /**
     * Each failing query is reported on its own with its response code. Reporting does not stop
     * the sync, which still merges whatever lists the queries returned.
     */
    private fun reportQueryErrors(subsResult: BillingResult, oneTimeResult: BillingResult) {
        if(subsResult.responseCode != BillingResponseCode.OK){
            BillingErrorLogger.sendBillingError(
                BillingErrorType.BILLING_UPDATE_QUERY_SUBSCRIPTIONS_ERROR, subsResult.responseCode)
        }
        if(oneTimeResult.responseCode != BillingResponseCode.OK){
            BillingErrorLogger.sendBillingError(
                BillingErrorType.BILLING_UPDATE_QUERY_ONE_TIME_PURCHASES_ERROR, oneTimeResult.responseCode)
        }
    }

    /**
     * The flag is cleared before the connection ends, so an acknowledgement loop still running
     * logs a connection error instead of calling the ended client.
     */
    fun dispose() {
        Log.d("In_App_Purchase_Logging", "dispose BillingUpdateHandler")
        connected = false
        billingClient.endConnection()
        scope.cancel()
    }

    /**
     * restoreOnly only adds the transactional in-app messages; the purchase sync runs on every
     * successful setup.
     */
    fun startConnection(restoreOnly: Boolean) {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Log.d("In_App_Purchase_Logging", "BillingUpdateHandler::onBillingSetupFinished: ${billingResult.responseCode}")
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    connected = true
                    // Any exception from the sync is caught, trimmed into a BillingException and
                    // recorded, so a failed sync does not crash the app.
                    scope.launch {
                        try {
                            withContext(Dispatchers.IO) {
                                syncPurchases()
                            }
                        }
                        catch (e: Exception){
                            FirebaseCrashlytics.getInstance().recordException(BillingException(StringUtils.INSTANCE.trimToMaxLength("Exception caught in billing update coroutine: $e")))
                            Log.e("In_App_Purchase_Logging", "Exception caught in BillingUpdateHandler coroutine: $e")
                        }
                    }
                    // Runs right after launch returns, without waiting for the sync to finish.
                    if (restoreOnly) {
                        queryPurchases()
                    }
                } else {
                    // Reported with code 0 rather than the setup result's code; connected stays
                    // false.
                    BillingErrorLogger.sendBillingError(
                        BillingErrorType.BILLING_UPDATE_CONNECTION_ERROR, 0)
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.d("In_App_Purchase_Logging", "BillingUpdateHandler::onBillingServiceDisconnected")
                // No reconnect is attempted here; a new startConnection call is needed.
                connected = false
            }
        })
    }

    /**
     * Subscriptions (true) are queried first, then one-time purchases (false); each call yields a
     * result and a purchase list.
     */
    private suspend fun syncPurchases() {
        val (purchaseResultSubs, subsPurchases) = repository.queryPurchasesForType(
            billingClient,
            true
        )
        val (purchaseResultOneTime, oneTimePurchases) = repository.queryPurchasesForType(
            billingClient,
            false
        )

        reportQueryErrors(purchaseResultSubs, purchaseResultOneTime)
        val allPurchases = PurchaseMerger.instance.mergePurchases(subsPurchases, oneTimePurchases)

        handlePurchases(allPurchases)
    }

    private fun queryPurchases() {
        val inAppMessageParams = InAppMessageParams.newBuilder()
            .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
            .build()

        billingClient.showInAppMessages(activity, inAppMessageParams) { }
    }

    /**
     * Only PURCHASED entries that the backend accepts with a non-empty token are kept. For
     * example, one pending, one acknowledged and one unacknowledged purchase, with both purchased
     * ones accepted, publish two and acknowledge one.
     */
    private suspend fun handlePurchases(subscriptionPurchases: ArrayList<Purchase>) {
        val purchases = ArrayList<PurchaseInfo>()
        val unacknowledgedPurchases = ArrayList<PurchaseInfo>()
        for (purchase in subscriptionPurchases) {
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    Log.d("In_App_Purchase_Logging", "BillingUpdateHandler::handlePurchase - found purchased purchase: $purchase")
                    val purchaseInfo = PurchaseInfo.factory.fromPurchase(purchase, BillingSupport.instance.isFeatureSupported(billingClient, true))
                    val purchaseToken = PlenigoApiManager().addPurchase(purchaseInfo)
                    // A rejected purchase is left out of the lists handed on below, which are
                    // built from this run alone.
                    if(!StringUtils.isNullOrEmpty(purchaseToken)){
                        Log.d("In_App_Purchase_Logging", "BillingUpdateHandler::handlePurchase - Purchase successfully added to Plenigo: $purchaseToken")
                        // The backend's token goes into originalOrderId, separate from the store
                        // token used for acknowledgement.
                        purchaseInfo.originalOrderId = purchaseToken
                        purchases.add(purchaseInfo)
                        if(!purchase.isAcknowledged) {
                            unacknowledgedPurchases.add(purchaseInfo)
                        }
                    }
                    else{
                        Log.e("In_App_Purchase_Logging", "BillingUpdateHandler::handlePurchase - Adding purchase to Plenigo failed!")
                        continue
                    }
                }
                else -> {
                    Log.d("In_App_Purchase_Logging", "BillingUpdateHandler::handlePurchase - found purchase with state != PURCHASED: ${purchase.purchaseState}")
                    continue
                }
            }
        }
        // Publishing comes before acknowledgement, so an acknowledgement failure does not change
        // what is published.
        PurchaseRegistry.INSTANCE.setPurchases(purchases)
        PurchaseCookieStore.INSTANCE.replacePurchases(purchases)
        PurchaseCookieStore.INSTANCE.syncCookie()

        acknowledgePurchases(unacknowledgedPurchases)
    }

    private fun acknowledgePurchases(unacknowledgedPurchases: ArrayList<PurchaseInfo>) {
        for (purchase in unacknowledgedPurchases) {
            // Checked for each purchase, so a disconnect partway through logs an error for every
            // remaining one.
            if(connected) {
                // The store's token, copied from the purchase by fromPurchase; the backend's token
                // is kept apart in originalOrderId.
                val acknowledgePurchaseParams = AcknowledgePurchaseParams
                    .newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken()!!)
                    .build()

                // The result arrives later in onAcknowledgePurchaseResponse, with nothing tying it
                // to this particular purchase.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, this)
            }
            else{
                BillingErrorLogger.sendBillingError(
                    BillingErrorType.BILLING_UPDATE_CONNECTION_ERROR, 0)
                Log.e("In_App_Purchase_Logging", "A purchased purchase couldn't be acknowledged, due to billing connection loss.")
            }
        }
    }

    override fun onAcknowledgePurchaseResponse(acknowledgeResult: BillingResult) {
        Log.d("In_App_Purchase_Logging", "acknowledgePurchase result: ${acknowledgeResult.responseCode} | ${acknowledgeResult.debugMessage}")

        // Results other than OK are reported with their code; OK results are only logged.
        if(acknowledgeResult.responseCode != BillingResponseCode.OK) {
            BillingErrorLogger.sendBillingError(
                BillingErrorType.BILLING_UPDATE_ACKNOWLEDGE_ERROR, acknowledgeResult.responseCode)
            Log.e("In_App_Purchase_Logging", "A purchased purchase couldn't be acknowledged: ${acknowledgeResult.responseCode} , ${acknowledgeResult.debugMessage}")
        }

    }
}
