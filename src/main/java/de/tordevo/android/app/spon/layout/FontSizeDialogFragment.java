/*
 * Shows an untitled, full-screen-styled dialog with a decrease image and an increase image. Each
 * tap is forwarded to the hosting activity through FontSizeListener, and the dialog keeps no font
 * size of its own. If the activity does not implement the listener, or getActivity returns null
 * because the fragment is detached, a tap does nothing. The dialog can be dismissed with back or
 * by a touch outside it.
 */
package de.tordevo.android.app.spon.layout;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import de.tordevo.android.app.spon.R;

/**
 * Dialog with buttons to decrease or increase the font size; the change itself
 * is handled by the host activity.
 */
public final class FontSizeDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before the dialog is created, which is why it is called in onCreate
        // and not in onCreateView.
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogStyle);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        final View view = inflater.inflate(R.layout.fragment_font_size_dialog, container, false);

        final ImageView decreaseFontSizeImage = view.findViewById(R.id.decreaseFontSizeImage);
        final ImageView increaseFontSizeImage = view.findViewById(R.id.increaseFontSizeImage);

        decreaseFontSizeImage.setOnClickListener(this::onDecreaseClicked);
        increaseFontSizeImage.setOnClickListener(this::onIncreaseClicked);

        setCancelable(true);

        final Dialog dialog = getDialog();

        // getDialog returns null when the fragment is not shown as a dialog, so the outside-touch
        // setting is applied only if a dialog exists.
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(true);
        }

        return view;
    }

    private void onDecreaseClicked(View view) {
        final FragmentActivity activity = getActivity();

        if (activity instanceof FontSizeListener listener) {
            listener.decreaseFontSize();
        }
    }

    private void onIncreaseClicked(View view) {
        final FragmentActivity activity = getActivity();

        if (activity instanceof FontSizeListener listener) {
            listener.increaseFontSize();
        }
    }
}
