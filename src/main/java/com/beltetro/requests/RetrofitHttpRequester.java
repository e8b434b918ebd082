/*
 * Runs Retrofit calls asynchronously and reports each result to one AsyncTaskCompleteListener.
 * Every makeRequest checks connectivity first, shows a toast and returns without any callback when
 * offline, and otherwise enqueues the call. On a response the body is read into a string, and that
 * text goes to onTaskCompleted with CustomResponseHandler's success check and the serviceCode.
 * Exceptions during that step, and transport failures, go to onTaskFailed. The three-argument
 * variant also shows a progress dialog before enqueueing and removes it in both callbacks.
 */
package com.beltetro.requests;

import android.content.Context;

import com.beltetro.R;
import com.beltetro.utils.AndyUtils;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RetrofitHttpRequester {


    private AsyncTaskCompleteListener listener;
    private Context context;


    public RetrofitHttpRequester(Context context, AsyncTaskCompleteListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Uses -1 as the serviceCode for callers that don't need to tell requests apart.
     */
    public void makeRequest(Call<ResponseBody> call) {
        makeRequest(call, -1);
    }

    public void makeRequest(final Call<ResponseBody> call, final int serviceCode) {

        // Offline, the listener is never called, so callers must not wait for a callback.
        if (!AndyUtils.isNetworkAvailable(context)) {
            AndyUtils.showToast(context.getString(R.string.toast_no_internet), context);
            return;
        }

        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Retrofit leaves body() null for non-2xx statuses, so error responses arrive
                    // here as "" and are reported with isSuccess false.
                    String jsonResponse = "";
                    if (response != null) {
                        ResponseBody res = response.body();
                        if (res != null)
                            jsonResponse = res.string();
                    }
                    // isSuccess may also show the server's error message as a toast before the
                    // listener runs.
                    listener.onTaskCompleted(call, response, jsonResponse, CustomResponseHandler.getInstance(context).isSuccess(jsonResponse), serviceCode);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Also reached when the listener's own onTaskCompleted throws, so one response
                    // can trigger both callbacks.
                    listener.onTaskFailed(call, e, serviceCode);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                listener.onTaskFailed(call, t, serviceCode);
                t.printStackTrace();
            }
        });
    }

    public void makeRequest(final Call<ResponseBody> call, final int serviceCode, final boolean isProgress) {

        if (!AndyUtils.isNetworkAvailable(context)) {
            AndyUtils.showToast(context.getString(R.string.toast_no_internet), context);
            return;
        }

        if (isProgress)
            AndyUtils.showCustomProgressDialog(context, false);

        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String jsonResponse = "";
                    if (response != null) {
                        ResponseBody res = response.body();
                        if (res != null)
                            jsonResponse = res.string();
                    }
                    listener.onTaskCompleted(call, response, jsonResponse, CustomResponseHandler.getInstance(context).isSuccess(jsonResponse), serviceCode);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onTaskFailed(call, e, serviceCode);
                } finally {
                    // In finally so the dialog is dismissed even when reading the body or the
                    // listener throws.
                    if (isProgress)
                        AndyUtils.removeCustomProgressDialog();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                // The dialog is removed before onTaskFailed runs.
                if (isProgress)
                    AndyUtils.removeCustomProgressDialog();

                listener.onTaskFailed(call, t, serviceCode);
                t.printStackTrace();
            }
        });
    }

}
