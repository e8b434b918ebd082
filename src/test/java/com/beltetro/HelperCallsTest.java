/*
 * Tests the app's request and permission helpers. RetrofitHttpRequester is checked for its
 * progress dialog, its no-network check and the body, success flag and service code it passes to
 * an AsyncTaskCompleteListener, which Listener records. The activities' checkPermission and result
 * handling are checked through the Permissions recorder. RetrofitHelper's client must send back
 * the server's cookie, even after newInstance. Calls are declared with RawApi on the helper's own
 * Retrofit so the raw body reaches the listener.
 */
package com.beltetro;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.beltetro.interfaces.PermissionCallback;
import com.beltetro.models.ObjId;
import com.beltetro.models.User;
import com.beltetro.requests.AsyncTaskCompleteListener;
import com.beltetro.requests.RetrofitHelper;
import com.beltetro.requests.RetrofitHttpRequester;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.POST;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HelperCallsTest extends AppTestBase {

    /** A raw call against the stand-in, as a caller of RetrofitHttpRequester would declare it. */
    interface RawApi {
        /**
         * Posts the id object as the JSON body to get_audio_list, relative to the client's base
         * url.
         */
        @POST("get_audio_list")
        Call<ResponseBody> getAudioList(@Body ObjId objId);
    }

    /** Records what RetrofitHttpRequester hands its listener. */
    static class Listener implements AsyncTaskCompleteListener {
        String res;
        /**
         * A boxed Boolean stays null until onTaskCompleted runs, which lets tests wait on it and
         * tell a completed call from a failed one.
         */
        Boolean success;
        Throwable failure;
        int serviceCode;

        @Override
        public void onTaskCompleted(Call<ResponseBody> call, Response<ResponseBody> response, String res, boolean isSuccess, int serviceCode) {
            this.res = res;
            this.success = isSuccess;
            this.serviceCode = serviceCode;
        }

        @Override
        public void onTaskFailed(Call<ResponseBody> call, Throwable t, int serviceCode) {
            this.failure = t;
            this.serviceCode = serviceCode;
        }
    }

    /**
     * With no user the id object carries no credentials, which the server answers with an error.
     */
    private Call<ResponseBody> audioList(Retrofit retrofit, User user) {
        ObjId objId = new ObjId();
        if (user != null) {
            objId.setUserId(user.getUserId());
            objId.setToken(user.getToken());
        }
        return retrofit.create(RawApi.class).getAudioList(objId);
    }

    private Retrofit client() {
        // The app's shared client, so the base url and cookie handling under test are the app's
        // own.
        return RetrofitHelper.getInstance(app).getClient();
    }

    @Test
    public void requestWithProgressHandsListenerBodySuccessAndServiceCode() throws Exception {
        User user = signUpUser();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Listener listener = new Listener();
        // Service code 7, with the progress flag on. The dialog must be showing right away, before
        // any response arrives.
        new RetrofitHttpRequester(activity, listener).makeRequest(audioList(client(), user), 7, true);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        waitFor(() -> listener.success != null);
        assertTrue(listener.success);
        // The raw body string reaches the listener, so the catalogue's JSON key can be found in
        // it.
        assertTrue(listener.res.contains("\"audiolists\""));
        assertEquals(7, listener.serviceCode);
        assertFalse(progress.isShowing());
    }

    @Test
    public void serverErrorIsToastedAndReportedAsNoSuccess() {
        Listener listener = new Listener();
        // The short form gets a plain application context and no service code. The listener then
        // receives -1, and isSuccess is false for the credential-less call.
        new RetrofitHttpRequester(app, listener).makeRequest(audioList(client(), null));
        waitFor(() -> listener.success != null);
        assertFalse(listener.success);
        assertEquals(-1, listener.serviceCode);
        // The server's error message is shown as a toast.
        assertEquals("Unknown user or token, please sign in again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failureReachesOnTaskFailedAndRemovesProgress() throws Exception {
        int closedPort;
        // The port comes from a socket that closes straight away, so nothing listens there and
        // connecting fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // newBuilder keeps the helper's settings but points at the closed port.
        Retrofit closed = client().newBuilder().baseUrl("http://127.0.0.1:" + closedPort + "/").build();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Listener listener = new Listener();
        new RetrofitHttpRequester(activity, listener).makeRequest(audioList(closed, null), 3, true);
        Dialog progress = ShadowDialog.getLatestDialog();

        waitFor(() -> listener.failure != null);
        assertEquals(3, listener.serviceCode);
        // Only onTaskFailed ran, so success is still null, and the progress dialog was dismissed
        // on failure.
        assertNull(listener.success);
        assertFalse(progress.isShowing());
    }

    @Test
    public void withoutNetworkOnlyToastsNoInternet() {
        // Without an active network the call must never be executed and no progress dialog may
        // appear, only the toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Call<ResponseBody> call = audioList(client(), null);
        new RetrofitHttpRequester(activity, new Listener()).makeRequest(call, 1, true);
        assertEquals(app.getString(R.string.toast_no_internet), ShadowToast.getTextOfLatestToast());
        assertFalse(call.isExecuted());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Records what PermissionAppCompatActivity hands its callback. */
    static class Permissions implements PermissionCallback {
        /**
         * Events are kept in arrival order, so tests can check that the raw result comes before
         * granted or rejected.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onPermissionGranted(int requestCode) {
            events.add("granted " + requestCode);
        }

        @Override
        public void onPermissionRejected(int requestCode) {
            events.add("rejected " + requestCode);
        }

        @Override
        public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
            events.add("result " + requestCode);
        }
    }

    @Test
    public void grantedPermissionsAnswerTrueMissingOnesAreRequestedAndTheResultReachesTheCallback() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String[] sms = {Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS};
        // Only RECEIVE_SMS is granted. Checking it alone returns true without a request, and
        // checking both requests just READ_SMS under code 5.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        Permissions callback = new Permissions();

        assertTrue(activity.checkPermission(new String[]{Manifest.permission.RECEIVE_SMS}, 4, callback));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        assertFalse(activity.checkPermission(sms, 5, callback));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(5, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_SMS}, request.requestedPermissions);
        // The result reaches the callback first as onPermissionResult, then as
        // onPermissionGranted.
        activity.onRequestPermissionsResult(5, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("result 5", "granted 5"), callback.events);
    }

    @Test
    public void deniedOrCancelledPermissionRequestIsRejected() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        Permissions callback = new Permissions();

        assertFalse(activity.checkPermission(storage, 6, callback));
        // One denied entry rejects the request. An empty result, as after a cancelled request, is
        // rejected too.
        activity.onRequestPermissionsResult(6, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(6, new String[0], new int[0]);
        assertEquals(List.of("result 6", "rejected 6", "result 6", "rejected 6"), callback.events);
    }

    @Test
    public void cookieTheServerSetsIsSentBackAlsoAfterRestart() throws Exception {
        Response<ResponseBody> first = audioList(client(), null).execute();
        // Only the name=value part before the first semicolon is kept, since that is what a client
        // sends back.
        String cookie = first.headers().get("Set-Cookie").split(";")[0];
        assertTrue(cookie.startsWith("session="));

        audioList(client(), null).execute();
        assertEquals(cookie, server.lastCookie());

        // newInstance rebuilds the helper's client, and the rebuilt client must still send the
        // same cookie.
        RetrofitHelper.getInstance(app).newInstance(app);
        audioList(client(), null).execute();
        assertEquals(cookie, server.lastCookie());
    }
}
