/*
 * Builds one shared Retrofit client for the app's server calls, plus helpers that wrap strings and
 * files as multipart parts. The constructor wires an OkHttp client with BASIC logging, an
 * interceptor forcing a JSON Content-Type, 60-second timeouts and a cookie jar backed by
 * PersistentCookieStore, so session cookies outlive the process. The base URL comes from the
 * "beltetro.api_url" system property, with a built-in fallback. getInstance creates the singleton
 * on first use; newInstance replaces it, and callers build service interfaces from getClient().
 */
package com.beltetro.requests;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.google.gson.Gson;
import com.beltetro.requests.session.PersistentCookieStore;
import com.beltetro.utils.Const;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitHelper {

    private static RetrofitHelper retroHelper;
    private Retrofit retrofit = null;
    private final String MULTIPART_FORM_DATA = "multipart/form-data";
    private Gson gson;

    private RetrofitHelper(Context mContext) {

        gson = new Gson();

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();

        Interceptor headerInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();

                // Request customization: add request headers
                Request.Builder requestBuilder = original.newBuilder();
                // header() replaces any Content-Type already on the request instead of adding a
                // second one.
                requestBuilder.header("Content-Type", "application/json; charset=utf-8");

                return chain.proceed(requestBuilder.build());
            }
        };

        // log request lines only, so that passwords and OTPs in bodies stay out of the log
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();


        // Interceptors run in the order added, so logging sees each request before the header
        // interceptor changes it.
        httpClient.addInterceptor(logging);

        httpClient.addInterceptor(headerInterceptor);
        // Read and connect timeouts are 60 seconds each.
        httpClient.readTimeout(60, TimeUnit.SECONDS);
        httpClient.connectTimeout(60, TimeUnit.SECONDS);

        //APP SESSION HANDLING
        httpClient.cookieJar(new JavaNetCookieJar(new CookieManager(new PersistentCookieStore(mContext), CookiePolicy.ACCEPT_ALL)));

        //retro client
        retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("beltetro.api_url", "http://203.0.113.1/"))
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Only the context passed on the first call is used to build the client; later ones are
     * ignored until newInstance.
     */
    public static RetrofitHelper getInstance(Context context) {
        if (retroHelper == null) {
            retroHelper = new RetrofitHelper(context);
        }
        return retroHelper;
    }

    public Gson getGson() {
        return gson;
    }


    private String getB64Auth() {
        String source = ":" + Const.PASSWORD;
        return "Basic " + Base64.encodeToString(source.getBytes(), Base64.NO_WRAP);
    }

    public Retrofit getClient() {
        return retrofit;
    }

    /**
     * Replaces the shared instance with a freshly built client; Retrofit objects taken earlier
     * from getClient keep using the old one.
     */
    public void newInstance(Context context) {
        retroHelper = new RetrofitHelper(context);
    }


    //CREATE PART METHODS FOR MULTIPART UPLOAD
    @NonNull
    public RequestBody createPartFromString(String descriptionString) {
        // Plain text form field sent with the multipart/form-data media type.
        return RequestBody.create(MediaType.parse(MULTIPART_FORM_DATA), descriptionString);
    }

    @NonNull
    public MultipartBody.Part createPartFromImageFile(String partName, File urlFile) {
        RequestBody requestFile = RequestBody.create(MediaType.parse(MULTIPART_FORM_DATA), urlFile);
        // The uploaded filename is always "fr_media.jpg", whatever the file is; partName sets the
        // form field name.
        return MultipartBody.Part.createFormData(partName, "fr_media." + "jpg", requestFile);
    }

    @NonNull
    public MultipartBody.Part createPartFromFileWithExtension(String partName, File urlFile, String ext) {
        RequestBody requestFile = RequestBody.create(MediaType.parse(MULTIPART_FORM_DATA), urlFile);
        // Example: ext "mp3" gives the filename "fr_media.mp3".
        return MultipartBody.Part.createFormData(partName, "fr_media." + ext, requestFile);
    }

    @NonNull
    public MultipartBody.Part createPartFromFileWithExtension(String partName, File urlFile, String ext, RequestBody requestBody) {
        // Same filename scheme, but with a request body the caller built.
        return MultipartBody.Part.createFormData(partName, "fr_media." + ext, requestBody);
    }
}
