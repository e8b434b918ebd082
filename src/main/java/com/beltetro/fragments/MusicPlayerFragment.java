/*
 * Shows the track that the stored song list and index point to, and drives playback through the
 * host activity's player service when it is bound. When it is not bound, it uses the system music
 * volume and starts playback from the stored list. While playing, the fragment registers itself as
 * the activity's progress callback, and onProgressUpdate reads the duration and position from the
 * service. Service events such as media ready, completed, play/pause and download complete re-read
 * state through checkPlayingStatus and checkForDownloadButton. Favourite, playlist and rating
 * requests go to the server through Retrofit. Favourite results are mirrored into the local
 * database, and rating results into the stored song list.
 */
package com.beltetro.fragments;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.beltetro.PaymentActivity;
import com.beltetro.R;
import com.beltetro.custom.CircularSeekBar;
import com.beltetro.custom.VerticalSeekBar;
import com.beltetro.db.DatabaseManager;
import com.beltetro.dialogs.DialogAddToPlaylist;
import com.beltetro.dialogs.DialogItemChoice;
import com.beltetro.dialogs.DialogLyrics;
import com.beltetro.dialogs.DialogRateSong;
import com.beltetro.models.Audio;
import com.beltetro.models.BaseResponse;
import com.beltetro.models.Favourite;
import com.beltetro.models.ObjAddTo;
import com.beltetro.models.ObjAddToPlaylist;
import com.beltetro.models.ObjCreatePlaylist;
import com.beltetro.models.ObjId;
import com.beltetro.models.ObjRating;
import com.beltetro.models.Playlist;
import com.beltetro.models.Rate;
import com.beltetro.models.Songs;
import com.beltetro.utils.AndyUtils;
import com.beltetro.utils.DownloadManagerUtils;
import com.beltetro.utils.PlayerUtilis;
import com.beltetro.utils.PreferenceHelper;
import com.beltetro.utils.Const;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Relies on the inherited activity for playerService, requestInterface, the progress callback hook
 * and the playback commands. Most callers check isServiceBound() before using playerService.
 * resetSeekBar and onProgressUpdate read it without a check, so they depend on the service being
 * bound whenever they run.
 */
public class MusicPlayerFragment extends BaseFragment {

    /**
     * Time in milliseconds for one full 360-degree turn. With the linear interpolator, the disc
     * turns at a steady 36 degrees per second.
     */
    private static final long DISC_TURN_DURATION = 10000;

    private CircularSeekBar seekBar;
    private TextView tvSong;
    private TextView tvTotalTime;
    private TextView tvElapsedTime;
    private TextView tvTrack;
    private ImageView btnPlayPause;
    private TextView tvBuy;
    private VerticalSeekBar seekBarVolume;
    private CircularImageView ivCd;
    private ObjectAnimator animator;
    private RatingBar ratingBar;
    private RelativeLayout rlRatingPanel;
    private ImageView btnAddToFavorite;
    private ImageView btnShuffle;
    private ImageView btnRepeat;
    /**
     * A copy of the stored audio index. It is refreshed by updateAudioIndex, used by the play
     * button while unbound, and used by onActivityResult.
     */
    private int currentIndex;
    /**
     * A copy of the stored song list, refreshed by updateCurrentAudioList. It stays null until
     * init or checkPlayingStatus loads it, and the unbound play button does nothing while it is
     * null.
     */
    private Songs currentSongs;
    private ImageView btnStop;
    /**
     * The song the panel describes. It is normally the stored list entry at the stored index, and
     * after a purchase it is replaced by the entry that onActivityResult picks.
     */
    private Audio currentPlayingAudio;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Seven colours for the circular progress arc, ordered dark purple, through the blues, and
     * back to dark purple, so both ends of the arc match.
     */
    private int[] getRainbowColors() {
        return new int[]
                {
                        getResources().getColor(R.color.progress_dark_purple),
                        getResources().getColor(R.color.progress_purple),
                        getResources().getColor(R.color.progress_blue),
                        getResources().getColor(R.color.progress_blue_dark),
                        getResources().getColor(R.color.progress_blue_very_dark),
                        getResources().getColor(R.color.progress_purple),
                        getResources().getColor(R.color.progress_dark_purple),
                };
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-syncs the UI on return only when the pause-on-detach preference is set and the
        // service is bound. This picks up a play state that changed while the fragment was away.
        if (PreferenceHelper.getInstance(activity).getPauseOnDetach() && activity.isServiceBound())
            checkPlayingStatus();
    }


