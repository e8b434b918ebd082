package com.beltetro.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request body asking the server to send a payment code to the user's phone.
 */
public class ObjRequestOTP extends ObjId {

    @SerializedName("phone")
    private String phone;

    @SerializedName("country_phone_code")
    private String countryPhoneCode;

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCountryPhoneCode(String countryPhoneCode) {
        this.countryPhoneCode = countryPhoneCode;
    }
}
