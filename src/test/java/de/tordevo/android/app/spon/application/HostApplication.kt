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
 * Firebase Sessions binds its SessionLifecycleService, which the device runs from the library's
 * manifest; here a bound service answers with a messenger that takes its lifecycle messages
 * (Robolectric's default null binder makes the client throw on a Firebase thread, and
 * Crashlytics' handler then ends the test JVM).
 */
open class HostApplication : MainApplication() {
    override fun onCreate() {
        shadowOf(this).setComponentNameAndServiceForBindService(
            ComponentName(this, "com.google.firebase.sessions.SessionLifecycleService"),
            Messenger(Handler(Looper.getMainLooper())).binder
        )
        FirebaseApp.initializeApp(this)
        super.onCreate()
    }
}
