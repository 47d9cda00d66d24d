package activity

/** A screen that lists the stored publications and reloads them when they change. */
interface OfferRequest {
    fun onPublicationsChanged()
}
