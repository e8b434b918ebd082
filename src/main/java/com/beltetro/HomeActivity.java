/*
 * Hosts the main screen: it swaps fragments into content_frame and shows a small player panel that
 * drives a bound BeltetroAudioPlayerService. playAudio stores the playlist and index in
 * PreferenceHelper, then either binds and starts the service (first play) or asks the running
 * service to play the new track. The ServiceConnection and listenForSongChange hook the service's
 * media events, forward them to one ServiceConnectedCallback, and start or stop a Handler loop
 * that refreshes the panel's times. Most calls into playerService check isServiceBound first.
 * releaseService unbinds, stops the service and clears the cached playlist, and runs from
 * onDestroy and stopPlayer.
 */
package com.beltetro;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltetro.fragments.AlbumDetailFragment;
import com.beltetro.fragments.MenuFragment;
import com.beltetro.fragments.MusicPlayerFragment;
import com.beltetro.models.Album;
import com.beltetro.models.Songs;
import com.beltetro.services.BeltetroAudioPlayerService;
import com.beltetro.utils.AndyUtils;
import com.beltetro.utils.PlayerUtilis;
import com.beltetro.utils.PreferenceHelper;

public class HomeActivity extends BaseAppCompatActivity {

    /**
     * Set only in onServiceConnected and never reset to null, so a non-null value alone does not
     * mean the service is usable; isServiceBound also checks serviceBound.
     */
    public BeltetroAudioPlayerService playerService;
    /**
     * True from onServiceConnected until onServiceDisconnected or releaseService.
     */
    boolean serviceBound = false;


    private LinearLayout llPlayerPanel;
    private ImageView btnPlayPause;
    private ImageView btnMuteUnMute;
    private TextView tvElapsedTimePanel, tvTotalTimePanel, tvSongName;

    /**
     * One listener per slot; a later setter call replaces the earlier listener.
     */
    private ProgressUpdateCallback progressUpdateCallback;
    private ServiceConnectedCallback serviceConnectedCallback;

    private Handler mHandler = new Handler();
    /**
     * Delay in milliseconds between runs of mUpdateTimeTask, so the panel times refresh about 20
     * times a second.
     */
    private final int PROGRESS_THRESHOLD = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no stored user, the whole task is closed and the splash screen opens; the layout is
        // never set, so the view fields stay null for this instance.
        if (PreferenceHelper.getInstance(this).getUserData() == null) {
            ActivityCompat.finishAffinity(this);
            startActivity(new Intent(HomeActivity.this, SplashActivity.class));
        } else {
            setContentView(R.layout.activity_home);
            llPlayerPanel = (LinearLayout) findViewById(R.id.llPlayerPanel);
            btnPlayPause = (ImageView) findViewById(R.id.btnPlayPausePanel);
            tvSongName = (TextView) findViewById(R.id.tvSong);
            btnPlayPause.setOnClickListener(this);
            llPlayerPanel.setOnClickListener(this);

            btnMuteUnMute = (ImageView) findViewById(R.id.btnMute);
            tvElapsedTimePanel = (TextView) findViewById(R.id.tvElapsedTimePanel);
            tvTotalTimePanel = (TextView) findViewById(R.id.tvTotalTimePanel);

            btnMuteUnMute.setOnClickListener(this);
            findViewById(R.id.btnNext).setOnClickListener(this);
            findViewById(R.id.btnPrevious).setOnClickListener(this);

            gotoMenuFragment();

            // On a newly created activity playerService is still null, so this branch always runs
            // and drops any playlist left in preferences.
            if (!isServiceBound()) {
                PreferenceHelper.getInstance(this).clearCachedAudioPlaylist();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so download broadcasts reach this activity only
        // between those two calls.
        registerDownloadReceiver();
    }

    @Override
    protected void onStop() {
        unregisterDownloadReceiver();
        // Playback is paused on leaving the screen only when that preference is set and the
        // service is bound and playing.
        if (PreferenceHelper.getInstance(this).getPauseOnDetach()) {
            if (isServiceBound() && playerService.isPlaying()) {
                playerService.pauseMedia();
            }
        }

        super.onStop();
    }

    private void registerDownloadReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_download_completed");
        registerReceiver(receiverDownload, filter);
    }

    private void unregisterDownloadReceiver() {
        unregisterReceiver(receiverDownload);
    }

