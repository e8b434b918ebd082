/*
 * Shows a song's name and lyrics in a dialog built from the dialog_lyrics layout. The lyrics
 * scroll inside their own view.
 */
package com.beltetro.dialogs;

import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.beltetro.BaseAppCompatActivity;
import com.beltetro.R;
import com.beltetro.models.Audio;

public class DialogLyrics extends BaseDialog {

    public DialogLyrics(BaseAppCompatActivity activity, Audio audio) {
        super(activity);
        setContentView(R.layout.dialog_lyrics);
        TextView tvSongName = (TextView) findViewById(R.id.tvSongName);
        TextView tvLyrics = (TextView) findViewById(R.id.tvLyrics);
        // Lets long lyrics scroll inside the TextView instead of being cut off.
        tvLyrics.setMovementMethod(new ScrollingMovementMethod());
        tvSongName.setText(audio.getName());
        // Null or empty lyrics show the no_lyrics string instead.
        if (!TextUtils.isEmpty(audio.getLyrics())) {
            tvLyrics.setText(audio.getLyrics());
        } else {
            tvLyrics.setText(R.string.no_lyrics);
        }
    }
}
