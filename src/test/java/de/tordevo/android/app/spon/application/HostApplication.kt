package de.tordevo.android.app.spon.application

import android.content.ComponentName
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import com.google.firebase.FirebaseApp
import org.robolectric.Shadows.shadowOf

/**
 * MainApplication as the device starts it: the device runs the manifest's FirebaseInitProvider
 * before Application.onCreate, Robolectric only after it, so this does the provider's part first.
 */
open class HostApplication : MainApplication() {
    override fun onCreate() {
        // Firebase Sessions binds its service (not in the manifest) on the first activity and sends it
        // each activity's lifecycle; without a binder its thread fails and Crashlytics ends the process.
        val sessions = ComponentName(this, "com.google.firebase.sessions.SessionLifecycleService")
        shadowOf(this).setComponentNameAndServiceForBindService(sessions, Messenger(Handler(Looper.getMainLooper())).binder)
        FirebaseApp.initializeApp(this)
        super.onCreate()
    }
}