    /**
     * Hides the panel while the full player or the menu fragment is visible, or when no service is
     * bound; otherwise shows it and refreshes its icons and title.
     */
    public void showPlayerPanelAsNeeded() {
        if (isFragmentInStackAndVisible(MusicPlayerFragment.class.getName()) || isFragmentInStackAndVisible(MenuFragment.class.getName())) {
            llPlayerPanel.setVisibility(View.INVISIBLE);
        } else {
            if (isServiceBound()) {
                llPlayerPanel.setVisibility(View.VISIBLE);
                checkPlayingStatus();
            } else {
                llPlayerPanel.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void checkPlayingStatus() {
        if (isServiceBound()) {
            if (playerService.isPlaying()) {
                btnPlayPause.setSelected(true);
            } else {
                btnPlayPause.setSelected(false);
            }
            // Needs the playlist and index that playAudio stored; the stored index must fall
            // inside getAudiolists or the lookup fails.
            tvSongName.setText(PreferenceHelper.getInstance(this).getSongs().getAudiolists().get(PreferenceHelper.getInstance(this).getAudioIndex()).getName());

            if (playerService.isMute()) {
                btnMuteUnMute.setSelected(true);
            } else {
                btnMuteUnMute.setSelected(false);
            }
        }
    }

    public boolean isServiceBound() {
        return (playerService != null && serviceBound);
    }

    /**
     * Unbinds before stopping the service and clears the flag, so later isServiceBound checks
     * return false; the cached playlist is cleared even when nothing was bound.
     */
    public void releaseService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            playerService.stopSelf();
            serviceBound = false;
        }
        PreferenceHelper.getInstance(this).clearCachedAudioPlaylist();
    }


    public void gotoMenuFragment() {
        // Added without a back-stack entry, so the menu is the root screen.
        addFragment(new MenuFragment(), false, MenuFragment.class.getName(), R.id.content_frame);
    }

    public void gotoMusicFragment() {
        // Added to the back stack, so Back returns to the previous fragment.
        addFragment(new MusicPlayerFragment(), true, MusicPlayerFragment.class.getName(), R.id.content_frame);
    }

    public void gotoAlbumDetail(Album album, boolean addToBackStack) {
        AlbumDetailFragment detailFragment = new AlbumDetailFragment();
        Bundle bundle = new Bundle();
        // AlbumDetailFragment receives the album through its arguments under the key "album".
        bundle.putParcelable("album", album);
        detailFragment.setArguments(bundle);
        addFragment(detailFragment, addToBackStack, AlbumDetailFragment.class.getName(), R.id.content_frame);
    }


    public void gotoAlbumDetail(Album album) {
        gotoAlbumDetail(album, true);
    }


    public void playAudio(Songs songs, int audioIndex) {

        // Stops the refresh loop first; it restarts when the service reports the new track is
        // ready.
        stopUpdateProgressBar();
        // Stores the playlist and index where checkPlayingStatus reads the song name.
        PreferenceHelper.getInstance(this).putSongs(songs);
        PreferenceHelper.getInstance(this).putAudioIndex(audioIndex);

        if (!isServiceBound()) {
            Intent playerIntent = new Intent(this, BeltetroAudioPlayerService.class);
            // BIND_AUTO_CREATE creates the service if needed; the start call below also keeps it
            // running apart from this binding. On Oreo, as AndyUtils.isOreo reports, it is started
            // as a foreground service.
            bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            if (AndyUtils.isOreo()) {
                startForegroundService(playerIntent);
            } else {
                startService(playerIntent);
            }
        } else {
            // The service is already bound, so it is told to play the new track and the media
            // callback is set again.
            playerService.playNewAudio();
            listenForSongChange();
        }

    }


    @Override
    public void onBackPressed() {
        // Back from the menu while a service is bound sends the task to the background instead of
        // finishing, which would run onDestroy and releaseService.
        if (isFragmentInStackAndVisible(MenuFragment.class.getName()) && isServiceBound()) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the refresh loop before releasing the service that the loop reads from.
        stopUpdateProgressBar();
        releaseService();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Assumes the service's onBind returns its LocalBinder; any other binder throws a
            // ClassCastException here.
            BeltetroAudioPlayerService.LocalBinder binder = (BeltetroAudioPlayerService.LocalBinder) service;
            playerService = binder.getService();
            serviceBound = true;

            if (serviceConnectedCallback != null) {
                serviceConnectedCallback.onServiceConnected();
            }
            // Once bound, hooks the media events and shows the panel if the visible fragment
            // allows it.
            listenForSongChange();
            showPlayerPanelAsNeeded();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the stale playerService reference stays but isServiceBound
            // now returns false.
            serviceBound = false;
        }
    };

