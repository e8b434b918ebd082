/*
 * Lists the songs the local database holds as downloaded, with search, play and delete. getSongs
 * reads all rows through DatabaseManager between openDatabase and closeDatabase, copies them into
 * a fresh Songs and refreshes the adapter; it runs once the activity is created, on each resume
 * and after each delete. The playing row is found by matching the id of the stored playing audio
 * from PreferenceHelper against listSongs, and the adapter is told its index and play state. A
 * delete asks for confirmation, removes the database row, then deletes the media item behind the
 * song's URI when its file exists.
 */
package com.beltetro.fragments;

import android.content.ContentResolver;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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
import com.beltetro.dialogs.ConfirmDialog;
import com.beltetro.models.Audio;
import com.beltetro.models.Songs;
import com.beltetro.utils.PreferenceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PurchasedSongsFragment extends BaseFragment {
    private EmptyRecyclerView recyclerView;
    private Button btnPlayAll;
    private Button btnShuffle;

    /**
     * Adapter
     */
    private SongRecycleAdapter adapter;

    /**
     * List of available Songs
     */
    private ArrayList<Audio> listSongs = new ArrayList<>();

    /**
     * Assigned only in getSongs, so it mirrors the last database read and is what playAudio
     * receives.
     */
    private Songs songs;

    /**
     * Empty Content TextView
     */
    private TextView tvEmpty;

    private EditText etSearch;

    /**
     * Set together with currentIndex in checkIfAnyOfSongPlaying; true only when a row's id matches
     * the stored playing audio.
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
        if (PreferenceHelper.getInstance(activity).getSongs() != null) {
            // The stored index points into the stored playing queue, not into listSongs, so rows
            // are matched by id with case ignored.
            Audio currentAudio = PreferenceHelper.getInstance(activity).getSongs().getAudiolists().get(PreferenceHelper.getInstance(activity).getAudioIndex());
            // -1 unless the playing song is in this list.
            isCurrentListPlaying = false;
            currentIndex = -1;
            // The first match wins; a later row with the same id is never marked.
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
        // Rows still held are marked first, then getSongs reads the database again and marks once
        // more, so rows added or removed since the last read appear.
        updateSongsStateAsNeeded();
        getSongs();
    }

    /**
     * Method to Update Song as per its current playing status
     */
    private void updateSongsStateAsNeeded() {
        checkIfAnyOfSongPlaying();
        updatePlayPauseState();
    }

    /**
     * Method to update Play Pause state of adapter as per current playing Audio
     */
    private void updatePlayPauseState() {
        // The size check guards against an index left over from a longer list; the playing flag is
        // read from playerService only while it is bound.
        if (isCurrentListPlaying && currentIndex != -1 && activity.isServiceBound() && (listSongs.size() > currentIndex)) {
            listSongs.get(currentIndex).setPlaying(activity.playerService.isPlaying());
        }
        // Runs even when nothing matched, so the adapter receives -1 and clears any earlier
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
        // listSongs is handed to the adapter itself, so getSongs refilling it plus refreshAdapter
        // is how new rows reach the screen.
        adapter = new SongRecycleAdapter(activity, listSongs, currentIndex, true) {
            @Override
            public void onItemClick(View view, final int pos) {
                switch (view.getId()) {
                    // Delete asks for confirmation first; pos is final so the dialog callback can
                    // read the tapped row from the adapter when Yes is pressed.
                    case R.id.btnDelete:
                        new ConfirmDialog(activity, R.string.remove_song) {
                            @Override
                            public void onYesClicked() {
                                // removeSong reloads the list itself, so the row and the marked
                                // index are refreshed after it.
                                removeSong(adapter.getItem(pos));
                            }
                        }.show();
                        break;
                    case R.id.btnPlayPause:
                        // Tapping the row already marked as playing pauses or resumes instead of
                        // restarting it.
                        if (currentIndex == pos) {
                            if (activity.playerService.isPlaying()) {
                                activity.playerService.pauseMedia();
                                activity.showPlayerPanelAsNeeded();
                            } else {
                                activity.playerService.resumeMedia();
                                activity.showPlayerPanelAsNeeded();
                            }
                            // isPlaying is read after the toggle so the row shows the new state.
                            adapter.getItem(pos).setPlaying(activity.playerService.isPlaying());
                            adapter.notifyDataSetChanged();
                        } else {
                            // Another row starts from the loaded snapshot, then the rows are
                            // marked again.
                            activity.playAudio(songs, adapter.getOriginalPositionFromList(adapter.getItem(pos)));
                            updateSongsStateAsNeeded();
                        }
                        break;
                    default:
                        // While bound, an audio at the stored index with this row's id is already
                        // loaded, so only the player screen opens; otherwise the song is started
                        // first. Ids compare ignoring case.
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
                    // Filtering publishes its results later, so the playing row is marked again in
                    // the completion callback.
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
        // Runs after the adapter is built because getSongs refreshes it; the first onResume after
        // this reads the database once more.
        getSongs();
    }

    /**
     * Get Downloaded Song from Database
     */
    private void getSongs() {
        // Cleared first, so a reload replaces rows instead of appending to them.
        listSongs.clear();
        // The read is bracketed by openDatabase and closeDatabase on the shared manager.
        DatabaseManager.getInstance(activity).openDatabase();
        listSongs.addAll(DatabaseManager.getInstance(activity).getAllDownloadedSongs());
        DatabaseManager.getInstance(activity).closeDatabase();
        // songs holds its own copy of the loaded list, which a search does not narrow, so the
        // whole-list positions passed to playAudio name the tapped song.
        songs = new Songs();
        songs.setAudiolists(new ArrayList<>(listSongs));
        // The new snapshot also lets the empty view show when nothing loaded.
        adapter.refreshAdapter();

        // Marking runs only when rows were loaded.
        if (listSongs.size() > 0) {
            updateSongsStateAsNeeded();
        }
    }

    /**
     * Method to Remove Audio from storage, Database.
     */
    private void removeSong(Audio audio) {
        // The path is resolved from the stored URI before the database row is removed; a failed
        // lookup gives an empty path, and a File with an empty path does not exist.
        final File file = new File(getRealPathFromURI(Uri.parse(audio.getFilePath())));
        DatabaseManager.getInstance(activity).openDatabase();
        int deleted = DatabaseManager.getInstance(activity).deleteAudio(audio);
        DatabaseManager.getInstance(activity).closeDatabase();
        // Storage is touched only when the database removed a row and the file is present: one row
        // deleted with an existing file deletes the media item by its URI, zero rows leave storage
        // alone.
        if (deleted > 0 && file.exists()) {
            deleteSong(Uri.parse(audio.getFilePath()));
        }
        // Reloading rebuilds listSongs, songs and the marked row without the removed audio.
        getSongs();
    }

    /**
     * Returns the DATA column of the first result row, the URI's own path when the resolver gives
     * no cursor, and "" on any exception; an empty cursor makes getString throw, which also yields
     * "".
     */
    private String getRealPathFromURI(Uri contentUri) {
        String path;
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(contentUri, null, null, null, null);
            if (cursor == null) {
                path = contentUri.getPath();
            } else {
                cursor.moveToFirst();
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
            }
        } catch (Exception e) {
            path = "";
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Method to Delete Audio from Storage
     */
    private void deleteSong(Uri uri) {
        // Deletes through the content resolver by URI, so the provider owning the URI removes the
        // item.
        ContentResolver contentResolver = getActivity().getContentResolver();
        contentResolver.delete(uri, null, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPlayAll:
                // Play All starts the loaded snapshot at its first audio.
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
        // Only the known row's flag changes after the panel button, so the index is not searched
        // again.
        updatePlayPauseState();
    }

    @Override
    public void onMediaReady(MediaPlayer mp) {
        // A new track is ready, so the index is searched again before the panel is shown.
        updateSongsStateAsNeeded();
        activity.showPlayerPanelAsNeeded();
    }
}
