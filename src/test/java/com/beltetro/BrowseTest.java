/*
 * Drives home's menu screens for a signed-up user against the stub server's catalogue: songs,
 * albums and album detail, popular songs, events, news, favourites and playlists. Each test opens
 * a screen from the menu, waits for its fragment and its list to fill, then clicks rows and
 * buttons. It checks texts, selection marks, animation state and what the player service plays.
 * Playback needs hostPlayerService before the click that binds the service, and start after the
 * binding. The playing song is read from the list and index the app stores in PreferenceHelper.
 * Ratings, favourites and playlists are set up beforehand through direct API calls.
 */
package com.beltetro;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.beltetro.adapters.SongRecycleAdapter;
import com.beltetro.custom.ItemDecorationAlbumColumns;
import com.beltetro.db.DatabaseManager;
import com.beltetro.fragments.AlbumDetailFragment;
import com.beltetro.fragments.AlbumFragment;
import com.beltetro.fragments.EventFragment;
import com.beltetro.fragments.FavoriteFragment;
import com.beltetro.fragments.MusicPlayerFragment;
import com.beltetro.fragments.NewsFragment;
import com.beltetro.fragments.PlaylistFragment;
import com.beltetro.fragments.PlaylistSongsFragment;
import com.beltetro.fragments.PopularSongsFragment;
import com.beltetro.fragments.SongsFragment;
import com.beltetro.models.Audio;
import com.beltetro.models.ObjAddTo;
import com.beltetro.models.ObjAddToPlaylist;
import com.beltetro.models.ObjCreatePlaylist;
import com.beltetro.models.ObjRating;
import com.beltetro.models.User;
import com.beltetro.services.BeltetroAudioPlayerService;
import com.beltetro.utils.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A common phone screen: the default 320x470dp leaves album detail no room for its list. */
@Config(qualifiers = "w360dp-h640dp")
public class BrowseTest extends AppTestBase {

    /**
     * Both are set by openHome, which each test calls first.
     */
    private User user;
    private HomeActivity home;

