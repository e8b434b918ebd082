/*
 * Sign-in flow: onCreate finds the fields and routes both clickable views to onClick, which runs
 * the isValidate override before login. login builds an ObjLogin from the trimmed phone, the fixed
 * country code and the password as typed, then sends it asynchronously through requestInterface,
 * which the base class creates in onCreate. The callback hides the progress dialog on every path
 * before it picks an outcome.
 */
package com.beltetro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.beltetro.models.ObjLogin;
import com.beltetro.models.User;
import com.beltetro.utils.AndyUtils;
import com.beltetro.utils.Const;
import com.beltetro.utils.PreferenceHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sign-in with phone number (country code shown beside the field) and password. A signed-in user
 * is stored and HomeActivity opens; otherwise the server's message shows and the screen stays.
 */
public class LoginActivity extends BaseAppCompatActivity {
    /**
     * Set in onCreate and read by isValidate and login, so a click only works once onCreate has
     * run.
     */
    private EditText etPhone, etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ((TextView) findViewById(R.id.tvPhonePrefix)).setText(Const.PHONE_PREFIX);
        etPhone = (EditText) findViewById(R.id.etPhone);
        etPassword = (EditText) findViewById(R.id.etPassword);
        findViewById(R.id.btnLogin).setOnClickListener(this);
        findViewById(R.id.tvSignUp).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only btnLogin and tvSignUp are registered here; any other id falls through and does
        // nothing.
        switch (v.getId()) {
            case R.id.btnLogin:
                if (isValidate()) {
                    login();
                }
                break;
            case R.id.tvSignUp:
                // Sign-up opens on top without finishing this screen, so back returns here.
                startActivity(new Intent(LoginActivity.this, SignUpActivity.class));
                break;
        }
    }

    private void login() {
        // Shown before the request; each of the two callbacks removes it.
        AndyUtils.showCustomProgressDialog(this);
        ObjLogin objLogin = new ObjLogin();
        objLogin.setPhone(etPhone.getText().toString().trim());
        objLogin.setCountryPhoneCode(Const.PHONE_PREFIX);
        // The password is not trimmed, unlike the phone, so surrounding spaces are sent as typed.
        objLogin.setPassword(etPassword.getText().toString());

        requestInterface.login(objLogin).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                AndyUtils.removeCustomProgressDialog();
                User user = response.body();
                // response.body() is null for an unsuccessful HTTP status or an empty body; those
                // cases end in the generic message below.
                if (user != null && user.isSuccess()) {
                    PreferenceHelper.getInstance(LoginActivity.this).putUserData(user);
                    // Clearing the task before starting Home leaves Home as the only screen, so
                    // back leaves the app instead of returning to sign-in.
                    ActivityCompat.finishAffinity(LoginActivity.this);
                    startActivity(new Intent(LoginActivity.this, HomeActivity.class));
                } else if (user != null && !TextUtils.isEmpty(user.getError())) {
                    AndyUtils.showToast(user.getError(), LoginActivity.this);
                } else {
                    AndyUtils.showToast(getString(R.string.login_failed), LoginActivity.this);
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                // A network or parsing failure only logs the throwable and hides the dialog; no
                // toast is shown on this path.
                t.printStackTrace();
                AndyUtils.removeCustomProgressDialog();
            }
        });
    }

    @Override
    public boolean isValidate() {
        // Both checks always run, so every empty field gets its error in one pass instead of
        // stopping at the first.
        boolean flag = true;

        // Checked bottom-up, so the first empty field ends up with the focus.
        if (TextUtils.isEmpty(etPassword.getText().toString())) {
            flag = false;
            etPassword.setError(getString(R.string.require_field));
            etPassword.requestFocus();
        }
        // Trimmed here, so a phone of only spaces counts as empty; the password check above is not
        // trimmed.
        if (TextUtils.isEmpty(etPhone.getText().toString().trim())) {
            flag = false;
            etPhone.setError(getString(R.string.require_field));
            etPhone.requestFocus();
        }

        return flag;
    }
}
