/*
 * Lists the user's songs fetched from the server, lets the user search them, and starts, pauses or
 * opens playback through the host activity's player service. On each resume it fetches the songs
 * and refills listSongs in place, a list shared with the adapter. It then works out which row
 * matches the song stored in PreferenceHelper as playing and marks that row in the adapter. A tap
 * on a row's play button toggles or starts playback; any other tap starts the song if needed and
 * opens the player screen. Player callbacks and search filtering rerun the same playing-row check,
 * and all of these need the adapter that onActivityCreated builds.
 */
package com.beltetro.fragments;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import com.beltetro.R;
import com.beltetro.adapters.SongRecycleAdapter;
import com.beltetro.custom.EmptyRecyclerView;
import com.beltetro.models.Audio;
import com.beltetro.models.ObjId;
import com.beltetro.models.Songs;
import com.beltetro.utils.AndyUtils;
import com.beltetro.utils.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Songs fragment to display songs
 */
public class SongsFragment extends BaseFragment {

    private EmptyRecyclerView recyclerView;
    private TextView tvEmpty;
    private SongRecycleAdapter adapter;
    private EditText etSearch;
    /**
     * Filled in place by getSongs and passed to the adapter's constructor, so both hold the same
     * list object; assigning a new list here instead of clearing and refilling would leave the
     * adapter on the old one.
     */
    private ArrayList<Audio> listSongs = new ArrayList<>();
    private Songs songs;
    /**
     * Position in listSongs of the song stored as playing, or -1 when none of these songs is
     * playing; recomputed by checkIfAnyOfSongPlaying.
     */
    private int currentIndex = -1;
    /**
     * isSongLoaded turns true after the first server response, and only then stops the progress
     * dialog from being shown on later fetches.
     */
    private boolean isCurrentListPlaying, isSongLoaded = false;

