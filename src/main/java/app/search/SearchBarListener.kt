package app.search

/**
 * What the toolbar's find-in-page bar reports to its owner.
 */
interface SearchBarListener {
    fun onSearchQueryChanged(query: String)
    fun onFindNextMatch()
    fun onFindPreviousMatch()
    fun onClearMatches()
    fun onSearchVisibilityChanged(isVisible: Boolean)
}
