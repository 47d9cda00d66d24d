/*
 * Shows the billing flow's modal dialogs: an error notice, a retry prompt and an upgrade
 * confirmation. Each public method first checks its arguments. It then picks the activity
 * MainApplication reports as current, falling back to the one passed in, and returns early if that
 * activity is finishing. Otherwise it posts a lambda to that activity's UI thread, which builds a
 * MaterialAlertDialogBuilder dialog, creates it and passes it to DialogStyler.styleDialog. The
 * retry and upgrade dialogs hold no billing logic: their positive button forwards the captured
 * arguments to a caller-supplied Function4.
 */
package app.billing;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Spanned;

import androidx.core.text.HtmlCompat;

import androidx.appcompat.app.AlertDialog;

import app.util.DialogStyler;

import app.webview.ProductOfferDetails;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;

import de.tordevo.android.app.spon.R;
import de.tordevo.android.app.spon.application.MainApplication;

import app.navigation.UrlBuilder;

import java.util.ArrayList;

import kotlin.jvm.functions.Function4;

import kotlin.jvm.internal.Intrinsics;

public final class BillingDialogs {

    /**
     * Prefers the activity MainApplication reports as current, so a dialog targets the screen in
     * front when the call happens rather than the one that started the billing request. The
     * argument is used only when no current activity is known.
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
        // Default-argument bridge: bit 4 of defaultsMask marks the message id as omitted and bit 8
        // marks the details id as omitted. An omitted id becomes -1, which the dialog lambda reads
        // as "derive the text from errorCode". For example, defaultsMask 12 discards both passed
        // ids and calls showError(activity, errorCode, -1, -1).
        int errorMessageResId = (defaultsMask & 4) != 0 ? -1 : messageResId;
        int errorDetailsMessageResId = (defaultsMask & 8) != 0 ? -1 : detailsMessageResId;
        billingDialogs.showError(activity, errorCode, errorMessageResId, errorDetailsMessageResId);
    }

    private static final void showError$lambda$3$lambda$2(Activity currentActivity, int errorCode, int errorMessageResId, int errorDetailsMessageResId) {
        // Any id greater than zero is read as a string resource; zero or -1 falls back to
        // BillingMessages, which supplies a plain title and an HTML body for errorCode.
        String errorMessage = errorMessageResId > 0 ? currentActivity.getString(errorMessageResId) : BillingMessages.INSTANCE.getErrorMessage(currentActivity, errorCode);
        String errorDetailsText = errorDetailsMessageResId > 0 ? currentActivity.getString(errorDetailsMessageResId) : BillingMessages.INSTANCE.getErrorMessageHtml(currentActivity, errorCode);
        Intrinsics.checkNotNull(errorMessage);
        Intrinsics.checkNotNull(errorDetailsText);
        MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(currentActivity);
        // The details are HTML, and the error code is appended in bold after two line breaks: for
        // errorCode 7 the body ends with "<br><br><b>Fehlercode: 7</b>". Flag 0 selects
        // HtmlCompat's legacy parsing mode.
        Spanned errorDetails = HtmlCompat.fromHtml(errorDetailsText + "<br><br><b>Fehlercode: " + errorCode + "</b>", 0);
        Intrinsics.checkNotNullExpressionValue(errorDetails, "fromHtml(...)");
        // Not cancelable, so the dialog closes only through the OK button, whose null listener
        // just dismisses it.
        alertBuilder
                .setTitle(errorMessage)
                .setMessage(errorDetails)
                .setCancelable(false)
                .setPositiveButton(currentActivity.getString(R.string.btn_ok), null);
        AlertDialog alertDialog = alertBuilder.create();
        Intrinsics.checkNotNullExpressionValue(alertDialog, "create(...)");
        DialogStyler.INSTANCE.styleDialog(alertDialog);
    }

    /**
     * Runs on the UI thread. The text comes from errorMessageResId when it is positive, otherwise
     * from the generic "offer different" string. The dialog is built on currentActivity, while the
     * button callback receives the activity originally passed to showRetryDialog.
     */
    private static final void showRetryDialog$lambda$4(Activity currentActivity, int errorMessageResId, final Function4 positiveButtonAction,
                                                       final Activity activity, final BillingClient billingClient,
                                                       final BillingFlowParams fallbackBillingFlowParams, final String skuOrProductId) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(currentActivity);
        builder.setTitle(currentActivity.getString(R.string.purchase_info));
        // Cancel and back both just dismiss; only the try-again button reaches
        // positiveButtonAction.
        builder
                .setMessage(currentActivity.getString(errorMessageResId <= 0 ? R.string.purchase_info_offer_different : errorMessageResId))
                .setCancelable(true)
                .setNegativeButton(currentActivity.getString(R.string.btn_cancel), null)
                .setPositiveButton(currentActivity.getString(R.string.btn_try_again), (dialogInterface, id) -> BillingDialogs.showRetryDialog$lambda$4$lambda$3(positiveButtonAction, activity, billingClient, fallbackBillingFlowParams, skuOrProductId, dialogInterface, id));
        AlertDialog alert11 = builder.create();
        Intrinsics.checkNotNullExpressionValue(alert11, "create(...)");

