package com.beltetro.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request body to delete one song from a playlist.
 */
public class ObjPlaylistSong extends ObjId {

    @SerializedName("playlist_id")
    private String playlistId;

    @SerializedName("audio_id")
    private String audioId;

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public void setAudioId(String audioId) {
        this.audioId = audioId;
    }
}
