/*
 * Shows a list of songs fetched from the server, lets the user search it, and hands taps to the
 * hosting activity's player. Once the activity exists, the adapter and search watcher are attached
 * and the request runs; the response fills listSongs, which the adapter shares. After each load,
 * filter, resume and media-ready event, the fragment reads the stored playing Songs and index from
 * PreferenceHelper, finds the row with the same id, and tells the adapter which row plays and
 * whether it is playing. Playback starts through activity.playAudio with the whole response and a
 * position the adapter maps back from the tapped row.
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
import com.beltetro.adapters.PopularSongRecycleAdapter;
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

public class PopularSongsFragment extends BaseFragment {
    private EmptyRecyclerView recyclerView;
    private Button btnPlayAll;
    private Button btnShuffle;

    /**
     * Adapter
     */
    private PopularSongRecycleAdapter adapter;

    /**
     * List of available Songs
     */
    private ArrayList<Audio> listSongs = new ArrayList<>();

    /**
     * Last response body of the popular songs request; null until it arrives or when the body is
     * absent. playAudio receives this object, so its own audio list, not the filtered rows,
     * decides which track a position means.
     */
    private Songs songs;

    /**
     * Empty Content TextView
     */
    private TextView tvEmpty;

    /**
     * Each text change runs the adapter's filter with the typed string.
     */
    private EditText etSearch;

    /**
     * True while a row's id matches the stored playing audio.
     */
    private boolean isCurrentListPlaying;
    /**
     * Index of current playing audio from audio list
     */
    private int currentIndex = -1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Set current Index to Audio which is playing
     */
    private void checkIfAnyOfSongPlaying() {
        // The playing audio is found by the stored index inside the stored Songs. Ids are compared
        // ignoring case. When no row matches, the index is -1 and the flag false.
        if (PreferenceHelper.getInstance(activity).getSongs() != null) {
            // The stored index points into the stored playing queue, which can be a different list
            // from listSongs, so only the id is compared here; for example stored index 3 may
            // match row 0 of this list.
            Audio currentAudio = PreferenceHelper.getInstance(activity).getSongs().getAudiolists().get(PreferenceHelper.getInstance(activity).getAudioIndex());
            // -1 unless the playing song is in this list.
            isCurrentListPlaying = false;
            currentIndex = -1;
            // The first match wins, so if one id appears in two rows only the earlier row is
            // marked.
            for (int i = 0; i < listSongs.size(); i++) {
                Audio audio = listSongs.get(i);
                if (audio.getId().equalsIgnoreCase(currentAudio.getId())) {
                    currentIndex = i;
                    isCurrentListPlaying = true;
                    break;
                }
            }
        } else {
            isCurrentListPlaying = false;
            currentIndex = -1;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback can change while this screen is hidden, so the playing row is worked out again
        // on each return.
        updateSongsStateAsNeeded();
    }

    /**
     * Method to Update Song as per its current playing status
     */
    private void updateSongsStateAsNeeded() {
        // The index must be found before the adapter is told which row plays.
        checkIfAnyOfSongPlaying();
        updatePlayPauseState();
    }

    /**
     * Method to update Play Pause state of adapter as per current playing Audio
     */
    private void updatePlayPauseState() {
        // The size check guards against an index left over from a longer list; the flag is copied
        // from playerService only while the service is bound.
        if (isCurrentListPlaying && currentIndex != -1 && activity.isServiceBound() && (listSongs.size() > currentIndex)) {
            listSongs.get(currentIndex).setPlaying(activity.playerService.isPlaying());
        }
        // Runs even when nothing matched, so the adapter receives -1 and drops any earlier
        // highlight.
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
        // Both buttons send their clicks to onClick below, with this fragment as listener.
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
        // The adapter is given listSongs itself, so clear and addAll on that list are what it
        // shows after refreshAdapter; currentIndex is passed by value, and later changes reach the
        // adapter only through setCurrentPlayingPosition.
        adapter = new PopularSongRecycleAdapter(activity, listSongs, currentIndex) {
            @Override
            public void onItemClick(View view, int pos) {
                // The clicked view picks the action: the play/pause button toggles or switches
                // tracks, any other view of the row opens the player screen.
                switch (view.getId()) {
                    case R.id.btnPlayPause:
                        // Tapping the row already marked as playing pauses or resumes instead of
                        // starting the track again.
                        if (currentIndex == pos) {
                            if (activity.playerService.isPlaying()) {
                                activity.playerService.pauseMedia();
                                activity.showPlayerPanelAsNeeded();
                            } else {
                                activity.playerService.resumeMedia();
                                activity.showPlayerPanelAsNeeded();
                            }
                            // isPlaying is read after the toggle, so the row shows the new state.
                            adapter.getItem(pos).setPlaying(activity.playerService.isPlaying());
                            adapter.notifyDataSetChanged();
                        } else {
                            // Another row starts from the whole response, then the rows are marked
                            // again.
                            activity.playAudio(songs, adapter.getOriginalPositionFromList(adapter.getItem(pos)));
                            updateSongsStateAsNeeded();
                        }
                        break;
                    default:
                        // While bound, the stored queue is checked: when the audio at the stored
                        // index has this row's id, it is already loaded and only the player screen
                        // opens; otherwise it is started first. Ids compare ignoring case, so "a1"
                        // matches "A1".
                        if (activity.isServiceBound()) {
                            Songs playingSongs = PreferenceHelper.getInstance(activity).getSongs();
                            if (playingSongs != null) {
                                List<Audio> audioPlaying = playingSongs.getAudiolists();
                                int index = PreferenceHelper.getInstance(activity).getAudioIndex();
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
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (adapter != null) {
                    // A Filter does its work off the calling thread and publishes later, so the
                    // playing row is marked again in the completion callback rather than right
                    // after this call.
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
        // Called after the adapter exists, because the response callback refreshes it.
        getPopularSongs();
    }

    private void getPopularSongs() {
        // The request runs only while listSongs is empty, so a second onActivityCreated on this
        // instance keeps the rows already loaded.
        if (listSongs.size() <= 0) {
            AndyUtils.showCustomProgressDialog(activity);
            // The request body carries the stored user id and token.
            ObjId objId = new ObjId();
            objId.setUserId(PreferenceHelper.getInstance(activity).getUserData().getUserId());
            objId.setToken(PreferenceHelper.getInstance(activity).getUserData().getToken());
            activity.requestInterface.getPopularSongs(objId).enqueue(new Callback<Songs>() {
                @Override
                public void onResponse(Call<Songs> call, Response<Songs> response) {
                    songs = response.body();
                    // The list is cleared before the success check, so a failed or unsuccessful
                    // response leaves no rows and the empty view can show.
                    listSongs.clear();
                    if (songs != null && songs.isSuccess()) {
                        listSongs.addAll(songs.getAudiolists());
                        adapter.refreshAdapter();
                        updateSongsStateAsNeeded();
                    } else {
                        adapter.refreshAdapter();
                    }
                    // The progress dialog is removed on both branches, as it is in onFailure.
                    AndyUtils.removeCustomProgressDialog();
                }

                @Override
                public void onFailure(Call<Songs> call, Throwable t) {
                    // On a failed call the rows and songs stay as they were.
                    t.printStackTrace();
                    AndyUtils.removeCustomProgressDialog();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPlayAll:
                // Play All starts the whole response at its first audio.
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
    public void onServiceConnected() {

    }

    @Override
    public void onPanelPlayPauseClicked() {
        // The panel button changed playback of a known track, so only that row's flag is refreshed
        // and the index is not searched again.
        updatePlayPauseState();
    }

    @Override
    public void onMediaReady(MediaPlayer mp) {
        // A track became ready, so the index is searched again before the panel is shown.
        updateSongsStateAsNeeded();
        activity.showPlayerPanelAsNeeded();
    }
}
