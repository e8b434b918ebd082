/*
 * Gives dialog builders a shared base, where the one-argument constructor passes style 0 to the
 * AlertDialog builder.
 */
package com.beltetro.dialogs;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public abstract class BaseAlertDialog extends AlertDialog.Builder {

    public BaseAlertDialog(Context context) {
        this(context, 0);
    }

    public BaseAlertDialog(Context context, int style) {
        super(context, style);
    }

}
