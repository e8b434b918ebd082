/*
 * Lists the user's favorite songs fetched from the server, filters them by search text and plays
 * them through HomeActivity. The response is copied into listSongs, the adapter's backing list,
 * and saved to the local database. currentIndex and isCurrentListPlaying record which row matches
 * the track PreferenceHelper holds as playing. They are recomputed on resume, after a fetch, after
 * a filter and when media is ready, and updatePlayPauseState pushes them to the adapter.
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
import com.beltetro.db.DatabaseManager;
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

public class FavoriteFragment extends BaseFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * True only while currentIndex points at the row of the track now playing.
     */
    private boolean isCurrentListPlaying;

    /**
     * Finds the row whose id equals, ignoring case, the id of the stored playing track; otherwise
     * resets to -1 and false. With no stored songs there is nothing to match.
     */
    private void checkIfAnyOfSongPlaying() {
        if (PreferenceHelper.getInstance(activity).getSongs() != null) {
            // The stored audio index is used directly as a position in the stored track list.
            Audio currentAudio = PreferenceHelper.getInstance(activity).getSongs().getAudiolists().get(PreferenceHelper.getInstance(activity).getAudioIndex());
            // -1 unless the playing song is in this list.
            isCurrentListPlaying = false;
            currentIndex = -1;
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
        updateSongsStateAsNeeded();

    }

    private void updateSongsStateAsNeeded() {
        checkIfAnyOfSongPlaying();
        updatePlayPauseState();

    }

    private void updatePlayPauseState() {
        // The playing flag is refreshed only for a matched row while the service is bound. The
        // size check guards against a stale index after the list shrinks.
        if (isCurrentListPlaying && currentIndex != -1 && activity.isServiceBound()) {
            if (listSongs.size() > currentIndex) {
                listSongs.get(currentIndex).setPlaying(activity.playerService.isPlaying());
            }
        }
        // Always passed to the adapter, so -1 clears any playing highlight.
        adapter.setCurrentPlayingPosition(currentIndex);
        adapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_songs, container, false);
        tvEmpty = ((TextView) view.findViewById(R.id.tvEmpty));
        etSearch = (EditText) view.findViewById(R.id.etSearch);
        tvEmpty.setText(getString(R.string.text_no_favorites));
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
        // currentIndex is still -1 here, because no data has been fetched yet.
        adapter = new SongRecycleAdapter(activity, listSongs, currentIndex) {
            @Override
            public void onItemClick(View view, final int pos) {
                switch (view.getId()) {
                    case R.id.btnPlayPause:
                        // Tapping the playing row toggles pause and resume on the service. Any
                        // other row starts playback of songs and recomputes the playing row.
                        if (currentIndex == pos) {
                            if (activity.playerService.isPlaying()) {
                                activity.playerService.pauseMedia();
                                activity.showPlayerPanelAsNeeded();
                            } else {
                                activity.playerService.resumeMedia();
                                activity.showPlayerPanelAsNeeded();
                            }
                            // Reads the state back from the service after toggling, so the row
                            // shows what actually happened.
                            adapter.getItem(pos).setPlaying(activity.playerService.isPlaying());
                            adapter.notifyDataSetChanged();
                        } else {
                            // The index given to playAudio comes from getOriginalPositionFromList
                            // for the tapped item, not from the row position pos.
                            activity.playAudio(songs, adapter.getOriginalPositionFromList(adapter.getItem(pos)));
                            updateSongsStateAsNeeded();
                        }
                        break;
                    default:

                        // Opens the player; the tapped item is started first unless it is the track
                        // already playing.
                        if (activity.isServiceBound()) {
                            Songs playingSongs = PreferenceHelper.getInstance(activity).getSongs();
                            if (playingSongs != null) {
                                List<Audio> audioPlaying = playingSongs.getAudiolists();
                                int index = PreferenceHelper.getInstance(activity).getAudioIndex();
                                // Opens the player without restarting when the tapped item is the
                                // stored playing track; the size check keeps get(index) in range.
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
                // Each keystroke filters the adapter; the listener recomputes the playing row once
                // filtering finishes.
                if (adapter != null) {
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
        // Called last because the response callback relies on adapter being set.
        getFavoriteSongs();
    }

    /**
     * Keeps the whole response in songs, which the play actions pass to playAudio; songs is null
     * until a response arrives.
     */
    private void getFavoriteSongs() {
        AndyUtils.showCustomProgressDialog(activity);

        ObjId objId = new ObjId();
        objId.setUserId(PreferenceHelper.getInstance(activity).getUserData().getUserId());
        objId.setToken(PreferenceHelper.getInstance(activity).getUserData().getToken());

        activity.requestInterface.getFavoriteSongs(objId).enqueue(new Callback<Songs>() {
            @Override
            public void onResponse(Call<Songs> call, Response<Songs> response) {
                songs = response.body();
                // Cleared before the success check, so an unsuccessful response shows the empty
                // view.
                listSongs.clear();
                if (songs != null && songs.isSuccess()) {
                    listSongs.addAll(songs.getAudiolists());
                    adapter.refreshAdapter();
                    updateSongsStateAsNeeded();
                    // Writes the fetched favorites to the local database, opening it before the
                    // call and closing it after.
                    updateFavorites(listSongs);
                } else {
                    adapter.refreshAdapter();
                }
                AndyUtils.removeCustomProgressDialog();
            }

            @Override
            public void onFailure(Call<Songs> call, Throwable t) {
                t.printStackTrace();
                AndyUtils.removeCustomProgressDialog();
            }
        });

    }

    private void updateFavorites(ArrayList<Audio> listAudio) {
        DatabaseManager.getInstance(activity).openDatabase();
        DatabaseManager.getInstance(activity).addFavorites(listAudio);
        DatabaseManager.getInstance(activity).closeDatabase();

    }

    /**
     * Play All starts songs from index 0; the shuffle button is registered but has no case here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPlayAll:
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

    /**
     * -1 means no row of this list is the playing track.
     */
    private int currentIndex = -1;

    @Override
    public void onMediaReady(MediaPlayer mp) {
        updateSongsStateAsNeeded();
        activity.showPlayerPanelAsNeeded();
    }

    /**
     * The last response body, kept whole for playAudio.
     */
    private Songs songs;

    private ArrayList<Audio> listSongs = new ArrayList<>();
    private SongRecycleAdapter adapter;
    private EmptyRecyclerView recyclerView;
    private TextView tvEmpty;
    private Button btnPlayAll;
    private Button btnShuffle;
    private EditText etSearch;

    @Override
    public void onPanelPlayPauseClicked() {
        updatePlayPauseState();
    }

    @Override
    public void onServiceConnected() {
    }

}
