/*
 * Finishes sign-up with a one-time code. It takes the registration data passed in as "user_data",
 * lets the user type the code or fills it from an SMS broadcast, then sends the registration. On
 * success it stores the returned user, closes the task and opens HomeActivity. The SMS receiver is
 * active only between onStart and onStop.
 */
package com.beltetro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.beltetro.models.ObjRegister;
import com.beltetro.models.User;
import com.beltetro.utils.AndyUtils;
import com.beltetro.utils.Const;
import com.beltetro.utils.PreferenceHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OTPActivity extends BaseAppCompatActivity {
    private EditText etOtp;
    private String selectedDate;
    private CheckBox cbTerms;
    private TextView tvDob;
    private ObjRegister user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        etOtp = (EditText) findViewById(R.id.etOtp);
        // Must be present, because a valid submit calls setOtpPhone on it.
        user = getIntent().getParcelableExtra("user_data");

        findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isValidate only checks that the field is not empty.
                if (isValidate()) {
                    // The server checks the typed code when it registers the user.
                    user.setOtpPhone(etOtp.getText().toString());
                    register();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister call in onStop; while stopped, an incoming message does not
        // fill the field.
        registerReceiver(receiverSms, new IntentFilter(Const.INTENT_ACTION.MESSAGE_RECEIVED));
    }

    @Override
    protected void onStop() {
        unregisterReceiver(receiverSms);
        super.onStop();
    }

    /**
     * SmsReceiver passes each SMS on; the code is the run of digits the text carries.
     */
    private BroadcastReceiver receiverSms = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra(Const.INTENT_EXTRA.MESSAGE);
            if (message != null) {
                // find takes the first run of digits only; "Code 4821, valid 5 min" gives "4821".
                Matcher matcher = Pattern.compile("\\d+").matcher(message);
                if (matcher.find()) {
                    // A message with no digits leaves the field unchanged.
                    etOtp.setText(matcher.group());
                }
            }
        }
    };

    private void register() {
        // The progress dialog stays up until either callback removes it.
        AndyUtils.showCustomProgressDialog(this);
        requestInterface.register(user).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                AndyUtils.removeCustomProgressDialog();
                User user = response.body();
                if (user != null && user.isSuccess()) {
                    // Storing the user is what lets HomeActivity's onCreate open its main layout
                    // instead of returning to the splash screen.
                    PreferenceHelper.getInstance(OTPActivity.this).putUserData(user);
                    ActivityCompat.finishAffinity(OTPActivity.this);
                    startActivity(new Intent(OTPActivity.this,HomeActivity.class));
                } else if (user != null && !TextUtils.isEmpty(user.getError())) {
                    AndyUtils.showToast(user.getError(), OTPActivity.this);
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                t.printStackTrace();
                AndyUtils.removeCustomProgressDialog();
                // Network or parsing failures show one generic message.
                AndyUtils.showToast(getString(R.string.request_failed), OTPActivity.this);
            }
        });
    }

    @Override
    public boolean isValidate() {
        boolean flag = true;

        if (TextUtils.isEmpty(etOtp.getText().toString())) {
            flag = false;
            etOtp.setError(getString(R.string.require_field));
            etOtp.requestFocus();
        }

        return flag;
    }


    @Override
    public void onBackPressed() {
        // Back sends the app to the background instead of returning to the previous screen.
        moveTaskToBack(true);
    }
}
