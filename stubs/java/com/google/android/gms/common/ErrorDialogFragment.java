/*
 * Stand-in for Google Play services' ErrorDialogFragment: a framework DialogFragment showing the
 * given dialog.
 */
package com.google.android.gms.common;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class ErrorDialogFragment extends DialogFragment {

    Dialog dialog = null;

    /**
     * No null check here; the Play services version refuses a null dialog.
     */
    public static ErrorDialogFragment newInstance(Dialog dialog) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        fragment.dialog = dialog;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog;
    }
}
