package com.beltetro.models;

import com.google.gson.annotations.SerializedName;

/**
 * Common part of every server reply: the "success" flag and the server's "error" message.
 */
public class BaseResponse {

    /**
     * false when "success" is missing.
     */
    @SerializedName("success")
    private boolean success;

    @SerializedName("error")
    private String error;

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }
}
