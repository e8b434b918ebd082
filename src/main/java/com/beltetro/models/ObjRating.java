/*
 * Request body for rating one song: setAudioId and setRating fill the "audio_id" and "rating"
 * fields that Gson sends alongside the user id and token from ObjId.
 */
package com.beltetro.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request body to rate a song.
 */
public class ObjRating extends ObjId {

    @SerializedName("audio_id")
    private String audioId;

    @SerializedName("rating")
    private float rating;

    public void setAudioId(String audioId) {
        this.audioId = audioId;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }
}
