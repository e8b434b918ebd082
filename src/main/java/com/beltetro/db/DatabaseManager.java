/*
 * Stores downloaded songs and favorite songs in a local SQLite database with two tables, one row
 * per Audio. One shared instance owns a single SQLiteOpenHelper, and openDatabase and
 * closeDatabase share a reference count so the connection opens on the first open and closes when
 * the count falls back to zero. Every read and write method uses that stored connection directly,
 * so callers must call openDatabase first and pair each open with a close. Rows are written from
 * Audio getters into ContentValues and read back column by column into new Audio objects, with
 * boolean columns parsed by isTrueValue.
 */
package com.beltetro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltetro.models.Audio;
import com.beltetro.utils.AppLog;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager {

    private static final String DATABASE_NAME = "samidanmusicapp";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, so a schema change
     * needs both a new number here and a matching case there.
     */
    private static final int DATABASE_VERSION = 2;

    private static final String _ID = "_id"; // primary key
    private static final String ALBUM_ID = "album_id";
    private static final String UPDATED_AT = "updated_at";
    private static final String CREATED_AT = "created_at";
    private static final String NAME = "name";
    private static final String IMAGE = "image";
    private static final String URL = "url";
    private static final String SONG_ID = "song_id";
    private static final String RELEASE_DATE = "release_date";
    private static final String PRICE = "price";
    private static final String IS_PURCHASE = "is_purchase";
    private static final String TYPE = "type";
    private static final String IS_DEFAULT = "is_default";
    private static final String LYRICS = "lyrics";
    private static final String FILE_PATH = "file_path";
    private static final String ALBUM_IMAGE = "album_image";
    private static final String ALBUM_NAME = "album_name";
    private static final String ARTIST_NAME = "artist_name";
    private static final String UNIQUE_ID = "unique_id";
    private static final String TRACK_NUMBER = "track_number";

    private static final String TABLE_ALBUM = "tbl_album";

    private static final String TABLE_SONG = "tbl_song";


    private static final String TABLE_FAVORITE = "tbl_favorite";

    /**
     * _id is the local row key; song_id holds the Audio id that the delete and lookup queries
     * match on. is_purchase and is_default are declared TEXT and are read back with getString and
     * isTrueValue.
     */
    private static final String CREATE_TABLE_SONGS = "create table " + TABLE_SONG + "(" +
            _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            UNIQUE_ID + " INTEGER NOT NULL, " +
            ALBUM_ID + " TEXT NOT NULL, " +
            IS_PURCHASE + " TEXT, " +
            TYPE + " INTEGER, " +
            IS_DEFAULT + " TEXT, " +
            NAME + " TEXT, " +
            CREATED_AT + " TEXT, " +
            UPDATED_AT + " TEXT, " +
            FILE_PATH + " TEXT, " +
            TRACK_NUMBER + " TEXT, " +
            SONG_ID + " TEXT NOT NULL, " +
            IMAGE + " TEXT, " +
            ARTIST_NAME + " TEXT, " +
            ALBUM_NAME + " TEXT, " +
            LYRICS + " TEXT, " +
            PRICE + " TEXT, " +
            URL + " TEXT" +
            ");";


    /**
     * Favorites keep a subset of the song columns: no type, is_default, dates or track number, so
     * those Audio fields are not saved for a favorite.
     */
    private static final String CREATE_TABLE_FAVORITE = "create table " + TABLE_FAVORITE + "(" +
            _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            UNIQUE_ID + " INTEGER NOT NULL, " +
            ALBUM_ID + " TEXT NOT NULL, " +
            IS_PURCHASE + " TEXT, " +
            NAME + " TEXT, " +
            FILE_PATH + " TEXT, " +
            PRICE + " TEXT, " +
            SONG_ID + " TEXT NOT NULL, " +
            IMAGE + " TEXT, " +
            ARTIST_NAME + " TEXT, " +
            ALBUM_NAME + " TEXT, " +
            LYRICS + " TEXT, " +
            URL + " TEXT" +
            ");";

    /**
     * Static and created only on the first getInstance call, so the helper is built with that
     * first Context and later contexts are ignored.
     */
    private static DatabaseHelper mDatabaseHelper;
    private static DatabaseManager instance;
    private SQLiteDatabase mDatabase;
    /**
     * Number of openDatabase calls not yet matched by closeDatabase.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();

    /**
     * Synchronized so two first calls on different threads cannot create two instances and two
     * helpers.
     */
    public static synchronized DatabaseManager getInstance(Context context) {

        if (instance == null) {
            instance = new DatabaseManager();
            mDatabaseHelper = new DatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Only the call that moves the count from 0 to 1 asks the helper for a writable database;
     * later calls return the same connection. Open, open, close leaves the count at 1 and the
     * connection open.
     */
    public synchronized SQLiteDatabase openDatabase() {
        // Open database here

        if (mOpenCounter.incrementAndGet() == 1) {
            // Opening new database
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        // Closes only when the count returns to 0. An extra close drives it below 0, after which
        // the next open sees 0 rather than 1 and returns the closed connection, so calls must be
        // balanced.
        if (mOpenCounter.decrementAndGet() == 0) {
            // Closing database
            mDatabase.close();
        }
    }

    /**
     * Booleans are stored through ContentValues as 1/0, so both forms count as true.
     */
    private static boolean isTrueValue(String value) {
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * Adds an audio to the favorites table
     */
    public long addToFavorite(Audio audio) {

        // No check for an existing row: adding the same song twice stores two rows. insert returns
        // the new row id, or -1 when SQLite rejects the row.
        ContentValues values = new ContentValues();
        values.put(UNIQUE_ID, audio.getUniqueId());
        values.put(IS_PURCHASE, audio.isPurchase());
        values.put(NAME, audio.getName());
        values.put(ALBUM_ID, audio.getAlbumId());
        values.put(SONG_ID, audio.getId());
        values.put(FILE_PATH, audio.getFilePath());
        values.put(LYRICS, audio.getLyrics());
        values.put(ALBUM_NAME, audio.getAlbumName());
        values.put(ARTIST_NAME, audio.getArtistName());
        values.put(IMAGE, audio.getImage());
        values.put(PRICE, audio.getPrice());
        values.put(URL, audio.getUrl());
        // Inserting Audio details on Row
        return mDatabase.insert(TABLE_FAVORITE, null, values);
    }


    /**
     * Deletes every favorite row whose song_id equals the audio's id and returns how many rows
     * went.
     */
    public long removeToFavorite(Audio audio) {

        // Deleting Row
        return mDatabase.delete(TABLE_FAVORITE, SONG_ID + "=?", new String[]{audio.getId()});
    }


    /**
     * Replaces the whole favorites table with the given list; because it clears first, an empty
     * list leaves the table empty.
     */
    public void addFavorites(ArrayList<Audio> listFavorites) {

        clearFavorite();
        for (Audio audio : listFavorites) {
            addToFavorite(audio);
        }
    }

    public void clearFavorite() {

        // The where clause "1" is true for every row, so all favorites are removed.
        mDatabase.delete(TABLE_FAVORITE, "1", null);
    }

    public boolean isFavorite(Audio audio) {

        // True when at least one favorite row has this id; moveToFirst returns false on an empty
        // result.
        boolean isExists = false;
        String selectQuery = "SELECT * from " + TABLE_FAVORITE + " WHERE "
                + SONG_ID + "=?";

        final Cursor cursor = mDatabase.rawQuery(selectQuery, new String[]{audio.getId()});
        if (cursor != null) {
            isExists = cursor.moveToFirst();
            cursor.close();
        }
        return isExists;
    }

    //DELETE DOWNLOADED AUDIO FROM DB
    public int deleteAudio(Audio audio) {
        // Removes every downloaded row with that song_id and returns the count; favorite rows for
        // the same song stay.
        return mDatabase.delete(TABLE_SONG, SONG_ID + "=?", new String[]{audio.getId()});
    }

    /**
     * Add New Audio to SQLite
     */
    public long addSong(Audio audio) {

        // Writes every songs-table column from the Audio; insert returns the new row id, or -1 on
        // failure.
        ContentValues values = new ContentValues();
        values.put(UNIQUE_ID, audio.getUniqueId());
        values.put(IS_PURCHASE, audio.isPurchase());
        values.put(NAME, audio.getName());
        values.put(ALBUM_ID, audio.getAlbumId());
        values.put(SONG_ID, audio.getId());
        values.put(TYPE, audio.getType());
        values.put(LYRICS, audio.getLyrics());
        values.put(CREATED_AT, audio.getCreatedAt());
        values.put(FILE_PATH, audio.getFilePath());
        values.put(UPDATED_AT, audio.getUpdatedAt());
        values.put(IS_DEFAULT, audio.isDefault());
        values.put(ALBUM_NAME, audio.getAlbumName());
        values.put(ARTIST_NAME, audio.getArtistName());
        values.put(TRACK_NUMBER, audio.getTrackNumber());
        values.put(IMAGE, audio.getImage());
        values.put(PRICE, audio.getPrice());
        values.put(URL, audio.getUrl());
        // Inserting Audio details on Row
        return mDatabase.insert(TABLE_SONG, null, values);
    }


    /**
     * To Get All Downloaded Audio List
     */
    public ArrayList<Audio> getAllDownloadedSongs() {

        // Walks the cursor exactly getCount() times with moveToNext, building one Audio per row;
        // an empty table gives an empty list, never null.
        ArrayList<Audio> listSongs = new ArrayList<>();

        String selectQuery = "SELECT * from " + TABLE_SONG;

        final Cursor cursor = mDatabase.rawQuery(selectQuery, null);
        if (cursor != null && cursor.getCount() > 0) {

            // looping through all rows and adding to list
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                Audio audio = new Audio();
                // Columns are found by name with getColumnIndex, so the order of columns in the
                // table does not matter.
                audio.setAlbumId(cursor.getString(cursor.getColumnIndex(ALBUM_ID)));
                audio.setUniqueId(cursor.getInt(cursor.getColumnIndex(UNIQUE_ID)));
                audio.setCreatedAt(cursor.getString(cursor.getColumnIndex(CREATED_AT)));
                audio.setUpdatedAt(cursor.getString(cursor.getColumnIndex(UPDATED_AT)));
                audio.setUrl(cursor.getString(cursor.getColumnIndex(URL)));
                audio.setType(cursor.getInt(cursor.getColumnIndex(TYPE)));
                audio.setFilePath(cursor.getString(cursor.getColumnIndex(FILE_PATH)));
                audio.setImage(cursor.getString(cursor.getColumnIndex(IMAGE)));
                audio.setPrice(cursor.getString(cursor.getColumnIndex(PRICE)));
                audio.setTrackNumber(cursor.getString(cursor.getColumnIndex(TRACK_NUMBER)));
                // Booleans come back as strings and become true only for "true" in any case or
                // "1".
                audio.setPurchase(isTrueValue(cursor.getString(cursor.getColumnIndex(IS_PURCHASE))));
                audio.setName(cursor.getString(cursor.getColumnIndex(NAME)));
                audio.setAlbumName(cursor.getString(cursor.getColumnIndex(ALBUM_NAME)));
                audio.setLyrics(cursor.getString(cursor.getColumnIndex(LYRICS)));
                audio.setArtistName(cursor.getString(cursor.getColumnIndex(ARTIST_NAME)));
                audio.setDefault(isTrueValue(cursor.getString(cursor.getColumnIndex(IS_DEFAULT))));
                audio.setId(cursor.getString(cursor.getColumnIndex(SONG_ID)));
                listSongs.add(audio);
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return listSongs;
    }


    /**
     * To Get All Downloaded Audio List of an album
     */
    public ArrayList<Audio> getSongsFromAlbum(String albumId) {

        // Same row mapping as getAllDownloadedSongs, limited to rows whose album_id equals
        // albumId; no match gives an empty list.
        ArrayList<Audio> listSongs = new ArrayList<>();

        String selectQuery = "SELECT * from " + TABLE_SONG + " WHERE "
                + ALBUM_ID + "=?";

        final Cursor cursor = mDatabase.rawQuery(selectQuery, new String[]{albumId});
        if (cursor != null && cursor.getCount() > 0) {

            // looping through all rows and adding to list
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                Audio audio = new Audio();
                audio.setAlbumId(cursor.getString(cursor.getColumnIndex(ALBUM_ID)));
                audio.setUniqueId(cursor.getInt(cursor.getColumnIndex(UNIQUE_ID)));
                audio.setCreatedAt(cursor.getString(cursor.getColumnIndex(CREATED_AT)));
                audio.setUpdatedAt(cursor.getString(cursor.getColumnIndex(UPDATED_AT)));
                audio.setUrl(cursor.getString(cursor.getColumnIndex(URL)));
                audio.setType(cursor.getInt(cursor.getColumnIndex(TYPE)));
                audio.setFilePath(cursor.getString(cursor.getColumnIndex(FILE_PATH)));
                audio.setImage(cursor.getString(cursor.getColumnIndex(IMAGE)));
                audio.setPrice(cursor.getString(cursor.getColumnIndex(PRICE)));
                audio.setTrackNumber(cursor.getString(cursor.getColumnIndex(TRACK_NUMBER)));
                audio.setPurchase(isTrueValue(cursor.getString(cursor.getColumnIndex(IS_PURCHASE))));
                audio.setName(cursor.getString(cursor.getColumnIndex(NAME)));
                audio.setAlbumName(cursor.getString(cursor.getColumnIndex(ALBUM_NAME)));
                audio.setArtistName(cursor.getString(cursor.getColumnIndex(ARTIST_NAME)));
                audio.setLyrics(cursor.getString(cursor.getColumnIndex(LYRICS)));
                audio.setDefault(isTrueValue(cursor.getString(cursor.getColumnIndex(IS_DEFAULT))));
                audio.setId(cursor.getString(cursor.getColumnIndex(SONG_ID)));
                listSongs.add(audio);
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return listSongs;
    }

    /**
     * To Get a Downloaded Audio by unique id and album id
     */
    public Audio getSong(String uniqueId, String albumId) {

        // Both ids are bound as strings; because unique_id has INTEGER affinity, SQLite converts a
        // numeric string such as "7" before comparing, so it matches the stored integer 7.
        String selectQuery = "SELECT * from " + TABLE_SONG + " WHERE "
                + UNIQUE_ID + "=?"
                + " AND " + ALBUM_ID + "=?";

        final Cursor cursor = mDatabase.rawQuery(selectQuery, new String[]{uniqueId, albumId});

        return getSong(cursor);
    }

    /**
     * To Get a Downloaded Audio by song id
     */
    public Audio getSongById(String songId) {

        String selectQuery = "SELECT * from " + TABLE_SONG + " WHERE "
                + SONG_ID + "=?";

        // Logs the SQL with its ? placeholder; the bound id is not part of the logged text.
        AppLog.Log("Beltetro", "Query " + selectQuery);

        final Cursor cursor = mDatabase.rawQuery(selectQuery, new String[]{songId});

        return getSong(cursor);
    }


    /**
     * Maps only the first row and always closes the cursor. When nothing matched it still returns
     * a new, empty Audio rather than null, so callers cannot detect a miss with a null check.
     */
    private Audio getSong(Cursor cursor) {

        Audio audio = new Audio();
        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();
            audio.setAlbumId(cursor.getString(cursor.getColumnIndex(ALBUM_ID)));
            audio.setUniqueId(cursor.getInt(cursor.getColumnIndex(UNIQUE_ID)));
            audio.setCreatedAt(cursor.getString(cursor.getColumnIndex(CREATED_AT)));
            audio.setUpdatedAt(cursor.getString(cursor.getColumnIndex(UPDATED_AT)));
            audio.setUrl(cursor.getString(cursor.getColumnIndex(URL)));
            audio.setType(cursor.getInt(cursor.getColumnIndex(TYPE)));
            audio.setFilePath(cursor.getString(cursor.getColumnIndex(FILE_PATH)));
            audio.setPrice(cursor.getString(cursor.getColumnIndex(PRICE)));
            audio.setImage(cursor.getString(cursor.getColumnIndex(IMAGE)));
            audio.setTrackNumber(cursor.getString(cursor.getColumnIndex(TRACK_NUMBER)));
            audio.setPurchase(isTrueValue(cursor.getString(cursor.getColumnIndex(IS_PURCHASE))));
            audio.setName(cursor.getString(cursor.getColumnIndex(NAME)));
            audio.setAlbumName(cursor.getString(cursor.getColumnIndex(ALBUM_NAME)));
            audio.setArtistName(cursor.getString(cursor.getColumnIndex(ARTIST_NAME)));
            audio.setLyrics(cursor.getString(cursor.getColumnIndex(LYRICS)));
            audio.setDefault(isTrueValue(cursor.getString(cursor.getColumnIndex(IS_DEFAULT))));
            audio.setId(cursor.getString(cursor.getColumnIndex(SONG_ID)));
        }
        if (cursor != null) {
            cursor.close();
        }

        return audio;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {

            super(context, DATABASE_NAME, null, DATABASE_VERSION);

        }

        /**
         * Runs only when the database does not exist yet, so a fresh install gets the current
         * schema, track_number included, and never goes through onUpgrade.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL(CREATE_TABLE_SONGS);
            db.execSQL(CREATE_TABLE_FAVORITE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Branches on the target version: moving from 1 to 2 adds track_number to the songs
            // table. A target version with no case here changes nothing, so each new version needs
            // its own case handling every older version.
            if (newVersion > oldVersion) {
                switch (newVersion) {

                    case 2:
                        if (oldVersion == 1) {
                            db.execSQL("ALTER TABLE " + TABLE_SONG + " ADD COLUMN " + TRACK_NUMBER + " TEXT;");
                        }
                        break;
                }
            }
        }
    }
}
