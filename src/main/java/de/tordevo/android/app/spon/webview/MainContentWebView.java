package de.tordevo.android.app.spon.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.webview.AndroidBridge;
import app.webview.PurchaseViewModel;

import de.tordevo.android.app.spon.R;

import webviews.BaseWebView;

/**
 * {@code WebView} für die Hauptinhalte der App.
 */
@SuppressWarnings("unused")
public final class MainContentWebView extends BaseWebView {

    /**
     * The bridge is created once per view. It is registered for page JavaScript as androidBridge,
     * and its event sink is handed out by getAndroidBridgeLiveData.
     */
    private AndroidBridge bridge = new AndroidBridge();

    /**
     * Konstruktor für XML-Views
     *
     * @param context das Objekt, das den View erzeugt
     * @param attrs das {@link AttributeSet}-Objekt, das die Attribute des Views überträgt
     */
    public MainContentWebView(
        @NonNull final Context context,
        @Nullable final AttributeSet attrs
    ) {
        super(context, attrs);
        setupWebView();
    }

    private void setupWebView() {
        // This is skipped in the layout editor preview, which then renders only the bare view
        // without settings, bridge or cookie setup.
        if (!this.isInEditMode()) {

            this.getSettings().setAllowFileAccess(true);
            this.getSettings().setAllowContentAccess(true);
            this.getSettings().setJavaScriptEnabled(true);
            this.getSettings().setBuiltInZoomControls(false);
            this.getSettings().setSupportZoom(false);
            this.getSettings().setDomStorageEnabled(true);
            // UserAgent um App-Kennung und Version ergänzen
            final String originalUserAgentString = this.getSettings().getUserAgentString();
            // The result is the system user agent, a space, the app identifier string and a
            // space-prefixed version token, for example "<system UA> <app id> 5.122092".
            final String newUserAgentString = originalUserAgentString +
                    " " +
                    this.getContext().getString(R.string.user_agent_lobby) +
                    " 5.122092";
            this.getSettings().setUserAgentString(newUserAgentString);
            // Pages reach this object as window.androidBridge, which works only because JavaScript
            // is enabled above.
            this.addJavascriptInterface(this.bridge, "androidBridge");

            this.setVerticalScrollBarEnabled(true);
            this.setHorizontalScrollBarEnabled(false);
            this.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

            final CookieManager cookieManager = CookieManager.getInstance();
            // Third-party cookie acceptance is a per-WebView setting, so it is applied to this
            // instance specifically.
            cookieManager.setAcceptThirdPartyCookies(this, true);
        }
    }

    /**
     * Prüft, ob der vorherige Eintrag im Verlauf eine leere Seite ({@code about:blank}) ist.
     *
     * @return
     *  <ul>
     *      <li>{@code true},</li>
     *          <br/><i>wenn</i> der vorherige Eintrag leer ist,
     *      <li>{@code false},</li>
     *          <br/><i>wenn</i> es keinen vorherigen Eintrag gibt oder dieser nicht leer ist.
     *  </ul>
     */
    public boolean isPreviousBlank() {
        final WebBackForwardList myWebBackForwardList = this.copyBackForwardList();
        final int startIndex = myWebBackForwardList.getCurrentIndex();
        // startIndex > 0 guards the index-1 lookup. When there is no earlier entry the result is
        // false.
        return startIndex > 0 && "about:blank".equals(
                myWebBackForwardList.getItemAtIndex(startIndex-1).getUrl());
    }

    /**
     * Returns the event sink of the same bridge that pages call as androidBridge.
     */
    public PurchaseViewModel getAndroidBridgeLiveData() {
        return this.bridge.getEventSink();
    }

}
