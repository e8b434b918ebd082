/*
 * Tests the audio player through the UI. Each test signs up, hosts BeltetroAudioPlayerService,
 * opens HomeActivity with frame callbacks paused and plays the server's catalogue, then works the
 * song list, the mini panel and the full player screen. Frames move only when the test idles the
 * main looper, so idleFor and await step one frame at a time and labels, the turning disc and
 * layouts update as on a device. started delivers the service's start command by hand after
 * binding. Favourites, playlists and ratings are checked on both the server and the local
 * database.
 */
package com.beltetro;

import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.beltetro.db.DatabaseManager;
import com.beltetro.fragments.MusicPlayerFragment;
import com.beltetro.fragments.SongsFragment;
import com.beltetro.models.ObjId;
import com.beltetro.models.ObjPlaylist;
import com.beltetro.models.ObjRating;
import com.beltetro.models.Songs;
import com.beltetro.models.User;
import com.beltetro.services.BeltetroAudioPlayerService;
import com.beltetro.utils.PreferenceHelper;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerTest extends AppTestBase {
    /**
     * Kept so tests can drive the activity's lifecycle, such as pause, stop and restart.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    private ServiceController<BeltetroAudioPlayerService> service;
    private User user;
    private Songs songs;

    private void openHome() throws Exception {
        user = signUpUser();
        service = hostPlayerService();
        // frames (the turning disc) wait for the test's clock instead of moving it on
        ShadowChoreographer.setPaused(true);
        // The activity is built after frames are paused, so its first frames already follow the
        // test's clock.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        songs = api().getAllSongs(objId(user)).execute().body();
    }

    private static ObjId objId(User user) {
        ObjId objId = new ObjId();
        objId.setUserId(user.getUserId());
        objId.setToken(user.getToken());
        return objId;
    }

    /** The system's part after startForegroundService; then the player prepares. */
    private void started() {
        service.startCommand(0, 1);
        waitForPlaying();
    }

    private void waitForPlaying() {
        // isServiceBound is checked first, so the && keeps playerService from being read before
        // binding.
        await(() -> home.isServiceBound() && home.playerService.isPlaying());
    }

    /** Plays the list from index on the player screen, as a tap on a song row does. */
    private void playOnPlayer(int index) {
        home.playAudio(songs, index);
        home.gotoMusicFragment();
        started();
    }

    private View player(int id) {
        // Finds a view in the player fragment by its tag, so it works only after gotoMusicFragment
        // has added that fragment.
        return home.getSupportFragmentManager().findFragmentByTag(MusicPlayerFragment.class.getName()).getView().findViewById(id);
    }

    private View panel(int id) {
        // Scoped to the panel because the panel and the player reuse ids such as btnNext and
        // tvSong.
        return home.findViewById(R.id.llPlayerPanel).findViewById(id);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private int index() {
        // The stored index of the current song, which tests treat as the player's position in the
        // list.
        return PreferenceHelper.getInstance(app).getAudioIndex();
    }

    private boolean showing(Class<?> screen) {
        return home.isFragmentInStackAndVisible(screen.getName());
    }

    private int panelVisibility() {
        return home.findViewById(R.id.llPlayerPanel).getVisibility();
    }

    /** Lets ms pass frame by frame, so that animations see each frame. */
    private static void idleFor(long ms) {
        // Steps in whole frame delays, so ms is rounded up to a multiple of the delay; idleFor(1)
        // still moves one full frame.
        for (long passed = 0; passed < ms; passed += ShadowChoreographer.getFrameDelay().toMillis()) {
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        }
    }

    /** waitFor, a frame on each turn: a layout waiting for its frame holds back the looper. */
    private static void await(BooleanSupplier condition) {
        waitFor(() -> {
            idleFor(1);
            return condition.getAsBoolean();
        });
    }

    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and up at the same point and time: a tap at view-local coordinates, delivered
        // straight to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private RecyclerView openSongs() {
        home.findViewById(R.id.tvSongs).performClick();
        // More than two rows must be laid out, since the tests use the row at position 2.
        await(() -> home.findViewById(R.id.recyclerView) != null
                && ((RecyclerView) home.findViewById(R.id.recyclerView)).getChildCount() > 2);
        return home.findViewById(R.id.recyclerView);
    }

    @Test
    public void songTappedInListPlaysAndPanelShowsItOffMenuAndPlayer() throws Exception {
        openHome();
        RecyclerView list = openSongs();
        // The row at position 2 is Neon Rain.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.btnPlayPause).performClick();
        started();
        // After 2.5 s of frames the elapsed label shows 0:02, and the total shows 3:00 from the
        // track's 180 s length.
        idleFor(2500);
        assertEquals(View.VISIBLE, panelVisibility());
        assertEquals("Neon Rain", text(panel(R.id.tvSong)));
        assertEquals("0:02", text(panel(R.id.tvElapsedTimePanel)));
        assertEquals("3:00", text(panel(R.id.tvTotalTimePanel)));
        // onMediaReady reached the song list: the playing row is marked
        assertTrue(list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.btnPlayPause).isSelected());

        // Tapping the row body, rather than its button, opens the player. The panel hides while
        // the player is showing and comes back on the song list.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        await(() -> showing(MusicPlayerFragment.class));
        assertEquals(View.INVISIBLE, panelVisibility());
        home.onBackPressed();
        await(() -> showing(SongsFragment.class));
        assertEquals(View.VISIBLE, panelVisibility());
        home.onBackPressed();
        // Backing out of the song list hides the panel again after a frame.
        idleFor(100);
        assertEquals(View.INVISIBLE, panelVisibility());
    }

    @Test
    public void playerScreenControlsPlayback() throws Exception {
        openHome();
        // Without an image the disc shows the cdbig drawable.
        songs.getAudiolists().get(0).setImage(null);
        playOnPlayer(0);
        ImageView ivCd = (ImageView) player(R.id.ivCd);
        View playPause = player(R.id.btnPlayPause);
        assertTrue(playPause.isSelected());
        assertEquals("First Light", text(player(R.id.tvSong)));
        assertEquals(R.drawable.cdbig, shadowOf(ivCd.getDrawable()).getCreatedFromResId());
        // The disc turns while playing, so its angle changes across 1.5 s, holds still while
        // paused and moves again after resuming.
        float angle = ivCd.getRotation();
        idleFor(1500);
        assertEquals("0:01", text(player(R.id.tvElapsedTime)));
        assertEquals("3:00", text(player(R.id.tvTotalTime)));
        assertNotEquals(angle, ivCd.getRotation(), 0.01f);

        playPause.performClick();
        assertFalse(home.playerService.isPlaying() || playPause.isSelected());
        angle = ivCd.getRotation();
        idleFor(1000);
        assertEquals(angle, ivCd.getRotation(), 0.01f);
        playPause.performClick();
        assertTrue(home.playerService.isPlaying() && playPause.isSelected());
        idleFor(1000);
        assertNotEquals(angle, ivCd.getRotation(), 0.01f);

        // a tap at the bottom of the ring is half the song; at the bottom of the volume bar, silence
        View seekBar = player(R.id.seekBar);
        // The seek ring is touched at its horizontal centre, 8 dp above its bottom edge. The view
        // maps that point to half of 3:00, which is 1:30.
        touch(seekBar, seekBar.getWidth() / 2f, seekBar.getHeight() - 8 * app.getResources().getDisplayMetrics().density);
        idleFor(100);
        assertEquals("1:30", text(player(R.id.tvElapsedTime)));
        View volume = player(R.id.seekBarVolume);
        // Touching the bottom edge of the volume bar sets the music stream to 0.
        touch(volume, volume.getWidth() / 2f, volume.getHeight());
        assertEquals(0, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));

        player(R.id.btnNext).performClick();
        waitForPlaying();
        assertEquals(1, index());
        assertEquals("Dusty Road", text(player(R.id.tvSong)));
        player(R.id.btnPrevious).performClick();
        waitForPlaying();
        assertEquals(0, index());
        assertEquals("First Light", text(player(R.id.tvSong)));

        // Shuffle and repeat each toggle both the button's selected state and the service's flag,
        // and a second repeat tap clears both.
        player(R.id.btnShuffle).performClick();
        player(R.id.btnRepeat).performClick();
        assertTrue(player(R.id.btnShuffle).isSelected() && home.playerService.isShuffle());
        assertTrue(player(R.id.btnRepeat).isSelected() && home.playerService.isRepeat());
        player(R.id.btnRepeat).performClick();
        assertFalse(player(R.id.btnRepeat).isSelected() || home.playerService.isRepeat());
    }

    @Test
    public void stopReleasesTheServiceAndHidesThePanel() throws Exception {
        openHome();
        openSongs();
        playOnPlayer(0);
        idleFor(500);
        player(R.id.btnStop).performClick();
        // Stop unbinds and the service stops itself. Once frames run, the disc returns to angle 0.
        assertFalse(home.isServiceBound());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(player(R.id.btnPlayPause).isSelected());
        idleFor(500);
        assertEquals(0f, player(R.id.ivCd).getRotation(), 0f);
        // Back on the song list the panel stays hidden, since nothing is playing.
        home.onBackPressed();
        await(() -> showing(SongsFragment.class));
        assertEquals(View.INVISIBLE, panelVisibility());
    }

    @Test
    public void playAfterStopStartsTheSongAgain() throws Exception {
        openHome();
        playOnPlayer(2);
        player(R.id.btnStop).performClick();
        // With no bound service, play starts it again for the stored index 2, so the start command
        // has to be delivered once more.
        player(R.id.btnPlayPause).performClick();
        started();
        assertEquals(2, index());
        assertTrue(player(R.id.btnPlayPause).isSelected());
        assertEquals("Neon Rain", text(player(R.id.tvSong)));
    }

    @Test
    public void playOnPlayerOpenedBeforeTheServiceIsBoundStartsTheStoredSong() throws Exception {
        openHome();
        // The list and index are put into preferences without playing, so the play button must
        // start the stored song with no earlier playAudio.
        PreferenceHelper.getInstance(app).putSongs(songs);
        PreferenceHelper.getInstance(app).putAudioIndex(1);
        home.gotoMusicFragment();
        await(() -> showing(MusicPlayerFragment.class));
        player(R.id.btnPlayPause).performClick();
        started();
        assertEquals("Dusty Road", text(player(R.id.tvSong)));
    }

    private void playToTheEnd() {
        // Seeks to 1 s before the 180 s end and lets 1.1 s of frames pass, so the track completes.
        home.playerService.seekTo(179000);
        idleFor(1100);
    }

    @Test
    public void trackEndRepeatsOrPlaysTheNextOrAShuffledOne() throws Exception {
        openHome();
        playOnPlayer(0);
        // With repeat on, the same index restarts from near 0.
        player(R.id.btnRepeat).performClick();
        playToTheEnd();
        waitForPlaying();
        assertEquals(0, index());
        assertTrue(home.playerService.getCurrentPosition() < 5000);

        // With repeat off, the next index, 1, follows.
        player(R.id.btnRepeat).performClick();
        playToTheEnd();
        assertEquals(1, index());
        assertEquals("Dusty Road", text(player(R.id.tvSong)));
        waitForPlaying();

        // With shuffle on, some index other than the 1 that just ended plays, and the title must
        // match whichever was chosen.
        player(R.id.btnShuffle).performClick();
        playToTheEnd();
        assertNotEquals(1, index());
        assertEquals(songs.getAudiolists().get(index()).getName(), text(player(R.id.tvSong)));
    }

    @Test
    public void miniPanelControlsPlaybackAndOpensThePlayer() throws Exception {
        openHome();
        openSongs();
        home.playAudio(songs, 0);
        started();
        View playPause = panel(R.id.btnPlayPausePanel);
        playPause.performClick();
        assertFalse(home.playerService.isPlaying() || playPause.isSelected());
        playPause.performClick();
        assertTrue(home.playerService.isPlaying() && playPause.isSelected());
        // Mute outlasts moving to other songs, which is checked again after Previous.
        panel(R.id.btnMute).performClick();
        assertTrue(home.playerService.isMute() && panel(R.id.btnMute).isSelected());
        panel(R.id.btnNext).performClick();
        waitForPlaying();
        assertEquals(1, index());
        assertEquals("Dusty Road", text(panel(R.id.tvSong)));
        panel(R.id.btnPrevious).performClick();
        waitForPlaying();
        assertEquals(0, index());
        assertEquals("First Light", text(panel(R.id.tvSong)));
        assertTrue(panel(R.id.btnMute).isSelected());

        // Tapping the panel itself opens the player and hides the panel.
        home.findViewById(R.id.llPlayerPanel).performClick();
        await(() -> showing(MusicPlayerFragment.class));
        assertEquals(View.INVISIBLE, panelVisibility());
    }

    private boolean isLocalFavourite(int index) {
        // The database is opened and closed around each check, since await calls this repeatedly.
        DatabaseManager.getInstance(app).openDatabase();
        boolean favourite = DatabaseManager.getInstance(app).isFavorite(songs.getAudiolists().get(index));
        DatabaseManager.getInstance(app).closeDatabase();
        return favourite;
    }

    private int serverFavourites() throws Exception {
        return api().getFavoriteSongs(objId(user)).execute().body().getAudiolists().size();
    }

    @Test
    public void favouriteOnAndOffGoesToServerThenLocalTable() throws Exception {
        openHome();
        playOnPlayer(1);
        View favourite = player(R.id.btnAddToFavorite);
        // The server is updated first and the local table follows, so the wait is on the table and
        // the server count is checked afterwards.
        favourite.performClick();
        await(() -> isLocalFavourite(1));
        assertTrue(favourite.isSelected());
        assertEquals(1, serverFavourites());
        favourite.performClick();
        await(() -> !isLocalFavourite(1));
        assertFalse(favourite.isSelected());
        assertEquals(0, serverFavourites());
    }

    @Test
    public void favouriteRefusedByServerLeavesTheButton() throws Exception {
        openHome();
        playOnPlayer(1);
        // the stored token is no longer valid
        PreferenceHelper.getInstance(app).putUserData(new Gson().fromJson(new Gson().toJson(user).replace(user.getToken(), "expired"), User.class));
        View favourite = player(R.id.btnAddToFavorite);
        favourite.performClick();
        // The button must end unselected, with nothing stored locally or on the server.
        await(() -> !favourite.isSelected());
        assertFalse(isLocalFavourite(1));
        assertEquals(0, serverFavourites());
    }

    private AlertDialog awaitAlert(Dialog previous) {
        // Waits for an alert that is not previous and is showing, so a dialog from an earlier step
        // is not taken for the next one.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private int playlists() throws Exception {
        return api().getPlayList(objId(user)).execute().body().getPlaylist().size();
    }

    @Test
    public void addToPlaylistCreatesOneThenAddsToTheChosenOne() throws Exception {
        openHome();
        playOnPlayer(0);
        player(R.id.btnAddToPlaylist).performClick();
        AlertDialog create = awaitAlert(null);
        // Confirming with an empty name creates no playlist.
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertEquals(0, playlists());

        player(R.id.btnAddToPlaylist).performClick();
        create = awaitAlert(create);
        View content = create.getWindow().getDecorView();
        // The name field is the first EditText among the dialog's touchable views.
        EditText name = (EditText) content.getTouchables().stream().filter(v -> v instanceof EditText).findFirst().get();
        name.setText("Road trip");
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> app.getString(R.string.playlist_created).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, playlists());

        player(R.id.btnNext).performClick();
        waitForPlaying();
        player(R.id.btnAddToPlaylist).performClick();
        // Once a playlist exists, the tap offers a list of playlists, and choosing row 0 adds the
        // song now playing, index 1.
        awaitAlert(create).getListView().performItemClick(null, 0, 0);
        await(() -> app.getString(R.string.song_added_playlist).equals(ShadowToast.getTextOfLatestToast()));
        ObjPlaylist playlist = new ObjPlaylist();
        playlist.setUserId(user.getUserId());
        playlist.setToken(user.getToken());
        playlist.setPlaylistId(api().getPlayList(objId(user)).execute().body().getPlaylist().get(0).getId());
        // A count of 2 means the song playing when the playlist was created is in it along with
        // the one added from the list.
        assertEquals(2, api().getPlaylistSong(playlist).execute().body().getAudiolists().size());
    }

    /**
     * The rating bar's value before rating, set by rateOnPlayer for tests to compare against.
     */
    private float starsBefore;

    /** Another listener rated the first song 2 already; the player opens on it. */
    private RatingBar rateOnPlayer(float stars) throws Exception {
        // Another user is signed up and rates first, then openHome signs up this test's user, so
        // the song already has an average of its own.
        User other = signUpUser();
        ObjRating rating = new ObjRating();
        rating.setUserId(other.getUserId());
        rating.setToken(other.getToken());
        rating.setAudioId("song1");
        rating.setRating(2);
        assertTrue(api().rateSong(rating).execute().body().isSuccess());
        openHome();
        playOnPlayer(0);
        RatingBar ratingBar = (RatingBar) player(R.id.ratingBar);
        starsBefore = ratingBar.getRating();
        player(R.id.llRating).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.rbRate)).setRating(stars);
        dialog.findViewById(R.id.btnSubmit).performClick();
        // After submit, the latest dialog is the progress dialog, so waiting for it to close waits
        // for the server's reply.
        Dialog progress = ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
        // The rating dialog closes only when stars above 0 were chosen.
        assertEquals(stars > 0, !dialog.isShowing());
        return ratingBar;
    }

    @Test
    public void ratingShowsTheServersNewAverage() throws Exception {
        RatingBar ratingBar = rateOnPlayer(5);
        float average = api().getAllSongs(objId(user)).execute().body().getAudiolists().get(0).getRate();
        // The average includes the other user's 2, so it is not the 5 just given, and the bar
        // shows it to within half a star.
        assertNotEquals(5f, average, 0.01f);
        assertEquals(average, ratingBar.getRating(), 0.25f); // half stars
    }

    @Test
    public void ratingRefusedByServerLeavesTheStars() throws Exception {
        // no star chosen: the server takes ratings above 0 only
        RatingBar ratingBar = rateOnPlayer(0);
        // The other user's earlier rating means the bar already showed stars, so an unchanged
        // value is visible.
        assertTrue(starsBefore > 0);
        assertEquals(starsBefore, ratingBar.getRating(), 0f);
    }

    @Test
    public void lyricsAndShare() throws Exception {
        openHome();
        // Index 3 has no lyrics; the next song, Last Bus Home, has them.
        playOnPlayer(3);
        player(R.id.btnLyrics).performClick();
        assertEquals(app.getString(R.string.no_lyrics), text(ShadowDialog.getLatestDialog().findViewById(R.id.tvLyrics)));
        ShadowDialog.getLatestDialog().dismiss();
        player(R.id.btnNext).performClick();
        waitForPlaying();
        player(R.id.btnLyrics).performClick();
        assertTrue(text(ShadowDialog.getLatestDialog().findViewById(R.id.tvLyrics)).startsWith("Last bus home\nthe driver"));
        ShadowDialog.getLatestDialog().dismiss();

        player(R.id.btnShare).performClick();
        // Share starts a chooser wrapping a send intent whose text names the song.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Last Bus Home"));
    }

    @Test
    public void leavingTheScreenPausesOnlyWithTheSettingOn() throws Exception {
        openHome();
        home.playAudio(songs, 0);
        started();
        // By default, pausing and stopping the activity keeps playback going. With
        // putPauseOnDetach(true), the same lifecycle pauses it.
        controller.pause().stop();
        assertTrue(home.playerService.isPlaying());
        controller.restart().resume();
        PreferenceHelper.getInstance(app).putPauseOnDetach(true);
        controller.pause().stop();
        assertFalse(home.playerService.isPlaying());
    }

    private String notificationText() {
        // The text of the notification last passed to startForeground.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void serviceRunsInTheForegroundWithTheSongsName() throws Exception {
        openHome();
        home.playAudio(songs, 0);
        started();
        assertEquals("First Light", notificationText());
        // Skipping from the panel must update the foreground notification with the new song's name
        // at once, without any waiting.
        panel(R.id.btnNext).performClick();
        assertEquals("Dusty Road", notificationText());
    }

    @Test
    public void previousAtTheFirstSongAndNextAtTheLastWrapAround() throws Exception {
        openHome();
        playOnPlayer(0);
        player(R.id.btnPrevious).performClick();
        waitForPlaying();
        // From index 0, Previous wraps to the last of the six songs, index 5, and Next from there
        // wraps back to 0.
        assertEquals(5, index());
        assertEquals("Echo Valley", text(player(R.id.tvSong)));
        player(R.id.btnNext).performClick();
        waitForPlaying();
        assertEquals(0, index());
        assertEquals("First Light", text(player(R.id.tvSong)));
    }
}
