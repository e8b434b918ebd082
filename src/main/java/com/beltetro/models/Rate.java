package com.beltetro.models;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to rating a song: the song's rating after the user's vote.
 */
public class Rate extends BaseResponse {

    @SerializedName("rating")
    private float rating;

    public float getRating() {
        return rating;
    }
}
