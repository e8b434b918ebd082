/*
 * Loads one playlist's songs from the server and keeps a playing marker on the row matching the
 * track now playing. onCreate takes the playlist id; onActivityCreated builds the adapter and
 * search watcher and calls getPlaylistSongs. getPlaylistSongs keeps the whole response in songs
 * for playAudio and its audio list in listSongs, shared with the adapter. updateSongsStateAsNeeded
 * finds the now-playing track's index in listSongs and copies the player's state into that row; it
 * runs on resume, after a load, after each search and when a track is ready. Row taps toggle the
 * current track, start another or open the player.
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
import com.beltetro.dialogs.ConfirmDialog;
import com.beltetro.models.Audio;
import com.beltetro.models.BaseResponse;
import com.beltetro.models.ObjPlaylist;
import com.beltetro.models.ObjPlaylistSong;
import com.beltetro.models.Songs;
import com.beltetro.utils.AndyUtils;
import com.beltetro.utils.Const;
import com.beltetro.utils.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The songs of one playlist (its id under Const.INTENT_EXTRA.PLAYLIST_ITEM), with search,
 * play-all, a marker on the track now playing and a delete button that takes a song out of the
 * playlist.
 */
public class PlaylistSongsFragment extends BaseFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment needs its arguments before it is created; without them getArguments()
        // returns null and this line throws.
        playlistId = getArguments().getString(Const.INTENT_EXTRA.PLAYLIST_ITEM);
    }

    /**
     * True only together with a currentIndex other than -1; both are set by
     * checkIfAnyOfSongPlaying.
     */
    private boolean isCurrentListPlaying;

    /**
     * Finds the saved now-playing track in this list by id, ignoring case; -1 when it is not in
     * this list. The saved audio index must be within the saved song list.
     */
    private void checkIfAnyOfSongPlaying() {
        // Reset first, so when nothing is saved or the saved track is not in this list both stay
        // at their not-playing values.
        isCurrentListPlaying = false;
        currentIndex = -1;
        if (PreferenceHelper.getInstance(activity).getSongs() != null) {
            // The saved index points into the saved playing list, not into listSongs: for a saved
            // list [A, B, C] with index 1 and listSongs [B, X], the current track is B and
            // currentIndex becomes 0.
            Audio currentAudio = PreferenceHelper.getInstance(activity).getSongs().getAudiolists().get(PreferenceHelper.getInstance(activity).getAudioIndex());
            for (int i = 0; i < listSongs.size(); i++) {
                Audio audio = listSongs.get(i);
                // Only the first entry with a matching id is marked, so a track listed twice gets
                // one marker.
                if (audio.getId().equalsIgnoreCase(currentAudio.getId())) {
                    currentIndex = i;
                    isCurrentListPlaying = true;
                    break;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback may have changed while this screen was hidden.
        updateSongsStateAsNeeded();
    }

    private void updateSongsStateAsNeeded() {
        checkIfAnyOfSongPlaying();
        updatePlayPauseState();
    }

    private void updatePlayPauseState() {
        // Checks that a row matched, that the player service is bound so playerService can be
        // asked, and that the index still fits the list, which a reload may have shortened.
        if (isCurrentListPlaying && currentIndex != -1 && activity.isServiceBound()
                && listSongs.size() > currentIndex) {
            listSongs.get(currentIndex).setPlaying(activity.playerService.isPlaying());
        }
        // -1 tells the adapter that no row of this list is playing.
        adapter.setCurrentPlayingPosition(currentIndex);
        // The whole list is redrawn because both the old and the new marker rows can change.
        adapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The play-all and shuffle buttons report to this fragment's onClick.
        View view = inflater.inflate(R.layout.fragment_songs, container, false);
        tvEmpty = ((TextView) view.findViewById(R.id.tvEmpty));
        etSearch = (EditText) view.findViewById(R.id.etSearch);
        tvEmpty.setText(getString(R.string.text_empty_playlist_songs));
        recyclerView = (EmptyRecyclerView) view.findViewById(R.id.recyclerView);
        btnPlayAll = (Button) view.findViewById(R.id.btnPlayAll);
        btnShuffle = (Button) view.findViewById(R.id.btnShuffle);
        btnPlayAll.setOnClickListener(this);
        btnShuffle.setOnClickListener(this);
        recyclerView.setEmptyView(tvEmpty);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The delete option is shown: its button removes the song from this playlist.
        adapter = new SongRecycleAdapter(activity, listSongs, currentIndex, true) {
            @Override
            public void onItemClick(View view, final int pos) {
                switch (view.getId()) {
                    case R.id.btnDelete:
                        // Final so the dialog's callback can remove this song once the user
                        // answers yes.
                        final Audio audio = adapter.getItem(pos);
                        new ConfirmDialog(activity, R.string.remove_song) {
                            @Override
                            public void onYesClicked() {
                                removeSong(audio);
                            }
                        }.show();
                        break;
                    case R.id.btnPlayPause:
                        // A match means the tapped row is the current track, so its play state is
                        // toggled instead of restarting it.
                        if (currentIndex == pos) {
                            if (activity.playerService.isPlaying()) {
                                activity.playerService.pauseMedia();
                                activity.showPlayerPanelAsNeeded();
                            } else {
                                activity.playerService.resumeMedia();
                                activity.showPlayerPanelAsNeeded();
                            }
                            // isPlaying is read again after the toggle, so the row's icon shows
                            // the state the player reached.
                            adapter.getItem(pos).setPlaying(activity.playerService.isPlaying());
                            adapter.notifyDataSetChanged();
                        } else {
                            // playAudio takes the full list, so the filtered position is mapped
                            // back to the unfiltered one.
                            activity.playAudio(songs, adapter.getOriginalPositionFromList(adapter.getItem(pos)));
                            // Works the marker out again straight after the new track is asked
                            // for; onMediaReady does so again once it is prepared.
                            updateSongsStateAsNeeded();
                        }
                        break;
                    default:
                        // Opens the player; the tapped song is started first unless it is the
                        // track already playing.
                        if (activity.isServiceBound()) {
                            Songs playingSongs = PreferenceHelper.getInstance(activity).getSongs();
                            if (playingSongs != null) {
                                List<Audio> audioPlaying = playingSongs.getAudiolists();
                                int index = PreferenceHelper.getInstance(activity).getAudioIndex();
                                // The size check guards a saved index beyond the saved list: with
                                // three saved tracks and index 3 the comparison is skipped and the
                                // tapped song is started.
                                if (audioPlaying != null && audioPlaying.size() > index
                                        && audioPlaying.get(index).getId().equalsIgnoreCase(adapter.getItem(pos).getId())) {
                                    activity.gotoMusicFragment();
                                } else {
                                    activity.playAudio(songs, adapter.getOriginalPositionFromList(adapter.getItem(pos)));
                                    activity.gotoMusicFragment();
                                }
                            } else {
                                // With no saved now-playing list there is nothing to compare, so
                                // the tapped song is started.
                                activity.playAudio(songs, adapter.getOriginalPositionFromList(adapter.getItem(pos)));
                                activity.gotoMusicFragment();
                            }
                        } else {
                            // With no bound service the saved track is not checked and the tapped
                            // song is started.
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
                    // Filtering runs asynchronously, so the marker update waits for this listener
                    // rather than following the call.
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
        getPlaylistSongs();
    }

    /**
     * Sends the user id, token and the playlist id from the arguments.
     */
    private void getPlaylistSongs() {
        AndyUtils.showCustomProgressDialog(activity);

        ObjPlaylist objPlaylist = new ObjPlaylist();
        objPlaylist.setUserId(PreferenceHelper.getInstance(activity).getUserData().getUserId());
        objPlaylist.setToken(PreferenceHelper.getInstance(activity).getUserData().getToken());
        objPlaylist.setPlaylistId(playlistId);

        activity.requestInterface.getPlaylistSong(objPlaylist).enqueue(new Callback<Songs>() {
            @Override
            public void onResponse(Call<Songs> call, Response<Songs> response) {
                // The whole response is kept because playAudio takes a Songs object.
                songs = response.body();
                // Cleared before the success check, so a failed body shows the empty view.
                listSongs.clear();
                if (songs != null && songs.isSuccess()) {
                    listSongs.addAll(songs.getAudiolists());
                    adapter.refreshAdapter();
                    updateSongsStateAsNeeded();
                } else {
                    // The rows are still refreshed so the cleared list reaches the screen.
                    adapter.refreshAdapter();
                }
                // The dialog closes only after the rows are updated, unlike the other callbacks
                // here.
                AndyUtils.removeCustomProgressDialog();
            }

            @Override
            public void onFailure(Call<Songs> call, Throwable t) {
                // songs and listSongs keep their previous values, so play-all still uses the last
                // loaded playlist.
                t.printStackTrace();
                AndyUtils.removeCustomProgressDialog();
            }
        });
    }

    /**
     * Takes the song out of this playlist on the server, then reloads the playlist.
     */
    private void removeSong(Audio audio) {
        AndyUtils.showCustomProgressDialog(activity);

        ObjPlaylistSong objPlaylistSong = new ObjPlaylistSong();
        objPlaylistSong.setUserId(PreferenceHelper.getInstance(activity).getUserData().getUserId());
        objPlaylistSong.setToken(PreferenceHelper.getInstance(activity).getUserData().getToken());
        objPlaylistSong.setPlaylistId(playlistId);
        objPlaylistSong.setAudioId(audio.getId());

        activity.requestInterface.deletePlaylistAudio(objPlaylistSong).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                AndyUtils.removeCustomProgressDialog();
                BaseResponse baseResponse = response.body();
                if (baseResponse != null && baseResponse.isSuccess()) {
                    // Reloading also replaces songs, so play-all and later taps use the playlist
                    // without the removed song.
                    getPlaylistSongs();
                } else {
                    // A missing or unsuccessful body keeps the list as is and shows a toast.
                    AndyUtils.showToast(getString(R.string.song_remove_failed), activity);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                t.printStackTrace();
                AndyUtils.removeCustomProgressDialog();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPlayAll:
                // Starts from the first song of the unfiltered response, whatever the search
                // shows.
                activity.playAudio(songs, 0);
                break;
        }
    }

    /**
     * -1 means no entry of this list is the playing track.
     */
    private int currentIndex = -1;

    @Override
    public void onMediaReady(MediaPlayer mp) {
        // A newly prepared track moves the playing marker.
        updateSongsStateAsNeeded();
        // Lets the activity update the player panel now that a track is prepared.
        activity.showPlayerPanelAsNeeded();
    }

    @Override
    public void onPanelPlayPauseClicked() {
        // Keeps the row's play/pause icon in step with the player panel.
        updatePlayPauseState();
    }

    /**
     * Set once in onCreate and sent with every load and removal.
     */
    private String playlistId;
    /**
     * The last response body as received, kept even when it reports failure; null until the first
     * response and after an empty one.
     */
    private Songs songs;

    /**
     * Shared with the adapter and with the indexes kept in currentIndex, so it is only cleared and
     * refilled.
     */
    private ArrayList<Audio> listSongs = new ArrayList<>();
    private SongRecycleAdapter adapter;
    private EmptyRecyclerView recyclerView;
    private TextView tvEmpty;
    private Button btnPlayAll;
    private Button btnShuffle;
    private EditText etSearch;
}
