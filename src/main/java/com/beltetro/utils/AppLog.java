package com.beltetro.utils;

import android.util.Log;

/**
 * To write log, error , message etc. on logcat
 *
 */
public class AppLog {

    public final static boolean isDebug = true;

    public static final void Log(String tag, String message) {
        if (isDebug) {
            Log.i(tag, "" + message);
        }
    }

    /**
     * To Log Exception
     *
     * @param tag     {@code String} which need to log
     * @param exception Log {@code Exception}
     */
    public static final void handleException(String tag, Exception exception) {
        if (exception != null) {
            if (isDebug) {
                Log.d(tag, "" + exception.getMessage());
                exception.printStackTrace();
            }
        }
    }
}
