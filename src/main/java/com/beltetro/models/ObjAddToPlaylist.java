package com.beltetro.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request body to add a song to an existing playlist.
 */
public class ObjAddToPlaylist extends ObjId {

    @SerializedName("audio_id")
    private String audioId;

    @SerializedName("playlist_id")
    private String playlistId;

    public void setAudioId(String audioId) {
        this.audioId = audioId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }
}
