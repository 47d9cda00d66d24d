package ui.feedback;

import host.RedirectHost;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;

import app.util.DialogStyler;

import de.tordevo.android.app.spon.R;

/**
 * Builds and shows the feedback, notice and redirect dialogs.
 */
public final class FeedbackDialogs {

    /**
     * Single shared instance. The static click callbacks route through it.
     */
    public static final FeedbackDialogs instance = new FeedbackDialogs();

    private FeedbackDialogs() {
    }

    /**
     * Builds a contact link with a subject and body and opens it. The link itself is
     * provided in a resource string.
     * @param activity from which to launch the intent.
     */
    private void sendFeedbackEmail(final Activity activity) {
        // Throws ActivityNotFoundException if no app on the device handles the link.
        final Intent intent = new Intent(Intent.ACTION_VIEW);

        final String emailStub = activity.getString(R.string.contact_link_route);
        // Parameters are joined with '&', so contact_link_route must already hold a query part.
        // Uri.encode escapes spaces and '&' in the texts so they cannot split the parameters.
        final String emailUri = emailStub + "&subject=" + Uri.encode(activity.getString(R.string.email_msg_subject))
                + "&body=" + Uri.encode(activity.getString(R.string.email_msg_std, "..."));
        intent.setData(Uri.parse(emailUri));

        activity.startActivity(intent);
    }

    /**
     * Callback for the positive button of the feedback dialog.
     * @param activity allows the start of the email intent.
     */
    private static void onSendEmailClick(final Activity activity, DialogInterface dialog, int whichButton) {
        // Ignores the dialog and button arguments; only the activity is needed.
        instance.sendFeedbackEmail(activity);
    }

    /**
     * If the user wants to pursue it, the Activity is given the Url.
     * @param activity launching the url intent.
     * @param redirectUrl the outbound url.
     */
    private static void onRedirectAcceptClick(final Activity activity, String redirectUrl,
                                               DialogInterface dialog, int whichButton) {
        instance.forwardToUrl(activity, redirectUrl);
    }

    /**
     * Gives a quick chance to change their mind.
     * @param activity present confirmation dialog to.
     * @param redirectUrl pass to confirmation dialog, then to onConfirmClick.
     */
    private static void onRedirectDeclineClick(final Activity activity, String redirectUrl,
                                               DialogInterface dialog, int whichButton) {
        // Declining does not end the flow. It opens a second dialog whose positive button still
        // forwards to the url.
        instance.showConfirmDialog(activity, redirectUrl);
    }

    /**
     * Confirms the final choice from the user.
     * @param activity presents the final dialog.
     * @param redirectUrl the outbound url.
     */
    private void showConfirmDialog(final Activity activity, String redirectUrl) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        final String title = activity.getString(R.string.confirm_hide_ads);
        // The resource string may hold HTML markup, which is rendered in the message.
        final Spanned message = HtmlCompat.fromHtml(activity.getString(R.string.no_ads_agreement), HtmlCompat.FROM_HTML_MODE_LEGACY);

