package com.beltetro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.beltetro.requests.RetrofitHelper;
import com.beltetro.requests.ServiceRequestInterface;
import com.beltetro.utils.LocaleManager;

/**
 * Base of the app's activities: the server interface, fragment switching, validation hook and
 * sharing. Every activity runs in the language saved through LocaleManager.
 */
public abstract class BaseAppCompatActivity extends PermissionAppCompatActivity implements View.OnClickListener {

    public ServiceRequestInterface requestInterface;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestInterface = RetrofitHelper.getInstance(this).getClient().create(ServiceRequestInterface.class);
    }

    /**
     * Replaces whatever the container shows with the fragment, so only one screen is visible at a
     * time. With addToBackStack the back key returns to the previous screen.
     */
    public void addFragment(Fragment fragment, boolean addToBackStack, String tag, int containerId) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(containerId, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }

    public boolean isFragmentInStackAndVisible(String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isVisible();
    }

    /**
     * Screens with input override this to check their fields; the base has nothing to check.
     */
    public boolean isValidate() {
        return true;
    }

    public void share(String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    @Override
    public void onClick(View v) {
    }
}
