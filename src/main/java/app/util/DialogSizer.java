package app.util;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import de.tordevo.android.app.spon.R;

import q6.m_2;

public final class DialogSizer {
    public static final DialogSizer INSTANCE = new DialogSizer();

    private DialogSizer() {
    }

    public final void applyDialogLayout(DialogFragment dialogFragment) {
        m_2.e(dialogFragment, "dialogFragment");
        if (dialogFragment.g0().getBoolean(R.bool.app_darkmode_android_11)) {
            Configuration configuration = dialogFragment.g0().getConfiguration();
            m_2.d(configuration, "getConfiguration(...)");
            int integer = dialogFragment.g0()
                    .getInteger(R.integer.min_screen_width_dialog_in_landscape);
            if (configuration.orientation != 2 || configuration.screenWidthDp <= integer) {
                Dialog dialog = dialogFragment.l2();
                m_2.b(dialog);
                Window window = dialog.getWindow();
                m_2.b(window);
                window.setLayout(-1, -1);
                return;
            }
            Dialog dialog = dialogFragment.l2();
            m_2.b(dialog);
            Window window = dialog.getWindow();
            m_2.b(window);
            Context context = dialogFragment.J();
            m_2.b(context);
            window.setLayout(ScreenUtils.dpToPx(integer, context), -1);
        }
    }
}
