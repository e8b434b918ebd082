/*
 * Builds a list dialog whose item taps go to the subclass's onItemClick with the tapped index. It
 * can also show a title and a neutral button, whose taps go to onButtonClicked.
 */
package com.beltetro.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import com.beltetro.R;

public abstract class DialogItemChoice extends BaseAlertDialog {

    /**
     * Uses the MyAlertDialog theme and adds no neutral button.
     */
    protected DialogItemChoice(Context context, int title, String[] itemArray) {
        this(context, title, itemArray, R.style.MyAlertDialog, 0);
    }

    protected DialogItemChoice(Context context, int title, String[] itemArray, int button) {
        this(context, title, itemArray, R.style.MyAlertDialog, button);
    }

    /**
     * A title or button of 0 means none: resource id 0 skips setTitle or setNeutralButton.
     */
    protected DialogItemChoice(Context context, int title, String[] itemArray, int theme, int button) {
        super(context, theme);

        if (title != 0) {
            setTitle(title);
        }

        setItems(itemArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
                onItemClick(dialog, index);
            }
        });

        if (button != 0) {
            setNeutralButton(button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onButtonClicked(dialog, which);
                }
            });
        }
    }

    public abstract void onItemClick(DialogInterface dialog, int index);

    /**
     * Empty by default, so the neutral button does nothing unless a subclass overrides this.
     */
    public void onButtonClicked(DialogInterface dialog, int id) { }
}
