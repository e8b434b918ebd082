package com.beltetro.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.RatingBar;

import com.beltetro.R;

/**
 * Asks for a rating of the song. The dialog stays open after a submit, for the caller to dismiss
 * once the rating is saved.
 */
public abstract class DialogRateSong extends BaseDialog {

    public DialogRateSong(Context context) {
        super(context);
        setContentView(R.layout.dialog_rate_song);
        final RatingBar rbRate = (RatingBar) findViewById(R.id.rbRate);
        findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitClicked(rbRate.getRating());
            }
        });
    }

    protected abstract void onSubmitClicked(float rate);
}
