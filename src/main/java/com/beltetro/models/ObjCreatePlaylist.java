package com.beltetro.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request body to create a named playlist holding one song.
 */
public class ObjCreatePlaylist extends ObjId {

    @SerializedName("audio_id")
    private String audioId;

    @SerializedName("name")
    private String name;

    public void setAudioId(String audioId) {
        this.audioId = audioId;
    }

    public void setName(String name) {
        this.name = name;
    }
}
