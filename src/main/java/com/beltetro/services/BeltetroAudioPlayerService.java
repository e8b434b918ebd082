/*
 * An Android service, both started and bound, that owns one MediaPlayer and an optional Equalizer.
 * Starting it plays the current song. Later control goes through LocalBinder, and player events
 * reach the bound screen through MediaPlayerCallback. Playback is asynchronous: playNewAudio
 * resets and calls prepareAsync, onPrepared marks the player ready and starts it, and onCompletion
 * chooses the next index and loops back into playNewAudio. Duration, position, seek, stop and
 * resume check isPrepared first, because after reset the player can do none of these until it is
 * prepared again.
 */
package com.beltetro.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.beltetro.R;
import com.beltetro.models.Audio;
import com.beltetro.models.Band;
import com.beltetro.models.EqualizerData;
import com.beltetro.utils.AndyUtils;
import com.beltetro.utils.AppLog;
import com.beltetro.utils.Const;
import com.beltetro.utils.PreferenceHelper;

import java.io.IOException;
import java.util.List;
import java.util.Random;

/**
 * Plays the song list stored in PreferenceHelper at the stored index, as a foreground service
 * bound by HomeActivity. Every index change is written back with putAudioIndex, because the screens
 * read the current song from there.
 */
public class BeltetroAudioPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {

    private static final String TAG = BeltetroAudioPlayerService.class.getSimpleName();
    private static final String CHANNEL_ID = "beltetro_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Returned to every bind, so clients in the same process call the service's methods directly.
     */
    private final IBinder binder = new LocalBinder();
    private MediaPlayer mediaPlayer;
    private Equalizer equalizer;
    private MediaPlayerCallback mediaPlayerCallback;
    /**
     * Set false before every reset and true in onPrepared; it guards calls that the player rejects
     * before it is prepared.
     */
    private boolean isPrepared = false;
    /**
     * Mute only sets this player's own volume to 0; the system music volume read by getVolume is
     * left unchanged.
     */
    private boolean isMute = false;
    private boolean isShuffle = false;
    private boolean isRepeat = false;
    /**
     * Used only by shuffle in getNextIndex.
     */
    private Random random = new Random();

    @Override
    public void onCreate() {
        super.onCreate();
        // One player for the whole service: reset keeps its audio session, so the equalizer stays
        // attached across songs.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        // Saved equalizer settings apply from the first song on.
        if (PreferenceHelper.getInstance(this).getEQData() != null) {
            setUpEqualizerIfNeeded();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command replays the stored index from the beginning. START_NOT_STICKY keeps
        // the system from recreating the service without a command after it is killed.
        playNewAudio();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The equalizer is released before the player whose audio session it is attached to.
        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // true also removes the notification.
        stopForeground(true);
    }

    public class LocalBinder extends Binder {
        public BeltetroAudioPlayerService getService() {
            return BeltetroAudioPlayerService.this;
        }
    }

    /**
     * Holds a single listener, which each setMediaPlayerCallback replaces. onMediaReady receives
     * the prepared player, and onMediaPlayPause fires on both pause and resume, even when the
     * player's state did not change.
     */
    public interface MediaPlayerCallback {
        void onMediaReady(MediaPlayer mp);

        void onMediaCompleted();

        void onMediaPlayPause();
    }

    public void setMediaPlayerCallback(MediaPlayerCallback mediaPlayerCallback) {
        this.mediaPlayerCallback = mediaPlayerCallback;
    }

    /**
     * Read from preferences on every call, so a list a screen stores takes effect at the next song
     * without the service being told.
     */
    private List<Audio> getAudioList() {
        return PreferenceHelper.getInstance(this).getSongs().getAudiolists();
    }

    /**
     * Plays the stored song at the stored index: a downloaded song from its file, otherwise from the
     * server. The notification is refreshed with the song's name.
     */
    public void playNewAudio() {
        // The stored index must lie inside the stored list, or List.get throws.
        Audio audio = getAudioList().get(PreferenceHelper.getInstance(this).getAudioIndex());
        // Calling this again with the same id replaces the notification text, so it always names
        // the current song.
        startForeground(NOTIFICATION_ID, buildNotification(audio.getName()));

        isPrepared = false;
        // reset returns the player to idle so a new data source can be set, even while a song is
        // playing.
        mediaPlayer.reset();
        try {
            if (!TextUtils.isEmpty(audio.getFilePath())) {
                mediaPlayer.setDataSource(this, Uri.parse(audio.getFilePath()));
            } else {
                mediaPlayer.setDataSource(Const.HOST_URL + audio.getUrl());
            }
            // Prepares without blocking, and onPrepared starts playback. An IOException from
            // setDataSource is only logged, which leaves isPrepared false and nothing playing.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            AppLog.handleException(TAG, e);
        }
    }

    private Notification buildNotification(String songName) {
        // Notification channels exist only from Oreo on. Creating an existing channel again
        // changes nothing, so it is done on every call.
        if (AndyUtils.isOreo()) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.cdbig)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(songName)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        isPrepared = true;
        // reset may restore full volume, so the mute state is applied to every new song.
        applyMute();
        mp.start();
        if (mediaPlayerCallback != null) {
            mediaPlayerCallback.onMediaReady(mp);
        }
    }

