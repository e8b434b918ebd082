package com.beltetro.models;

import com.google.gson.annotations.SerializedName;

/**
 * The Favourite model class used to map a response object holding a song
 */
public class Favourite extends BaseResponse
{

    /**
     * The single song arrives under "song" and stays null when the key is missing.
     */
    @SerializedName("song")
    private Audio audio;

    public Audio getAudio()
    {
        return audio;
    }

    public void setAudio(
            Audio audio)
    {
        this.audio = audio;
    }
}
