/*
 * Holds the app's fixed values in one place: the server base address, read once when the class
 * loads from the system property beltetro.host_url with a built-in default, plus nested static
 * classes of string and int constants for intent actions and extras, a request code, permission
 * names and server service names. Nothing here changes at run time.
 */
package com.beltetro.utils;

/**
 * Class which holds App constants which remains constant
 */
public class Const {
    /**
     * Resolved a single time during class initialization, so setting the property later has no
     * effect. DownloadManagerUtils.downloadSong appends an audio URL to it without adding a
     * separator, so an override should end with a slash as the default does.
     */
    public static final String HOST_URL = System.getProperty("beltetro.host_url", "http://203.0.113.10/");
    public static final String PHONE_PREFIX = "+251";

    public static final String USERNAME = "";
    public static final Object PASSWORD = "";

    public static final String TAG = "Beltetro";


    public static final class INTENT_ACTION {
        public static final String MESSAGE_RECEIVED = "message_received";
        public static final String DOWNLOAD_COMPLETED = "action_download_completed";
    }

    public static final class INTENT_EXTRA {
        public final static String ALBUM = "album";
        public static final String USER_DATA = "user_data";
        public final static String AUDIO = "audio";
        public final static String PLAYLIST_ITEM = "playlist_item";
        public final static String SENDER = "sender";
        public final static String MESSAGE = "message";
        public static final String PAYMENT_TOKEN = "payment_token";
    }

    public static final class REQUEST_RESULT {
        /**
         * Integer request code; keep it distinct from any other request code handled by the same
         * component so the results can be told apart.
         */
        public static final int PURCHASE_REQUEST = 1;
    }

    public static final class FRAGMENT_TAG {
    }

    /**
     * Each value is the literal Android permission name, equal to the matching
     * android.Manifest.permission constant.
     */
    public static final class PERMISSIONS {
        public static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
        public static final String ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
        public static final String ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";
        public static final String READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
        public static final String CAMERA = "android.permission.CAMERA";
        public static final String RECORD_AUDIO = "android.permission.RECORD_AUDIO";
    }

    /**
     * Literal operation names; spellings such as userslogin beside userregister, or favourite, are
     * part of the values and must not be normalized.
     */
    public static final class SERVICE_TYPE {
        public static final String LOGIN = "userslogin";
        public static final String VERIFICATION = "verification";
        public static final String REGISTER = "userregister";
        public static final String SEND_OTP = "sendOTP";
        public static final String ALL_SONGS = "get_audio_list";
        public static final String ADD_PLAYLIST = "add_playlist";
        public static final String ALBUM_LIST = "get_album_list";
        public static final String SELECT_ALBUM = "select_album";
        public static final String ADD_TO_FAVORITE = "add_to_favourite_song_list";
        public static final String FAVORITE_SONGS = "get_favourite_song_list";
        public static final String GET_PLAYLIST = "get_playlist";
        public static final String ADD_SONG_IN_PLAYLIST = "add_song_in_playlist";
        public static final String GET_PLAYLIST_SONG = "get_playlist_song";
        public static final String DELETE_PLAYLIST_SONG = "delete_playlist_song";
        public static final String PAY_PAYMENT = "pay_payment";
        public static final String RATE_THE_SONG = "song_rating";
        public static final String DELETE_PLAYLIST = "delete_playlist";
        public static final String GET_POPULAR_SONGS = "get_popular_audio_list";
        public static final String EVENT_LIST = "get_event_list";
        public static final String NEWS_LIST = "get_news_list";
    }

}
