package app.billing;

import P2.b_2;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Spanned;

import androidx.appcompat.app.AlertDialog;

import app.util.DialogStyler;

import app.webview.ProductOfferDetails;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;

import de.tordevo.android.app.spon.R;
import de.tordevo.android.app.spon.application.MainApplication;

import url.UrlBuilder;

import java.util.ArrayList;

import p6.r_2;

import q6.m_2;

/**
 * Shows billing error, retry and upgrade dialogs on the current activity, always building them on
 * its UI thread.
 */
public final class BillingDialogs {

    /**
     * Prefers the activity that MainApplication reports as current, so the dialog lands on the
     * foreground screen. Falls back to the caller's activity when none is set.
     */
    private final Activity resolveActivity(Activity requestedActivity) {
        Activity resolved = MainApplication.Companion.getInstance().getCurrentActivity();
        return resolved != null ? resolved : requestedActivity;
    }

    /**
     * showError default arguments
     */
    public static void showError$default(
            BillingDialogs billingDialogs,
            Activity activity,
            int errorCode,
            int messageResId,
            int detailsMessageResId,
            int defaultsMask,
            Object obj
    ) {
        // Bits 4 and 8 of defaultsMask reset the message and details ids to -1. showError then
        // takes both texts from BillingMessages for errorCode.
        int errorMessageResId = (defaultsMask & 4) != 0 ? -1 : messageResId;
        int errorDetailsMessageResId = (defaultsMask & 8) != 0 ? -1 : detailsMessageResId;
        billingDialogs.showError(activity, errorCode, errorMessageResId, errorDetailsMessageResId);
    }

    private static final void showError$lambda$3$lambda$2(Activity currentActivity, int errorCode, int errorMessageResId, int errorDetailsMessageResId) {
        // A resource id is used only if positive; 0 and -1 both mean the text is derived from
        // errorCode.
        String errorMessage = errorMessageResId > 0 ? currentActivity.getString(errorMessageResId) : BillingMessages.INSTANCE.getErrorMessage(currentActivity, errorCode);
        String errorDetailsText = errorDetailsMessageResId > 0 ? currentActivity.getString(errorDetailsMessageResId) : BillingMessages.INSTANCE.getErrorMessageHtml(currentActivity, errorCode);
        m_2.b(errorMessage);
        m_2.b(errorDetailsText);
        b_2 alertBuilder = new b_2(currentActivity);
        // The error code is appended in bold after the HTML details: code 7 ends the text with
        // "<br><br><b>Fehlercode: 7</b>".
        Spanned errorDetails = L.b_2.a(errorDetailsText + "<br><br><b>Fehlercode: " + errorCode + "</b>", 0);
        m_2.d(errorDetails, "fromHtml(...)");
        alertBuilder
                .s(errorMessage)
                .h(errorDetails)
                .z(false)
                .o(currentActivity.getString(R.string.btn_ok), null);
        AlertDialog alertDialog = alertBuilder.a();
        m_2.d(alertDialog, "create(...)");
        DialogStyler.INSTANCE.styleDialog(alertDialog);
    }

    /**
     * The dialog is built on currentActivity, but the retry action receives the original activity
     * passed to showRetryDialog.
     */
    private static final void showRetryDialog$lambda$4(Activity currentActivity, int errorMessageResId, final r_2 positiveButtonAction,
                                                       final Activity activity, final BillingClient billingClient,
                                                       final BillingFlowParams fallbackBillingFlowParams, final String skuOrProductId) {
        b_2 builder = new b_2(currentActivity);
        builder.s(currentActivity.getString(R.string.purchase_info));
        // A non-positive errorMessageResId falls back to purchase_info_offer_different.
        builder
                .h(currentActivity.getString(errorMessageResId <= 0 ? R.string.purchase_info_offer_different : errorMessageResId))
                .z(true)
                .k(currentActivity.getString(R.string.btn_cancel), null)
                .o(currentActivity.getString(R.string.btn_try_again), (dialogInterface, id) -> BillingDialogs.showRetryDialog$lambda$4$lambda$3(positiveButtonAction, activity, billingClient, fallbackBillingFlowParams, skuOrProductId, dialogInterface, id));
        AlertDialog alert11 = builder.a();
        m_2.d(alert11, "create(...)");

        DialogStyler.INSTANCE.styleDialog(alert11);
    }

    private static final void showRetryDialog$lambda$4$lambda$3(
            r_2 positiveButtonAction,
            Activity activity,
            BillingClient billingClient,
            BillingFlowParams fallbackBillingFlowParams,
            String skuOrProductId,
            DialogInterface dialog,
            int which
    ) {
        // Retry reuses the billing client, fallback flow params and id captured when the dialog
        // was requested.
        positiveButtonAction.c(activity, billingClient, fallbackBillingFlowParams, skuOrProductId);
    }

