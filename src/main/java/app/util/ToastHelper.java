/*
 * Shows a toast of a formatted string resource wrapped in RegularSpannableText; the public methods
 * differ only in the Toast length they pass.
 */
package app.util;

import android.content.Context;
import android.widget.Toast;

import java.util.Arrays;

import de.tordevo.android.app.spon.layout.RegularSpannableText;

public final class ToastHelper {
    public static final ToastHelper INSTANCE = new ToastHelper();

    private ToastHelper() {
    }

    private void showToast(Context context, int stringRes, int duration, Object... formatArgs) {
        // The resource string is formatted with the vararg arguments; with a null context no
        // string is looked up and null is wrapped instead.
        RegularSpannableText message = new RegularSpannableText(context != null ? context.getString(stringRes, Arrays.copyOf(formatArgs, formatArgs.length)) : null);
        Toast.makeText(context, message, duration).show();
    }

    public final void showLongToast(Context context, int stringRes, Object... formatArgs) {
        showToast(context, stringRes, Toast.LENGTH_LONG, Arrays.copyOf(formatArgs, formatArgs.length));
    }

    public final void showShortToast(Context context, int stringRes, Object... formatArgs) {
        showToast(context, stringRes, Toast.LENGTH_SHORT, Arrays.copyOf(formatArgs, formatArgs.length));
    }
}
