/*
 * Loads the user's playlists into a list that can be searched, opened and deleted.
 * onActivityCreated builds the adapter as an anonymous subclass whose onItemClick tells a delete
 * button from any other tap. It also adds a search watcher that forwards each change to the
 * adapter's filter, and starts getPlaylists. getPlaylists refills listPlaylist, which the adapter
 * shares, and applies the search text again. deletePlaylist asks the server to remove a playlist
 * and on success calls getPlaylists, so after a delete the list is reloaded from the server rather
 * than edited locally.
 */
package com.beltetro.fragments;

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
import android.widget.EditText;
import android.widget.TextView;

import com.beltetro.R;
import com.beltetro.adapters.PlaylistRecycleAdapter;
import com.beltetro.custom.EmptyRecyclerView;
import com.beltetro.dialogs.ConfirmDialog;
import com.beltetro.models.BaseResponse;
import com.beltetro.models.ObjId;
import com.beltetro.models.ObjPlaylist;
import com.beltetro.models.Playlist;
import com.beltetro.models.PlaylistItem;
import com.beltetro.utils.AndyUtils;
import com.beltetro.utils.Const;
import com.beltetro.utils.PreferenceHelper;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The user's playlists from the server, with search. A tap opens the playlist's songs; the delete
 * button deletes the playlist after confirmation.
 */
public class PlaylistFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlist, container, false);
        tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);
        etSearch = (EditText) view.findViewById(R.id.etSearch);
        recyclerView = (EmptyRecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setEmptyView(tvEmpty);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter shares listPlaylist, so getPlaylists refills its rows directly.
        adapter = new PlaylistRecycleAdapter(activity, listPlaylist) {
            @Override
            public void onItemClick(View view, int pos) {
                // pos counts the rows the adapter shows, which search may narrow, so the item is
                // looked up through the adapter; it is final so the dialog's callback can use it.
                final PlaylistItem playlistItem = adapter.getItem(pos);
                switch (view.getId()) {
                    case R.id.btnDelete:
                        // Nothing is sent unless the user answers yes.
                        new ConfirmDialog(activity, R.string.delete_playlist) {
                            @Override
                            public void onYesClicked() {
                                deletePlaylist(playlistItem);
                            }
                        }.show();
                        break;
                    // Any view other than the delete button, such as the row itself, opens the
                    // playlist's songs.
                    default:
                        gotoPlaylistSongs(playlistItem);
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
                    // The whole current text is filtered on every change; clearing the box filters
                    // with an empty string.
                    adapter.getFilter().filter(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        getPlaylists();
    }

    /**
     * PlaylistItem is not Parcelable: the playlist's id goes under PLAYLIST_ITEM.
     */
    private void gotoPlaylistSongs(PlaylistItem playlistItem) {
        PlaylistSongsFragment songsFragment = new PlaylistSongsFragment();
        Bundle bundle = new Bundle();
        // PlaylistSongsFragment.onCreate reads this id back with getString under the same key and
        // sends it with each of its requests.
        bundle.putString(Const.INTENT_EXTRA.PLAYLIST_ITEM, playlistItem.getId());
        songsFragment.setArguments(bundle);
        // Added on top of this list in the same content frame, tagged by class name.
        activity.addFragment(songsFragment, true, PlaylistSongsFragment.class.getName(), R.id.content_frame);
    }

    private void getPlaylists() {
        AndyUtils.showCustomProgressDialog(activity);
        ObjId objId = new ObjId();
        // The request carries the logged-in user's id and token from the stored user data.
        objId.setUserId(PreferenceHelper.getInstance(activity).getUserData().getUserId());
        objId.setToken(PreferenceHelper.getInstance(activity).getUserData().getToken());

        activity.requestInterface.getPlayList(objId).enqueue(new Callback<Playlist>() {
            @Override
            public void onResponse(Call<Playlist> call, Response<Playlist> response) {
                AndyUtils.removeCustomProgressDialog();
                // Retrofit gives a null body for a non-2xx reply, which the null check below
                // treats like an unsuccessful body.
                Playlist playlist = response.body();
                // An unsuccessful body leaves an empty list, so the empty view shows.
                listPlaylist.clear();
                if (playlist != null && playlist.isSuccess()) {
                    listPlaylist.addAll(playlist.getPlaylist());
                }
                // The new rows become the unfiltered list; the search text still typed filters
                // them again.
                adapter.refreshAdapter();
                if (!TextUtils.isEmpty(etSearch.getText())) {
                    adapter.getFilter().filter(etSearch.getText().toString());
                }
            }

            @Override
            public void onFailure(Call<Playlist> call, Throwable t) {
                // The rows are left as they were, and no message is shown.
                t.printStackTrace();
                AndyUtils.removeCustomProgressDialog();
            }
        });
    }

    /**
     * Sends the user id, token and playlist id; a successful body reloads the whole list, an
     * unsuccessful or missing body shows a toast, and a network failure only closes the dialog.
     */
    private void deletePlaylist(PlaylistItem playlistItem) {
        AndyUtils.showCustomProgressDialog(activity);
        ObjPlaylist objPlaylist = new ObjPlaylist();
        objPlaylist.setUserId(PreferenceHelper.getInstance(activity).getUserData().getUserId());
        objPlaylist.setToken(PreferenceHelper.getInstance(activity).getUserData().getToken());
        objPlaylist.setPlaylistId(playlistItem.getId());

        activity.requestInterface.deletePlaylist(objPlaylist).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                AndyUtils.removeCustomProgressDialog();
                BaseResponse baseResponse = response.body();
                if (baseResponse != null && baseResponse.isSuccess()) {
                    // The dialog above is removed first; getPlaylists opens its own while it
                    // reloads.
                    getPlaylists();
                } else {
                    AndyUtils.showToast(getString(R.string.playlist_delete_failed), activity);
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
     * Shared with the adapter, so it is only cleared and refilled, never reassigned.
     */
    private ArrayList<PlaylistItem> listPlaylist = new ArrayList<>();
    private PlaylistRecycleAdapter adapter;
    private EmptyRecyclerView recyclerView;
    private TextView tvEmpty;
    /**
     * Read again after each reload so the search still applies to the new rows.
     */
    private EditText etSearch;
}
