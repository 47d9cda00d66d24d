package r5

/**
 * A screen that can name the content URL to fall back to.
 */
interface ContentUrlExposer {
    fun getFallbackContentUrl(): String?
}
