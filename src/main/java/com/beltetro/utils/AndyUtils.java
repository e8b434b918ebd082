package com.beltetro.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AndyUtils {

    /**
     * One progress dialog for the whole app: a new one replaces the one still showing.
     */
    private static Dialog progressDialog;

    /**
     * The back key closes it; callers that must not be interrupted pass cancelable false.
     */
    public static void showCustomProgressDialog(Context context) {
        showCustomProgressDialog(context, true);
    }

    public static void showCustomProgressDialog(Context context, boolean cancelable) {
        removeCustomProgressDialog();
        progressDialog = new Dialog(context);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(new ProgressBar(context));
        Window window = progressDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.setCancelable(cancelable);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public static void removeCustomProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    public static void showToast(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Each item's toString, in order (preset names, playlist names).
     */
    public static String[] convertToArray(Object[] items) {
        String[] array = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            array[i] = items[i].toString();
        }
        return array;
    }

    /**
     * The format of every date the server sends (release dates, news and event dates).
     */
    public static SimpleDateFormat getDateFormatWeb() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    }

    /**
     * News and event dates as shown in the lists, e.g. "05 Mar 2018".
     */
    public static SimpleDateFormat getDisplayDateFormat() {
        return new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
    }

    /**
     * An album's release as shown on the album card and detail screen: its year.
     */
    public static SimpleDateFormat getDisplayDateFormatAlbum() {
        return new SimpleDateFormat("yyyy", Locale.ENGLISH);
    }

    /**
     * A date picked in DateDialogHelper (date of birth), e.g. "1990-03-05".
     */
    public static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    }
}
