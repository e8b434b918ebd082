/*
 * Lists all albums from the server in a two-column grid, with a search box that filters them.
 * Tapping an album opens its detail screen through the activity. onCreateView binds the views, and
 * onActivityCreated builds the adapter over listAlbum and then calls getAlbum. getAlbum's response
 * replaces the list contents and refreshes the adapter.
 */
package com.beltetro.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.beltetro.R;
import com.beltetro.adapters.AlbumRecycleAdapter;
import com.beltetro.custom.EmptyRecyclerView;
import com.beltetro.custom.ItemDecorationAlbumColumns;
import com.beltetro.models.Album;
import com.beltetro.models.Albums;
import com.beltetro.models.ObjId;
import com.beltetro.utils.AndyUtils;
import com.beltetro.utils.PreferenceHelper;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AlbumFragment extends BaseFragment {

    private EmptyRecyclerView recyclerView;
    private EditText etSearch;
    private TextView tvEmpty;
    private AlbumRecycleAdapter adapterAlbums;
    /**
     * The adapter is given this list. getAlbum clears and refills the same instance, then asks the
     * adapter to refresh.
     */
    private ArrayList<Album> listAlbum = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album, container, false);
        tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);
        tvEmpty.setText(getString(R.string.text_empty_album));
        recyclerView = (EmptyRecyclerView) view.findViewById(R.id.recyclerView);
        etSearch = (EditText) view.findViewById(R.id.etSearch);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // tvEmpty, holding the empty-album text, is set as the list's empty view before any data
        // arrives.
        recyclerView.setEmptyView(tvEmpty);
        adapterAlbums = new AlbumRecycleAdapter(activity, listAlbum) {
            @Override
            public void onItemClick(View view, int pos) {
                // Takes the album from adapter.getItem at the tapped position rather than from
                // listAlbum, so the lookup follows the adapter's current rows.
                activity.gotoAlbumDetail(adapterAlbums.getItem(pos));
            }
        };
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
        // The decoration gets the same column count of 2 as the grid manager above, so both must
        // change together.
        recyclerView.addItemDecoration(new ItemDecorationAlbumColumns(30, 2));
        recyclerView.setAdapter(adapterAlbums);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters with the whole current text on each change.
                if (adapterAlbums != null)
                    adapterAlbums.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Called last, so the adapter exists when the response refreshes it.
        getAlbum();

    }

    /**
     * Sends the stored user's token and id, and a progress dialog stays up until either callback
     * runs. A null or unsuccessful body still clears the list before the refresh, so old albums
     * are dropped and the empty view can show. A failure only logs and hides the dialog, keeping
     * the previous list.
     */
    private void getAlbum() {
        AndyUtils.showCustomProgressDialog(activity);
        ObjId requestParam = new ObjId();
        requestParam.setToken(PreferenceHelper.getInstance(activity).getUserData().getToken());
        requestParam.setUserId(PreferenceHelper.getInstance(activity).getUserData().getUserId());
        activity.requestInterface.getAlbumList(requestParam).enqueue(new Callback<Albums>() {
            @Override
            public void onResponse(Call<Albums> call, Response<Albums> response) {
                AndyUtils.removeCustomProgressDialog();
                Albums albums = response.body();
                listAlbum.clear();
                if (albums != null && albums.isSuccess()) {
                    listAlbum.addAll(albums.getAlbumsList());
                }
                adapterAlbums.refreshAdapter();
            }

            @Override
            public void onFailure(Call<Albums> call, Throwable t) {
                t.printStackTrace();
                AndyUtils.removeCustomProgressDialog();
            }
        });
    }
}
