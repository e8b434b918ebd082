package com.beltetro.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request body naming the signed-in user; the other requests extend it with their own fields.
 */
public class ObjId {

    @SerializedName("user_id")
    private String userId;

    @SerializedName("token")
    private String token;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
