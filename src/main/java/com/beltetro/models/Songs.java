/*
 * Gson model for a song list response: the audio items under "audiolists", their album, and a
 * play_time integer, all on top of BaseResponse, whose isSuccess SongsFragment checks. The list
 * and the album start non-null, so an absent key leaves an empty list and a newly constructed
 * Album.
 */
package com.beltetro.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Songs extends BaseResponse {

    @SerializedName("play_time")
    private int playTime;

    @SerializedName("audiolists")
    private List<Audio> audiolists = new ArrayList<Audio>();

    @SerializedName("album")
    private Album album = new Album();

    public void setAudiolists(List<Audio> audiolists) {
        this.audiolists = audiolists;
    }

    public List<Audio> getAudiolists() {
        return audiolists;
    }

    public void setAlbum(Album album) {
        this.album = album;
    }

    public Album getAlbum() {
        return album;
    }

    public void setPlayTime(int playTime) {
        this.playTime = playTime;
    }

    public int getPlayTime() {
        return playTime;
    }
}
