package com.beltetro.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request body naming one playlist (its songs, or deleting it).
 */
public class ObjPlaylist extends ObjId {

    @SerializedName("playlist_id")
    private String playlistId;

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }
}
