package app.auto

/** Told once the items' artwork URIs are in place. */
interface ImagesListener {
    fun onImagesProvided()
}
