/*
 * Carries the sign-up form both as a Gson request body and as a Parcelable, so it can pass from
 * one screen to the next in an Intent. A Parcel holds no field names, so the Parcel constructor
 * and writeToParcel must handle the seven strings in the same order. The setters fill the form
 * data, and otpPhone is read and written separately by the screen that collects the code.
 */
package com.beltetro.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Request body to register. The sign-up screen fills it and hands it to OTPActivity, which
 * puts the typed code in otpPhone and sends it; the server checks the code.
 */
public class ObjRegister implements Parcelable {

    @SerializedName("name")
    private String name;

    @SerializedName("email")
    private String email;

    /**
     * The number without the country code, which goes in countryPhoneCode.
     */
    @SerializedName("phone")
    private String phone;

    @SerializedName("country_phone_code")
    private String countryPhoneCode;

    @SerializedName("password")
    private String password;

    /**
     * Formatted with AndyUtils.getDateFormat() (DateDialogHelper's formatted date).
     */
    @SerializedName("date_of_birth")
    private String dateOfBirth;

    /**
     * Empty until the code is typed in; Parcel.writeString and readString carry a null through
     * unchanged.
     */
    @SerializedName("otp_phone")
    private String otpPhone;

    public ObjRegister() {
    }

    /**
     * Reads the strings in writeToParcel's order. A new field must go at the same position in both
     * methods, or every later string lands in the wrong field.
     */
    protected ObjRegister(Parcel in) {
        name = in.readString();
        email = in.readString();
        phone = in.readString();
        countryPhoneCode = in.readString();
        password = in.readString();
        dateOfBirth = in.readString();
        otpPhone = in.readString();
    }

    /**
     * Rebuilds the object from an Intent's extras; newArray only allocates an array of nulls of
     * the requested size.
     */
    public static final Creator<ObjRegister> CREATOR = new Creator<ObjRegister>() {
        @Override
        public ObjRegister createFromParcel(Parcel in) {
            return new ObjRegister(in);
        }

        @Override
        public ObjRegister[] newArray(int size) {
            return new ObjRegister[size];
        }
    };

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCountryPhoneCode(String countryPhoneCode) {
        this.countryPhoneCode = countryPhoneCode;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getOtpPhone() {
        return otpPhone;
    }

    public void setOtpPhone(String otpPhone) {
        this.otpPhone = otpPhone;
    }

    @Override
    public int describeContents() {
        // 0 because only strings are written and no file descriptors are included.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeString(countryPhoneCode);
        dest.writeString(password);
        dest.writeString(dateOfBirth);
        dest.writeString(otpPhone);
    }
}
