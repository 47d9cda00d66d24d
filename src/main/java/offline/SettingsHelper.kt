package offline

/** Settings of the offline library. */
object SettingsHelper {
    /** How many issues are kept when outdated issues are deleted; older ones go. */
    const val maxIssueCount = 5
}
