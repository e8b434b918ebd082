package com.beltetro.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request body asking the server to send a sign-up code to a phone number; the reply is an
 * OTPResponse carrying the code sent.
 */
public class ObjOTPVerification {

    /**
     * The number without the country code, which goes in countryPhoneCode.
     */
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
