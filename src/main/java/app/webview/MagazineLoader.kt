package app.webview

/**
 * A host that loads magazine pages; it declares nothing of its own.
 */
interface MagazineLoader
