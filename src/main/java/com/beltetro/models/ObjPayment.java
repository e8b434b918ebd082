package com.beltetro.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request body to pay for a song with the code the server sent to the user's phone.
 */
public class ObjPayment extends ObjId {

    @SerializedName("amount")
    private String amount;

    @SerializedName("otp")
    private String otp;

    @SerializedName("audio_id")
    private String audioId;

    @SerializedName("phone")
    private String phone;

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public void setAudioId(String audioId) {
        this.audioId = audioId;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
