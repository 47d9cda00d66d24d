package app.poster

/** A file-safe id for a poster URL: its last path segment without query, made of safe characters. */
object PosterUrlProcessor {
    fun toPosterId(url: String): String {
        val name = url.substringBefore('?').substringBefore('#').trimEnd('/').substringAfterLast('/')
        val base = name.substringBeforeLast('.').ifEmpty { name }
        val safe = base.replace(Regex("[^A-Za-z0-9_-]"), "_")
        // two URLs with the same file name on different paths stay apart
        return safe + "_" + Integer.toHexString(url.hashCode())
    }
}
