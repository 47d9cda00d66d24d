package navigation

/**
 * Whether a screen shows a bottom navigation fragment.
 */
enum class BottomNavFragmentType {
    NO_BOTTOM_NAV_FRAGMENT,
    BOTTOM_NAV_FRAGMENT,
}