    /**
     * Button to play or shuffle songs
     */
    private Button btnPlayAll, btnShuffle;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isSongLoaded = false;
    }

    /**
     * Method to check if any of the songs is playing with ref to currently playing audio
     */
    private void checkIfAnyOfSongPlaying() {
        // Reads the stored playing list and its index, then takes the first song in listSongs
        // whose id matches ignoring case; e.g. a stored index 2 pointing at id "a7" matches
        // listSongs[4] with id "A7", giving currentIndex 4.
        if (PreferenceHelper.getInstance(activity).getSongs() != null) {
            Audio currentAudio = PreferenceHelper.getInstance(activity).getSongs().getAudiolists().get(
                    PreferenceHelper.getInstance(activity).getAudioIndex());
            // -1 unless the playing song is in this list.
            isCurrentListPlaying = false;
            currentIndex = -1;
            if (currentAudio != null) {
                for (int i = 0; i < listSongs.size(); i++) {
                    Audio audio = listSongs.get(i);
                    if (audio.getId().equalsIgnoreCase(currentAudio.getId())) {
                        currentIndex = i;
                        isCurrentListPlaying = true;
                        break;
                    }
                }
            }

        } else {
            // No song list is stored as playing.
            isCurrentListPlaying = false;
            currentIndex = -1;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Marks the playing row from the list already held, before the fetch below replaces it; a
        // successful response reruns this check on the new list.
        updateSongsStateAsNeeded();
        getSongs();
    }

    /**
     * This method will get the current playing audio from listSongs and update it in adapter
     */
    private void updateSongsStateAsNeeded() {
        checkIfAnyOfSongPlaying();

        updatePlayPauseState();

    }

    private void updatePlayPauseState() {
        // All four checks must hold before the row is touched: a match was found, playerService is
        // bound, and currentIndex is still inside listSongs, which a refill may have shortened.
        if (isCurrentListPlaying && currentIndex != -1 && activity.isServiceBound()
                && listSongs.size() > currentIndex) {
            listSongs.get(currentIndex).setPlaying(activity.playerService.isPlaying());

        }

        // Runs even when no match was found, so -1 is passed on and the adapter learns that no row
        // is playing.
        adapter.setCurrentPlayingPosition(currentIndex);
        adapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_songs, container, false);
        tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);
        etSearch = (EditText) view.findViewById(R.id.etSearch);
        tvEmpty.setText(getString(R.string.text_empty_songs));
        recyclerView = (EmptyRecyclerView) view.findViewById(R.id.recyclerView);
        btnPlayAll = (Button) view.findViewById(R.id.btnPlayAll);
        btnShuffle = (Button) view.findViewById(R.id.btnShuffle);
        btnPlayAll.setOnClickListener(this);
        btnShuffle.setOnClickListener(this);
        recyclerView.setEmptyView(tvEmpty);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated runs before onResume, whose state update calls into adapter, so
        // adapter is set by then.
        adapter = new SongRecycleAdapter(activity, listSongs, currentIndex) {

            @Override
            public void onItemClick(View view, int pos) {
                switch (view.getId()) {
                    // The play button toggles the row at currentIndex and reads isPlaying again
                    // after the toggle to set that row's flag. Any other row starts playing from
                    // songs, with pos mapped through getOriginalPositionFromList because the
                    // search filter can make adapter rows differ from positions in songs.
                    case R.id.btnPlayPause:
                        //update state of songs
                        if (currentIndex == pos) {
                            //if song is currently playing then play or pause that song
                            if (activity.playerService.isPlaying()) {
                                activity.playerService.pauseMedia();
                                activity.showPlayerPanelAsNeeded();
                            } else {
                                activity.playerService.resumeMedia();
                                activity.showPlayerPanelAsNeeded();
                            }
                            //update  state of the song
                            adapter.getItem(pos).setPlaying(activity.playerService.isPlaying());
                            adapter.notifyDataSetChanged();
                        } else {
                            //play the current audio as needed
                            activity.playAudio(songs, adapter.getOriginalPositionFromList(adapter.getItem(pos)));
                            // Rechecks which stored song is playing so the rows and adapter follow
                            // the new choice; onMediaReady checks again once playback is ready.
                            updateSongsStateAsNeeded();
                        }


                        break;
                    // A tap anywhere else on the row opens the player screen. playAudio restarts
                    // the song only when nothing is stored, the service is unbound, or the stored
                    // playing song has a different id from the tapped one.
                    default:
                        /*play or pause song as needed and move to player screen*/
                        if (activity.isServiceBound()) {
                            Songs playingSongs = PreferenceHelper.getInstance(activity).getSongs();
                            if (playingSongs != null) {
                                List<Audio> audioPlaying = playingSongs.getAudiolists();
                                int index = PreferenceHelper.getInstance(activity).getAudioIndex();
                                // The size check keeps get(index) inside the stored list when the
                                // stored index is past its end.
                                if (audioPlaying != null && audioPlaying.size() > index
                                        && audioPlaying.get(index).getId().equalsIgnoreCase(adapter.getItem(pos).getId())) {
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

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (adapter != null) {
                    // Filter does its work off the main thread, so the playing row is rechecked
                    // only in the listener, after the filtered rows are published.
                    adapter.getFilter().filter(s.toString(), new Filter.FilterListener() {
                        @Override
                        public void onFilterComplete(int count) {
                            // The rows shown have changed, so the playing row is worked out again.
                            updateSongsStateAsNeeded();
                        }
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void getSongs() {
        // The progress dialog appears until a response has once arrived; a failure leaves
        // isSongLoaded false, so the next resume shows it again.
        if (!isSongLoaded) {
            AndyUtils.showCustomProgressDialog(activity);
        }

        // The request identifies the user by the id and token stored in PreferenceHelper.
        ObjId objId = new ObjId();

        objId.setUserId(PreferenceHelper.getInstance(activity).getUserData().getUserId());
        objId.setToken(PreferenceHelper.getInstance(activity).getUserData().getToken());


        activity.requestInterface.getAllSongs(objId).enqueue(new Callback<Songs>() {
            @Override
            public void onResponse(Call<Songs> call, Response<Songs> response) {
                isSongLoaded = true;
                songs = response.body();
                // Cleared before the success check, so a null body or success false leaves the
                // list empty and the adapter refreshed with no rows.
                listSongs.clear();
                if (songs != null && songs.isSuccess()) {
                    // Copied in server order, so an index into listSongs is also an index into
                    // songs.getAudiolists(), the list playAudio receives with songs.
                    listSongs.addAll(songs.getAudiolists());
                    adapter.refreshAdapter();
                    updateSongsStateAsNeeded();
                } else {
                    adapter.refreshAdapter();
                }

                // Removed on both outcomes, whether or not the dialog was shown for this fetch.
                AndyUtils.removeCustomProgressDialog();
            }

            @Override
            public void onFailure(Call<Songs> call, Throwable t) {
                t.printStackTrace();
                AndyUtils.removeCustomProgressDialog();
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPlayAll:
                // Plays songs from its first track, whatever the search filter shows.
                activity.playAudio(songs, 0);

                break;
        }
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onMediaReady(MediaPlayer mp) {
        // Playback is ready, so the stored playing song may have changed; the rows are rechecked
        // before the player panel is shown as needed.
        updateSongsStateAsNeeded();
        activity.showPlayerPanelAsNeeded();
    }

    @Override
    public void onServiceConnected() {

    }

    @Override
    public void onPanelPlayPauseClicked() {
        // Refreshes only the play/pause flag of the row at the last computed currentIndex; the
        // matching row is not searched for again.
        updatePlayPauseState();
    }
}
