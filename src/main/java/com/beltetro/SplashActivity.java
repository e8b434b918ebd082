package com.beltetro;

import android.content.Intent;
import android.os.Bundle;

import com.beltetro.utils.PreferenceHelper;

/**
 * Launcher: a stored user goes straight to HomeActivity, anyone else to the sign-in screen.
 */
public class SplashActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // logout() stores an empty string, which Gson reads back as null.
        if (PreferenceHelper.getInstance(this).getUserData() != null) {
            startActivity(new Intent(SplashActivity.this, HomeActivity.class));
        } else {
            startActivity(new Intent(SplashActivity.this, LoginActivity.class));
        }
        finish();
    }
}
