package de.tordevo.android.app.spon.application

import com.google.firebase.FirebaseApp

/**
 * MainApplication as the device starts it: the device runs the manifest's FirebaseInitProvider
 * before Application.onCreate, Robolectric only after it, so this does the provider's part first.
 */
open class HostApplication : MainApplication() {
    override fun onCreate() {
        FirebaseApp.initializeApp(this)
        super.onCreate()
    }
}
