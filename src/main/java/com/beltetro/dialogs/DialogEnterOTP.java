package com.beltetro.dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.beltetro.R;

/**
 * Asks for the code sent to the phone. An empty code is refused here; the dialog stays open
 * after a submit, for the caller to dismiss.
 */
public abstract class DialogEnterOTP extends BaseDialog {

    public DialogEnterOTP(Context context) {
        super(context);
        setContentView(R.layout.dialog_enter_otp);
        final EditText etOtp = (EditText) findViewById(R.id.etOtp);
        findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String otp = etOtp.getText().toString().trim();
                if (TextUtils.isEmpty(otp)) {
                    etOtp.setError(getContext().getString(R.string.require_field));
                    etOtp.requestFocus();
                } else {
                    onSubmitClicked(otp);
                }
            }
        });
    }

    protected abstract void onSubmitClicked(String otp);
}
