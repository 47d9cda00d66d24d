package de.tordevo.android.app.spon

import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLooper

/**
 * Runs the main looper until [done] holds, while the app's background threads (database, network,
 * workers) finish; fails after [timeoutMillis], naming [state] if given.
 */
fun awaitMain(state: () -> Any? = { null }, timeoutMillis: Long = 10000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!done()) {
        assertTrue("timed out" + (state()?.let { ": $it" } ?: ""), System.currentTimeMillis() < end)
        Thread.sleep(10)
        ShadowLooper.idleMainLooper()
    }
}
