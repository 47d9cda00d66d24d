package playback

/** Called by the cover loader when the device is secured. */
interface SecurityWrapper {
    fun onEvent()
}