    /**
     * Repeat plays the same song again; otherwise the next song (a random other one with shuffle)
     * is stored and played.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With repeat the index stays as it is, so playNewAudio plays the same song again.
        if (!isRepeat) {
            PreferenceHelper.getInstance(this).putAudioIndex(getNextIndex());
        }
        playNewAudio();
        if (mediaPlayerCallback != null) {
            mediaPlayerCallback.onMediaCompleted();
        }
    }

    /**
     * Wraps from the last song to the first.
     */
    private int getNextIndex() {
        int size = getAudioList().size();
        int index = PreferenceHelper.getInstance(this).getAudioIndex();
        // size > 1 is needed because nextInt(0) throws; with a single song, shuffle falls through
        // to the wrap below.
        if (isShuffle && size > 1) {
            // Draws from the size-1 other indexes and steps over the current one. With size 5 and
            // index 2, draws 0 to 3 map to 0, 1, 3 and 4, so shuffle never repeats a song back to
            // back.
            int randomIndex = random.nextInt(size - 1);
            return randomIndex >= index ? randomIndex + 1 : randomIndex;
        }
        // Index 4 of 5 gives 0. An empty list makes % throw ArithmeticException.
        return (index + 1) % size;
    }

    public void skipToNext() {
        PreferenceHelper.getInstance(this).putAudioIndex(getNextIndex());
        playNewAudio();
    }

    /**
     * Wraps from the first song to the last.
     */
    public void skipToPrevious() {
        int size = getAudioList().size();
        int index = PreferenceHelper.getInstance(this).getAudioIndex();
        // Adding size before % keeps the result non-negative: index 0 of 5 gives (0 - 1 + 5) % 5 =
        // 4. Shuffle does not apply when going back.
        PreferenceHelper.getInstance(this).putAudioIndex((index - 1 + size) % size);
        playNewAudio();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public void pauseMedia() {
        // pause is called only while playing, so a paused or preparing player is left alone; the
        // callback is told either way.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        if (mediaPlayerCallback != null) {
            mediaPlayerCallback.onMediaPlayPause();
        }
    }

    /**
     * A song still preparing starts by itself once prepared.
     */
    public void resumeMedia() {
        if (isPrepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
        if (mediaPlayerCallback != null) {
            mediaPlayerCallback.onMediaPlayPause();
        }
    }

    public void stopMedia() {
        if (isPrepared) {
            // The player is stopped only if it was prepared. Clearing isPrepared makes later
            // resume, seek, duration and position calls do nothing until playNewAudio prepares a
            // song again.
            mediaPlayer.stop();
        }
        isPrepared = false;
    }

    /**
     * Duration and position are 0 until the song is prepared.
     */
    public long getDuration() {
        return isPrepared ? mediaPlayer.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return isPrepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public void seekTo(int position) {
        if (isPrepared) {
            mediaPlayer.seekTo(position);
        }
    }

    public boolean isMute() {
        return isMute;
    }

    public void setMute() {
        isMute = true;
        applyMute();
    }

    public void setUnMute() {
        isMute = false;
        applyMute();
    }

    private void applyMute() {
        // Scales only this player's output, so 0 silences it without touching the system stream
        // volume.
        float volume = isMute ? 0f : 1f;
        mediaPlayer.setVolume(volume, volume);
    }

    private AudioManager getAudioManager() {
        return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    public int getVolume() {
        // The system music stream volume, from 0 to getMaxVolume.
        return getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMaxVolume() {
        return getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public void setVolume(int volume) {
        // Flag 0 sets the music stream volume without showing the system volume UI or playing a
        // sound.
        getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    public boolean isShuffle() {
        return isShuffle;
    }

    public void setShuffle(boolean shuffle) {
        isShuffle = shuffle;
    }

    public boolean isRepeat() {
        return isRepeat;
    }

    public void setRepeat(boolean repeat) {
        isRepeat = repeat;
    }

    /**
     * null until setUpEqualizerIfNeeded has run.
     */
    public Equalizer getEqualizer() {
        return equalizer;
    }

    public void setUpEqualizerIfNeeded() {
        // Created only once; later calls keep the existing instance and its levels.
        if (equalizer == null) {
            equalizer = new Equalizer(0 /* priority */, mediaPlayer.getAudioSessionId());
            equalizer.setEnabled(true);
            initEqualizerData();
        }
    }

    /**
     * Applies the saved band levels. They are stored as offsets from the minimum level, so a band
     * gets minimum + stored.
     */
    public void initEqualizerData() {
        EqualizerData data = PreferenceHelper.getInstance(this).getEQData();
        if (equalizer != null && data != null) {
            List<Band> bands = data.getListBand();
            // Stops at the shorter of the saved band list and the device's band count, so extra
            // saved bands are ignored and bands with no saved level keep their current one.
            for (short i = 0; i < bands.size() && i < equalizer.getNumberOfBands(); i++) {
                // With a minimum of -1500 and a stored 1200, the band is set to -300 millibels.
                equalizer.setBandLevel(i, (short) (data.getMinBandRange() + bands.get(i).getBandLevel()));
            }
        }
    }

    public void setBandLevel(short band, short level) {
        // Needs setUpEqualizerIfNeeded to have run first. The level is in absolute millibels,
        // unlike the offsets kept in preferences.
        equalizer.setBandLevel(band, level);
    }

    public void setPresets(short preset) {
        // Needs the equalizer set up first; the preset sets every band level at once.
        equalizer.usePreset(preset);
    }
}
