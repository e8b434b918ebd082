// Stand-in for the app's server, which can't be had: its API worked out on in-memory users, favourites, playlists, ratings and purchases.
package com.beltetro.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Request and response bodies use the JSON names of the app's models (com.beltetro.models). The
 * catalogue (catalogue.json on the class path) holds albums, songs, news and events in those names;
 * each song list adds the asking user's purchase flag and the song's average rating.
 */
class StubApi {

    /** An empty ID3v2 tag: the few bytes served for a song's url. */
    private static final byte[] AUDIO_BYTES = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0};

    private static class User {
        String id, name, email, phone, countryPhoneCode, password, dateOfBirth;
        final Set<String> tokens = new HashSet<>();
        final Set<String> purchases = new HashSet<>();
        final Set<String> favourites = new LinkedHashSet<>();
        String paymentCode;
    }

    private static class PlaylistData {
        String id, userId, name;
        final List<String> songIds = new ArrayList<>();
    }

    private final Map<String, JsonObject> albums = new LinkedHashMap<>();
    private final Map<String, JsonObject> songs = new LinkedHashMap<>();
    private final JsonArray news;
    private final JsonArray events;

    private final Map<String, User> usersById = new HashMap<>();
    private final Map<String, User> usersByPhone = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, PlaylistData> playlists = new LinkedHashMap<>();
    /** song id -> user id -> that user's rating */
    private final Map<String, Map<String, Float>> ratings = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;
    private boolean acceptPayments;

    StubApi(JsonObject catalogue) {
        for (JsonElement album : catalogue.getAsJsonArray("albums")) {
            albums.put(string(album.getAsJsonObject(), "_id"), album.getAsJsonObject());
        }
        for (JsonElement element : catalogue.getAsJsonArray("songs")) {
            JsonObject song = element.getAsJsonObject();
            song.addProperty("album_name", string(albums.get(string(song, "album_id")), "name"));
            songs.put(string(song, "_id"), song);
        }
        news = catalogue.getAsJsonArray("news");
        events = catalogue.getAsJsonArray("events");
    }

    static JsonObject loadCatalogue() {
        InputStream in = StubApi.class.getResourceAsStream("/catalogue.json");
        if (in == null)
            throw new IllegalStateException("catalogue.json is not on the class path (stubs/server/data)");
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static JsonObject error(String message) {
        JsonObject response = new JsonObject();
        response.addProperty("success", false);
        response.addProperty("error", message);
        return response;
    }

    synchronized void setAcceptPayments(boolean acceptPayments) {
        this.acceptPayments = acceptPayments;
    }

    synchronized String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    synchronized String lastPaymentCode(String phone) {
        User user = usersByPhone.get(phone);
        return user == null ? null : user.paymentCode;
    }

    /**
     * The response to a POST on path, or null for a path the app's API does not have.
     */
    synchronized JsonObject answer(String path, JsonObject request) {
        switch (path) {
            case "verification":
                return verification(request);
            case "userregister":
                return register(request);
            case "userslogin":
                return login(request);
        }
        User user = usersById.get(string(request, "user_id"));
        boolean known = user != null && user.tokens.contains(string(request, "token"));
        switch (path) {
            case "get_audio_list":
            case "get_album_list":
            case "select_album":
            case "get_popular_audio_list":
            case "get_favourite_song_list":
            case "add_to_favourite_song_list":
            case "get_playlist":
            case "add_playlist":
            case "add_song_in_playlist":
            case "get_playlist_song":
            case "delete_playlist_song":
            case "delete_playlist":
            case "song_rating":
            case "get_news_list":
            case "get_event_list":
            case "sendOTP":
            case "pay_payment":
                return known ? answer(path, request, user) : error("Unknown user or token, please sign in again");
            default:
                return null;
        }
    }

    private JsonObject answer(String path, JsonObject request, User user) {
        JsonObject response = new JsonObject();
        response.addProperty("success", true);
        switch (path) {
            case "get_audio_list":
                response.add("audiolists", songList(songs.keySet(), user));
                return response;
            case "get_album_list": {
                JsonArray list = new JsonArray();
                for (String albumId : albums.keySet()) {
                    list.add(album(albumId, user));
                }
                response.add("albums_list", list);
                return response;
            }
            case "select_album": {
                String albumId = string(request, "album_id");
                if (!albums.containsKey(albumId))
                    return error("Album not found");
                List<String> ids = albumSongs(albumId);
                ids.sort(Comparator.comparingInt(id -> Integer.parseInt(string(songs.get(id), "track_number"))));
                response.add("audiolists", songList(ids, user));
                response.add("album", album(albumId, user));
                return response;
            }
            case "get_popular_audio_list": {
                List<String> ids = new ArrayList<>(songs.keySet());
                ids.sort(Comparator.comparingDouble(id -> -averageRating(id)));
                response.add("audiolists", songList(ids, user));
                return response;
            }
            case "get_favourite_song_list":
                response.add("audiolists", songList(user.favourites, user));
                return response;
            case "add_to_favourite_song_list": {
                String songId = string(request, "audio_id");
                if (!songs.containsKey(songId))
                    return error("Song not found");
                if (request.has("add_to_list") && request.get("add_to_list").getAsBoolean())
                    user.favourites.add(songId);
                else
                    user.favourites.remove(songId);
                response.add("song", song(songId, user));
                return response;
            }
            case "get_playlist": {
                JsonArray list = new JsonArray();
                for (PlaylistData playlist : playlists.values()) {
                    if (playlist.userId.equals(user.id)) {
                        JsonObject item = new JsonObject();
                        item.addProperty("_id", playlist.id);
                        item.addProperty("name", playlist.name);
                        list.add(item);
                    }
                }
                response.add("playlist", list);
                return response;
            }
            case "add_playlist": {
                String name = string(request, "name");
                String songId = string(request, "audio_id");
                if (name == null || name.trim().isEmpty())
                    return error("The playlist needs a name");
                if (!songs.containsKey(songId))
                    return error("Song not found");
                PlaylistData playlist = new PlaylistData();
                playlist.id = "playlist" + nextId++;
                playlist.userId = user.id;
                playlist.name = name.trim();
                playlist.songIds.add(songId);
                playlists.put(playlist.id, playlist);
                return response;
            }
            case "add_song_in_playlist":
            case "get_playlist_song":
            case "delete_playlist_song":
            case "delete_playlist":
                return playlistAnswer(path, request, user, response);
            case "song_rating": {
                String songId = string(request, "audio_id");
                if (!songs.containsKey(songId))
                    return error("Song not found");
                float rating = request.has("rating") ? request.get("rating").getAsFloat() : 0;
                if (rating <= 0 || rating > 5)
                    return error("A rating is more than 0 and at most 5");
                ratings.computeIfAbsent(songId, id -> new HashMap<>()).put(user.id, rating);
                response.addProperty("rating", averageRating(songId));
                return response;
            }
            case "get_news_list":
                response.add("news_list", news.deepCopy());
                return response;
            case "get_event_list":
                response.add("event_list", events.deepCopy());
                return response;
            case "sendOTP": {
                user.paymentCode = newCode();
                String phone = string(request, "phone") == null ? user.countryPhoneCode + user.phone : fullPhone(request);
                System.out.println("[stub sms] to " + phone + ": your Beltetro payment code is " + user.paymentCode);
                return response;
            }
            default:
                return pay(request, user, response);
        }
    }

    private JsonObject playlistAnswer(String path, JsonObject request, User user, JsonObject response) {
        PlaylistData playlist = playlists.get(string(request, "playlist_id"));
        if (playlist == null || !playlist.userId.equals(user.id))
            return error("Playlist not found");
        String songId = string(request, "audio_id");
        switch (path) {
            case "add_song_in_playlist":
                if (!songs.containsKey(songId))
                    return error("Song not found");
                if (playlist.songIds.contains(songId))
                    return error("The song is already in this playlist");
                playlist.songIds.add(songId);
                return response;
            case "get_playlist_song":
                response.add("audiolists", songList(playlist.songIds, user));
                return response;
            case "delete_playlist_song":
                if (!playlist.songIds.remove(songId))
                    return error("The song is not in this playlist");
                return response;
            default:
                playlists.remove(playlist.id);
                return response;
        }
    }

    private JsonObject pay(JsonObject request, User user, JsonObject response) {
        if (!acceptPayments)
            return error("Payment not made: the billing service did not accept it");
        String code = string(request, "otp");
        if (user.paymentCode == null || !user.paymentCode.equals(code))
            return error("Wrong payment code");
        String songId = string(request, "audio_id");
        if (!songs.containsKey(songId))
            return error("Song not found");
        String amount = string(request, "amount");
        BigDecimal price = new BigDecimal(string(songs.get(songId), "price"));
        try {
            if (amount == null || new BigDecimal(amount).compareTo(price) != 0)
                return error("The amount is not the song's price " + price.toPlainString());
        } catch (NumberFormatException e) {
            return error("The amount is not the song's price " + price.toPlainString());
        }
        user.paymentCode = null;
        user.purchases.add(songId);
        System.out.println("[stub billing] user " + user.id + " paid " + price.toPlainString() + " for " + songId);
        return response;
    }

    private JsonObject verification(JsonObject request) {
        if (isBlank(string(request, "phone")))
            return error("A phone number is needed");
        String phone = fullPhone(request);
        if (usersByPhone.containsKey(phone))
            return error("This phone number is already registered");
        String code = newCode();
        smsCodes.put(phone, code);
        System.out.println("[stub sms] to " + phone + ": your Beltetro verification code is " + code);
        JsonObject response = new JsonObject();
        response.addProperty("success", true);
        response.addProperty("otpForSMS", code);
        response.addProperty("userSms", true);
        return response;
    }

    private JsonObject register(JsonObject request) {
        if (isBlank(string(request, "phone")) || isBlank(string(request, "password")))
            return error("Phone number and password are needed");
        String phone = fullPhone(request);
        if (usersByPhone.containsKey(phone))
            return error("This phone number is already registered");
        String code = smsCodes.get(phone);
        if (code == null || !code.equals(string(request, "otp_phone")))
            return error("Wrong verification code");
        smsCodes.remove(phone);
        User user = new User();
        user.id = "user" + nextId++;
        user.name = string(request, "name");
        user.email = string(request, "email");
        user.phone = string(request, "phone").replace(" ", "");
        user.countryPhoneCode = phone.substring(0, phone.length() - user.phone.length());
        user.password = string(request, "password");
        user.dateOfBirth = string(request, "date_of_birth");
        usersById.put(user.id, user);
        usersByPhone.put(phone, user);
        return signedIn(user);
    }

    private JsonObject login(JsonObject request) {
        User user = isBlank(string(request, "phone")) ? null : usersByPhone.get(fullPhone(request));
        if (user == null || !user.password.equals(string(request, "password")))
            return error("Wrong phone number or password");
        return signedIn(user);
    }

    private JsonObject signedIn(User user) {
        String token = UUID.randomUUID().toString();
        user.tokens.add(token);
        JsonObject response = new JsonObject();
        response.addProperty("success", true);
        response.addProperty("user_id", user.id);
        response.addProperty("token", token);
        response.addProperty("phone", user.phone);
        return response;
    }

    /**
     * The song's average over every user's rating, 0 while unrated.
     */
    private float averageRating(String songId) {
        Map<String, Float> songRatings = ratings.get(songId);
        if (songRatings == null || songRatings.isEmpty())
            return 0;
        float sum = 0;
        for (float rating : songRatings.values()) {
            sum += rating;
        }
        return sum / songRatings.size();
    }

    private JsonObject song(String songId, User user) {
        JsonObject song = songs.get(songId).deepCopy();
        song.addProperty("is_purchase", user.purchases.contains(songId));
        song.addProperty("rate", averageRating(songId));
        return song;
    }

    private JsonArray songList(Iterable<String> songIds, User user) {
        JsonArray list = new JsonArray();
        for (String songId : songIds) {
            list.add(song(songId, user));
        }
        return list;
    }

    private List<String> albumSongs(String albumId) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, JsonObject> song : songs.entrySet()) {
            if (albumId.equals(string(song.getValue(), "album_id")))
                ids.add(song.getKey());
        }
        return ids;
    }

    /**
     * The album with the user's purchase flag: bought once the user owns each of its songs.
     */
    private JsonObject album(String albumId, User user) {
        JsonObject album = albums.get(albumId).deepCopy();
        List<String> ids = albumSongs(albumId);
        album.addProperty("is_purchase", !ids.isEmpty() && user.purchases.containsAll(ids));
        return album;
    }

    /**
     * Bytes for a GET: a PNG under images/ from the class path, or a few bytes for a song's url;
     * null when there is no such file.
     */
    byte[] file(String path) {
        for (JsonObject song : songs.values()) {
            if (path.equals(string(song, "url")))
                return AUDIO_BYTES.clone();
        }
        if (!path.startsWith("images/") || path.contains(".."))
            return null;
        try (InputStream in = StubApi.class.getResourceAsStream("/" + path)) {
            if (in == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String newCode() {
        return String.format("%04d", random.nextInt(10000));
    }

    /**
     * The number an SMS goes to: country_phone_code followed by phone, without spaces.
     */
    private static String fullPhone(JsonObject request) {
        String code = string(request, "country_phone_code");
        return ((code == null ? "" : code) + string(request, "phone")).replace(" ", "");
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
