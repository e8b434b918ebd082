package com.beltetro.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request body to sign in with phone number and password.
 */
public class ObjLogin {

    /**
     * The number without the country code, which goes in countryPhoneCode.
     */
    @SerializedName("phone")
    private String phone;

    @SerializedName("country_phone_code")
    private String countryPhoneCode;

    @SerializedName("password")
    private String password;

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCountryPhoneCode(String countryPhoneCode) {
        this.countryPhoneCode = countryPhoneCode;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
