package app.util2

/**
 * Names the legacy SharedPreferences file that the DataStore migrates from: the package name
 * plus this suffix, the default SharedPreferences of the app.
 */
object PrefKeys {
    fun prefix(): String = "_preferences"
}
