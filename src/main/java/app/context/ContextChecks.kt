/*
 * Reads and writes the audio player's values in one private SharedPreferences file, always through
 * the application context, and also offers a device-lock check. Writes use apply, so they return
 * before the value reaches disk.
 */
package app.context

import android.app.KeyguardManager
import android.content.Context
import android.content.SharedPreferences
import app.audio.PlaybackSpeed

/**
 * The audio player's stored settings: the playback speed, the positions of audios without a
 * playlist id (keyed by URL) and the car's recently played entries.
 */
object ContextChecks {
    private const val PREFS = "audio_player_preferences"
    private const val SPEED_KEY = "playback_speed"
    private const val POSITION_PREFIX = "position_"
    private const val RECENT_KEY = "recently_played_audios"

    private fun prefsOf(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The speed is stored as its ordinal. A missing entry reads as DEFAULT, and an index out of
     * range also falls back to DEFAULT through fromValue.
     */
    fun loadPlaybackSpeed(context: Context): PlaybackSpeed =
        PlaybackSpeed.fromValue(prefsOf(context).getInt(SPEED_KEY, PlaybackSpeed.DEFAULT.ordinal))

    fun savePlaybackSpeed(speed: PlaybackSpeed, context: Context) {
        prefsOf(context).edit().putInt(SPEED_KEY, speed.ordinal).apply()
    }

    fun savePosition(url: String?, seconds: Int, context: Context) {
        // Each URL gets its own entry, named by the prefix followed by the URL.
        prefsOf(context).edit().putInt(POSITION_PREFIX + url, seconds).apply()
    }

    fun loadPosition(url: String?, context: Context): Int? {
        val prefs = prefsOf(context)
        // contains is checked first so that an unsaved position gives null instead of 0, which
        // lets the caller tell it apart from a saved start.
        return if (prefs.contains(POSITION_PREFIX + url)) prefs.getInt(POSITION_PREFIX + url, 0) else null
    }

    @JvmField
    val checker = Checker()

    @JvmField
    val prefs = RecentPrefs()

    class Checker {
        /** Whether the device is secured with a PIN, pattern or password. */
        fun isSecure(context: Context): Boolean =
            (context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure
    }

    class RecentPrefs {
        fun putStringSet(values: Set<String>, context: Context) {
            prefsOf(context).edit().putStringSet(RECENT_KEY, values).apply()
        }

        fun getStringSet(context: Context): Set<String>? = prefsOf(context).getStringSet(RECENT_KEY, null)
    }
}
