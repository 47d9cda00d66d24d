/*
 * Decides whether a connecting package and uid may use the browser: this app or the system by uid,
 * or a package name from a fixed set.
 */
package app.auto

import android.content.Context
import android.os.Process

/** Which browser clients may connect: this app, the system and the car apps. */
class CallerValidator(context: Context) {
    private val ownPackage = context.packageName

    fun isKnownCaller(packageName: String, uid: Int): Boolean {
        // Either the uid or the package name matching this app is enough.
        if (uid == Process.myUid() || packageName == ownPackage) return true
        if (uid == Process.SYSTEM_UID) return true
        return packageName in CAR_PACKAGES
    }

    companion object {
        private val CAR_PACKAGES = setOf(
            "com.google.android.projection.gearhead",
            "com.google.android.carassistant",
            "com.google.android.autosimulator",
            "com.android.car.media",
        )
    }
}
