/*
 * Callbacks fired by RetrofitHttpRequester; each carries back the caller's serviceCode so one
 * listener can tell requests apart.
 */
package com.beltetro.requests;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public interface AsyncTaskCompleteListener {

    void onTaskCompleted(Call<ResponseBody> call, Response<ResponseBody> response, String res, boolean isSuccess, int serviceCode);

    void onTaskFailed(Call<ResponseBody> call, Throwable t, int serviceCode);
}
