package com.beltetro.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request body to add a song to, or remove it from, the favourite list.
 */
public class ObjAddTo extends ObjId {

    @SerializedName("audio_id")
    private String audioId;

    /**
     * true adds the song, false removes it.
     */
    @SerializedName("add_to_list")
    private boolean addToList;

    public void setAudioId(String audioId) {
        this.audioId = audioId;
    }

    public void setAddToList(boolean addToList) {
        this.addToList = addToList;
    }
}
