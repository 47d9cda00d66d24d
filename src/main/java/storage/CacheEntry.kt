package storage

import android.os.SystemClock

/** Items kept for [ttlMillis] from now. */
class CacheEntry<T>(val items: T, private val ttlMillis: Long) {
    private val createdAt = SystemClock.elapsedRealtime()

    val isStale: Boolean get() = SystemClock.elapsedRealtime() - createdAt > ttlMillis
}
