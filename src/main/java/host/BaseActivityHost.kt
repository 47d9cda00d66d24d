package host

/**
 * The main screen's own actions besides those of its web views, bars and player: find-in-page
 * results, the page shown, the font-size and display dialogs, the offline library, the bars and
 * banner set up anew.
 */
interface BaseActivityHost {
    fun applySearchResult(searchResult: String)
    fun onSearchBarClosed()
    fun getCurrentUrl(): String?
    fun openFontSizeDialog()
    fun openDisplaySettings()
    fun onOfflineLibraryClicked()
    fun onNavigationReset()
    fun onWebViewReset()
    fun resetBannerAnimation()
}
