/*
 * Tests the buy-and-download flow end to end under Robolectric. A user signs up against the
 * server, the catalogue plays on the player screen, and the buy button is driven through the
 * payment screen and its code dialog, then through DownloadManager. The tests themselves finish
 * each download by setting the request's status and broadcasting ACTION_DOWNLOAD_COMPLETE. Results
 * are checked in the local database and on the Downloads screen, where DownloadsProvider maps each
 * download uri to a file. The helpers set user, home and paymentRequest, and later steps read
 * them, so a sign-up must come before objId, songs or paymentCode.
 */
package com.beltetro;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.beltetro.db.DatabaseManager;
import com.beltetro.dialogs.DialogEnterOTP;
import com.beltetro.fragments.AlbumDetailFragment;
import com.beltetro.fragments.MusicPlayerFragment;
import com.beltetro.fragments.PurchasedSongsFragment;
import com.beltetro.models.Audio;
import com.beltetro.models.ObjId;
import com.beltetro.models.ObjPayment;
import com.beltetro.models.ObjRequestOTP;
import com.beltetro.models.Songs;
import com.beltetro.models.User;
import com.beltetro.services.BeltetroAudioPlayerService;
import com.beltetro.utils.Const;
import com.beltetro.utils.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BuyDownloadTest extends AppTestBase {
    private User user;
    private HomeActivity home;
    /**
     * Set by openPaymentCodeDialog and read again when the payment's result is handed back, so
     * home receives the result paired with the request it answers.
     */
    private ShadowActivity.IntentForResult paymentRequest;

    /**
     * Builds credentials from the signed-up user, so it throws a NullPointerException if user has
     * not been set yet.
     */
    private ObjId objId() {
        ObjId objId = new ObjId();
        objId.setUserId(user.getUserId());
        objId.setToken(user.getToken());
        return objId;
    }

    /**
     * Runs a synchronous call and fetches the catalogue again on every call, so purchase flags
     * read after a payment reflect the server's current state.
     */
    private Songs songs() throws Exception {
        return api().getAllSongs(objId()).execute().body();
    }

    /** Signs up (with the first song paid for through the stand-in if asked) and plays the catalogue on the player screen. */
    private TextView openPlayer(boolean purchased) throws Exception {
        user = signUpUser();
        // The purchase goes through the API rather than the UI. An OTP is requested first so the
        // server has a payment code for the user's phone, then a payment for the first song's id
        // and price is sent with that code.
        if (purchased) {
            ObjRequestOTP request = new ObjRequestOTP();
            request.setUserId(user.getUserId());
            request.setToken(user.getToken());
            api().sendOTPForPayment(request).execute();
            Audio first = songs().getAudiolists().get(0);
            ObjPayment payment = new ObjPayment();
            payment.setUserId(user.getUserId());
            payment.setToken(user.getToken());
            payment.setAudioId(first.getId());
            payment.setAmount(first.getPrice());
            payment.setOtp(paymentCode());
            // Payments are accepted for this one call only and refused again afterwards, so any
            // later payment made through the UI fails unless a test turns acceptance back on.
            server.setAcceptPayments(true);
            assertTrue(api().doPayment(payment).execute().body().isSuccess());
            server.setAcceptPayments(false);
        }
        Songs songs = songs();
        // setup() takes the activity through create, start and resume, so its views and fragment
        // manager exist before playAudio.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The service is hosted before playAudio so binding has something to reach. Its start
        // command is delivered by hand only after binding, doing the system's part, with flags 0
        // and start id 1.
        ServiceController<BeltetroAudioPlayerService> service = hostPlayerService();
        home.playAudio(songs, 0);
        waitFor(home::isServiceBound);
        service.startCommand(0, 1);
        home.gotoMusicFragment();
        waitFor(() -> home.isFragmentInStackAndVisible(MusicPlayerFragment.class.getName()));
        // Tests read this button's text: R.string.buy before a purchase, R.string.download after
        // one.
        return (TextView) fragment(MusicPlayerFragment.class).getView().findViewById(R.id.btnBuy);
    }

    /**
     * Screens are added with their class name as tag, so this returns null if that screen was
     * never added.
     */
    private Fragment fragment(Class<?> type) {
        return home.getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    /** The system hands intents between activities as parcels: each side gets a copy, not the other's objects. */
    private static Intent parceled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound to 0 before the copy is read.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // The copy holds no reference to the parcel, so the parcel can be recycled at once.
        parcel.recycle();
        return copy;
    }

    /** Taps "buy", opens the payment screen as the system would and asks for the code. */
    private PaymentActivity openPaymentCodeDialog(TextView buy) {
        buy.performClick();
        // Robolectric records the started activity but does not launch it. The request is kept,
        // and PaymentActivity is built by hand from a parcelled copy of its intent, so anything in
        // the extras that would not survive the hand-over shows up here.
        paymentRequest = shadowOf(home).getNextStartedActivityForResult();
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, parceled(paymentRequest.intent)).setup().get();
        payment.findViewById(R.id.btnAmolePay).performClick();
        // The dialog appears after the pay tap's own steps, so the wait checks both its type and
        // that it is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DialogEnterOTP && ShadowDialog.getLatestDialog().isShowing());
        return payment;
    }

    /**
     * Acts on whichever dialog is latest, so it must follow openPaymentCodeDialog with no other
     * dialog opened in between.
     */
    private void submitCode(String code) {
        DialogEnterOTP dialog = (DialogEnterOTP) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etOtp)).setText(code);
        dialog.findViewById(R.id.btnSubmit).performClick();
    }

    /**
     * The code the server last issued for the user's phone, keyed with the app's phone prefix;
     * needs user to be set.
     */
    private String paymentCode() {
        return server.lastPaymentCode(Const.PHONE_PREFIX + user.getPhone());
    }

    @Test
    public void refusedPaymentKeepsTheSongToBuy() throws Exception {
        TextView buy = openPlayer(false);
        assertEquals(app.getString(R.string.buy), buy.getText().toString());
        PaymentActivity payment = openPaymentCodeDialog(buy);
        // The code is the one the server issued, but acceptance is left off, so the failure toast
        // is the server's refusal.
        submitCode(paymentCode());
        waitFor(() -> app.getString(R.string.payment_failed).equals(ShadowToast.getTextOfLatestToast()));
        // After a refused payment the payment screen stays open. Backing out produces whatever
        // result the activity sets on back, and home receives that result unchanged, with its
        // button still reading buy.
        assertFalse(payment.isFinishing());
        payment.onBackPressed();
        shadowOf(home).receiveResult(paymentRequest.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        assertEquals(app.getString(R.string.buy), buy.getText().toString());
    }

    @Test
    public void emptyCodeIsRefusedInTheDialog() throws Exception {
        openPaymentCodeDialog(openPlayer(false));
        submitCode("");
        DialogEnterOTP dialog = (DialogEnterOTP) ShadowDialog.getLatestDialog();
        // The empty code is caught inside the dialog: it stays open and the field carries the
        // required-field error.
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.require_field), ((EditText) dialog.findViewById(R.id.etOtp)).getError().toString());
    }

    @Test
    public void acceptedPaymentTurnsBuyIntoDownload() throws Exception {
        TextView buy = openPlayer(false);
        PaymentActivity payment = openPaymentCodeDialog(buy);
        // Acceptance is turned on only now, after the dialog is already showing, so just the
        // submitted code's payment succeeds.
        server.setAcceptPayments(true);
        submitCode(paymentCode());
        waitFor(payment::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        // The result intent is parcelled, as the system would do, before home receives it.
        shadowOf(home).receiveResult(paymentRequest.intent, Activity.RESULT_OK, parceled(shadowOf(payment).getResultIntent()));
        assertEquals(app.getString(R.string.download), buy.getText().toString());
        // The server's own catalogue confirms the purchase, beyond the button text.
        assertTrue(songs().getAudiolists().get(0).isPurchase());
    }

    private DownloadManager downloadManager() {
        return (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** Starts the download from the player and lets DownloadManager finish it with the given status (the system's part). */
    private Audio download(TextView buy, int status) {
        buy.performClick();
        // The click records the started download in preferences. Its first entry is this song,
        // carrying the id that DownloadManager returned.
        Audio downloading = PreferenceHelper.getInstance(app).getCurrentDownloadSongs().get(0);
        DownloadManager.Request request = shadowOf(downloadManager()).getRequest(downloading.getDownloadId());
        // The enqueued request must point at the host url joined with the song's url.
        assertEquals(Uri.parse(Const.HOST_URL + downloading.getUrl()), shadowOf(request).getUri());
        // While the status is running, a second tap must be refused with a toast and must not
        // enqueue again, so the request count stays at 1.
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        buy.performClick();
        assertEquals("This songs already downloading", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(downloadManager()).getRequestCount());
        // The final status and the completion broadcast are what the system would deliver. The app
        // answers by clearing its in-progress list to null, which the wait observes.
        shadowOf(request).setStatus(status);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloading.getDownloadId()));
        waitFor(() -> PreferenceHelper.getInstance(app).getCurrentDownloadSongs() == null);
        return downloading;
    }

    private List<Audio> storedSongs() {
        // Each read is bracketed by openDatabase and closeDatabase, as every database use in these
        // tests is.
        DatabaseManager.getInstance(app).openDatabase();
        List<Audio> stored = DatabaseManager.getInstance(app).getAllDownloadedSongs();
        DatabaseManager.getInstance(app).closeDatabase();
        return stored;
    }

    @Test
    public void completedDownloadIsStoredAndHidesTheButton() throws Exception {
        TextView buy = openPlayer(true);
        assertEquals(app.getString(R.string.download), buy.getText().toString());
        Audio song = download(buy, DownloadManager.STATUS_SUCCESSFUL);
        Audio stored = storedSongs().get(0);
        assertEquals(song.getId(), stored.getId());
        // The stored file path must be the uri DownloadManager reports for the finished download,
        // which is what the Downloads screen later plays.
        assertEquals(downloadManager().getUriForDownloadedFile(song.getDownloadId()).toString(), stored.getFilePath());
        // Hiding follows the completion handling rather than the click, so it is waited for, not
        // asserted at once.
        waitFor(() -> buy.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void failedDownloadIsDroppedAndStoresNothing() throws Exception {
        TextView buy = openPlayer(true);
        download(buy, DownloadManager.STATUS_FAILED);
        // A failed download leaves nothing in the database, and the button stays visible offering
        // download again.
        assertTrue(storedSongs().isEmpty());
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertEquals(app.getString(R.string.download), buy.getText().toString());
    }

    @Test
    public void downloadRemovedBeforeItEndedCanBeStartedAgain() throws Exception {
        TextView buy = openPlayer(true);
        buy.performClick();
        long removed = PreferenceHelper.getInstance(app).getCurrentDownloadSongs().get(0).getDownloadId();
        // Removing the download outside the app leaves its entry in preferences. The next tap must
        // see the download is gone and enqueue a new one instead of reporting it as already
        // running.
        downloadManager().remove(removed);
        buy.performClick();
        List<Audio> downloading = PreferenceHelper.getInstance(app).getCurrentDownloadSongs();
        // The new entry is appended, so the last item holds the fresh download id.
        long again = downloading.get(downloading.size() - 1).getDownloadId();
        assertNotEquals(removed, again);
        // Once the new download is marked running, a further tap is refused as already
        // downloading.
        shadowOf(shadowOf(downloadManager()).getRequest(again)).setStatus(DownloadManager.STATUS_RUNNING);
        buy.performClick();
        assertEquals("This songs already downloading", ShadowToast.getTextOfLatestToast());
    }

    /** The system's download provider: knows the file behind each download's uri and deletes it with the download. */
    public static class DownloadsProvider extends ContentProvider {
        private File file(Uri uri) {
            return new File(getContext().getFilesDir(), uri.getLastPathSegment() + ".mp3");
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Whatever projection is asked for, the cursor has only the DATA column and a single
            // row holding the file path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{file(uri).getPath()});
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Returns 1 when the file was deleted and 0 when it was not, like a deleted-row count.
            return file(uri).delete() ? 1 : 0;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Inserts and updates change nothing here and return null or 0.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Stores the song as downloaded to the system's download with this number, whose file exists. */
    private Uri storeDownloaded(Audio song, int download) throws Exception {
        Uri uri = Uri.parse("content://downloads/all_downloads/" + download);
        // Three bytes are written so the file exists and its later deletion can be observed.
        Files.write(new File(app.getFilesDir(), download + ".mp3").toPath(), new byte[]{1, 2, 3});
        song.setFilePath(uri.toString());
        DatabaseManager.getInstance(app).openDatabase();
        DatabaseManager.getInstance(app).addSong(song);
        DatabaseManager.getInstance(app).closeDatabase();
        return uri;
    }

    /** Opens Downloads with the player hosted and plays the first row; the data sources the player is given go to played. */
    private RecyclerView openDownloads(List<DataSource> played, int rows) {
        Robolectric.setupContentProvider(DownloadsProvider.class, "downloads");
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ServiceController<BeltetroAudioPlayerService> service = hostPlayerService();
        // Every source handed to the media player is recorded and reported as 180000 ms long
        // (3:00) with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(180000, 0);
        });
        home.findViewById(R.id.tvDownloads).performClick();
        waitFor(() -> home.isFragmentInStackAndVisible(PurchasedSongsFragment.class.getName()));
        RecyclerView list = (RecyclerView) fragment(PurchasedSongsFragment.class).getView().findViewById(R.id.recyclerView);
        // Rows are bound after the list loads, so the wait is on the expected row count.
        waitFor(() -> list.getChildCount() == rows);

        // The play tap comes before the service is bound, and the start command is delivered only
        // once binding has happened.
        list.getChildAt(0).findViewById(R.id.btnPlayPause).performClick();
        waitFor(home::isServiceBound);
        service.startCommand(0, 1);
        return list;
    }

    private void deleteFirstRow(RecyclerView list) {
        list.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation text is checked before confirming, so a delete that skipped the dialog
        // fails here.
        assertEquals(app.getString(R.string.remove_song), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void downloadedSongPlaysFromItsFileAndIsDeletedAfterConfirm() throws Exception {
        user = signUpUser();
        Audio song = songs().getAudiolists().get(0);
        Uri uri = storeDownloaded(song, 7);
        List<DataSource> played = new ArrayList<>();
        RecyclerView list = openDownloads(played, 1);
        assertEquals(song.getName(), ((TextView) list.getChildAt(0).findViewById(R.id.tvSongName)).getText().toString());
        // The last recorded source must be the stored content uri, so playback reads the file
        // through the provider.
        assertEquals(DataSource.toDataSource(app, uri), played.get(played.size() - 1));

        deleteFirstRow(list);
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertTrue(storedSongs().isEmpty());
        // The file is gone too, which shows the delete reached the provider.
        assertFalse(new File(app.getFilesDir(), "7.mp3").exists());
    }

    @Test
    public void rowButtonUnderSearchPlaysThatRowsFileAndKeepsTheListWhole() throws Exception {
        user = signUpUser();
        List<Audio> catalogue = songs().getAudiolists();
        storeDownloaded(catalogue.get(0), 7);
        Uri second = storeDownloaded(catalogue.get(1), 8);
        List<DataSource> played = new ArrayList<>();
        RecyclerView list = openDownloads(played, 2);

        EditText search = (EditText) fragment(PurchasedSongsFragment.class).getView().findViewById(R.id.etSearch);
        // The filter "Du" is expected to leave one row, the second stored song. That row sits at
        // position 0 while the song is at 1 in the full list, and its play button must still play
        // the second song's file.
        search.setText("Du");
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.btnPlayPause).performClick();
        waitFor(() -> DataSource.toDataSource(app, second).equals(played.get(played.size() - 1)));

        // Clearing the search must bring both rows back, and deleting the first row must remove
        // only one song from the database.
        search.setText("");
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        deleteFirstRow(list);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, storedSongs().size());
    }

    @Test
    public void albumBuyOpensPayment() throws Exception {
        user = signUpUser();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.gotoAlbumDetail(api().getAlbumList(objId()).execute().body().getAlbumsList().get(0));
        waitFor(() -> home.isFragmentInStackAndVisible(AlbumDetailFragment.class.getName()));
        fragment(AlbumDetailFragment.class).getView().findViewById(R.id.btnBuy).performClick();
        // Only the class of the started activity is checked; the album's payment is not followed
        // further.
        assertEquals(PaymentActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