    private static final void showUpgradeDialog$lambda$6(final Activity activity, final r_2 positiveButtonAction,
                                                         final ProductOfferDetails inAppPurchaseRequest,
                                                         final ArrayList productIdsToUpgradeFrom, final UrlBuilder redirectOnPurchaseUrl,
                                                         final UrlBuilder redirectOnRefreshUrl) {
        // Build the modal.
        b_2 builder = new b_2(activity);
        builder.s(activity.getString(R.string.purchase_info));
        // OK runs positiveButtonAction with the captured request, the ids to upgrade from and both
        // redirect URLs; Cancel passes no action.
        builder
                .h(activity.getString(R.string.purchase_upgrade_allowed))
                .z(true)
                .k(activity.getString(R.string.btn_cancel), null)
                .o(activity.getString(R.string.btn_ok), (dialogInterface, id) -> showUpgradeDialog$lambda$6$lambda$5(positiveButtonAction, inAppPurchaseRequest, productIdsToUpgradeFrom, redirectOnPurchaseUrl, redirectOnRefreshUrl, dialogInterface, id));
        AlertDialog alert11 = builder.a();
        m_2.d(alert11, "create(...)");

        DialogStyler.INSTANCE.styleDialog(alert11);
    }

    private static final void showUpgradeDialog$lambda$6$lambda$5(
            r_2 positiveButtonAction,
            ProductOfferDetails inAppPurchaseRequest,
            ArrayList productIdsToUpgradeFrom,
            UrlBuilder redirectOnPurchaseUrl,
            UrlBuilder redirectOnRefreshUrl,
            DialogInterface dialog,
            int which
    ) {
        positiveButtonAction.c(inAppPurchaseRequest, productIdsToUpgradeFrom, redirectOnPurchaseUrl, redirectOnRefreshUrl);
    }

    public final void showError(Activity activity, final int errorCode, final int errorMessageResId, final int errorDetailsMessageResId) {
        m_2.e(activity, "activity");

        Activity currentActivity = resolveActivity(activity);

        // A finishing activity cannot host a dialog, so nothing is shown in that case either.
        if (errorCode == 1 || currentActivity.isFinishing()) {
            // Do not pop up dialog for errorCode = BillingResponseCode.USER_CANCELED
            return;
        }

        // Dialog work is posted with runOnUiThread, so these methods can be called from any
        // thread.
        currentActivity.runOnUiThread(() -> BillingDialogs.showError$lambda$3$lambda$2(currentActivity, errorCode, errorMessageResId, errorDetailsMessageResId));
    }

    public final void showRetryDialog(Activity activity, final BillingClient billingClient, final int errorMessageResId,
                                      final BillingFlowParams fallbackBillingFlowParams, final String skuOrProductId, final r_2 positiveButtonAction) {
        m_2.e(activity, "activity");
        m_2.e(billingClient, "billingClient");
        m_2.e(fallbackBillingFlowParams, "fallbackBillingFlowParams");
        m_2.e(skuOrProductId, "skuOrProductId");
        m_2.e(positiveButtonAction, "positiveButtonAction");

        Activity currentActivity = resolveActivity(activity);
        // Same guard as showError, but every error code gets the retry dialog.
        if (currentActivity.isFinishing()) {
            // Do not pop up dialog
            return;
        }

        currentActivity.runOnUiThread(() -> BillingDialogs.showRetryDialog$lambda$4(currentActivity, errorMessageResId, positiveButtonAction, activity, billingClient, fallbackBillingFlowParams, skuOrProductId));
    }

    public final void showUpgradeDialog(Activity activity, final ProductOfferDetails inAppPurchaseRequest,
                                        final ArrayList productIdsToUpgradeFrom,
                                        final UrlBuilder redirectOnPurchaseUrl,
                                        final UrlBuilder redirectOnRefreshUrl,
                                        final r_2 positiveButtonAction) {
        m_2.e(activity, "activity");
        m_2.e(inAppPurchaseRequest, "inAppPurchaseRequest");
        m_2.e(productIdsToUpgradeFrom, "productIdsToUpgradeFrom");
        m_2.e(redirectOnPurchaseUrl, "redirectOnPurchaseUrl");
        m_2.e(redirectOnRefreshUrl, "redirectOnRefreshUrl");
        m_2.e(positiveButtonAction, "positiveButtonAction");

        Activity currentActivity = resolveActivity(activity);
        if (currentActivity.isFinishing()) {
            // Do not pop up dialog
            return;
        }

        currentActivity.runOnUiThread(() -> BillingDialogs.showUpgradeDialog$lambda$6(currentActivity, positiveButtonAction, inAppPurchaseRequest, productIdsToUpgradeFrom, redirectOnPurchaseUrl, redirectOnRefreshUrl));
    }
}
