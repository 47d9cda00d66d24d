package app.util2

import android.app.PendingIntent
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.pm.PackageInfoCompat
import app.session.PushPreferences
import de.tordevo.android.app.spon.application.MainApplication

/**
 * Facts about the app and the device it runs on.
 */
object AppInfo {
    @JvmStatic
    fun isDebuggable(context: Context): Boolean = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    fun isDebugBuild(): Boolean = isDebuggable(MainApplication.instance)

    @JvmStatic
    fun isTabletLayout(): Boolean =
        MainApplication.instance.resources.configuration.smallestScreenWidthDp >= 600

    /** Night mode following the battery saver is for platforms before Android 10. */
    @JvmStatic
    fun supportsAutoNightMode(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    fun isLegacyPlatform(): Boolean = supportsAutoNightMode()

    fun isAndroid(sdk: Int): Boolean = Build.VERSION.SDK_INT >= sdk

    fun isOreoOrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    fun isQOrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    fun isAndroid11OrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    @JvmStatic
    fun supportsWindowMetrics(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    @JvmStatic
    fun isClipToOutlineSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    @JvmStatic
    fun showsBoxedImages(): Boolean = !isClipToOutlineSupported()

    /** A notification carries its own sound and vibration only before notification channels (Android 8). */
    fun isSoundSupported(): Boolean = !usesNotificationChannels()

    fun usesNotificationChannels(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    /** With channels, the system's settings of the app turn its notifications' sound and vibration on and off. */
    fun usesSystemNotificationSettings(): Boolean = usesNotificationChannels()

    fun canCheckNotificationsEnabled(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

    /** No warning about disabled notifications is needed while the system shows the app's notifications. */
    fun canSkipNotificationWarning(): Boolean =
        NotificationManagerCompat.from(MainApplication.instance).areNotificationsEnabled()

    /** Whether the device is subscribed to any push topic. */
    fun isPushEnabled(): Boolean = PushPreferences.isC2dmEnabled()

    @JvmStatic
    fun pendingIntentFlags(flags: Int): Int = flags or PendingIntent.FLAG_IMMUTABLE

    @JvmStatic
    fun mutablePendingIntentFlags(flags: Int): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags or PendingIntent.FLAG_MUTABLE else flags

    fun getVersionCode(context: Context): Int =
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toInt()

    private var cachedVersionCode = 0

    /** The installed version code, read once and kept until [resetVersionCode] reads it again. */
    fun versionCode(context: Context): Int {
        if (cachedVersionCode == 0) cachedVersionCode = getVersionCode(context)
        return cachedVersionCode
    }

    fun resetVersionCode(context: Context) {
        cachedVersionCode = getVersionCode(context)
    }

    fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /** The User-Agent of the app's own downloads: the system's agent, the package and its version. */
    fun getUserAgent(context: Context): String =
        (System.getProperty("http.agent") ?: "Android") + " " + context.packageName + "/" + getVersionName(context)

    /** Whether a foreground service can be given its type (Android 10 on). */
    fun supportsForegroundServiceType(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /** TextView.getTextCursorDrawable exists from Android 10 (API 29). */
    @JvmStatic
    fun supportsTextCursorDrawable(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /** The version values are read from the package manager on each call: nothing to prepare. */
    @JvmStatic
    fun initialize(context: Context) = Unit

    /**
     * The advertising id comes from Play services (play-services-ads-identifier), which Maven
     * Central doesn't serve: no id is known, as with ad tracking limited.
     */
    @JvmStatic
    fun advertisingId(context: Context): String = ""
}
