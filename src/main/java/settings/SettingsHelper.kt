package settings

/**
 * The state of the app-rating prompt, stored by name under SettingsKeyRegistry.ratingState.
 */
enum class SettingsHelper {
    UNINITIALIZED,
    SHOW_FIRST_TIME,
    SHOW_LATER,
    SHOW_NEVER
}
