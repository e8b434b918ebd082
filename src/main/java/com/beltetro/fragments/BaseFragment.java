/*
 * Base for the fragments hosted by HomeActivity. onCreate casts the host to HomeActivity for
 * subclasses. The activity's player, progress and service-connected callbacks get empty defaults,
 * and so does the click listener. On every resume the fragment registers itself as the
 * service-connected callback and lets the activity decide whether to show the player panel.
 */
package com.beltetro.fragments;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.beltetro.HomeActivity;

public abstract class BaseFragment extends Fragment implements View.OnClickListener, HomeActivity.ServiceConnectedCallback, HomeActivity.ProgressUpdateCallback {
    /**
     * Null until onCreate runs; the host must be a HomeActivity or the cast throws
     * ClassCastException.
     */
    public HomeActivity activity;

    @Override
    public void onMediaReady(MediaPlayer mp) {

    }

    @Override
    public void onMediaPlayPause() {

    }

    @Override
    public void onDownloadComplete() {

    }

    @Override
    public void onProgressUpdate() {

    }

    @Override
    public void onMediaCompleted() {

    }

    @Override
    public void onPanelPlayPauseClicked() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (HomeActivity) getActivity();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registered on each resume, so the fragment that resumed last receives
        // onServiceConnected.
        activity.setServiceConnectedCallback(this);
        activity.showPlayerPanelAsNeeded();
    }

    @Override
    public void onServiceConnected() {


    }
}
