/*
 * Robolectric tests of the settings screen: the language choice, the equalizer with and without
 * the player service, and the pause-on-detach toggle. Each test signs up, opens HomeActivity and
 * moves between fragments by clicking views, then waits until the wanted fragment is visible.
 * PresetEqualizer gives every Equalizer a -1500..1500 range and two presets whose choice writes
 * PRESET_LEVELS into the bands. The tests can then check the bars, the stored EqualizerData and
 * the live Equalizer against one table, where a bar's progress is the level minus the minimum (300
 * shows as 1800).
 */
package com.beltetro;

import android.graphics.drawable.Drawable;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltetro.custom.VerticalSeekBar;
import com.beltetro.fragments.AudioEffectFragment;
import com.beltetro.fragments.MenuFragment;
import com.beltetro.fragments.SettingsFragment;
import com.beltetro.models.Audio;
import com.beltetro.models.EqualizerData;
import com.beltetro.models.Songs;
import com.beltetro.services.BeltetroAudioPlayerService;
import com.beltetro.utils.LocaleManager;
import com.beltetro.utils.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Optional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs PresetEqualizer for each test here, so every Equalizer created during them answers from
 * it.
 */
@Config(shadows = SettingsTest.PresetEqualizer.class)
public class SettingsTest extends AppTestBase {
    /**
     * Band levels per preset, indexed by the preset number the app sets: row 0 is the preset named
     * Normal, row 1 Rock, one column for each of the five bands.
     */
    private static final short[][] PRESET_LEVELS = {{300, 0, 0, 0, 300}, {500, 300, -100, 300, 500}};

