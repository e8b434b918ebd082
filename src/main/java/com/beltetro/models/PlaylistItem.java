package com.beltetro.models;

import com.google.gson.annotations.SerializedName;

public class PlaylistItem {

    @SerializedName("_id")
    private String id;

    @SerializedName("name")
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The name alone, as it is shown in the playlist chooser (AndyUtils.convertToArray).
     */
    @Override
    public String toString() {
        return name;
    }
}
