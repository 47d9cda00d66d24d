package app.util2

/**
 * Base of the static SharedPreferences accessors: the push file's name postfix and the keys that
 * PushPreferences shares with its callers.
 */
abstract class BasePreferences {
    companion object {
        fun getPrefsNamePostfix(): String = "_push_preferences"

        fun getPrimaryValueKey(): String = "primary_value"

        fun getPrefFlagKey(): String = "pref_flag_enabled"
    }
}
