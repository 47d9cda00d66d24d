package platform

import android.app.PendingIntent
import android.os.Build

object PlatformCompat {
    /** [flags] plus FLAG_IMMUTABLE, which Android 12 and later require. */
    fun pendingIntentFlags(flags: Int): Int = flags or PendingIntent.FLAG_IMMUTABLE

    /** Whether a service may be promoted to the foreground (Android 8 and later). */
    fun canUseForeground(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    /** Whether the foreground start must name its service type (Android 10 and later). */
    fun requiresLegacyForeground(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
