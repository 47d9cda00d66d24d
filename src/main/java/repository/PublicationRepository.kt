package repository

import cache.PublicationCache

/**
 * Looks a publication up in the cache, adding an empty entry for an id not seen before.
 */
object PublicationRepository {
    fun find(cache: PublicationCache, id: Long): PublicationCache = cache.entries.getOrPut(id) { PublicationCache() }
}
