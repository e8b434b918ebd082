/*
 * Builds a yes/no confirmation dialog. Subclasses supply onYesClicked and may override
 * onNoClicked, and each button dismisses the dialog before calling its hook.
 */
package com.beltetro.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.beltetro.R;

public abstract class ConfirmDialog extends AlertDialog.Builder {

    private Context context;

    /**
     * Uses the yes/no strings, a cancelable dialog and the MyAlertDialog style.
     */
    public ConfirmDialog(Context context, int message) {
        this(context, message, R.string.text_yes, R.string.text_no, true, R.style.MyAlertDialog);
    }

    public ConfirmDialog(Context context, int message, int yes, int no, boolean cancelable, int style) {
        super(context, style);

        this.context = context;
        setMessage(message);
        setCancelable(cancelable);

        setPositiveButton(yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Both buttons dismiss before their hook runs.
                dialog.dismiss();
                onYesClicked();
            }
        });

        setNegativeButton(no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                onNoClicked();
            }
        });
    }

    public abstract void onYesClicked();

    /**
     * Left empty, so a subclass needs to handle only the positive answer.
     */
    public void onNoClicked() {
        //do nothing
    }
}
