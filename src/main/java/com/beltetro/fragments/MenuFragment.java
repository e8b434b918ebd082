/*
 * Shows the app's menu entries and turns a tap on one into the matching screen, or into logging
 * out. onCreateView registers the fragment itself as the click listener of every entry, and
 * onClick switches on the tapped view's id. Nine entries build a new fragment and hand it to
 * gotoFragment, which adds it to the host activity's content frame, and the tenth calls logout.
 */
package com.beltetro.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltetro.R;
import com.beltetro.SplashActivity;
import com.beltetro.utils.PreferenceHelper;

/**
 * HomeActivity's first screen: one entry per screen, and log-out. The mini player panel stays
 * hidden while this shows (BaseFragment.onResume asks HomeActivity to update it).
 */
public class MenuFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);
        // Each id registered here needs a case in onClick; a registered id without one is ignored,
        // since the switch has no default.
        view.findViewById(R.id.tvSongs).setOnClickListener(this);
        view.findViewById(R.id.tvAlbums).setOnClickListener(this);
        view.findViewById(R.id.tvPopular).setOnClickListener(this);
        view.findViewById(R.id.tvFavorites).setOnClickListener(this);
        view.findViewById(R.id.tvDownloads).setOnClickListener(this);
        view.findViewById(R.id.tvPlaylists).setOnClickListener(this);
        view.findViewById(R.id.tvEvents).setOnClickListener(this);
        view.findViewById(R.id.tvNews).setOnClickListener(this);
        view.findViewById(R.id.tvSettings).setOnClickListener(this);
        view.findViewById(R.id.tvLogout).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Every tap builds a new fragment instance, so nothing carries over from an earlier visit
        // to the same screen.
        switch (v.getId()) {
            case R.id.tvSongs:
                gotoFragment(new SongsFragment());
                break;
            case R.id.tvAlbums:
                gotoFragment(new AlbumFragment());
                break;
            case R.id.tvPopular:
                gotoFragment(new PopularSongsFragment());
                break;
            case R.id.tvFavorites:
                gotoFragment(new FavoriteFragment());
                break;
            case R.id.tvDownloads:
                gotoFragment(new PurchasedSongsFragment());
                break;
            case R.id.tvPlaylists:
                gotoFragment(new PlaylistFragment());
                break;
            case R.id.tvEvents:
                gotoFragment(new EventFragment());
                break;
            case R.id.tvNews:
                gotoFragment(new NewsFragment());
                break;
            case R.id.tvSettings:
                gotoFragment(new SettingsFragment());
                break;
            case R.id.tvLogout:
                logout();
                break;
        }
    }

    /**
     * Opens the screen in place of the menu; back returns to the menu.
     */
    private void gotoFragment(Fragment fragment) {
        // The tag is the screen's full class name, so repeated visits to one screen use the same
        // tag.
        activity.addFragment(fragment, true, fragment.getClass().getName(), R.id.content_frame);
    }

    private void logout() {
        // Stored login data is cleared before the player stops and the task closes; finishAffinity
        // only marks this activity and those below it in the task to finish, so the activity can
        // still start the splash screen on the next line.
        PreferenceHelper.getInstance(activity).logout();
        activity.stopPlayer();
        ActivityCompat.finishAffinity(activity);
        activity.startActivity(new Intent(activity, SplashActivity.class));
    }
}
