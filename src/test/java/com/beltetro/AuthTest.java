/*
 * Exercises sign-up, SMS code check, sign-in and log-out through the real screens against the stub
 * server. Tests type into fields and click views, and open builds each next screen from the intent
 * the previous one started. Asynchronous replies are awaited with waitFor. Outcomes are read from
 * started intents, toasts, field errors and the user stored in PreferenceHelper, and server state
 * is cross-checked with direct API calls. One test builds a raw SMS PDU and broadcasts it to check
 * that the code screen fills itself in.
 */
package com.beltetro;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Telephony;
import android.widget.EditText;
import android.widget.TextView;

import com.beltetro.models.ObjId;
import com.beltetro.models.ObjLogin;
import com.beltetro.models.Songs;
import com.beltetro.models.User;
import com.beltetro.services.BeltetroAudioPlayerService;
import com.beltetro.utils.Const;
import com.beltetro.utils.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class AuthTest extends AppTestBase {

    /**
     * setText fires the field's text watchers, as typing would.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The error message set on the field, or null when it has none.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * getNextStartedActivity removes the intent from the queue. The target activity is built with
     * that same intent, so its extras reach it.
     */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Sign-in screen, its sign-up link, the details and date of birth, then "sign up": the screen it leads to. */
    private SignUpActivity signUpScreen(String phone) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tvSignUp).performClick();
        SignUpActivity signUp = open(login, SignUpActivity.class);
        type(signUp, R.id.etName, "Abebe");
        type(signUp, R.id.etEmail, phone + "@example.com");
        type(signUp, R.id.etPhone, phone);
        type(signUp, R.id.etPassword, "secret");
        signUp.findViewById(R.id.tvDob).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based here: 2 is March, so the field should read 1990-03-05 in
        // yyyy-MM-dd.
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "1990-03-05".equals(text(signUp, R.id.tvDob)));
        // The returned screen has only sent the request; callers wait for its outcome themselves.
        signUp.findViewById(R.id.btnSignUp).performClick();
        return signUp;
    }

    private OTPActivity codeScreen(String phone) {
        SignUpActivity signUp = signUpScreen(phone);
        // The sign-up reply arrives asynchronously. peek leaves the intent queued so open can take
        // it.
        waitFor(() -> shadowOf(signUp).peekNextStartedActivity() != null);
        return open(signUp, OTPActivity.class);
    }

    private boolean canSignIn(String phone) throws Exception {
        ObjLogin login = new ObjLogin();
        login.setPhone(phone);
        login.setCountryPhoneCode(Const.PHONE_PREFIX);
        login.setPassword("secret");
        // Asks the server directly, so the check touches no screen state.
        return api().login(login).execute().body().isSuccess();
    }

    @Test
    public void signUpWithTheSmsCodeStoresTheUserAndOpensHome() {
        String phone = newPhone();
        OTPActivity otp = codeScreen(phone);
        // The server keys its sent codes by the full number, prefix first, then phone.
        type(otp, R.id.etOtp, server.lastSmsCode(Const.PHONE_PREFIX + phone));
        otp.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> shadowOf(otp).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(otp).getNextStartedActivity().getComponent().getClassName());
        assertEquals(phone, PreferenceHelper.getInstance(app).getUserData().getPhone());
    }

    @Test
    public void emptyOrWrongCodeRegistersNothing() throws Exception {
        String phone = newPhone();
        OTPActivity otp = codeScreen(phone);
        // Remembers the dialog in front now. A request would show a new progress dialog first, so
        // an unchanged latest dialog means nothing was sent.
        Dialog lastProgress = ShadowDialog.getLatestDialog();
        otp.findViewById(R.id.btnSubmit).performClick();
        assertEquals(app.getString(R.string.require_field), error(otp, R.id.etOtp));
        // no request went out: a request shows the progress dialog first
        assertSame(lastProgress, ShadowDialog.getLatestDialog());

        String code = server.lastSmsCode(Const.PHONE_PREFIX + phone);
        // Whatever the real code is, this picks one of two values that differs from it.
        type(otp, R.id.etOtp, code.equals("0000") ? "1111" : "0000");
        otp.findViewById(R.id.btnSubmit).performClick();
        // the server checks the code
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong verification code", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(otp).getNextStartedActivity());
        // A wrong code leaves no user stored locally and, checked next, none registered on the
        // server.
        assertNull(PreferenceHelper.getInstance(app).getUserData());
        assertFalse(canSignIn(phone));
    }

    @Test
    public void knownPhoneGetsTheServersError() throws Exception {
        User known = signUpUser();
        // Submits the sign-up form with a phone the server already knows.
        SignUpActivity signUp = signUpScreen(known.getPhone());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This phone number is already registered", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }

    @Test
    public void smsCodeIsPutIntoTheCodeField() {
        String phone = newPhone();
        OTPActivity otp = codeScreen(phone);
        String code = server.lastSmsCode(Const.PHONE_PREFIX + phone);
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // The message carries the code the server sent. The app's receiver must pick it out of the
        // text and fill the field.
        sms.putExtra("pdus", new Object[]{pdu("8181", "Your Beltetro verification code is " + code)});
        // The format extra tells the platform how to parse each PDU in the pdus array.
        sms.putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        waitFor(() -> code.equals(text(otp, R.id.etOtp)));
    }

    /** An SMS-DELIVER PDU (3GPP TS 23.040) without service centre, text in UCS-2. */
    private static byte[] pdu(String sender, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0x04);
        // The address length is its number of digits, not bytes: 4 for "8181".
        out.write(sender.length());
        out.write(0x81);
        // Digits are packed two per byte, the first in the low nibble. An odd count fills the last
        // high nibble with 0xF. "8181" becomes 0x18, 0x18.
        for (int i = 0; i < sender.length(); i += 2) {
            int high = i + 1 < sender.length() ? sender.charAt(i + 1) - '0' : 0xF;
            out.write(high << 4 | (sender.charAt(i) - '0'));
        }
        out.write(0);
        out.write(0x08);
        out.write(new byte[]{0x52, 0x10, 0x71, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // UTF-16BE takes two bytes per character, so the length written next is twice the
        // character count: 40 characters give 80.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        out.write(body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    @Test
    public void signInWithPhoneAndPasswordOpensHome() throws Exception {
        User user = signUpUser();
        // Forgets the stored user, so only a successful sign-in can store one again, as the last
        // assertion checks.
        PreferenceHelper.getInstance(app).logout();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.etPhone, user.getPhone());
        type(login, R.id.etPassword, "secret");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(user.getUserId(), PreferenceHelper.getInstance(app).getUserData().getUserId());
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndStays() throws Exception {
        User user = signUpUser();
        PreferenceHelper.getInstance(app).logout();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.etPhone, user.getPhone());
        type(login, R.id.etPassword, "wrong");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong phone number or password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A failed sign-in keeps the screen open so the user can retry.
        assertFalse(login.isFinishing());
        assertNull(PreferenceHelper.getInstance(app).getUserData());
    }

    @Test
    public void emptySignInFieldsAreRequired() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(app.getString(R.string.require_field), error(login, R.id.etPhone));
        assertEquals(app.getString(R.string.require_field), error(login, R.id.etPassword));
        // No dialog was ever shown, so validation stopped before any request went out.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void logOutForgetsTheUserStopsThePlayerAndLeadsToSignIn() throws Exception {
        User user = signUpUser();
        // With a user stored, home can be built directly, without splash.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ObjId objId = new ObjId();
        objId.setUserId(user.getUserId());
        objId.setToken(user.getToken());
        Songs songs = api().getAllSongs(objId).execute().body();
        ServiceController<BeltetroAudioPlayerService> player = hostPlayerService();
        // Hands the song list to the player starting at index 0. The service is then started as
        // its host would start it.
        home.playAudio(songs, 0);
        player.startCommand(0, 1);
        waitFor(() -> home.isServiceBound() && home.playerService.isPlaying());

        // Logging out must clear the stored user, stop playback and unbind before leaving home.
        home.findViewById(R.id.tvLogout).performClick();
        assertNull(PreferenceHelper.getInstance(app).getUserData());
        assertFalse(player.get().isPlaying());
        assertFalse(home.isServiceBound());
        // Home goes to splash, which, now that no user is stored, goes on to sign-in.
        SplashActivity splash = open(home, SplashActivity.class);
        open(splash, LoginActivity.class);
    }
}