    /**
     * ShadowEqualizer reports 5 bands but no presets and a 0..0 range: this one adds a -1500..1500
     * range and two presets that set the bands' levels, as a device's equalizer does.
     */
    @Implements(Equalizer.class)
    public static class PresetEqualizer extends ShadowEqualizer {
        /**
         * Answers reads of values never set. The key's first int picks the parameter. For a preset
         * name, the second int is the preset index: 0 gives Normal and any other gives Rock,
         * zero-padded to 32 bytes. An unwritten band reads 0, and other parameters fall through to
         * ShadowEqualizer.
         */
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            byte[] key = new byte[parameter.remaining()];
            // Reads through a duplicate so the buffer keeps its position for the fall-through call
            // at the end.
            parameter.duplicate().get(key);
            switch (AudioEffect.byteArrayToInt(key)) {
                case Equalizer.PARAM_LEVEL_RANGE:
                    return Optional.of(ByteBuffer.wrap(AudioEffect.concatArrays(
                            AudioEffect.shortToByteArray((short) -1500), AudioEffect.shortToByteArray((short) 1500))));
                case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                    return Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray((short) 2)));
                case Equalizer.PARAM_GET_PRESET_NAME:
                    String name = AudioEffect.byteArrayToInt(key, 4) == 0 ? "Normal" : "Rock";
                    return Optional.of(ByteBuffer.wrap(Arrays.copyOf(name.getBytes(), 32)));
                case Equalizer.PARAM_BAND_LEVEL:
                    return Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray((short) 0)));
            }
            return super.getDefaultParameter(parameter);
        }

        /**
         * Stores the value as ShadowEqualizer does. When it is the current preset, it also writes
         * that preset's row into each band, so getBandLevel then reports the preset's levels. A
         * preset outside 0..1 throws ArrayIndexOutOfBoundsException.
         */
        @Implementation
        @Override
        protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
            int status = super.native_setParameter(psize, param, vsize, value);
            if (AudioEffect.byteArrayToInt(param) == Equalizer.PARAM_CURRENT_PRESET) {
                short[] levels = PRESET_LEVELS[AudioEffect.byteArrayToShort(value)];
                for (int band = 0; band < levels.length; band++) {
                    // An eight-byte key, the parameter id and then the band, with a two-byte short
                    // value, as the sizes on the next line say.
                    byte[] key = AudioEffect.concatArrays(AudioEffect.intToByteArray(Equalizer.PARAM_BAND_LEVEL), AudioEffect.intToByteArray(band));
                    super.native_setParameter(8, key, 2, AudioEffect.shortToByteArray(levels[band]));
                }
            }
            return status;
        }
    }

    private HomeActivity openHome() throws Exception {
        signUpUser();
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static void open(HomeActivity home, int id, Class<?> fragment) {
        home.findViewById(id).performClick();
        waitFor(() -> home.isFragmentInStackAndVisible(fragment.getName()));
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the row at position in the newest dialog, passing it as both position and id. It then
     * drains the main looper so work posted by the click has run before the caller asserts.
     */
    private static void pickInLatestDialog(int position) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static VerticalSeekBar bar(HomeActivity home, int band) {
        // Bars are tagged with the band as a Short, and findViewWithTag matches by equals, so an
        // Integer would find nothing.
        return (VerticalSeekBar) home.findViewById(R.id.llEqualizer).findViewWithTag((short) band);
    }

    /** Drags the band's bar to the given share of its height and lets go. */
    private static VerticalSeekBar drag(HomeActivity home, int band, float share) {
        VerticalSeekBar bar = bar(home, band);
        // The track runs along the height between the left and right padding, and y is taken up
        // from the bottom edge. With height 100, no padding and share 0.75, y is 25, which the
        // tests expect to read as progress 2250 of 3000.
        int available = bar.getHeight() - bar.getPaddingLeft() - bar.getPaddingRight();
        float y = bar.getHeight() - bar.getPaddingLeft() - share * available;
        long time = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 5, y, 0));
        return bar;
    }

    /**
     * The tests expect this stored level as an offset from the range minimum, like the bar's
     * progress.
     */
    private short savedLevel(int band) {
        return PreferenceHelper.getInstance(app).getEQData().getListBand().get(band).getBandLevel();
    }

    @Test
    public void amharicChosenInSettingsShowsOnReopenedSettingsBackOnMenuAndAfterRestart() throws Exception {
        HomeActivity home = openHome();
        try {
            open(home, R.id.tvSettings, SettingsFragment.class);
            home.findViewById(R.id.tvLanguage).performClick();
            // Row 1 of the language dialog; the labels checked next are the ones expected for that
            // choice.
            pickInLatestDialog(1);
            assertEquals("ቋንቋ", text(home, R.id.tvLanguage));
            assertEquals("የድምፅ ማስተካከያ", text(home, R.id.btnEqualizer));

            // Back leaves settings: the menu alone fills the frame, in the new language.
            home.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            ViewGroup frame = (ViewGroup) home.findViewById(R.id.content_frame);
            assertEquals(1, frame.getChildCount());
            assertTrue(home.isFragmentInStackAndVisible(MenuFragment.class.getName()));
            assertEquals("ቅንብሮች", text(home, R.id.tvSettings));

            // A restart begins in the device's language; the stored choice applies again.
            RuntimeEnvironment.setQualifiers("en");
            Locale.setDefault(Locale.ENGLISH);
            HomeActivity restarted = openHome();
            assertEquals("ቅንብሮች", text(restarted, R.id.tvSettings));
            assertEquals("ዘፈኖች", text(restarted, R.id.tvSongs));
        } finally {
            // Restores English even when an assertion fails, so the choice made here does not
            // outlast the test.
            LocaleManager.setNewLocale(app, "en");
        }
    }

    @Test
    public void equalizerReadsBoundServiceAndDragSetsLiveLevel() throws Exception {
        ServiceController<BeltetroAudioPlayerService> controller = hostPlayerService();
        HomeActivity home = openHome();
        Audio audio = new Audio();
        audio.setName("Tizita");
        audio.setUrl("audio/tizita.mp3");
        Songs songs = new Songs();
        songs.setAudiolists(Collections.singletonList(audio));
        // Plays a one-song list and runs the service's start command, then waits until the
        // activity reports it is bound.
        home.playAudio(songs, 0);
        controller.startCommand(0, 1);
        waitFor(home::isServiceBound);

        open(home, R.id.tvSettings, SettingsFragment.class);
        open(home, R.id.btnEqualizer, AudioEffectFragment.class);
        Equalizer equalizer = controller.get().getEqualizer();
        EqualizerData data = PreferenceHelper.getInstance(app).getEQData();
        // Range and preset names come from PresetEqualizer and are expected in preferences once
        // the fragment opens.
        assertEquals(-1500, data.getMinBandRange());
        assertEquals(1500, data.getMaxBandRange());
        assertEquals(Arrays.asList("Normal", "Rock"), data.getListPresets());
        assertEquals("Preset: Normal", text(home, R.id.tvPresets));
        for (short band = 0; band < 5; band++) {
            // Preset 0 is in force: band 0 reads 300 on the equalizer, and 300 + 1500 = 1800 on
            // the bar and in preferences.
            assertEquals(PRESET_LEVELS[0][band], equalizer.getBandLevel(band));
            assertEquals(PRESET_LEVELS[0][band] + 1500, bar(home, band).getProgress());
            assertEquals(PRESET_LEVELS[0][band] + 1500, savedLevel(band));
        }

        // Three quarters gives progress 2250, a live level of 2250 - 1500 = 750, and a stored
        // 2250.
        assertEquals(2250, drag(home, 1, 0.75f).getProgress());
        assertEquals(750, equalizer.getBandLevel((short) 1));
        assertEquals(2250, savedLevel(1));
    }

    @Test
    public void equalizerWithoutServiceSavesPresetAndDragWhichTheServiceThenApplies() throws Exception {
        HomeActivity home = openHome();
        open(home, R.id.tvSettings, SettingsFragment.class);
        open(home, R.id.btnEqualizer, AudioEffectFragment.class);
        // With no service bound, presets and five bars still appear, so they come from an
        // Equalizer other than the service's.
        assertFalse(home.isServiceBound());
        assertEquals(Arrays.asList("Normal", "Rock"), PreferenceHelper.getInstance(app).getEQData().getListPresets());
        assertEquals(5, ((ViewGroup) home.findViewById(R.id.llEqualizer)).getChildCount());
        assertEquals(PRESET_LEVELS[0][0] + 1500, bar(home, 0).getProgress());

        home.findViewById(R.id.llPreset).performClick();
        // Picks Rock. The bars can show row 1 only if the app sets the current preset, which makes
        // PresetEqualizer write that row; for example, band 2's -100 shows as 1400.
        pickInLatestDialog(1);
        assertEquals("Preset: Rock", text(home, R.id.tvPresets));
        assertEquals(1, PreferenceHelper.getInstance(app).getEQData().getCurrentPreset());
        for (int band = 0; band < 5; band++) {
            assertEquals(PRESET_LEVELS[1][band] + 1500, bar(home, band).getProgress());
            assertEquals(PRESET_LEVELS[1][band] + 1500, savedLevel(band));
        }
        drag(home, 2, 0.25f);
        assertEquals(750, savedLevel(2));
        // the temporary equalizers are released
        assertTrue(ShadowAudioEffect.getAudioEffects().isEmpty());

        // a service started afterwards applies the saved levels (minimum + stored)
        Equalizer equalizer = hostPlayerService().get().getEqualizer();
        // Band 2: the stored 750 gives -750. Band 4, last set by Rock, gives 2000 stored - 1500 =
        // 500.
        assertEquals(-750, equalizer.getBandLevel((short) 2));
        assertEquals(PRESET_LEVELS[1][4], equalizer.getBandLevel((short) 4));
    }

    @Test
    public void eachTapOnPauseOnDetachFlipsTheSettingAndItsMark() throws Exception {
        HomeActivity home = openHome();
        open(home, R.id.tvSettings, SettingsFragment.class);
        TextView pause = (TextView) home.findViewById(R.id.tvPauseOnDetach);
        // Index 0 is the left compound drawable, and none shows while the setting is off.
        assertNull(pause.getCompoundDrawables()[0]);

        pause.performClick();
        assertTrue(PreferenceHelper.getInstance(app).getPauseOnDetach());
        Drawable mark = pause.getCompoundDrawables()[0];
        assertEquals(R.drawable.power, shadowOf(mark).getCreatedFromResId());

        pause.performClick();
        assertFalse(PreferenceHelper.getInstance(app).getPauseOnDetach());
        assertNull(pause.getCompoundDrawables()[0]);
    }
}
