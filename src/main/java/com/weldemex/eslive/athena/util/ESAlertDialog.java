/*
 * newInstance packs the texts into the arguments, and onCreateDialog reads them back into an
 * AlertDialog. The dialog can therefore be rebuilt when Android recreates it. The listeners are
 * set afterwards through chained setters and are plain fields, not arguments. A recreated dialog
 * comes back without them, and its buttons then only close it.
 */
package com.weldemex.eslive.athena.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * A message with a confirm and, when its text is given, a cancel button. A null title shows none.
 */
public class ESAlertDialog extends DialogFragment {
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String CONFIRM = "confirm";
    private static final String CANCEL = "cancel";

    private DialogButtonClickListener mConfirmListener;
    private DialogButtonClickListener mCancelListener;

    public static ESAlertDialog newInstance(String title, String message, String confirmText, String cancelText) {
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putString(CONFIRM, confirmText);
        args.putString(CANCEL, cancelText);
        ESAlertDialog dialog = new ESAlertDialog();
        dialog.setArguments(args);
        // Back and outside taps do not close it, so it closes only through one of its buttons.
        dialog.setCancelable(false);
        return dialog;
    }

    public ESAlertDialog setConfirmListener(DialogButtonClickListener listener) {
        mConfirmListener = listener;
        return this;
    }

    public ESAlertDialog setCancelListener(DialogButtonClickListener listener) {
        mCancelListener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(TITLE))
                .setMessage(args.getString(MESSAGE))
                .setPositiveButton(args.getString(CONFIRM), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a listener, the tap only dismisses the dialog, as AlertDialog
                        // buttons do.
                        if (mConfirmListener != null) {
                            mConfirmListener.onClick(ESAlertDialog.this);
                        }
                    }
                });
        // The cancel button is added only for non-null cancel text; for example, newInstance(t, m,
        // "OK", null) gives a dialog with one button.
        if (args.getString(CANCEL) != null) {
            builder.setNegativeButton(args.getString(CANCEL), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mCancelListener != null) {
                        mCancelListener.onClick(ESAlertDialog.this);
                    }
                }
            });
        }
        return builder.create();
    }

    public interface DialogButtonClickListener {
        /**
         * Receives the dialog fragment itself, so the listener can act on the dialog that was
         * tapped.
         */
        void onClick(DialogFragment dialog);
    }
}
