/*
 * Handles link clicks inside the offline reader's WebView. shouldOverrideUrlLoading reloads when
 * the clicked URL equals the current page. It lets the WebView load the link itself when no
 * original URL is known or the link contains ?from=404. Otherwise it asks the user in a dialog
 * before handing the link to UrlHelper.openExternalUrl. SSL errors are left to the base
 * WebViewClient.
 */
package app.offline;

import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.tordevo.android.app.spon.R;
import de.tordevo.android.app.spon.application.MainApplication;

import app.navigation.UrlHelper;
import app.util.DialogStyler;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class OfflineWebViewClient extends WebViewClient {

    public final static class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {}
    }

    public static final Companion Companion = new Companion(null);

    private final void showExternalLinkDialog(final String str, final Context context) {
        // The dialog can be dismissed with back or an outside tap, and the negative button has no
        // listener, so declining only closes it.
        AlertDialog dialog = new MaterialAlertDialogBuilder(context).setTitle(context.getString(R.string.external_link_dialog_title)).setMessage(context.getString(R.string.external_link_dialog_message)).setCancelable(true).setPositiveButton(context.getString(R.string.external_link_dialog_button_positive), new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public final void onClick(DialogInterface dialogInterface, int i) {
                OfflineWebViewClient.showExternalLinkDialog$lambda$0(str, context, dialogInterface, i);
            }
        }).setNegativeButton(context.getString(R.string.external_link_dialog_button_negative), null).create();
        DialogStyler.INSTANCE.styleDialog(dialog);
    }

    /**
     * The positive button opens the link with the Context of the WebView that raised it.
     */
    private static final void showExternalLinkDialog$lambda$0(final String str, final Context context, final DialogInterface dialogInterface, int i) {
        new Bundle().putBoolean(MainApplication.Companion.getInstance().getInAppUserActionExtraKey(), true);
        UrlHelper.INSTANCE.openExternalUrl(str, context);
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        super.onReceivedSslError(webView, sslErrorHandler, sslError);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String str) {
        Log.d("OfflineWebViewClient", "shouldOverrideUrlLoading: url: " + str + ", webview.url: " + webView.getUrl() + ", orig: " + webView.getOriginalUrl());
        // A null current URL, or one that differs from the clicked URL, leads to the checks below;
        // a click on the page's own URL reloads it instead.
        if (webView.getUrl() == null || !Intrinsics.areEqual(webView.getUrl(), str)) {
            if (webView.getOriginalUrl() == null || (str != null && str.contains("?from=404"))) {
                // Returning false lets the WebView load the URL itself.
                return false;
            }
            Context context = webView.getContext();
            showExternalLinkDialog(str, context);
        } else {
            webView.reload();
        }
        // Returning true tells the WebView not to load the URL, because it was either reloaded or
        // passed to the dialog.
        return true;
    }
}
