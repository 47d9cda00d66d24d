/*
 * Each public method builds one message from the error type's message, plus the code and, where
 * given, the product, base plan and offer ids. It hands that message to record, which writes it to
 * the Android log under one fixed tag and then records it in Crashlytics. The alias names only
 * forward to log or logWithId, so they produce the same messages.
 */
package app.logging

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.tordevo.android.app.spon.billing.logging.BillingException

/**
 * Reports billing failures to Crashlytics as non-fatal BillingExceptions, under each name the
 * billing classes call it by.
 */
object BillingErrorLogger {

    fun log(type: BillingErrorType, code: Int) = record("${type.message} code=$code")

    fun logWithId(type: BillingErrorType, code: Int, productId: String?) = record("${type.message} code=$code id=$productId")

    fun reportError(type: BillingErrorType, code: Int) = log(type, code)

    fun reportProductError(type: BillingErrorType, code: Int, productId: String?) = logWithId(type, code, productId)

    /**
     * This is the only message without a code, and a null id prints as "null".
     */
    fun reportOfferError(type: BillingErrorType, productId: String?, basePlanId: String?, offerId: String?) =
        record("${type.message} id=$productId basePlanId=$basePlanId offerId=$offerId")

    fun logError(type: BillingErrorType, code: Int, productIds: String?) = logWithId(type, code, productIds)

    fun sendBillingError(type: BillingErrorType, code: Int) = log(type, code)

    private fun record(message: String) {
        Log.e("In_App_Purchase_Logging", message)
        FirebaseCrashlytics.getInstance().recordException(BillingException(message))
    }
}
