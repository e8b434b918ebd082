/*
 * Builds a non-cancelable dialog that asks for a playlist name in a single text field. It hands
 * the typed text to the subclass's onCreateClicked when create is pressed, and cancel only
 * dismisses.
 */
package com.beltetro.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.beltetro.R;

public abstract class DialogAddToPlaylist extends BaseAlertDialog {

    public DialogAddToPlaylist(Context context) {
        super(context);
        // The field sits inside a LinearLayout so its layout params can give it left and right
        // margins of 20. Padding and margins are raw pixel values.
        final EditText editText = new EditText(context);
        final LinearLayout linearLayout = new LinearLayout(context);
        setView(linearLayout);
        setTitle(R.string.create_playlist);
        setCancelable(false);
        editText.setHint(R.string.enter_playlist_name);
        editText.setPadding(10, 20, 10, 20);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(20, 0, 20, 0);
        editText.setLayoutParams(lp);
        linearLayout.addView(editText);
        setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // The name is passed as typed and unchecked, so it may be empty or blank.
                onCreateClicked(editText.getText().toString());
            }
        });

        setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Receives the raw text of the field at the moment create is pressed.
     */
    public abstract void onCreateClicked(String name);
}
