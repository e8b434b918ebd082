/*
 * Builds a message-only alert dialog with the default style 0 and no buttons of its own.
 */
package com.beltetro.dialogs;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public class InfoDialog extends AlertDialog.Builder {

    private Context context;

    public InfoDialog(Context context, String message) {
        super(context, 0);
        this.context = context;
        setMessage(message);
    }
}
