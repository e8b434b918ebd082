package com.beltetro.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request body for the songs of one album.
 */
public class ObjAlbum extends ObjId {

    @SerializedName("album_id")
    private String albumId;

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }
}