        // Not cancelable, so the user has to choose a button: continue forwards the url, and the
        // other button shows the canceled notice.
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.continue_label, (dialog, which) -> onConfirmClick(activity, redirectUrl, dialog, which))
                .setNegativeButton(2131886548, (dialog, which) -> onCancelClick(activity, dialog, which));

        final AlertDialog alert = builder.create();
        DialogStyler.INSTANCE.styleDialog(alert);
    }

    /**
     * Hands the url on to the activity.
     * @param activity launching the url intent.
     * @param redirectUrl the outbound url.
     */
    private static void onConfirmClick(final Activity activity, String redirectUrl,
                                               DialogInterface dialog, int whichButton) {
        instance.forwardToUrl(activity, redirectUrl);
    }

    /**
     * Callback for the negative button of the confirmation dialog.
     * @param activity to present the dialog in.
     */
    private static void onCancelClick(final Activity activity, DialogInterface dialog, int whichButton) {
        instance.showCancelDialog(activity);
    }

    /**
     * Tells the user that the action was canceled.
     * @param activity to present the dialog in.
     */
    private void showCancelDialog(final Activity activity) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        final String title = activity.getString(R.string.canceled_action);
        final Spanned message = HtmlCompat.fromHtml(activity.getString(R.string.message_no_harm_done), HtmlCompat.FROM_HTML_MODE_LEGACY);

        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(2131886552, null);

        final AlertDialog alert = builder.create();
        DialogStyler.INSTANCE.styleDialog(alert);
    }

    /**
     * Give outbound control to the activity.
     * @param activity to handle redirect.
     * @param redirectUrl from the redirect dialog.
     */
    private void forwardToUrl(final Activity activity, String redirectUrl) {
        // The activity must implement RedirectHost, or this cast throws ClassCastException.
        final RedirectHost host = (RedirectHost)activity;
        host.openRedirect(redirectUrl);
    }

    /**
     * Allows the user to send feedback to the developer.
     * @param activity to present the dialog on.
     */
    public final void showSendFeedbackDialog(final Activity activity) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(activity.getString(R.string.send_feedback));
        builder.setMessage(activity.getString(R.string.you_may_tell_me));
        // Only the positive button acts; the cancel button just dismisses.
        builder.setCancelable(false)
                .setPositiveButton(R.string.contact_the_developer,
                        (dialog, which) -> onSendEmailClick(activity, dialog, which))
                .setNegativeButton(R.string.cancel, null);

        final AlertDialog alert = builder.create();
        DialogStyler.INSTANCE.styleDialog(alert);
    }

    /**
     * A simple notice to the user.
     * @param activity to present the dialog.
     */
    public final void showNotice(final Activity activity) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(activity.getString(R.string.notice));
        builder.setMessage(activity.getString(R.string.message_failure));
        builder.setCancelable(false)
                .setPositiveButton(2131886563, null);

        final AlertDialog alert = builder.create();
        DialogStyler.INSTANCE.styleDialog(alert);
    }

    /**
     * Disclaimer for outbound links.
     * @param activity to present the dialog in.
     * @param redirectUrl for outgoing Intent.
     */
    public final void showRedirectDialog(final Activity activity, String redirectUrl) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        final String title = activity.getString(R.string.confirm_redirect);
        final Spanned message = HtmlCompat.fromHtml(activity.getString(R.string.redirect_agreement), HtmlCompat.FROM_HTML_MODE_LEGACY);


        // Not cancelable, so back or an outside tap cannot skip the choice between accepting and
        // declining.
        builder.setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.enter_at_your_own_risk, (dialog, which)
                    -> onRedirectAcceptClick(activity, redirectUrl, dialog, which))
            .setNegativeButton(2131886555, (dialog, which)
                    -> onRedirectDeclineClick(activity, redirectUrl, dialog, which));

        final AlertDialog alert = builder.create();
        DialogStyler.INSTANCE.styleDialog(alert);
    }

    /**
     * Tells the user that the purchase is now linked to their account.
     * @param activity to present the dialog in.
     */
    public static void showLinkSuccess(final Activity activity) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(activity.getString(R.string.link_account_success_title));
        builder.setMessage(activity.getString(R.string.link_account_success_message));
        builder.setCancelable(false)
                .setPositiveButton(2131886563, null);

        DialogStyler.INSTANCE.styleDialog(builder.create());
    }

    /**
     * Linking the purchase to the account failed: the failure notice.
     * @param activity to present the dialog in.
     */
    public static void showLinkError(final Activity activity) {
        instance.showNotice(activity);
    }

    /**
     * Offers the account-status page through the redirect dialogs.
     * @param activity the RedirectHost that loads the page.
     * @param accountStatusUrl the page.
     */
    public static void showAccountStatus(final Activity activity, String accountStatusUrl) {
        instance.showRedirectDialog(activity, accountStatusUrl);
    }

}
