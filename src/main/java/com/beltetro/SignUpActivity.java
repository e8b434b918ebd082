/*
 * Sign-up flow: tapping tvDob opens DateDialogHelper, whose onDateSet stores the formatted date in
 * selectedDate and shows it. Tapping btnSignUp runs isValidate, then sendOTP, which builds the
 * full ObjRegister from the fields and a separate ObjOTPVerification holding only the phone and
 * country code. Only the second object goes to the server; the first travels as an intent extra to
 * OTPActivity when the server reports success, so the details entered here reach the next screen
 * unchanged.
 */
package com.beltetro;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.beltetro.custom.DateDialogHelper;
import com.beltetro.models.OTPResponse;
import com.beltetro.models.ObjOTPVerification;
import com.beltetro.models.ObjRegister;
import com.beltetro.utils.AndyUtils;
import com.beltetro.utils.Const;

import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sign-up details and date of birth. The server sends a code to the phone; OTPActivity then takes
 * the details, with the code the server reported, and registers once the user types it.
 */
public class SignUpActivity extends BaseAppCompatActivity {
    /**
     * Found in onCreate; read at click time by isValidate and sendOTP.
     */
    private EditText etName, etEmail, etPhone, etPassword;
    private TextView tvDob;
    /**
     * The date of birth as DateDialogHelper formats it; null until one is picked.
     */
    private String selectedDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        ((TextView) findViewById(R.id.tvPhonePrefix)).setText(Const.PHONE_PREFIX);
        etName = (EditText) findViewById(R.id.etName);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etPhone = (EditText) findViewById(R.id.etPhone);
        etPassword = (EditText) findViewById(R.id.etPassword);
        tvDob = (TextView) findViewById(R.id.tvDob);
        tvDob.setOnClickListener(this);
        findViewById(R.id.btnSignUp).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvDob:
                // An anonymous subclass supplies onDateSet; the string it receives is both what is
                // shown and what is later sent as the date of birth.
                new DateDialogHelper(this) {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, String formattedDate, Calendar calendar) {
                        selectedDate = formattedDate;
                        tvDob.setText(formattedDate);
                        // tvDob is not editable, so nothing else clears the error isValidate may
                        // have put on it.
                        tvDob.setError(null);
                    }
                }.show();
                break;
            case R.id.btnSignUp:
                if (isValidate()) {
                    sendOTP();
                }
                break;
        }
    }

    private void sendOTP() {
        // Final so the callback can pass it on; its values are read at click time, so edits made
        // while the request runs do not reach OTPActivity.
        final ObjRegister objRegister = new ObjRegister();
        objRegister.setName(etName.getText().toString().trim());
        objRegister.setEmail(etEmail.getText().toString().trim());
        objRegister.setPhone(etPhone.getText().toString().trim());
        objRegister.setCountryPhoneCode(Const.PHONE_PREFIX);
        objRegister.setPassword(etPassword.getText().toString());
        // Never empty here, because isValidate refuses a missing date before sendOTP runs.
        objRegister.setDateOfBirth(selectedDate);

        // Only phone and country code go into the OTP request; the other details stay on the
        // device until OTPActivity.
        ObjOTPVerification objOTPVerification = new ObjOTPVerification();
        objOTPVerification.setPhone(etPhone.getText().toString().trim());
        objOTPVerification.setCountryPhoneCode(Const.PHONE_PREFIX);

        // Shown just before enqueue and removed by both callbacks.
        AndyUtils.showCustomProgressDialog(this);
        requestInterface.sendOTP(objOTPVerification).enqueue(new Callback<OTPResponse>() {
            @Override
            public void onResponse(Call<OTPResponse> call, Response<OTPResponse> response) {
                AndyUtils.removeCustomProgressDialog();
                OTPResponse otpResponse = response.body();
                // A null body (unsuccessful status or empty response) skips both of the first
                // branches and ends in the generic message.
                if (otpResponse != null && otpResponse.isSuccess()) {
                    Intent intent = new Intent(SignUpActivity.this, OTPActivity.class);
                    intent.putExtra(Const.INTENT_EXTRA.USER_DATA, objRegister);
                    // This screen is not finished, so back from OTPActivity returns here with the
                    // fields still filled.
                    startActivity(intent);
                } else if (otpResponse != null && !TextUtils.isEmpty(otpResponse.getError())) {
                    AndyUtils.showToast(otpResponse.getError(), SignUpActivity.this);
                } else {
                    AndyUtils.showToast(getString(R.string.otp_send_failed), SignUpActivity.this);
                }
            }

            @Override
            public void onFailure(Call<OTPResponse> call, Throwable t) {
                // Only logs and hides the dialog; no message is shown for a failed request.
                t.printStackTrace();
                AndyUtils.removeCustomProgressDialog();
            }
        });
    }

    @Override
    public boolean isValidate() {
        boolean flag = true;

        // Checked bottom-up, so the first empty field ends up with the focus.
        if (TextUtils.isEmpty(selectedDate)) {
            flag = false;
            tvDob.setError(getString(R.string.require_field));
        }
        // checkNotEmpty comes before && so it always runs; with flag first, a false flag would
        // short-circuit and skip the remaining fields. Example: empty email and name both get
        // errors, and name, checked last, keeps the focus.
        flag = checkNotEmpty(etPassword) && flag;
        flag = checkNotEmpty(etPhone) && flag;
        flag = checkNotEmpty(etEmail) && flag;
        flag = checkNotEmpty(etName) && flag;

        return flag;
    }

    /**
     * Marks the field, takes the focus and returns false when its trimmed text is empty, so spaces
     * alone count as empty; the password is checked trimmed here but sent untrimmed.
     */
    private boolean checkNotEmpty(EditText editText) {
        if (TextUtils.isEmpty(editText.getText().toString().trim())) {
            editText.setError(getString(R.string.require_field));
            editText.requestFocus();
            return false;
        }
        return true;
    }
}
