package host

/**
 * An activity whose no-connection layout has buttons and links.
 */
interface LinkActivity {
    fun handleTopButton()
    fun handleBottomButton()
    fun onRetryLinkClicked()
    fun onTroubleshootingLinkClicked()
}