    /**
     * Turns the disc once every DISC_TURN_DURATION ms, without end; a paused turn goes on from
     * where it stopped, and a new view after a back-stack return gets a new animator.
     */
    private void startAnimation() {
        if (animator == null || animator.getTarget() != ivCd) {
            animator = ObjectAnimator.ofFloat(ivCd, "rotation", 0f, 360f);
            animator.setDuration(DISC_TURN_DURATION);
            animator.setRepeatCount(ObjectAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
        }
        // A paused animator resumes from its current angle. start() is called only when the
        // animator is not already started, so a running turn is not restarted from 0 degrees.
        if (animator.isPaused()) {
            animator.resume();
        } else if (!animator.isStarted()) {
            animator.start();
        }
    }

    /**
     * Ends the turn and puts the disc back upright.
     */
    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            // cancel() leaves the view at whatever angle it had reached, so the rotation is reset
            // explicitly.
            ivCd.setRotation(0f);
        }
    }

    private void pauseAnimation() {
        if (animator != null) {
            animator.pause();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Every button is routed to this fragment's onClick, and the two seek bars get their own
        // listeners below.
        View view = inflater.inflate(R.layout.fragment_player, container, false);
        seekBar = (CircularSeekBar) view.findViewById(R.id.seekBar);
        tvSong = (TextView) view.findViewById(R.id.tvSong);
        tvElapsedTime = (TextView) view.findViewById(R.id.tvElapsedTime);
        tvTrack = (TextView) view.findViewById(R.id.tvTrack);
        tvTotalTime = (TextView) view.findViewById(R.id.tvTotalTime);
        btnShuffle = (ImageView) view.findViewById(R.id.btnShuffle);
        ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
        btnRepeat = (ImageView) view.findViewById(R.id.btnRepeat);
        btnAddToFavorite = (ImageView) view.findViewById(R.id.btnAddToFavorite);
        rlRatingPanel = (RelativeLayout) view.findViewById(R.id.rlRatingPanel);
        view.findViewById(R.id.llRating).setOnClickListener(this);
        view.findViewById(R.id.btnAddToPlaylist).setOnClickListener(this);
        view.findViewById(R.id.btnShare).setOnClickListener(this);
        view.findViewById(R.id.btnLyrics).setOnClickListener(this);
        seekBarVolume = (VerticalSeekBar) view.findViewById(R.id.seekBarVolume);
        btnShuffle.setOnClickListener(this);
        btnRepeat.setOnClickListener(this);
        btnAddToFavorite.setOnClickListener(this);
        view.findViewById(R.id.btnNext).setOnClickListener(this);
        view.findViewById(R.id.btnPrevious).setOnClickListener(this);
        tvBuy = (TextView) view.findViewById(R.id.btnBuy);
        tvBuy.setOnClickListener(this);
        ivCd = (CircularImageView) view.findViewById(R.id.ivCd);
        int color = ResourcesCompat.getColor(activity.getResources(), R.color.progress_blue, null);
        int colorGray = ResourcesCompat.getColor(activity.getResources(), R.color.light_gray, null);
        // The cast assumes the rating bar uses a three-layer progress drawable: layer 0 is the
        // background, 1 is the secondary layer and 2 is the filled stars. Empty stars are tinted
        // gray and the other two layers blue.
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        stars.getDrawable(0).setColorFilter(colorGray, PorterDuff.Mode.SRC_ATOP); // for empty stars
        stars.getDrawable(1).setColorFilter(color, PorterDuff.Mode.SRC_ATOP); // for partial stars
        stars.getDrawable(2).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        seekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {
                // Progress updates are detached while the user drags, so onProgressUpdate cannot
                // pull the thumb back mid-seek. The seek bar's max is the duration in
                // milliseconds, so the progress is a position in milliseconds: dragging to the
                // middle of a 180000 ms track calls seekTo(90000).
                stopUpdateProgressBar();
                if (activity.playerService != null)
                    activity.playerService.seekTo(seekBar.getProgress());
                startUpdateProgressBar();
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {
                // Detaching at touch start keeps the periodic update from fighting the finger
                // until onStopTrackingTouch re-attaches it.
                stopUpdateProgressBar();
            }
        });
        seekBar.setDifferentColorsProgress(getRainbowColors());
        seekBar.setPointerColor(getResources().getColor(R.color.progress_pointer_color));
        btnPlayPause = (ImageView) view.findViewById(R.id.btnPlayPause);
        btnStop = (ImageView) view.findViewById(R.id.btnStop);
        btnPlayPause.setOnClickListener(this);
        btnStop.setOnClickListener(this);

        return view;
    }

    private void updateAudioIndex() {
        currentIndex = PreferenceHelper.getInstance(activity).getAudioIndex();
    }

    private void updateCurrentAudioList() {
        currentSongs = PreferenceHelper.getInstance(activity).getSongs();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initCurrentPlayingSong must come first, because updateFavoriteUi and
        // checkForDownloadButton both read currentPlayingAudio. refreshButtonUi runs last and only
        // has an effect when the service is bound.
        initCurrentPlayingSong();
        updateFavoriteUi();
        startAnimation();
        init();
        checkForDownloadButton();
        refreshButtonUi();
    }

    private void setImage() {
        // An empty image path shows the bundled disc drawable. Otherwise Glide loads the host URL
        // plus the path, sized to 300x300 and cached on disk in all forms.
        if (TextUtils.isEmpty(getCurrentPlayingSong().getImage())) {
            ivCd.setImageResource(R.drawable.cdbig);
        } else {
            Glide.with(activity).load(Const.HOST_URL + getCurrentPlayingSong().getImage()).
                    override(300, 300).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).into(ivCd);
        }
    }

    /**
     * Does nothing when currentPlayingAudio is null. The rating panel is hidden for a song with
     * neither a URL nor a file path. Otherwise the buy button is hidden if the local database
     * already holds a song with this id. If not, the button reads "buy" for an unpurchased song
     * and "download" for a purchased one.
     */
    private void checkForDownloadButton() {
        if (currentPlayingAudio != null) {
            if (TextUtils.isEmpty(currentPlayingAudio.getUrl()) && TextUtils.isEmpty(currentPlayingAudio.getFilePath())) {
                rlRatingPanel.setVisibility(View.INVISIBLE);
            } else {
                rlRatingPanel.setVisibility(View.VISIBLE);
                // The database is opened and closed around this single lookup, the same pattern
                // used by the favourite helpers below.
                DatabaseManager.getInstance(activity).openDatabase();
                Audio audio = DatabaseManager.getInstance(activity).getSongById(currentPlayingAudio.getId());
                DatabaseManager.getInstance(activity).closeDatabase();
                if (audio != null && !TextUtils.isEmpty(audio.getId())) {
                    tvBuy.setVisibility(View.INVISIBLE);
                } else {
                    if (!currentPlayingAudio.isPurchase()) {
                        tvBuy.setVisibility(View.VISIBLE);
                        tvBuy.setText(R.string.buy);
                    } else {
                        tvBuy.setVisibility(View.VISIBLE);
                        tvBuy.setText(R.string.download);
                    }
                }
                setRating();
            }
        }
    }

    private void setRating() {
        // Shows the rating held on currentPlayingAudio. rateThisSong updates that value after a
        // successful rating.
        ratingBar.setRating(currentPlayingAudio.getRate());
    }

    /**
     * When bound, the seek bar is sized to the current track, updates start and the UI is read
     * from the service. When unbound, the volume bar is set from the system music stream, and the
     * stored list and index are read for the play button.
     */
    private void init() {
        if (activity.isServiceBound()) {
            resetSeekBar();
            startUpdateProgressBar();
            checkPlayingStatus();
        } else {
            // Unbound: the volume bar mirrors the system music stream, and the stored list and
            // index are loaded so that the play button can start playback.
            seekBarVolume.setMax(getMaxVolume());
            seekBarVolume.setProgressAndThumb(getVolume());
            updateCurrentAudioList();
            updateAudioIndex();
        }
        // The listener does not check fromUser, so any progress it receives is applied: to the
        // service volume when bound, or to the system music stream otherwise.
        seekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (activity.isServiceBound()) {
                    activity.playerService.setVolume(progress);
                } else {
                    setVolume(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void initCurrentPlayingSong() {
        currentPlayingAudio = getCurrentPlayingSong();
    }

    /**
     * Does nothing while unbound. The play button's selected state stands for "playing" and drives
     * the disc animation. The stored list and index are re-read before the current song, because
     * next or previous may have moved the service to another track. The title, track number,
     * image, buy button, volume and favourite state then follow that song.
     */
    private void checkPlayingStatus() {
        if (activity.isServiceBound()) {
            if (activity.playerService.isPlaying()) {
                btnPlayPause.setSelected(true);
                startAnimation();
            } else {
                btnPlayPause.setSelected(false);
                pauseAnimation();
            }
            updateCurrentAudioList();
            updateAudioIndex();
            initCurrentPlayingSong();
            tvSong.setText(currentPlayingAudio.getName());
            tvTrack.setText(String.valueOf(currentPlayingAudio.getTrackNumber()));
            setImage();
            checkForDownloadButton();
            seekBarVolume.setMax(activity.playerService.getMaxVolume());
            seekBarVolume.setProgressAndThumb(activity.playerService.getVolume());
            updateFavoriteUi();
        }
    }

    private int getMaxVolume() {
        return ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    private int getVolume() {
        return ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Flag 0 changes the music stream volume without asking the system to show its volume UI.
     */
    public void setVolume(int volume) {
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    /**
     * Indexes the stored list with the stored index. A missing list or an out-of-range index makes
     * this call fail rather than return null.
     */
    private Audio getCurrentPlayingSong() {
        return PreferenceHelper.getInstance(activity).getSongs().getAudiolists().get(PreferenceHelper.getInstance(activity).getAudioIndex());
    }

    /**
     * The heart's selected state always comes from the local favourites table, not from the last
     * tap.
     */
    private void updateFavoriteUi() {
        DatabaseManager.getInstance(activity).openDatabase();
        btnAddToFavorite.setSelected(DatabaseManager.getInstance(activity).isFavorite(currentPlayingAudio));
        DatabaseManager.getInstance(activity).closeDatabase();
    }

    /**
     * A selected heart means the song is already a favourite, so the request asks for removal. For
     * example, when selected is true, the request goes out with addToList false, a successful
     * reply removes the song locally, and updateFavoriteUi then clears the heart.
     */
    private void addToFavorite() {
        boolean isAddToFavorite = true;
        if (btnAddToFavorite.isSelected())
            isAddToFavorite = false;
        ObjAddTo objAddTo = new ObjAddTo();
        objAddTo.setUserId(PreferenceHelper.getInstance(activity).getUserData().getUserId());
        objAddTo.setToken(PreferenceHelper.getInstance(activity).getUserData().getToken());
        objAddTo.setAudioId(currentPlayingAudio.getId());
        objAddTo.setAddToList(isAddToFavorite);
        // A final copy is needed so the anonymous callback can read which way the toggle went.
        final boolean finalIsAddToFavorite = isAddToFavorite;
        activity.requestInterface.addToFavorite(objAddTo).enqueue(new Callback<Favourite>() {
            @Override
            public void onResponse(Call<Favourite> call, Response<Favourite> response) {
                Favourite favourite = response.body();
                // The local database changes only when the server reports success, and it uses the
                // audio returned by the server. In every case the heart is then re-read from the
                // database, which undoes the optimistic flip in onClick on failure.
                if (favourite != null && favourite.isSuccess()) {
                    if (finalIsAddToFavorite) {
                        addToFavorite(favourite.getAudio());
                    } else {
                        removeToFavorite(favourite.getAudio());
                    }
                }
                updateFavoriteUi();
            }

            @Override
            public void onFailure(Call<Favourite> call, Throwable t) {
                t.printStackTrace();
                AndyUtils.removeCustomProgressDialog();
                updateFavoriteUi();
            }
        });
    }

    /**
     * Opens the database, inserts the favourite and closes it again. removeToFavorite below
     * mirrors this for deletion.
     */
    public void addToFavorite(Audio audio) {
        DatabaseManager.getInstance(activity).openDatabase();
        DatabaseManager.getInstance(activity).addToFavorite(audio);
        DatabaseManager.getInstance(activity).closeDatabase();
    }

    public void removeToFavorite(Audio audio) {
        DatabaseManager.getInstance(activity).openDatabase();
        DatabaseManager.getInstance(activity).removeToFavorite(audio);
        DatabaseManager.getInstance(activity).closeDatabase();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNext:
                if (activity.isServiceBound()) {
                    // Updates stop before switching tracks so the old track's position is not
                    // drawn. checkPlayingStatus shows the new track, and onMediaReady re-attaches
                    // the updates.
                    stopUpdateProgressBar();
                    activity.next();
                    checkPlayingStatus();
                }
                break;
            case R.id.btnPrevious:
                if (activity.isServiceBound()) {
                    stopUpdateProgressBar();
                    activity.previous();
                    checkPlayingStatus();
                }
                break;
            case R.id.btnPlayPause:
                if (activity.isServiceBound()) {
                    // The selected state is the UI's record of whether the service is playing, so
                    // it decides between pause and resume.
                    if (btnPlayPause.isSelected()) {
                        activity.playerService.pauseMedia();
                        btnPlayPause.setSelected(false);
                        pauseAnimation();
                    } else {
                        activity.playerService.resumeMedia();
                        btnPlayPause.setSelected(true);
                        startAnimation();
                    }
                } else {
                    // Unbound: the activity is asked to play the stored list from the stored
                    // index. The request is skipped when the button already shows playing or no
                    // list has been loaded yet.
                    if (!btnPlayPause.isSelected() && currentSongs != null) {
                        activity.playAudio(currentSongs, currentIndex);
                        startAnimation();
                    }
                }
                break;
            case R.id.btnStop:
                // resetSeekBar reads the duration from playerService, so it runs before
                // stopPlayer. The disc is stopped and reset even when unbound.
                if (activity.isServiceBound()) {
                    btnPlayPause.setSelected(false);
                    stopUpdateProgressBar();
                    resetSeekBar();
                    activity.stopPlayer();
                }
                stopAnimation();
                break;
            case R.id.btnBuy:
                downloadOrBuyThisSong();
                break;
            case R.id.btnLyrics:
                if (currentPlayingAudio != null) {
                    new DialogLyrics(activity, currentPlayingAudio).show();
                }
                break;
            case R.id.btnShuffle:
                if (activity.isServiceBound()) {
                    // The service holds the shuffle and repeat flags. The buttons only mirror them
                    // through refreshButtonUi.
                    activity.playerService.setShuffle(!activity.playerService.isShuffle());
                    refreshButtonUi();
                }
                break;
            case R.id.btnRepeat:
                if (activity.isServiceBound()) {
                    activity.playerService.setRepeat(!activity.playerService.isRepeat());
                    refreshButtonUi();
                }
                break;
            case R.id.btnAddToFavorite:
                addToFavorite();
                // The flip comes after addToFavorite() has read the old state, so the request uses
                // the state before the tap. The callback later re-syncs the heart from the
                // database.
                btnAddToFavorite.setSelected(!btnAddToFavorite.isSelected());
                break;
            case R.id.btnAddToPlaylist:
                getPlayList();
                break;
            case R.id.llRating:
                // The dialog passes itself to rateThisSong so that it can be dismissed only after
                // a successful reply.
                new DialogRateSong(activity) {
                    @Override
                    protected void onSubmitClicked(float rate) {
                        rateThisSong(rate, this);
                    }
                }.show();
                break;
            case R.id.btnShare:
                // The share text combines the title currently shown with a store link built from
                // this app's package name.
                String msg = "Listening to Sami dan's " + tvSong.getText().toString() + " Song on Sami Dan app. https://play.google.com/store/apps/details?id=" + activity.getPackageName();
                activity.share(msg);
                break;
        }
    }

    /**
     * Creates a named playlist holding this audio in one request. A toast reports success or
     * failure, and a network failure only closes the progress dialog.
     */
    private void createPlaylist(String playlistName, String audioId) {
        AndyUtils.showCustomProgressDialog(activity);
        ObjCreatePlaylist objCreatePlaylist = new ObjCreatePlaylist();
        objCreatePlaylist.setUserId(PreferenceHelper.getInstance(activity).getUserData().getUserId());
        objCreatePlaylist.setToken(PreferenceHelper.getInstance(activity).getUserData().getToken());
        objCreatePlaylist.setAudioId(audioId);
        objCreatePlaylist.setName(playlistName);
        activity.requestInterface.addToPlaylist(objCreatePlaylist).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                AndyUtils.removeCustomProgressDialog();
                BaseResponse baseResponse = response.body();
                if (baseResponse != null && baseResponse.isSuccess()) {
                    AndyUtils.showToast(getString(R.string.playlist_created), activity)
                    ;
                } else {
                    AndyUtils.showToast(getString(R.string.failed_to_creat_playlist), activity);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                t.printStackTrace();
                AndyUtils.removeCustomProgressDialog();
            }
        });
    }

    /**
     * Asks for a new playlist name. An empty name closes the dialog without any request.
     */
    private void addToPlaylist(final String audioId) {
        new DialogAddToPlaylist(activity) {

            @Override
            public void onCreateClicked(String playlistName) {
                if (!TextUtils.isEmpty(playlistName))
                    createPlaylist(playlistName, audioId);
            }
        }.show();
    }

    /**
     * Loads the user's playlists. If there is at least one, a choice dialog adds the song to the
     * chosen playlist, or its button opens the create dialog. An empty list or an unsuccessful
     * reply goes straight to the create dialog, and a network failure does nothing beyond closing
     * the progress dialog.
     */
    private void getPlayList() {
        AndyUtils.showCustomProgressDialog(activity);

        ObjId objId = new ObjId();
        objId.setUserId(PreferenceHelper.getInstance(activity).getUserData().getUserId());
        objId.setToken(PreferenceHelper.getInstance(activity).getUserData().getToken());

        activity.requestInterface.getPlayList(objId).enqueue(new Callback<Playlist>() {
            @Override
            public void onResponse(Call<Playlist> call, Response<Playlist> response) {
                AndyUtils.removeCustomProgressDialog();
                final Playlist playlist = response.body();
                if (playlist != null && playlist.isSuccess() && playlist.getPlaylist().size() > 0) {
                    new DialogItemChoice(activity, R.string.select_playlist, AndyUtils.convertToArray(playlist.getPlaylist().toArray()), R.string
                            .create_playlist) {
                        @Override
                        public void onItemClick(DialogInterface dialog, int position) {
                            // The clicked position indexes the same playlist list that was turned
                            // into the dialog's items, so position 2 picks the third playlist.
                            addSongToPlaylist(playlist.getPlaylist().get(position).getId(), currentPlayingAudio.getId());
                        }

                        @Override
                        public void onButtonClicked(DialogInterface dialog, int id) {
                            addToPlaylist(currentPlayingAudio.getId());
                        }
                    }.show();
                } else {
                    addToPlaylist(currentPlayingAudio.getId());
                }
            }

            @Override
            public void onFailure(Call<Playlist> call, Throwable t) {
                t.printStackTrace();
                AndyUtils.removeCustomProgressDialog();
            }
        });
    }

    /**
     * Adds the audio to an existing playlist by id, and a toast reports the server's success flag.
     */
    private void addSongToPlaylist(String playlistId, String audioId) {
        AndyUtils.showCustomProgressDialog(activity);

        ObjAddToPlaylist objAddToPlaylist = new ObjAddToPlaylist();
        objAddToPlaylist.setUserId(PreferenceHelper.getInstance(activity).getUserData().getUserId());
        objAddToPlaylist.setToken(PreferenceHelper.getInstance(activity).getUserData().getToken());
        objAddToPlaylist.setAudioId(audioId);
        objAddToPlaylist.setPlaylistId(playlistId);

        activity.requestInterface.addSongToPlaylist(objAddToPlaylist).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                AndyUtils.removeCustomProgressDialog();
                BaseResponse baseResponse = response.body();
                if (baseResponse != null && baseResponse.isSuccess()) {
                    AndyUtils.showToast(getString(R.string.song_added_playlist), activity);
                } else {
                    AndyUtils.showToast(getString(R.string.song_added_failed), activity);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                t.printStackTrace();
                AndyUtils.removeCustomProgressDialog();
            }
        });
    }

    /**
     * Does nothing when no song is current. On an unsuccessful reply the dialog stays open so the
     * user can retry.
     */
    private void rateThisSong(float rate, final DialogRateSong dialog) {
        if (currentPlayingAudio != null) {
            AndyUtils.showCustomProgressDialog(activity);

            ObjRating objRating = new ObjRating();
            objRating.setUserId(PreferenceHelper.getInstance(activity).getUserData().getUserId());
            objRating.setToken(PreferenceHelper.getInstance(activity).getUserData().getToken());
            objRating.setAudioId(currentPlayingAudio.getId());
            objRating.setRating(rate);

            activity.requestInterface.rateSong(objRating).enqueue(new Callback<Rate>() {
                @Override
                public void onResponse(Call<Rate> call, Response<Rate> response) {
                    AndyUtils.removeCustomProgressDialog();
                    Rate rateResponse = response.body();
                    if (rateResponse != null && rateResponse.isSuccess()) {
                        if (dialog != null && dialog.isShowing())
                            dialog.dismiss();
                        // Only while bound is the server's rating written into the stored list at
                        // the stored index and saved, then copied onto currentPlayingAudio and
                        // shown. While unbound, the rating bar keeps its old value.
                        if (activity.isServiceBound()) {
                            Songs songs = PreferenceHelper.getInstance(activity).getSongs();
                            List<Audio> audios = songs.getAudiolists();
                            Audio audio = audios.get(PreferenceHelper.getInstance(activity).getAudioIndex());
                            audio.setRate(rateResponse.getRating());
                            songs.setAudiolists(audios);
                            PreferenceHelper.getInstance(activity).putSongs(songs);
                            currentPlayingAudio.setRate(rateResponse.getRating());
                            setRating();
                        }
                    }
                }

                @Override
                public void onFailure(Call<Rate> call, Throwable t) {
                    t.printStackTrace();
                    AndyUtils.removeCustomProgressDialog();
                }
            });
        }
    }

    /**
     * Purchased songs start a download unless one is already running for them. Unpurchased songs
     * open payment with request code PURCHASE_REQUEST, whose result is handled in onActivityResult.
     */
    private void downloadOrBuyThisSong() {
        if (currentPlayingAudio.isPurchase()) {
            if (!DownloadManagerUtils.isThisSongDownloading(activity, currentPlayingAudio)) {
                // A missing stored list starts empty. The audio keeps the download id returned by
                // DownloadManagerUtils and is appended to the stored in-progress list.
                ArrayList<Audio> currentDownloadSongs = PreferenceHelper.getInstance(activity).getCurrentDownloadSongs();
                if (currentDownloadSongs == null)
                    currentDownloadSongs = new ArrayList<>();
                currentPlayingAudio.setDownloadId(DownloadManagerUtils.downloadSong(activity, currentPlayingAudio));
                currentDownloadSongs.add(currentPlayingAudio);
                PreferenceHelper.getInstance(activity).putCurrentDownloadSongs(currentDownloadSongs);
            } else {
                AndyUtils.showToast("This songs already downloading", activity);
            }
        } else {
            Intent intent = new Intent(activity, PaymentActivity.class);
            intent.putExtra("audio", currentPlayingAudio);
            startActivityForResult(intent, Const.REQUEST_RESULT.PURCHASE_REQUEST);
        }
    }

    /**
     * Shuffle and repeat buttons mirror the service flags, and they are left unchanged while
     * unbound.
     */
    private void refreshButtonUi() {
        if (activity.isServiceBound()) {
            btnRepeat.setSelected(activity.playerService.isRepeat());
            btnShuffle.setSelected(activity.playerService.isShuffle());
        }
    }

    /**
     * The seek bar works in milliseconds: a 200000 ms track gets max 200000, and the progress
     * restarts at 0.
     */
    private void resetSeekBar() {
        seekBar.setMax((int) activity.playerService.getDuration());
        seekBar.setProgress(0);
    }

    /**
     * Passing null detaches the fragment from the activity's periodic progress calls, and
     * startUpdateProgressBar re-attaches it.
     */
    private void stopUpdateProgressBar() {
        activity.setProgressUpdateCallback(null);
    }

    public void startUpdateProgressBar() {
        activity.setProgressUpdateCallback(this);
    }

    @Override
    public void onServiceConnected() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The animator repeats forever, so it is cancelled when the fragment is destroyed.
        stopAnimation();
    }

    @Override
    public void onMediaReady(MediaPlayer mp) {
        // A newly prepared track resizes the seek bar to its duration, restarts progress updates
        // and refreshes all track-dependent UI.
        resetSeekBar();
        startUpdateProgressBar();
        checkPlayingStatus();
        checkForDownloadButton();
    }

    @Override
    public void onMediaCompleted() {
        // Updates stop at the end of a track, and checkPlayingStatus shows whatever state and
        // track the service is now in.
        stopUpdateProgressBar();
        checkPlayingStatus();
    }

    @Override
    public void onDownloadComplete() {
        // Re-checks the buy/download button against the database once a download finishes.
        checkForDownloadButton();
    }

    @Override
    public void onProgressUpdate() {
        // Both values are in milliseconds, matching the seek bar's max from resetSeekBar. For
        // example, position 65000 of 200000 shows the arc at 32.5% with the times formatted by
        // milliSecondsToTimer.
        long totalDuration = activity.playerService.getDuration();
        long currentDuration = activity.playerService.getCurrentPosition();

        tvTotalTime.setText("" + PlayerUtilis.milliSecondsToTimer(totalDuration));
        tvElapsedTime.setText("" + PlayerUtilis.milliSecondsToTimer(currentDuration));

        // Updating progress bar
        seekBar.setProgress((int) currentDuration);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case Const.REQUEST_RESULT.PURCHASE_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    Audio audio = data.getParcelableExtra("audio");
                    if (audio != null) {
                        // While bound, the purchase flag is copied into the stored list at the
                        // current index, and that entry becomes the current song.
                        if (activity.isServiceBound()) {
                            Songs songs = PreferenceHelper.getInstance(activity).getSongs();
                            List<Audio> audios = songs.getAudiolists();
                            Audio storedAudio = audios.get(PreferenceHelper.getInstance(activity).getAudioIndex());
                            storedAudio.setPurchase(audio.isPurchase());
                            songs.setAudiolists(audios);
                            PreferenceHelper.getInstance(activity).putSongs(songs);
                            currentPlayingAudio = storedAudio;
                        } else {
                            // Unbound: the in-memory list entry at currentIndex is marked
                            // purchased when the index is in range. This branch does not write to
                            // PreferenceHelper, and the returned audio becomes the current song.
                            if (currentSongs != null) {
                                List<Audio> audios = currentSongs.getAudiolists();
                                if (audios != null && audios.size() > currentIndex) {
                                    audios.get(currentIndex).setPurchase(true);
                                }
                            }
                            currentPlayingAudio = audio;
                        }
                        // With the purchase flag now set, the button switches from "buy" to
                        // "download" unless the song is already in the local database.
                        checkForDownloadButton();
                    }
                }
                break;
        }
    }

    @Override
    public void onMediaPlayPause() {
        // A play/pause started elsewhere, for example by the service, is reflected in the button
        // and disc through a full status re-read.
        checkPlayingStatus();
    }
}
