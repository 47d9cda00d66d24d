package navigation

/**
 * The actions the toolbar and tab fragments send to the activity under "nav_fragment_result".
 */
enum class MainAction {
    TAP_TOOL_BAR_ACTION,
    SELECT_BOTTOM_NAVIGATION_ITEM,
    HANDLE_BOTTOM_UI_HEIGHT_PX,
    SEARCH_BAR_ACTION_FIND_MATCHES,
    SEARCH_BAR_ACTION_FIND_NEXT_MATCH,
    SEARCH_BAR_ACTION_FIND_PREVIOUS_MATCH,
    SEARCH_BAR_ACTION_CLEAR_MATCHES
}
