package identity

/** A screen with an id of its own that stays the same across recreation. */
interface Identifiable {
    fun getUniqueId(): String
}
