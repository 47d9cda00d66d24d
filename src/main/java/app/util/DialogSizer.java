/*
 * Sizes a DialogFragment's window, but only when the boolean resource app_darkmode_android_11 is
 * true; otherwise the window is left unchanged. The dialog and its window must already exist,
 * since checkNotNull throws if either is null.
 */
package app.util;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import de.tordevo.android.app.spon.R;

import kotlin.jvm.internal.Intrinsics;

public final class DialogSizer {
    public static final DialogSizer INSTANCE = new DialogSizer();

    private DialogSizer() {
    }

    public final void applyDialogLayout(DialogFragment dialogFragment) {
        Intrinsics.checkNotNullParameter(dialogFragment, "dialogFragment");
        if (dialogFragment.getResources().getBoolean(R.bool.app_darkmode_android_11)) {
            Configuration configuration = dialogFragment.getResources().getConfiguration();
            Intrinsics.checkNotNullExpressionValue(configuration, "getConfiguration(...)");
            int integer = dialogFragment.getResources()
                    .getInteger(R.integer.min_screen_width_dialog_in_landscape);
            // Orientation 2 is landscape. Portrait, or a landscape screen no wider than the dp
            // limit, gets a full-screen window (-1 is MATCH_PARENT).
            if (configuration.orientation != 2 || configuration.screenWidthDp <= integer) {
                Dialog dialog = dialogFragment.getDialog();
                Intrinsics.checkNotNull(dialog);
                Window window = dialog.getWindow();
                Intrinsics.checkNotNull(window);
                window.setLayout(-1, -1);
                return;
            }
            Dialog dialog = dialogFragment.getDialog();
            Intrinsics.checkNotNull(dialog);
            Window window = dialog.getWindow();
            Intrinsics.checkNotNull(window);
            Context context = dialogFragment.getContext();
            Intrinsics.checkNotNull(context);
            // Wide landscape keeps full height but caps the width at the limit. If the limit were
            // 600 on an 800 dp screen, the width would become 600 dp converted to pixels.
            window.setLayout(ScreenUtils.dpToPx(integer, context), -1);
        }
    }
}
