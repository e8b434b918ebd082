package com.beltetro.requests;

import android.content.Context;
import android.text.TextUtils;

import com.beltetro.utils.AndyUtils;
import com.beltetro.utils.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomResponseHandler {

    private static CustomResponseHandler cHandler;
    private final String htmlType = "<!DOCTYPE html>";
    private final String SUCCESS = "success";
    private final String ERROR = "error";
    /**
     * Tag for Null key.
     */
    private static final String KEY_NULL = "<null>";
    private Context context;

    private CustomResponseHandler(Context c) {
        this.context = c;
    }

    public static CustomResponseHandler getInstance(Context c) {
        if (cHandler == null)
            cHandler = new CustomResponseHandler(c);

        return cHandler;
    }

    /**
     * Checks whether the server response string reports success. Any error message sent by the
     * server is shown as a toast.
     *
     * @param json Response string from the server.
     * @return true if the response is JSON with a true "success" value, false otherwise.
     */
    public boolean isSuccess(String json) {
        return isSuccessWithMessage(json, true);
    }

    /**
     * Checks whether the server response string reports success. An error message is always
     * shown as a toast on failure; on success it is shown only when requested.
     *
     * @param json        Response string from the server.
     * @param isToastShow true to also show the server's error message when the response is
     *                    successful, false otherwise.
     * @return true if the response is JSON with a true "success" value, false otherwise.
     */
    public boolean isSuccessWithMessage(String json, boolean isToastShow) {
        boolean isSuccess = false;
        if (!TextUtils.isEmpty(json) && !json.startsWith(htmlType)) {
            AppLog.Log("Beltetro", "Response ==>" + json);
            try {
                JSONObject jObject = new JSONObject(json);
                if (jObject.has(SUCCESS)) {
                    if (!jObject.optBoolean(SUCCESS)) {
                        // somethings went WRONG
                        if (!TextUtils.isEmpty(jObject.optString(ERROR)))
                            AndyUtils.showToast(jObject.optString(ERROR), context);
                    } else {
                        if (isToastShow && !TextUtils.isEmpty(jObject.optString(ERROR)))
                            AndyUtils.showToast(jObject.optString(ERROR), context);

                        isSuccess = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return isSuccess;
    }


}