    private void openHome() throws Exception {
        user = signUpUser();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Opens a screen from the menu and waits for its list to hold the given number of rows. */
    private RecyclerView open(int menuEntry, Class<? extends Fragment> screen, int rows) {
        home.findViewById(menuEntry).performClick();
        return list(screen, rows);
    }

    private RecyclerView list(Class<? extends Fragment> screen, int rows) {
        // A screen counts as open once its fragment, tagged with its class name, is in the stack
        // and visible.
        waitFor(() -> home.isFragmentInStackAndVisible(screen.getName()));
        RecyclerView list = view(screen, R.id.recyclerView);
        // The count alone is not enough: a row's holder exists only after layout, so the first row
        // must be laid out too. With zero rows only the count is checked.
        waitFor(() -> list.getAdapter().getItemCount() == rows && (rows == 0 || row(list, 0) != null));
        return list;
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(Class<? extends Fragment> screen, int id) {
        // Finds only a fragment added under its class name as tag.
        return (T) home.getSupportFragmentManager().findFragmentByTag(screen.getName()).getView().findViewById(id);
    }

    private static View row(RecyclerView list, int position) {
        // Null while the position has no bound holder, for example before layout or when scrolled
        // off.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /**
     * The playing song is the entry at the stored index of the stored song list.
     */
    private Audio playing() {
        return PreferenceHelper.getInstance(app).getSongs().getAudiolists().get(PreferenceHelper.getInstance(app).getAudioIndex());
    }

    private void waitForPlaying(String songId) {
        // Checks the stored song as well as the playing state, so a song still playing from before
        // cannot satisfy the wait.
        waitFor(() -> home.isServiceBound() && home.playerService.isPlaying() && playing().getId().equals(songId));
    }

    /** The host's start of the service, after the activity has bound it. */
    private void start(ServiceController<BeltetroAudioPlayerService> service) {
        // The service is started only after the activity has bound it, the order the host keeps.
        waitFor(home::isServiceBound);
        service.startCommand(0, 1);
    }

    /** Opens Songs and plays its whole list from the first song. */
    private RecyclerView playAllSongs() {
        // The stub catalogue holds six songs.
        RecyclerView list = open(R.id.tvSongs, SongsFragment.class, 6);
        ServiceController<BeltetroAudioPlayerService> service = hostPlayerService();
        // hostPlayerService comes before this click, because the click is what binds the service.
        view(SongsFragment.class, R.id.btnPlayAll).performClick();
        start(service);
        waitForPlaying("song1");
        return list;
    }

    private void favourite(String songId, boolean add) throws Exception {
        ObjAddTo request = new ObjAddTo();
        request.setUserId(user.getUserId());
        request.setToken(user.getToken());
        request.setAudioId(songId);
        request.setAddToList(add);
        assertTrue(api().addToFavorite(request).execute().body().isSuccess());
    }

    @Test
    public void songsSearchAndRowTapPlaysThatSongInPlayer() throws Exception {
        openHome();
        RecyclerView list = open(R.id.tvSongs, SongsFragment.class, 6);
        ((EditText) view(SongsFragment.class, R.id.etSearch)).setText("ne");
        // The search leaves a single row, asserted next as Neon Rain.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && row(list, 0) != null);
        assertEquals("Neon Rain", text(list, 0, R.id.tvSongName));

        ServiceController<BeltetroAudioPlayerService> service = hostPlayerService();
        row(list, 0).performClick();
        waitFor(() -> home.isFragmentInStackAndVisible(MusicPlayerFragment.class.getName()));
        start(service);
        waitForPlaying("song3");
        // The player got the whole list: Neon Rain sits at index 2 there, though it was row 0 of
        // the filtered list.
        assertEquals(2, PreferenceHelper.getInstance(app).getAudioIndex());
    }

    @Test
    public void songsPlayAllAndRowButtonTogglesThePlayingSong() throws Exception {
        openHome();
        RecyclerView list = playAllSongs();
        // The row button shows selected while its own song plays.
        waitFor(() -> row(list, 0).findViewById(R.id.btnPlayPause).isSelected());

        // Clicking the playing row's button pauses playback and clears the mark; a second click
        // resumes both.
        row(list, 0).findViewById(R.id.btnPlayPause).performClick();
        waitFor(() -> !home.playerService.isPlaying() && !row(list, 0).findViewById(R.id.btnPlayPause).isSelected());
        row(list, 0).findViewById(R.id.btnPlayPause).performClick();
        waitFor(() -> home.playerService.isPlaying() && row(list, 0).findViewById(R.id.btnPlayPause).isSelected());

        // A different row's button switches to that row's song: row 3 holds song4.
        row(list, 3).findViewById(R.id.btnPlayPause).performClick();
        waitForPlaying("song4");
    }

    @Test
    public void rowButtonDuringSearchPlaysThatRowsSong() throws Exception {
        openHome();
        RecyclerView list = playAllSongs();

        ((EditText) view(SongsFragment.class, R.id.etSearch)).setText("La");
        waitFor(() -> list.getAdapter().getItemCount() == 1 && row(list, 0) != null);
        // During a search, row 0's button plays the filtered row's song, song5, not the full
        // list's first song.
        row(list, 0).findViewById(R.id.btnPlayPause).performClick();
        waitForPlaying("song5");

        ((EditText) view(SongsFragment.class, R.id.etSearch)).setText("");
        // Clearing the search restores all six rows. The mark must reappear on row 4, where song5
        // sits in the full list.
        waitFor(() -> list.getAdapter().getItemCount() == 6 && row(list, 4) != null);
        waitFor(() -> row(list, 4).findViewById(R.id.btnPlayPause).isSelected());
    }

    @Test
    public void albumsGridSearchOpensDetailWhoseDiscTurnsWithPlayback() throws Exception {
        openHome();
        RecyclerView grid = open(R.id.tvAlbums, AlbumFragment.class, 3);
        // The album grid lays out its columns with its own item decoration.
        assertTrue(grid.getItemDecorationAt(0) instanceof ItemDecorationAlbumColumns);
        // Album cards show the release as a year only.
        assertEquals("2016", text(grid, 0, R.id.tvReleaseDate));
        ((EditText) view(AlbumFragment.class, R.id.etSearch)).setText("ci");
        waitFor(() -> grid.getAdapter().getItemCount() == 1 && row(grid, 0) != null);
        row(grid, 0).performClick();

        RecyclerView songs = list(AlbumDetailFragment.class, 3);
        assertEquals("City Lights", ((TextView) view(AlbumDetailFragment.class, R.id.tvAlbumTitle)).getText());
        // The detail screen's label is the release_on string, a space, then the year.
        assertEquals(app.getString(R.string.release_on) + " 2017", ((TextView) view(AlbumDetailFragment.class, R.id.tvYearRelease)).getText());
        assertEquals("Night Market", text(songs, 1, R.id.tvSongName));

        // The disc view whose rotation follows playback.
        View disc = view(AlbumDetailFragment.class, R.id.cdbig);
        ServiceController<BeltetroAudioPlayerService> service = hostPlayerService();
        view(AlbumDetailFragment.class, R.id.btnPlayAll).performClick();
        start(service);
        waitForPlaying("song3");
        // Robolectric plays an endless animation through once, to its end, as its clock runs free.
        assertEquals(360f, disc.getRotation(), 0.01f);

        // First click pauses. The second resumes and runs the disc animator, the third pauses the
        // animator, and the fourth resumes playback and animation together.
        View button = row(songs, 0).findViewById(R.id.btnPlayPause);
        button.performClick();
        assertFalse(home.playerService.isPlaying());
        button.performClick();
        // animator is a field on the detail fragment, read by reflection.
        ObjectAnimator turn = ReflectionHelpers.getField(
                home.getSupportFragmentManager().findFragmentByTag(AlbumDetailFragment.class.getName()), "animator");
        assertTrue(turn.isRunning() && turn.getTarget() == disc);
        button.performClick();
        assertTrue(turn.isPaused());
        button.performClick();
        assertTrue(home.playerService.isPlaying() && turn.isRunning() && !turn.isPaused());
        ((EditText) view(AlbumDetailFragment.class, R.id.etSearch)).setText("Ni");
        waitFor(() -> songs.getAdapter().getItemCount() == 1 && row(songs, 0) != null);
        row(songs, 0).findViewById(R.id.btnPlayPause).performClick();
        waitForPlaying("song4");

        // Leaving the detail must stop the animator and reset the disc to no rotation.
        home.onBackPressed();
        waitFor(() -> home.isFragmentInStackAndVisible(AlbumFragment.class.getName()));
        assertFalse(turn.isStarted());
        assertEquals(0f, disc.getRotation(), 0f);
    }

    @Test
    public void popularShowsEachSongsRating() throws Exception {
        openHome();
        ObjRating rating = new ObjRating();
        rating.setUserId(user.getUserId());
        rating.setToken(user.getToken());
        // Rating song6 with 4 puts it first in popular, shown as Echo Valley with four stars.
        rating.setAudioId("song6");
        rating.setRating(4);
        assertTrue(api().rateSong(rating).execute().body().isSuccess());

        RecyclerView list = open(R.id.tvPopular, PopularSongsFragment.class, 6);
        assertEquals("Echo Valley", text(list, 0, R.id.tvSongName));
        assertEquals(4f, ((RatingBar) row(list, 0).findViewById(R.id.ratingBar)).getRating(), 0.01f);
    }

    @Test
    public void eventsAndNewsListTheServersItems() throws Exception {
        openHome();
        RecyclerView events = open(R.id.tvEvents, EventFragment.class, 2);
        assertEquals("Album launch concert", text(events, 0, R.id.tvName));
        // Back returns to the menu so its news entry can be clicked.
        home.onBackPressed();
        RecyclerView news = open(R.id.tvNews, NewsFragment.class, 2);
        assertEquals("Highland Echo is out now in the app.", text(news, 0, R.id.tvNews));
    }

    /**
     * Item 8: a row tap plays its song while another plays; item 7: after the playing song left
     * the favourites, no other row stays marked and its button plays that row's song.
     */
    @Test
    public void favouritesAreStoredLocallyAndRowsPlayWhileAnotherSongPlays() throws Exception {
        openHome();
        // Two favourites on the server, so the favourites list shows two rows.
        favourite("song2", true);
        favourite("song1", true);
        playAllSongs();
        // Back to the menu, with song1 still playing.
        home.onBackPressed();

        RecyclerView list = open(R.id.tvFavorites, FavoriteFragment.class, 2);
        Audio dusty = ((SongRecycleAdapter) list.getAdapter()).getItem(0);
        // The database is opened around the check and closed again. The list's first item must
        // also be marked favourite in the local database.
        DatabaseManager.getInstance(app).openDatabase();
        assertTrue(DatabaseManager.getInstance(app).isFavorite(dusty));
        DatabaseManager.getInstance(app).closeDatabase();

        // Tapping a row while another song plays opens the player and switches to that row's song,
        // song2.
        row(list, 0).performClick();
        waitFor(() -> home.isFragmentInStackAndVisible(MusicPlayerFragment.class.getName()));
        waitForPlaying("song2");

        // Removed from favourites on the server while it keeps playing.
        favourite("song2", false);
        home.onBackPressed();
        // Back in favourites, the list reloads with one row, song1.
        RecyclerView shorter = list(FavoriteFragment.class, 1);
        assertEquals("First Light", text(shorter, 0, R.id.tvSongName));
        // The remaining row is not marked, because the song still playing is no longer listed. Its
        // button therefore plays song1 rather than toggling pause.
        assertFalse(row(shorter, 0).findViewById(R.id.btnPlayPause).isSelected());
        row(shorter, 0).findViewById(R.id.btnPlayPause).performClick();
        waitForPlaying("song1");
    }

    @Test
    public void playlistOpensItsSongsRemovesOneAndDeletesToEmptyView() throws Exception {
        openHome();
        ObjCreatePlaylist create = new ObjCreatePlaylist();
        create.setUserId(user.getUserId());
        create.setToken(user.getToken());
        create.setName("Road trip");
        create.setAudioId("song1");
        // Creates the playlist holding song1. Its id is then read back from the user's playlists
        // so song3 can be added to it.
        assertTrue(api().addToPlaylist(create).execute().body().isSuccess());
        String playlistId = api().getPlayList(create).execute().body().getPlaylist().get(0).getId();
        ObjAddToPlaylist add = new ObjAddToPlaylist();
        add.setUserId(user.getUserId());
        add.setToken(user.getToken());
        add.setPlaylistId(playlistId);
        add.setAudioId("song3");
        assertTrue(api().addSongToPlaylist(add).execute().body().isSuccess());

        RecyclerView playlists = open(R.id.tvPlaylists, PlaylistFragment.class, 1);
        assertEquals("Road trip", text(playlists, 0, R.id.tvName));
        row(playlists, 0).performClick();
        RecyclerView songs = list(PlaylistSongsFragment.class, 2);
        // Removes song3, the second row, after confirming the alert.
        row(songs, 1).findViewById(R.id.btnDelete).performClick();
        confirm();
        waitFor(() -> songs.getAdapter().getItemCount() == 1);
        assertEquals("First Light", text(songs, 0, R.id.tvSongName));

        home.onBackPressed();
        RecyclerView again = list(PlaylistFragment.class, 1);
        // Back in playlists, deleting the only playlist empties the list and shows the empty view.
        row(again, 0).findViewById(R.id.btnDelete).performClick();
        confirm();
        waitFor(() -> again.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, view(PlaylistFragment.class, R.id.tvEmpty).getVisibility());
    }

    /**
     * Clicks the positive button of the most recent alert dialog.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
