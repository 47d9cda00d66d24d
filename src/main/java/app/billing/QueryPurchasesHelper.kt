/*
 * Fetches the user's owned subscriptions and one-time purchases from the billing client and passes
 * them, merged, to a PurchaseProcessor. Each query wraps the client's callback in a cancellable
 * coroutine. It uses the params-based call when BillingSupport reports the feature supported and
 * the string-typed call otherwise. queryAndLaunchPurchases runs both queries in turn on the IO
 * dispatcher, logs non-OK codes, merges the lists through PurchaseMerger and processes them.
 * Exceptions are recorded to Crashlytics and logged rather than thrown to the caller.
 */
package app.billing

import android.app.Activity
import android.util.Log
import app.logging.BillingErrorLogger
import app.logging.BillingErrorType
import app.util2.StringUtils
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryPurchasesParams
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.tordevo.android.app.spon.billing.logging.BillingException
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class QueryPurchasesHelper {

    /**
     * Code 0 is BillingResponseCode.OK; any other code is logged under the error type for that
     * query. A null inAppResult is skipped.
     */
    private fun checkQueryResponses(subscriptionsResult: BillingResult, inAppResult: BillingResult?) {
        if (subscriptionsResult.responseCode != 0) {
            BillingErrorLogger.log(BillingErrorType.BILLING_RECOVER_QUERY_SUBSCRIPTIONS_ERROR, subscriptionsResult.responseCode)
        }

        if (inAppResult != null && inAppResult.responseCode != 0) {
            BillingErrorLogger.log(BillingErrorType.BILLING_RECOVER_QUERY_ONE_TIME_PURCHASES_ERROR, inAppResult.responseCode)
        }
    }

    /**
     * Suspends until the listener resumes with the result and the purchase list; cancelling the
     * caller ends the wait.
     */
    private suspend fun queryPurchasesWithParams(billingClient: BillingClient, productType: String): Pair<BillingResult, List<Purchase>> {
        return suspendCancellableCoroutine { continuation ->
            val params = QueryPurchasesParams.newBuilder().setProductType(productType).build()
            billingClient.queryPurchasesAsync(params, PurchasesListener(continuation))
        }
    }

    private suspend fun queryPurchasesByType(billingClient: BillingClient, productType: String): Pair<BillingResult, List<Purchase>> {
        return suspendCancellableCoroutine { continuation ->
            billingClient.queryPurchasesAsync(productType, ProductsListener(continuation))
        }
    }

    /**
     * Example: isSubscriptions true gives "subs" and false gives "inapp", the Play Billing product
     * type strings.
     */
    suspend fun queryPurchasesForType(billingClient: BillingClient, isSubscriptions: Boolean): Pair<BillingResult, List<Purchase>> {
        val featureSupported = BillingSupport.instance.isFeatureSupported(billingClient, true)
        val productType = if (isSubscriptions) "subs" else "inapp"
        return if (featureSupported) {
            queryPurchasesWithParams(billingClient, productType)
        } else {
            queryPurchasesByType(billingClient, productType)
        }
    }

    suspend fun queryAndLaunchPurchases(activity: Activity, billingClient: BillingClient, purchaseProcessor: PurchaseProcessor) {
        try {
            withContext(Dispatchers.IO) {
                // Subscriptions are queried first, then one-time purchases; both lists are merged
                // and processed even when a code is not OK.
                val subscriptionsResult = queryPurchasesForType(billingClient, true)
                val inAppResult = queryPurchasesForType(billingClient, false)

                checkQueryResponses(subscriptionsResult.first, inAppResult.first)

                val mergedPurchases = PurchaseMerger.instance.mergePurchases(subscriptionsResult.second, inAppResult.second)
                purchaseProcessor.processPurchases(activity, billingClient, mergedPurchases)
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(
                BillingException(
                    StringUtils.INSTANCE.trimToMaxLength(
                        "Exception caught in billing coroutine: $e"
                    )
                )
            )
            Log.e("In_App_Purchase_Logging", "Exception caught in QueryPurchasesHelper coroutine: $e")
        }
    }

    /**
     * Resumes only while the continuation is active, so a response arriving after cancellation or
     * completion is ignored.
     */
    class PurchasesListener(private val cont: CancellableContinuation<Pair<BillingResult, List<Purchase>>>) : PurchasesResponseListener {
        override fun onQueryPurchasesResponse(billingResult: BillingResult, list: MutableList<Purchase>) {
            if (cont.isActive) {
                cont.resume(Pair(billingResult, list))
            }
        }
    }

    /**
     * Same behaviour as PurchasesListener; used with the string-typed query.
     */
    class ProductsListener(private val cont: CancellableContinuation<Pair<BillingResult, List<Purchase>>>) : PurchasesResponseListener {
        override fun onQueryPurchasesResponse(billingResult: BillingResult, list: MutableList<Purchase>) {
            if (cont.isActive) {
                cont.resume(Pair(billingResult, list))
            }
        }
    }
}
