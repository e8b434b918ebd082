/*
 * Shows one album passed in the arguments: it loads the album's songs from the server into a
 * searchable list, marks which song is playing, and spins the cover image while that song plays.
 * onCreate reads the album, onCreateView binds the views, and onActivityCreated builds the adapter
 * and starts the selectAlbum request. Both the response and onResume run checkIfAnyOfSongPlaying
 * and then updatePlayPauseState. That pair compares this album with the song stored as playing in
 * PreferenceHelper, sets isCurrentListPlaying and currentIndex, and tells the adapter which row to
 * highlight. Row taps play, pause or resume through the activity's player service.
 */
package com.beltetro.fragments;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.beltetro.PaymentActivity;
import com.beltetro.R;
import com.beltetro.adapters.AlbumSongRecycleAdapter;
import com.beltetro.custom.EmptyRecyclerView;
import com.beltetro.models.Album;
import com.beltetro.models.Audio;
import com.beltetro.models.ObjAlbum;
import com.beltetro.models.Songs;
import com.beltetro.utils.AndyUtils;
import com.beltetro.utils.PreferenceHelper;
import com.beltetro.utils.Const;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AlbumDetailFragment extends BaseFragment {

    /**
     * One full turn of the cover disc while the album's song plays.
     */
    private static final long DISC_TURN_MILLIS = 10000;

    /**
     * The cover image loaded by Glide and rotated by the animator.
     */
    private CircularImageView cdbig;
    private TextView tvEmpty, tvAlbumTitle, tvYearRelease, btnBuy, tvTrack,tvSongTitle;
    private EmptyRecyclerView recyclerView;
    private EditText etSearch;
    private AlbumSongRecycleAdapter adapter;
    /**
     * This album's songs in server order. currentIndex counts positions in this list, and
     * selectAlbum clears and refills this same instance.
     */
    private ArrayList<Audio> listSongs = new ArrayList<>();
    private Album album;
    /**
     * The full album response, handed to playAudio as the playlist. It is null until a response
     * with a body arrives.
     */
    private Songs songs;
    private Button btnPlayAll,btnShuffle;
    /**
     * Created lazily by startAnimation and rebuilt when cdbig belongs to a new view.
     */
    private ObjectAnimator animator;
    /**
     * Set only by checkIfAnyOfSongPlaying. It is true when the stored playing song has this
     * album's id.
     */
    private boolean isCurrentListPlaying;
    /**
     * Position of the playing song in listSongs, or -1 when none. The adapter receives it to
     * highlight the row.
     */
    private int currentIndex = -1;

    /**
     * Expects arguments holding an Album under the key album, and every later step reads it
     * without a null check.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        album = getArguments().getParcelable("album");
    }

    /**
     * Turns the cover disc, resuming a paused turn; a new view after a back-stack return gets a
     * new animator.
     */
    private void startAnimation() {
        if (animator == null || animator.getTarget() != cdbig) {
            // Runs one turn from 0 to 360 degrees per DISC_TURN_MILLIS, repeated forever at
            // constant speed. With 10000 ms per turn that is 36 degrees a second.
            animator = ObjectAnimator.ofFloat(cdbig, View.ROTATION, 0f, 360f);
            animator.setDuration(DISC_TURN_MILLIS);
            animator.setRepeatCount(ObjectAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
        }
        // Resume keeps the angle reached at the pause. Start is skipped when the animator is
        // already running, so repeated calls do not restart the turn from 0.
        if (animator.isPaused()) {
            animator.resume();
        } else if (!animator.isStarted()) {
            animator.start();
        }
    }

    /**
     * Cancels rather than pauses and resets the rotation. The next startAnimation therefore finds
     * the animator neither paused nor started and begins from 0 degrees.
     */
    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            cdbig.setRotation(0f);
        }
    }

    /**
     * Keeps the current angle so that startAnimation can resume from it.
     */
    private void pauseAnimation() {
        if (animator != null) {
            animator.pause();
        }
    }

    /**
     * Reads the playing playlist and index from PreferenceHelper. If the song at that index
     * belongs to this album, it records the song's position and shows its title and track number.
     * Otherwise, or when nothing is stored, it sets the flag to false and the index to -1.
     */
    private void checkIfAnyOfSongPlaying() {
        if (PreferenceHelper.getInstance(activity).getSongs() != null) {
            Audio currentPlayingAudio = PreferenceHelper.getInstance(activity).getSongs().getAudiolists().get(PreferenceHelper.getInstance(activity).getAudioIndex());
            // True only when the stored song is non-null and its album id equals this album's id.
            isCurrentListPlaying = !(currentPlayingAudio == null || !album.getId().equals(currentPlayingAudio.getAlbumId()));
            if (isCurrentListPlaying) {
                currentIndex = getCurrentIndexFromAlbum(currentPlayingAudio.getId());
                tvSongTitle.setText(currentPlayingAudio.getName());
                tvTrack.setText(String.valueOf(currentPlayingAudio.getTrackNumber()));
            } else {
                isCurrentListPlaying = false;
                currentIndex = -1;
            }
        } else {
            isCurrentListPlaying = false;
            currentIndex = -1;
        }
    }

    /**
     * When the stored playlist's album has an empty id, the playing song is matched by id,
     * ignoring case, over listSongs. For example, ids a, b, c and the id B give 1, and no match
     * gives -1. Otherwise the stored audio index is returned directly as the position.
     */
    public int getCurrentIndexFromAlbum(String id) {
        // Without an album id on the stored playlist, look the song up in this album's list
        if (TextUtils.isEmpty(PreferenceHelper.getInstance(activity).getSongs().getAlbum().getId())) {
            for (int i = 0; i < listSongs.size(); i++) {
                if (listSongs.get(i).getId().equalsIgnoreCase(id)) {
                    return i;
                }
            }
            return -1;
        } else {
            return PreferenceHelper.getInstance(activity).getAudioIndex();
        }
    }

    /**
     * Re-runs the check each time the fragment resumes, so playback changes made while it was away
     * show up.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateSongsStateAsNeeded();
    }

    private void updateSongsStateAsNeeded() {
        checkIfAnyOfSongPlaying();
        updatePlayPauseState();
    }

    /**
     * Copies the service's playing flag onto the song at currentIndex and spins or pauses the disc
     * to match. The index, binding and size checks skip this step until the list is loaded and the
     * service is bound. The adapter's highlight is set from currentIndex in every case, so -1
     * clears it.
     */
    private void updatePlayPauseState() {
        if (isCurrentListPlaying) {
            if (currentIndex != -1 && activity.isServiceBound() && listSongs.size() > currentIndex) {
                listSongs.get(currentIndex).setPlaying(activity.playerService.isPlaying());
                if (listSongs.get(currentIndex).isPlaying()) {
                    startAnimation();
                } else {
                    pauseAnimation();
                }
            }
        }
        adapter.setCurrentPlayingPosition(currentIndex);
        adapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Binds views and click listeners only. The adapter is built in onActivityCreated, which
        // runs before onResume calls updatePlayPauseState.
        View view = inflater.inflate(R.layout.fragment_album_detail, container, false);
        tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);
        etSearch = (EditText) view.findViewById(R.id.etSearch);
        tvEmpty.setText(getString(R.string.text_empty_songs));
        recyclerView = (EmptyRecyclerView) view.findViewById(R.id.recyclerView);
        tvAlbumTitle = (TextView) view.findViewById(R.id.tvAlbumTitle);
        btnBuy = (TextView) view.findViewById(R.id.btnBuy);
        btnPlayAll = (Button) view.findViewById(R.id.btnPlayAll);
        tvTrack = (TextView) view.findViewById(R.id.tvTrack);
        btnShuffle = (Button) view.findViewById(R.id.btnShuffle);
        tvSongTitle=(TextView)view.findViewById(R.id.tvSongTitle);
        btnPlayAll.setOnClickListener(this);
        btnShuffle.setOnClickListener(this);
        btnBuy.setOnClickListener(this);
        tvYearRelease = (TextView) view.findViewById(R.id.tvYearRelease);
        // tvEmpty, holding the empty-songs text, is set as the list's empty view.
        recyclerView.setEmptyView(tvEmpty);
        cdbig = (CircularImageView) view.findViewById(R.id.cdbig);
        tvAlbumTitle.setText(album.getName());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The date is parsed with the server format and shown with the album display format. An
        // unparsable date only logs and leaves the release text unset.
        if (!TextUtils.isEmpty(album.getReleaseDate())) {
            try {
                Date releaseDate = AndyUtils.getDateFormatWeb().parse(album.getReleaseDate());
                tvYearRelease.setText(getString(R.string.release_on) + " " + AndyUtils.getDisplayDateFormatAlbum().format(releaseDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }

        // Starts over the still empty listSongs, which selectAlbum fills later.
        adapter = new AlbumSongRecycleAdapter(activity, listSongs, currentIndex) {
            @Override
            public void onItemClick(View view, int pos) {
                switch (view.getId()) {
                    // On the play/pause button, a tap on the playing song toggles the service
                    // between pause and resume, and a tap on any other song starts the album from
                    // that song.
                    case R.id.btnPlayPause:
                        // The tapped row's item is mapped with getOriginalPositionFromList before
                        // it is compared with currentIndex, which counts listSongs positions.
                        if (currentIndex == adapter.getOriginalPositionFromList(adapter.getItem(pos))) {
                            if (activity.playerService.isPlaying()) {
                                activity.playerService.pauseMedia();
                                pauseAnimation();
                                activity.showPlayerPanelAsNeeded();
                            } else {
                                activity.playerService.resumeMedia();
                                startAnimation();
                                activity.showPlayerPanelAsNeeded();
                            }
                            // Reads isPlaying after the call, so the row shows the service's
                            // resulting state.
                            adapter.getItem(pos).setPlaying(activity.playerService.isPlaying());
                            adapter.notifyDataSetChanged();
                        } else {
                            // playAudio gets the whole album response and the start position.
                            // onMediaReady refreshes the state again once the player has prepared
                            // the track.
                            activity.playAudio(songs, adapter.getOriginalPositionFromList(adapter.getItem(pos)));
                            updateSongsStateAsNeeded();
                        }
                        break;
                    // Any other part of the row opens the player screen. It first starts this song
                    // unless the stored playing song already has the same id.
                    default:

                        if (activity.isServiceBound()) {
                            Songs playingSongs = PreferenceHelper.getInstance(activity).getSongs();
                            if(playingSongs != null) {
                                List<Audio> audioPlaying = playingSongs.getAudiolists();
                                int index = PreferenceHelper.getInstance(activity).getAudioIndex();
                                // The size check keeps the stored index inside the playing list
                                // before the ids are compared.
                                if (audioPlaying != null && audioPlaying.size() > index &&
                                        audioPlaying.get(index).getId().equalsIgnoreCase(adapter.getItem(pos).getId())) {
                                    activity.gotoMusicFragment();
                                } else {
                                    activity.playAudio(songs, adapter.getOriginalPositionFromList(adapter.getItem(pos)));
                                    activity.gotoMusicFragment();
                                }
                            } else {
                                activity.playAudio(songs, adapter.getOriginalPositionFromList(adapter.getItem(pos)));
                                activity.gotoMusicFragment();
                            }
                        } else {
                            activity.playAudio(songs, adapter.getOriginalPositionFromList(adapter.getItem(pos)));
                            activity.gotoMusicFragment();
                        }
                        break;
                }
            }
        };
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);

        // Refilters the list with the whole current text on each change.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (adapter != null)
                    adapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Called after the adapter exists, because the response calls adapter.refreshAdapter.
        selectAlbum();
        // The cover path is appended to Const.HOST_URL, loaded at 300 by 300 with a cross-fade,
        // and cached on disk with DiskCacheStrategy.ALL.
        Glide.with(activity).load(Const.HOST_URL + this.album.getAlbumImage()).override(300, 300).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).into(cdbig);
    }

    /**
     * True only for a non-null album marked as purchased.
     */
    private boolean isBought() {
        return album != null && album.isPurchase();
    }

    /**
     * Sends the stored user's id and token with the album id, and a progress dialog stays up until
     * either callback runs. On success listSongs is replaced with the returned songs and the
     * playing marker is recomputed. A null or unsuccessful body still clears the list and
     * refreshes the adapter, so the empty view can show. A failure only logs and hides the dialog,
     * leaving the list and songs unchanged.
     */
    private void selectAlbum() {
        AndyUtils.showCustomProgressDialog(activity);
        ObjAlbum objAlbum = new ObjAlbum();
        objAlbum.setUserId(PreferenceHelper.getInstance(activity).getUserData().getUserId());
        objAlbum.setToken(PreferenceHelper.getInstance(activity).getUserData().getToken());
        objAlbum.setAlbumId(album.getId());
        activity.requestInterface.selectAlbum(objAlbum).enqueue(new Callback<Songs>() {
            @Override
            public void onResponse(Call<Songs> call, Response<Songs> response) {
                AndyUtils.removeCustomProgressDialog();
                songs = response.body();
                listSongs.clear();
                if (songs != null && songs.isSuccess()) {
                    listSongs.addAll(songs.getAudiolists());
                    adapter.refreshAdapter();
                    updateSongsStateAsNeeded();
                } else {
                    adapter.refreshAdapter();
                }
            }

            @Override
            public void onFailure(Call<Songs> call, Throwable t) {
                t.printStackTrace();
                AndyUtils.removeCustomProgressDialog();
            }
        });
    }

    /**
     * Buy opens PaymentActivity, and Play All starts the loaded album from position 0.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBuy:
                startActivity(new Intent(activity, PaymentActivity.class));
                break;
            case R.id.btnPlayAll:
                activity.playAudio(songs, 0);
                break;
            default:

                break;

        }
    }

    /**
     * Cancels and resets the disc when the fragment stops. onResume starts it again while this
     * album's song is playing.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopAnimation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called once the player has prepared a track. It refreshes the row marker and disc, then
     * shows the player panel.
     */
    @Override
    public void onMediaReady(MediaPlayer mp) {
        updateSongsStateAsNeeded();
        activity.showPlayerPanelAsNeeded();
    }

    @Override
    public void onServiceConnected() {
    }

    /**
     * Only the playing flag changes from the panel's button, so the index is kept and just the row
     * and disc are resynced.
     */
    @Override
    public void onPanelPlayPauseClicked() {
        updatePlayPauseState();
    }
}
