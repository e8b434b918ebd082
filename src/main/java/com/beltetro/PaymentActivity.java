/*
 * Buys one Audio passed in as "audio". The pay button asks the server to send a code to the stored
 * user's phone; on success DialogEnterOTP collects it and doPayment sends the price, audio id,
 * code and user details. A successful payment marks the audio purchased and returns it as
 * RESULT_OK; Back returns RESULT_CANCELED. Stored user data must exist, since both requests read
 * the token, user id and phone from it.
 */
package com.beltetro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.beltetro.dialogs.DialogEnterOTP;
import com.beltetro.models.Audio;
import com.beltetro.models.BaseResponse;
import com.beltetro.models.ObjPayment;
import com.beltetro.models.ObjRequestOTP;
import com.beltetro.utils.AndyUtils;
import com.beltetro.utils.PreferenceHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentActivity extends BaseAppCompatActivity {

    /**
     * Can be null if the intent has no "audio" extra; doPayment then only closes the dialog and
     * sends nothing.
     */
    Audio audio;
    /**
     * Kept so doPayment can dismiss it before sending the payment.
     */
    DialogEnterOTP dialogEnterOTP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        audio = getIntent().getParcelableExtra("audio");
        findViewById(R.id.btnAmolePay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendOTP();
            }
        });
    }


    private void showOTPDialog() {
        // The anonymous subclass routes the submitted code straight into doPayment.
        dialogEnterOTP = new DialogEnterOTP(this) {
            @Override
            protected void onSubmitClicked(String otp) {
                doPayment(otp);
            }
        };
        dialogEnterOTP.show();
    }


    private void sendOTP() {
        AndyUtils.showCustomProgressDialog(this);
        ObjRequestOTP requestParam = new ObjRequestOTP();
        requestParam.setToken(PreferenceHelper.getInstance(this).getUserData().getToken());
        requestParam.setUserId(PreferenceHelper.getInstance(this).getUserData().getUserId());
        requestParam.setPhone(PreferenceHelper.getInstance(this).getUserData().getPhone());
        // A fixed country calling code is sent alongside the stored phone number.
        requestParam.setCountryPhoneCode("+251");

        requestInterface.sendOTPForPayment(requestParam).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                AndyUtils.removeCustomProgressDialog();
                BaseResponse baseResponse = response.body();
                // The code dialog opens only on a successful reply; an empty body or a false flag
                // shows a toast instead.
                if (baseResponse != null && baseResponse.isSuccess()) {
                    showOTPDialog();
                } else {
                    AndyUtils.showToast(getString(R.string.otp_send_failed), PaymentActivity.this);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                t.printStackTrace();
                AndyUtils.removeCustomProgressDialog();
            }
        });
    }

    private void doPayment(String otp) {
        // Closes the dialog before the request so it cannot be submitted again while the payment
        // is pending.
        if (dialogEnterOTP != null && dialogEnterOTP.isShowing()) {
            dialogEnterOTP.dismiss();
        }

        if (audio != null) {
            AndyUtils.showCustomProgressDialog(this);
            ObjPayment payment = new ObjPayment();
            payment.setAmount(audio.getPrice());
            payment.setOtp(otp);
            payment.setAudioId(audio.getId());
            payment.setPhone(PreferenceHelper.getInstance(this).getUserData().getPhone());
            payment.setUserId(PreferenceHelper.getInstance(this).getUserData().getUserId());
            payment.setToken(PreferenceHelper.getInstance(this).getUserData().getToken());

            requestInterface.doPayment(payment).enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    AndyUtils.removeCustomProgressDialog();
                    BaseResponse baseResponse = response.body();
                    if (baseResponse != null && baseResponse.isSuccess()) {
                        // Marks the local copy as purchased and returns it under "audio", so the
                        // caller can update its own copy from onActivityResult.
                        audio.setPurchase(true);
                        Intent intent = new Intent();
                        intent.putExtra("audio", audio);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        AndyUtils.showToast(getString(R.string.payment_failed), PaymentActivity.this);
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    t.printStackTrace();
                    AndyUtils.removeCustomProgressDialog();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Sets the result before super finishes the activity, so the caller sees RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