    private void listenForSongChange() {
        if (isServiceBound()) {
            // Each event is forwarded to serviceConnectedCallback only when one is set.
            playerService.setMediaPlayerCallback(new BeltetroAudioPlayerService.MediaPlayerCallback() {
                @Override
                public void onMediaReady(MediaPlayer mp) {
                    // A ready track starts the time refresh loop and refreshes the panel's state.
                    startUpdateProgressBar();
                    if (serviceConnectedCallback != null) {
                        serviceConnectedCallback.onMediaReady(mp);
                    }
                    showPlayerPanelAsNeeded();
                }

                @Override
                public void onMediaCompleted() {
                    stopUpdateProgressBar();
                    if (serviceConnectedCallback != null) {
                        serviceConnectedCallback.onMediaCompleted();
                    }
                }

                @Override
                public void onMediaPlayPause() {
                    if (serviceConnectedCallback != null) {
                        serviceConnectedCallback.onMediaPlayPause();
                    }
                }
            });
        }
    }


    /**
     * Start updating timer on seekbar
     */
    private void startUpdateProgressBar() {
        // Removing any pending run first keeps a single loop, so two calls in a row do not double
        // the refresh rate.
        stopUpdateProgressBar();
        // A delay of 0 runs the first refresh as soon as the main thread is free.
        mHandler.postDelayed(mUpdateTimeTask, 0);
    }

    /**
     * Stop updating timer on seek bar
     */
    private void stopUpdateProgressBar() {
        mHandler.removeCallbacks(mUpdateTimeTask);
    }


    private BroadcastReceiver receiverDownload = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A completed download is ignored when no callback is set.
            if (serviceConnectedCallback != null) {
                serviceConnectedCallback.onDownloadComplete();
            }
        }
    };

    public void setServiceConnectedCallback(ServiceConnectedCallback serviceConnectedCallback) {
        this.serviceConnectedCallback = serviceConnectedCallback;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnMute:
                if (isServiceBound()) {
                    if (playerService.isMute()) {
                        playerService.setUnMute();
                    } else {
                        playerService.setMute();
                    }
                    // Refreshes the mute and play icons and the song title after the toggle.
                    checkPlayingStatus();
                }
                break;

            case R.id.btnNext:
                if (isServiceBound()) {
                    next();
                    checkPlayingStatus();
                }
                break;

            case R.id.btnPlayPausePanel:
                if (isServiceBound()) {
                    // Play or pause is chosen from the button's selected state, not by asking the
                    // service, and the state is flipped here.
                    if (btnPlayPause.isSelected()) {
                        playerService.pauseMedia();
                        btnPlayPause.setSelected(false);
                    } else {
                        playerService.resumeMedia();
                        btnPlayPause.setSelected(true);
                    }
                    if (serviceConnectedCallback != null) {
                        serviceConnectedCallback.onPanelPlayPauseClicked();
                    }
                }
                break;

            case R.id.btnPrevious:
                if (isServiceBound()) {
                    previous();
                    checkPlayingStatus();
                }
                break;

            // A tap on the panel opens the full player screen.
            case R.id.llPlayerPanel:
                gotoMusicFragment();
                break;
        }
    }

    /**
     * Does not check the binding itself; onClick calls it only when isServiceBound is true.
     */
    public void next() {
        stopUpdateProgressBar();
        playerService.skipToNext();
    }

    public void previous() {
        stopUpdateProgressBar();
        playerService.skipToPrevious();
    }

    public void stopPlayer() {
        if (isServiceBound()) {
            playerService.stopMedia();
            stopUpdateProgressBar();
            releaseService();
            // releaseService has cleared serviceBound, so this call hides the panel.
            showPlayerPanelAsNeeded();
        }
    }

    public void setProgressUpdateCallback(ProgressUpdateCallback progressUpdateCallback) {
        this.progressUpdateCallback = progressUpdateCallback;
    }

    public interface ProgressUpdateCallback {
        void onProgressUpdate();
    }

    public interface ServiceConnectedCallback {
        void onServiceConnected();

        void onMediaReady(MediaPlayer player);

        void onMediaCompleted();

        void onDownloadComplete();

        void onMediaPlayPause();

        void onPanelPlayPauseClicked();
    }

    /**
     * Reports progress, shows the total and elapsed times from the service, then posts itself
     * again every PROGRESS_THRESHOLD ms until stopUpdateProgressBar removes it. It reads
     * playerService without checking the binding, and it starts only from onMediaReady.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            if (progressUpdateCallback != null) {
                progressUpdateCallback.onProgressUpdate();
            }

            long totalDuration = playerService.getDuration();
            long currentDuration = playerService.getCurrentPosition();
            // Displaying Total tvDuration time
            tvTotalTimePanel.setText("" + PlayerUtilis.milliSecondsToTimer(totalDuration));
            // Displaying time completed playing
            tvElapsedTimePanel.setText("" + PlayerUtilis.milliSecondsToTimer(currentDuration));
            // Running tvDuration progress bar every PROGRESS_THRESHOLD milliseconds
            mHandler.postDelayed(this, PROGRESS_THRESHOLD);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
