/*
 * Shows a dialog that cannot be cancelled and asks the user to take a photo. It forwards the
 * accept and cancel presses to the fragment that hosts it through TakePictureCredentialListener.
 */
package elvirio.flatocrextractor.components.ocr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import elvirio.flatocrextractor.R;

public class TakePictureCredentialDialog extends DialogFragment {
    private TakePictureCredentialListener listener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The parent fragment must implement TakePictureCredentialListener or this cast throws
        // ClassCastException. The dialog therefore has to be shown through that fragment's child
        // fragment manager.
        listener = (TakePictureCredentialListener) getParentFragment();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(R.string.advice_title_photo_dialog)
                .setMessage(R.string.message_photo_dialog)
                .setPositiveButton(R.string.accept, (dialog, id) -> listener.onDialogPositiveClick())
                .setNegativeButton(R.string.cancel, (dialog, id) -> listener.onDialogNegativeClick());
        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference on detach stops the dialog from holding the parent fragment after
        // it leaves.
        listener = null;
    }

    public interface TakePictureCredentialListener{
        void onDialogPositiveClick();
        void onDialogNegativeClick();
    }
}
