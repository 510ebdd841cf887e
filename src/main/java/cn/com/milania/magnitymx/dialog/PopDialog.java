/*
 * Shows a given text in a dialog whose only button is OK; the text travels in the fragment
 * arguments from newInstance to onCreateDialog.
 */
package cn.com.milania.magnitymx.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Shows a text, such as a decoded barcode, with an OK button that closes it. Framework
 * DialogFragment, for the framework Activity of the scanner.
 */
public class PopDialog extends DialogFragment {
    private static final String ARGS_TEXT = "text";

    /**
     * Keeping the text in the arguments Bundle, not in a field, lets it survive when the framework
     * re-creates the fragment.
     */
    public static PopDialog newInstance(String text) {
        PopDialog dialog = new PopDialog();
        Bundle args = new Bundle();
        args.putString(ARGS_TEXT, text);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null listener on the positive button still dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(ARGS_TEXT))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
