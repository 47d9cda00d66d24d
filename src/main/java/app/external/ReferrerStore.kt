package app.external

/**
 * The page the user came from when the customer-management pages close, kept for the next load.
 */
object ReferrerStore {
    var referrer: String = ""
        private set

    fun storeReferrer(url: String) {
        referrer = url
    }
}
