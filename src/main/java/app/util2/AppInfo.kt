package app.util2

import android.app.PendingIntent
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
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

    fun isAndroid11OrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    @JvmStatic
    fun supportsWindowMetrics(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    @JvmStatic
    fun isClipToOutlineSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    @JvmStatic
    fun showsBoxedImages(): Boolean = !isClipToOutlineSupported()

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
}
