package cache

/**
 * The application's cache of offline publications, keyed by id.
 */
class PublicationCache {
    val entries: MutableMap<Long, PublicationCache> = HashMap()
}
