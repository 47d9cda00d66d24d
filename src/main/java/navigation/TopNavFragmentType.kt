package navigation

/**
 * Whether a screen shows a top navigation fragment.
 */
enum class TopNavFragmentType {
    NO_TOP_NAV_FRAGMENT,
    TOP_NAV_FRAGMENT,
}
