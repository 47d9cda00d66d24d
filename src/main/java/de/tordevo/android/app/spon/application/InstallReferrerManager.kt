/*
 * Fetches the install referrer string once per install and keeps it in the app's data store and in
 * a companion field, so that encodeInstallReferrer can later return it as a URL-encoded
 * "appInstallReferrer=" query parameter. startConnection first checks a stored "accessed" flag. If
 * the flag is unset, it opens an InstallReferrerClient whose callback either stores the referrer
 * or counts a failed attempt. encodeInstallReferrer uses the in-memory copy, falls back to the
 * stored one, and then clears both, so each value is returned at most once. The flag, the attempt
 * counter and the referrer key are the state shared across app starts.
 */
package de.tordevo.android.app.spon.application

import android.content.Context
import android.os.RemoteException
import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.analytics.PreferenceKeys
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class InstallReferrerManager {
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * Assigned inside startConnection before the connection starts, and used by both callbacks to
     * read the referrer and end the connection; each call to startConnection replaces it.
     */
    private lateinit var referrerClient: InstallReferrerClient

    /**
     * Reads the install referrer once and stores it. Failed attempts are counted;
     * after 10 of them the referrer is no longer requested.
     */
    fun startConnection(context: Context) {
        // Returns at once; the outcome is written to the data store later from the listener
        // callback.
        scope.launch {
            // The flag becomes true after a successful read or once the attempts are used up, so
            // later starts return here without contacting the service.
            if (MainApplication.instance.dataStoreManager.getBoolean(PreferenceKeys.referrerAccessedKey(), false, MainApplication.instance)) {
                Log.d("InstallReferrer", "InstallReferrer info already accessed once")
                return@launch
            }
            try {
                withContext(Dispatchers.IO) {
                    // The counter is read once before connecting, and the callback works from this
                    // snapshot: if 3 is read here, a failing response writes 4.
                    val connectionAttempts = MainApplication.instance.dataStoreManager.getInt(PreferenceKeys.referrerAttemptsKey(), 0, MainApplication.instance)
                    referrerClient = InstallReferrerClient.newBuilder(context).build()
                    referrerClient.startConnection(object : InstallReferrerStateListener {
                        override fun onInstallReferrerSetupFinished(responseCode: Int) {
                            // Only OK, SERVICE_UNAVAILABLE and FEATURE_NOT_SUPPORTED are handled.
                            // Any other code changes neither the counter nor the flag, so the next
                            // start tries again without using up an attempt.
                            when (responseCode) {
                                InstallReferrerClient.InstallReferrerResponse.OK -> try {
                                    Log.d("InstallReferrer", "connection to InstallReferrer service established")
                                    // This read goes to the referrer service and can throw
                                    // RemoteException, which the catch below counts as a failed
                                    // attempt.
                                    val referrer = referrerClient.installReferrer.installReferrer
                                    // A null referrer is stored as an empty string, which
                                    // encodeInstallReferrer treats as having no referrer.
                                    MainApplication.instance.dataStoreManager.putString(PreferenceKeys.installReferrerKey(), referrer ?: "", MainApplication.instance.applicationContext)
                                    // Sets the companion field, so encodeInstallReferrer can
                                    // return the value without reading the data store.
                                    installReferrer = referrer
                                    MainApplication.instance.dataStoreManager.putBoolean(PreferenceKeys.referrerAccessedKey(), true, MainApplication.instance.applicationContext)
                                } catch (rex: RemoteException) {
                                    // Counter values 0 through 9 are incremented. A failing run
                                    // that reads 10 sets the flag instead, so the referrer stops
                                    // being requested on the eleventh failing run.
                                    if (connectionAttempts < 10) {
                                        Log.e("InstallReferrer", "RemoteException encountered in InstallReferrerClient callback; postponing referrer setting. $rex")
                                        MainApplication.instance.dataStoreManager.putInt(PreferenceKeys.referrerAttemptsKey(), connectionAttempts + 1, MainApplication.instance.applicationContext)
                                    } else {
                                        Log.e("InstallReferrer", "RemoteException encountered repeatedly in InstallReferrerClient callback; forgoing referrer setting. $rex")
                                        FirebaseCrashlytics.getInstance().recordException(Throwable("RemoteException encountered repeatedly in InstallReferrerClient callback; forgoing referrer setting."))
                                        MainApplication.instance.dataStoreManager.putBoolean(PreferenceKeys.referrerAccessedKey(), true, MainApplication.instance.applicationContext)
                                    }
                                }

                                // Uses the same counting as the RemoteException branch: retried on
                                // later starts until the counter reaches 10.
                                InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> if (connectionAttempts < 10) {
                                    Log.e("InstallReferrer", "InstallReferrer service not supported; postponing referrer setting.")
                                    MainApplication.instance.dataStoreManager.putInt(PreferenceKeys.referrerAttemptsKey(), connectionAttempts + 1, MainApplication.instance.applicationContext)
                                } else {
                                    Log.e("InstallReferrer", "InstallReferrer service repeatedly not supported; forgoing referrer setting.")
                                    FirebaseCrashlytics.getInstance().recordException(Throwable("InstallReferrer service repeatedly not supported; forgoing referrer setting."))
                                    MainApplication.instance.dataStoreManager.putBoolean(PreferenceKeys.referrerAccessedKey(), true, MainApplication.instance.applicationContext)
                                }

                                InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> if (connectionAttempts < 10) {
                                    Log.e("InstallReferrer", "InstallReferrer service unavailable; postponing referrer setting.")
                                    MainApplication.instance.dataStoreManager.putInt(PreferenceKeys.referrerAttemptsKey(), connectionAttempts + 1, MainApplication.instance.applicationContext)
                                } else {
                                    Log.e("InstallReferrer", "InstallReferrer service repeatedly unavailable; forgoing referrer setting.")
                                    FirebaseCrashlytics.getInstance().recordException(Throwable("InstallReferrer service repeatedly unavailable; forgoing referrer setting."))
                                    MainApplication.instance.dataStoreManager.putBoolean(PreferenceKeys.referrerAccessedKey(), true, MainApplication.instance.applicationContext)
                                }
                            }

                            // Runs after every response code, including the ones the when does not
                            // handle.
                            try {
                                // end the connection to the referrer service
                                referrerClient.endConnection()
                            } catch (rex: RemoteException) {
                                Log.e("InstallReferrer", "RemoteException encountered in InstallReferrerClient callback; Unable to end connection. $rex")
                            }
                        }

                        // A disconnect only closes the client and changes neither the counter nor
                        // the flag, so the next start tries again.
                        override fun onInstallReferrerServiceDisconnected() {
                            try {
                                // end the connection to the referrer service
                                referrerClient.endConnection()
                            } catch (rex: RemoteException) {
                                Log.e("InstallReferrer", "RemoteException encountered in InstallReferrerClient disconnect callback; Unable to end connection. $rex")
                            }
                        }
                    })
                }
            } catch (ex: Exception) {
                // Failures while building or starting the client end up here without changing the
                // counter or the flag.
                Log.e("InstallReferrer", "exception using InstallReferrer: $ex")
            }
        }
    }

    companion object {
        /**
         * This is the in-memory copy that encodeInstallReferrer hands out. It starts empty and is
         * filled from the stored referrer when empty, so a referrer stored earlier is still handed out.
         */
        private var installReferrer: String? = ""

        suspend fun encodeInstallReferrer(): String? {
            // The field is null or empty after a process restart or after a value was already
            // returned, so it is reloaded from the data store.
            if (installReferrer.isNullOrEmpty()) {
                installReferrer = MainApplication.instance.dataStoreManager.getString(PreferenceKeys.installReferrerKey(), "", MainApplication.instance)
            }
            // Returns null when neither memory nor the data store holds a referrer.
            if (installReferrer.isNullOrEmpty()) {
                return null
            }
            val referrer = installReferrer

            // The referrer is handed out only once.
            installReferrer = ""
            // The stored copy is cleared before encoding, so if encoding throws, null is returned
            // and the value is not returned again.
            MainApplication.instance.dataStoreManager.putString(PreferenceKeys.installReferrerKey(), installReferrer ?: "", MainApplication.instance)
            try {
                // URLEncoder form-encodes the value, so a referrer like
                // "utm_source=x&utm_medium=y" becomes "utm_source%3Dx%26utm_medium%3Dy" and stays
                // one parameter value.
                return "appInstallReferrer=" + withContext(Dispatchers.IO) { URLEncoder.encode(referrer, StandardCharsets.UTF_8.displayName()) }
            } catch (ex: Exception) {
                Log.e("InstallReferrer", "exception when trying to encode install referrer: $ex")
            }
            return null
        }
    }
}
