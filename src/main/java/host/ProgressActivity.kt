package host

/**
 * An activity that retries a failed load from its no-connection layout.
 */
interface ProgressActivity {
    fun prepareRetry()
    fun retry()
    fun onNoConnectionShown()
}
