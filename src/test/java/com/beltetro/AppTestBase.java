/*
 * Gives every test class one stub server for the whole run and points the app's host and API URLs
 * at it before any app code reads them. Before each test it clears the singletons for preferences,
 * the response handler and the database, and renews the Retrofit client, so nothing still refers
 * to the previous test's application. Helpers sign a user up through the same requests the app
 * sends and host the player service for binding. Another helper drives the main looper until
 * replies from network threads have landed.
 */
package com.beltetro;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.beltetro.db.DatabaseManager;
import com.beltetro.models.ObjOTPVerification;
import com.beltetro.models.ObjRegister;
import com.beltetro.models.User;
import com.beltetro.requests.CustomResponseHandler;
import com.beltetro.requests.RetrofitHelper;
import com.beltetro.requests.ServiceRequestInterface;
import com.beltetro.services.BeltetroAudioPlayerService;
import com.beltetro.stub.StubServer;
import com.beltetro.utils.Const;
import com.beltetro.utils.PreferenceHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against one server stand-in (stubs/server) and resets the app's singletons, which
 * would otherwise keep the previous test's context.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static, so the server starts once per JVM and serves every test; the static block below
     * needs its URL before the app reads it.
     */
    protected static final StubServer server = StubServer.start();
    /**
     * newPhone increments before reading, so the first number handed out is 911000001. Numbers
     * never repeat within a run, so a sign-up never collides with a phone that is already
     * registered.
     */
    private static final AtomicInteger phones = new AtomicInteger(911000000);

    static {
        // Set in a static initializer so both are in place before any test's application or
        // Retrofit client is created.
        System.setProperty("beltetro.host_url", server.getUrl());
        System.setProperty("beltetro.api_url", server.getUrl());
    }

    protected Application app;

    @Before
    public void resetApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Cleared so the next getInstance builds a helper on this test's application.
        PreferenceHelper.pHelper = null;
        // These fields are private, hence the reflection in setStatic.
        setStatic(CustomResponseHandler.class, "cHandler", null);
        setStatic(DatabaseManager.class, "instance", null);
        // Builds a fresh client on this test's application, using the URLs set in the static
        // block.
        RetrofitHelper.getInstance(app).newInstance(app);
        // Each test starts with payments refused unless it turns them on itself.
        server.setAcceptPayments(false);
    }

    /**
     * Passing null as the receiver works only for static fields, and getDeclaredField finds only
     * fields declared on the type itself, not inherited ones.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected ServiceRequestInterface api() {
        return RetrofitHelper.getInstance(app).getClient().create(ServiceRequestInterface.class);
    }

    protected String newPhone() {
        return String.valueOf(phones.incrementAndGet());
    }

    /** Signs a new user up through the app's requests and stores it, as OTPActivity does. */
    protected User signUpUser() throws Exception {
        String phone = newPhone();
        ObjOTPVerification verification = new ObjOTPVerification();
        verification.setPhone(phone);
        verification.setCountryPhoneCode(Const.PHONE_PREFIX);
        // The server answers sendOTP with the code it would text. register needs that code in
        // otpPhone, so the two calls must run in this order.
        String code = api().sendOTP(verification).execute().body().getOtpForSMS();
        ObjRegister register = new ObjRegister();
        register.setName("Abebe");
        register.setEmail(phone + "@example.com");
        register.setPhone(phone);
        register.setCountryPhoneCode(Const.PHONE_PREFIX);
        register.setPassword("secret");
        register.setDateOfBirth("1990-01-01");
        register.setOtpPhone(code);
        User user = api().register(register).execute().body();
        assertTrue(user.isSuccess());
        // Stored the way the app stores it after the code check, so activities built afterwards
        // see a signed-in user.
        PreferenceHelper.getInstance(app).putUserData(user);
        return user;
    }

    /**
     * The host's part of HomeActivity.playAudio: creates the player service, hands its binder to
     * bindService and gives every data source a duration. The test then calls startCommand on it.
     */
    protected ServiceController<BeltetroAudioPlayerService> hostPlayerService() {
        // Every data source reports 180000 ms, three minutes, so preparing any song URL succeeds
        // under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        ServiceController<BeltetroAudioPlayerService> controller = Robolectric.buildService(BeltetroAudioPlayerService.class).create();
        // Robolectric hands this binder to the app's bindService call. It comes from onBind on the
        // same service instance the test later starts.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BeltetroAudioPlayerService.class), controller.get().onBind(null));
        return controller;
    }

    /** Runs the main looper until the condition holds; replies from the stand-in arrive on another thread first. */
    protected static void waitFor(BooleanSupplier condition) {
        // Deadline ten seconds from now.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs everything posted to the main looper, including callbacks handed over from
            // network threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails the test with "timed out" once ten seconds pass without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // A short pause lets the network thread post its reply before the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
