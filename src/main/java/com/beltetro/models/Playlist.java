package com.beltetro.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's playlists.
 */
public class Playlist extends BaseResponse {

    /**
     * Starts empty, so a response without "playlist" gives an empty list.
     */
    @SerializedName("playlist")
    private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();

    public List<PlaylistItem> getPlaylist() {
        return playlist;
    }
}
