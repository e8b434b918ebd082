package com.beltetro.models;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user as returned by login and register; stored as JSON by PreferenceHelper and
 * sent back with every request through user id and token.
 */
public class User extends BaseResponse {

    @SerializedName("user_id")
    private String userId;

    @SerializedName("token")
    private String token;

    @SerializedName("phone")
    private String phone;

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getPhone() {
        return phone;
    }
}
