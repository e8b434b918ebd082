/*
 * Gson model for the reply to a one-time-password request. It holds a success flag, the codes for
 * email and SMS, two flags named for email verification and SMS, and an error text. Every field
 * except error has both a getter and a setter, while error has only a getter.
 */
package com.beltetro.models;

import com.google.gson.annotations.SerializedName;

/**
 * The OTPResponse model class
 * class for mapping response of otp api
 */
public class OTPResponse
{

    /**
     * The codes arrive as strings, so any leading zeros in a code are kept.
     */
    @SerializedName("otpForEmail")
    private String otpForEmail;

    @SerializedName("success")
    private boolean success;

    @SerializedName("otpForSMS")
    private String otpForSMS;

    @SerializedName("userEmailVerification")
    private boolean userEmailVerification;

    @SerializedName("userSms")
    private boolean userSms;

    /**
     * The server's reason when success is false, e.g. a phone number already registered.
     */
    @SerializedName("error")
    private String error;

    public void setOtpForEmail(String otpForEmail)
    {
        this.otpForEmail = otpForEmail;
    }

    public String getOtpForEmail()
    {
        return otpForEmail;
    }

    public void setSuccess(boolean success)
    {
        this.success = success;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public void setOtpForSMS(String otpForSMS)
    {
        this.otpForSMS = otpForSMS;
    }

    public String getOtpForSMS()
    {
        return otpForSMS;
    }

    /**
     * Prints only otpForEmail, success and otpForSMS; userEmailVerification, userSms and error are
     * left out. success is quoted like a string, for example success = 'false'.
     */
    @Override
    public String toString()
    {
        return
                "OTPResponse{" +
                        "otpForEmail = '" + otpForEmail + '\'' +
                        ",success = '" + success + '\'' +
                        ",otpForSMS = '" + otpForSMS + '\'' +
                        "}";
    }

    public boolean isUserEmailVerification() {
        return userEmailVerification;
    }

    public void setUserEmailVerification(boolean userEmailVerification) {
        this.userEmailVerification = userEmailVerification;
    }

    public boolean isUserSms() {
        return userSms;
    }

    public void setUserSms(boolean userSms) {
        this.userSms = userSms;
    }

    public String getError() {
        return error;
    }
}
