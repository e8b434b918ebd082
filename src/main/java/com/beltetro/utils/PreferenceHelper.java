/*
 * Keeps the app's persisted state in one private SharedPreferences file: the signed-in user, the
 * cached song list and play index, the songs being downloaded, equalizer settings, a pause flag
 * and the FCM token. Objects are turned into JSON with Gson under fixed keys and read back with a
 * TypeToken for the exact type. Clearing writes an empty string instead of removing a key; readers
 * treat that as absent, since TextUtils.isEmpty is true for it and Gson returns null for null or
 * empty JSON.
 */
package com.beltetro.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.beltetro.models.Audio;
import com.beltetro.models.EqualizerData;
import com.beltetro.models.Songs;
import com.beltetro.models.User;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class PreferenceHelper {
    /**
     * Set on the first getInstance call; it keeps that first Context, and contexts passed on later
     * calls are ignored.
     */
    public static PreferenceHelper pHelper;
    private final String PREF_NAME = "beltetro";
    private final String AUDIO_LIST = "audio_list";
    private final String USER = "user";
    private final String AUDIO_INDEX = "audio_index";
    private final String EQUALIZER_DATA = "equalizer_data";
    private final String PAUSE_ON_DETACH = "pause_on_detach";
    private final String CURRENT_DOWNLOAD_SONGS = "current_download_songs";
    private Context context;
    private SharedPreferences app_prefs;

    public PreferenceHelper(Context context) {
        this.context = context;
        app_prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static PreferenceHelper getInstance(Context context) {
        if (pHelper == null) {
            pHelper = new PreferenceHelper(context);
        }
        return pHelper;
    }

    /**
     * Logged in means a non-empty JSON string is stored under the user key: true after
     * putUserData, false before any write and after logout stores an empty string.
     */
    public boolean isLogin() {
        boolean login = false;
        String user_data = app_prefs.getString(USER, null);
        if (!TextUtils.isEmpty(user_data)) {
            login = true;
        }
        return login;
    }

    /**
     * Only the user entry is cleared; the song cache, downloads, equalizer data and token stay.
     */
    public void logout() {
        app_prefs.edit().putString(USER, "").apply();
    }

    public void putPauseOnDetach(boolean isPause) {
        SharedPreferences.Editor edit = app_prefs.edit();
        edit.putBoolean(PAUSE_ON_DETACH, isPause);
        edit.apply();
    }

    public boolean getPauseOnDetach() {
        return app_prefs.getBoolean(PAUSE_ON_DETACH, false);
    }

    public void putUserData(User user) {
        SharedPreferences.Editor edit = app_prefs.edit();
        Gson gson = new Gson();
        String userJson = gson.toJson(user);
        edit.putString(USER, userJson);
        edit.apply();
    }

    /**
     * Returns null when no user was ever stored or after logout.
     */
    public User getUserData() {
        Gson gson = new Gson();
        String json = app_prefs.getString(USER, null);
        Type type = new TypeToken<User>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    private static final String FCM_TOKEN = "fcm_token";

    public void putFCMToken(String gcmToken) {
        SharedPreferences.Editor edit = app_prefs.edit();
        edit.putString(FCM_TOKEN, gcmToken);
        // Unlike the other setters this uses commit, which writes synchronously on the calling
        // thread; its boolean result is ignored.
        edit.commit();
    }

    public String getFCMToken() {
        return app_prefs.getString(FCM_TOKEN, "");
    }

    public void putSongs(Songs songs) {
        SharedPreferences.Editor editor = app_prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(songs);
        editor.putString(AUDIO_LIST, json);
        editor.apply();
    }

    public Songs getSongs() {
        Gson gson = new Gson();
        String json = app_prefs.getString(AUDIO_LIST, null);
        Type type = new TypeToken<Songs>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    /**
     * Replaces the whole stored list, so adding or removing one download means reading the list,
     * changing it and writing all of it back.
     */
    public void putCurrentDownloadSongs(ArrayList<Audio> listSongs) {
        SharedPreferences.Editor editor = app_prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(listSongs);
        editor.putString(CURRENT_DOWNLOAD_SONGS, json);
        editor.apply();
    }

    public void clearCurrentDownloadSongs() {
        app_prefs.edit().putString(CURRENT_DOWNLOAD_SONGS, "").apply();
    }

    public ArrayList<Audio> getCurrentDownloadSongs() {
        Gson gson = new Gson();
        String json = app_prefs.getString(CURRENT_DOWNLOAD_SONGS, null);
        Type type = new TypeToken<ArrayList<Audio>>() {
        }.getType();
        // Returns null, not an empty list, when nothing is stored or after
        // clearCurrentDownloadSongs, so callers must check for null.
        return gson.fromJson(json, type);
    }

    public void putAudioIndex(int audioIndex) {
        SharedPreferences.Editor editor = app_prefs.edit();
        editor.putInt(AUDIO_INDEX, audioIndex);
        editor.apply();
    }

    public int getAudioIndex() {
        // -1 marks that no index is stored, the same value clearCachedAudioPlaylist writes.
        return app_prefs.getInt(AUDIO_INDEX, -1);
    }

    public void clearCachedAudioPlaylist() {
        // Two separate edits are applied, resetting the index to -1 and then the song list to an
        // empty string, after which getSongs returns null.
        putAudioIndex(-1);
        app_prefs.edit().putString(AUDIO_LIST, "").apply();
    }

    public void putEQData(EqualizerData equalizerData) {
        SharedPreferences.Editor editor = app_prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(equalizerData);
        editor.putString(EQUALIZER_DATA, json);
        editor.apply();
    }

    public EqualizerData getEQData() {
        Gson gson = new Gson();
        String json = app_prefs.getString(EQUALIZER_DATA, null);
        Type type = new TypeToken<EqualizerData>() {
        }.getType();
        return gson.fromJson(json, type);
    }

}
