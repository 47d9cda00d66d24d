package helper

import android.content.Context
import android.webkit.CookieManager
import app.analytics.PreferenceKeys
import de.tordevo.android.app.spon.application.MainApplication

/**
 * The reader logged in or out: the session cookies are written out, and the next page checks the
 * account's status at once instead of waiting for the five-minute interval.
 */
object AccountChangeHandler {
    fun onAccountChanged(context: Context) {
        CookieManager.getInstance().flush()
        MainApplication.instance.dataStoreManager.putLong(PreferenceKeys.nextAccountCheckTime, 0L, context)
    }
}