        DialogStyler.INSTANCE.styleDialog(alert11);
    }

    private static final void showRetryDialog$lambda$4$lambda$3(
            Function4 positiveButtonAction,
            Activity activity,
            BillingClient billingClient,
            BillingFlowParams fallbackBillingFlowParams,
            String skuOrProductId,
            DialogInterface dialog,
            int which
    ) {
        // Hands the retry arguments on in the order (activity, billingClient,
        // fallbackBillingFlowParams, skuOrProductId), so the caller's Function4 must accept them
        // in that order; the dialog and which arguments are dropped.
        positiveButtonAction.invoke(activity, billingClient, fallbackBillingFlowParams, skuOrProductId);
    }

    /**
     * Here activity is the resolved current activity from showUpgradeDialog, used both to build
     * the dialog and to read its strings.
     */
    private static final void showUpgradeDialog$lambda$6(final Activity activity, final Function4 positiveButtonAction,
                                                         final ProductOfferDetails inAppPurchaseRequest,
                                                         final ArrayList productIdsToUpgradeFrom, final UrlBuilder redirectOnPurchaseUrl,
                                                         final UrlBuilder redirectOnRefreshUrl) {
        // Build the modal.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(activity.getString(R.string.purchase_info));
        builder
                .setMessage(activity.getString(R.string.purchase_upgrade_allowed))
                .setCancelable(true)
                .setNegativeButton(activity.getString(R.string.btn_cancel), null)
                .setPositiveButton(activity.getString(R.string.btn_ok), (dialogInterface, id) -> showUpgradeDialog$lambda$6$lambda$5(positiveButtonAction, inAppPurchaseRequest, productIdsToUpgradeFrom, redirectOnPurchaseUrl, redirectOnRefreshUrl, dialogInterface, id));
        AlertDialog alert11 = builder.create();
        Intrinsics.checkNotNullExpressionValue(alert11, "create(...)");

        DialogStyler.INSTANCE.styleDialog(alert11);
    }

    private static final void showUpgradeDialog$lambda$6$lambda$5(
            Function4 positiveButtonAction,
            ProductOfferDetails inAppPurchaseRequest,
            ArrayList productIdsToUpgradeFrom,
            UrlBuilder redirectOnPurchaseUrl,
            UrlBuilder redirectOnRefreshUrl,
            DialogInterface dialog,
            int which
    ) {
        // Forwards the upgrade request, the product ids to upgrade from and both redirect
        // builders, in that order; the dialog and which arguments are dropped.
        positiveButtonAction.invoke(inAppPurchaseRequest, productIdsToUpgradeFrom, redirectOnPurchaseUrl, redirectOnRefreshUrl);
    }

    /**
     * The error dialog with both texts taken from BillingMessages for errorCode.
     */
    public final void showError(Activity activity, final int errorCode) {
        showError(activity, errorCode, -1, -1);
    }

    public final void showError(Activity activity, final int errorCode, final int errorMessageResId, final int errorDetailsMessageResId) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        Activity currentActivity = resolveActivity(activity);

        // Both checks run on the calling thread before anything is posted, so a skipped dialog
        // leaves no pending UI work.
        if (errorCode == 1 || currentActivity.isFinishing()) {
            // Do not pop up dialog for errorCode = BillingResponseCode.USER_CANCELED
            return;
        }

        // runOnUiThread runs the lambda at once when already on the UI thread and posts it
        // otherwise, so showError can be called from a background billing callback.
        currentActivity.runOnUiThread(() -> BillingDialogs.showError$lambda$3$lambda$2(currentActivity, errorCode, errorMessageResId, errorDetailsMessageResId));
    }

    public final void showRetryDialog(Activity activity, final BillingClient billingClient, final int errorMessageResId,
                                      final BillingFlowParams fallbackBillingFlowParams, final String skuOrProductId, final Function4 positiveButtonAction) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(billingClient, "billingClient");
        Intrinsics.checkNotNullParameter(fallbackBillingFlowParams, "fallbackBillingFlowParams");
        Intrinsics.checkNotNullParameter(skuOrProductId, "skuOrProductId");
        Intrinsics.checkNotNullParameter(positiveButtonAction, "positiveButtonAction");

        Activity currentActivity = resolveActivity(activity);
        if (currentActivity.isFinishing()) {
            // Do not pop up dialog
            return;
        }

        // The lambda captures both the resolved activity, which hosts the dialog, and the original
        // activity, which goes to positiveButtonAction.
        currentActivity.runOnUiThread(() -> BillingDialogs.showRetryDialog$lambda$4(currentActivity, errorMessageResId, positiveButtonAction, activity, billingClient, fallbackBillingFlowParams, skuOrProductId));
    }

    public final void showUpgradeDialog(Activity activity, final ProductOfferDetails inAppPurchaseRequest,
                                        final ArrayList productIdsToUpgradeFrom,
                                        final UrlBuilder redirectOnPurchaseUrl,
                                        final UrlBuilder redirectOnRefreshUrl,
                                        final Function4 positiveButtonAction) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(inAppPurchaseRequest, "inAppPurchaseRequest");
        Intrinsics.checkNotNullParameter(productIdsToUpgradeFrom, "productIdsToUpgradeFrom");
        Intrinsics.checkNotNullParameter(redirectOnPurchaseUrl, "redirectOnPurchaseUrl");
        Intrinsics.checkNotNullParameter(redirectOnRefreshUrl, "redirectOnRefreshUrl");
        Intrinsics.checkNotNullParameter(positiveButtonAction, "positiveButtonAction");

        Activity currentActivity = resolveActivity(activity);
        if (currentActivity.isFinishing()) {
            // Do not pop up dialog
            return;
        }

        // Unlike the retry dialog, only the resolved activity is passed on; the original activity
        // argument is not used past this point.
        currentActivity.runOnUiThread(() -> BillingDialogs.showUpgradeDialog$lambda$6(currentActivity, positiveButtonAction, inAppPurchaseRequest, productIdsToUpgradeFrom, redirectOnPurchaseUrl, redirectOnRefreshUrl));
    }
}
