package de.tordevo.android.app.spon.billing.logging

/** A billing failure, recorded as a non-fatal event. */
class BillingException(message: String) : Exception(message)
