package content

/** The page's content requests: downloads, PDFs, the end of the web onboarding. */
interface ContentHost {
    fun startDownloadUrls(urls: Pair<*, *>)
    fun openPdf(pdfUrl: String)
    fun finishOnboarding(deepLinkUrl: String?, savePendingInfo: Boolean)
}
