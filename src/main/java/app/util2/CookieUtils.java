/*
 * Clears and flushes the WebView cookie store, and resets the JVM-wide default CookieHandler.
 */
package app.util2;

import android.webkit.CookieManager;

import java.net.CookieHandler;

public final class CookieUtils {
    public static final CookieUtils INSTANCE = new CookieUtils();

    private CookieUtils() {
    }

    public static final void flushCookies() {
        CookieManager.getInstance().flush();
    }

    public final void clearCookies() {
        // No completion callback is passed; the flush right after pushes the emptied store to
        // persistent storage.
        CookieManager.getInstance().removeAllCookies(null);
        flushCookies();
    }

    public final void clearCookieHandler() {
        CookieHandler cookieHandler = CookieHandler.getDefault();
        if (cookieHandler != null) {
            CookieHandler.setDefault(null);
        }
    }
}
