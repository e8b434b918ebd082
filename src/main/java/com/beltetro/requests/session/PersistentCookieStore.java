/*
 * Every cookie change goes to two places: the java.net memory store, and a map of StoredCookie
 * copies that is saved as one JSON list under one preferences key. The constructor reads that list
 * back, skips expired entries, adds the rest to the memory store and rewrites the list. Every
 * public method is synchronized, so the memory store, the map and the saved JSON change together.
 */
package com.beltetro.requests.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A CookieStore that keeps its cookies in SharedPreferences, so the server session survives a
 * restart. Lookups go to an in-memory store that is filled from the preferences on creation.
 */
public class PersistentCookieStore implements CookieStore {
    /**
     * The preferences file name and the single key that holds the JSON list.
     */
    private static final String PREF_NAME = "beltetro_cookies";
    private static final String COOKIES = "cookies";

    /**
     * Taken from a fresh CookieManager so that the default in-memory store does the URI matching
     * for get, getCookies and getURIs.
     */
    private final CookieStore store = new CookieManager().getCookieStore();
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();
    // Stored cookies keyed like HttpCookie.equals: name (case-insensitive), domain and path.
    private final Map<String, StoredCookie> storedCookies = new LinkedHashMap<>();

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // null when nothing has been saved yet, and then there is nothing to load or rewrite.
        String json = prefs.getString(COOKIES, null);
        if (json != null) {
            List<StoredCookie> list = gson.fromJson(json, new TypeToken<List<StoredCookie>>() {
            }.getType());
            long now = System.currentTimeMillis();
            for (StoredCookie storedCookie : list) {
                // Cookies that ran out while the app was closed are dropped.
                if (storedCookie.expiresAt >= 0 && storedCookie.expiresAt <= now) {
                    continue;
                }
                // Turns expiresAt back into the seconds left at this moment: expiresAt 90 000 ms
                // after now gives a max-age of 90.
                HttpCookie cookie = storedCookie.toHttpCookie(now);
                storedCookies.put(key(cookie), storedCookie);
                // A missing uri string goes back in as a null URI, which CookieStore.add accepts
                // for cookies not tied to a URI.
                store.add(storedCookie.uri == null ? null : URI.create(storedCookie.uri), cookie);
            }
            // Rewrites the list so the expired entries skipped above are removed from the
            // preferences as well.
            save();
        }
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        // A max-age of 0 deletes the cookie, as the in-memory store does.
        if (cookie.getMaxAge() == 0) {
            storedCookies.remove(key(cookie));
        } else {
            // Replaces any earlier cookie with the same name, domain and path, and records its
            // expiry as a time measured from now.
            storedCookies.put(key(cookie), new StoredCookie(uri, cookie));
        }
        // The whole list is rewritten on each add; apply writes it asynchronously, so the caller
        // does not wait for the disk.
        save();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public synchronized List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        boolean removed = store.remove(uri, cookie);
        // The preferences are written only when the map held the cookie. The result returned is
        // the memory store's.
        if (storedCookies.remove(key(cookie)) != null) {
            save();
        }
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean removed = store.removeAll();
        // Cleared and saved even when the memory store was already empty, so the preferences end
        // up holding an empty list.
        storedCookies.clear();
        save();
        return removed;
    }

    private static String key(HttpCookie cookie) {
        // Cookie SESSION with a null domain and path / gives session|null|/; a null domain or path
        // becomes the text null.
        return cookie.getName().toLowerCase(Locale.ENGLISH) + "|" + cookie.getDomain() + "|" + cookie.getPath();
    }

    private void save() {
        // The values are copied into an ArrayList so Gson writes a plain JSON array, the shape the
        // constructor reads back with TypeToken<List<StoredCookie>>.
        prefs.edit().putString(COOKIES, gson.toJson(new ArrayList<>(storedCookies.values()))).apply();
    }

    /**
     * The fields of an HttpCookie, with its expiry as a time (-1 for a session cookie) rather
     * than an age, so the age left can be worked out when it is read back.
     */
    private static class StoredCookie {
        /**
         * Kept as text so Gson can write it; null when the cookie was added without a URI.
         */
        private String uri;
        private String name;
        private String value;
        private String domain;
        private String path;
        private String comment;
        private String commentUrl;
        private String portList;
        private boolean secure;
        private boolean httpOnly;
        private boolean discard;
        private int version;
        private long expiresAt;

        // For Gson.
        StoredCookie() {
        }

        StoredCookie(URI uri, HttpCookie cookie) {
            this.uri = uri == null ? null : uri.toString();
            name = cookie.getName();
            value = cookie.getValue();
            domain = cookie.getDomain();
            path = cookie.getPath();
            comment = cookie.getComment();
            commentUrl = cookie.getCommentURL();
            portList = cookie.getPortlist();
            secure = cookie.getSecure();
            httpOnly = cookie.isHttpOnly();
            discard = cookie.getDiscard();
            version = cookie.getVersion();
            // A negative max-age marks a session cookie and is stored as -1. Otherwise a max-age
            // of 3600 read at time T ms is stored as T + 3 600 000.
            expiresAt = cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000;
        }

        HttpCookie toHttpCookie(long now) {
            HttpCookie cookie = new HttpCookie(name, value);
            cookie.setDomain(domain);
            cookie.setPath(path);
            cookie.setComment(comment);
            cookie.setCommentURL(commentUrl);
            cookie.setPortlist(portList);
            cookie.setSecure(secure);
            cookie.setHttpOnly(httpOnly);
            cookie.setDiscard(discard);
            cookie.setVersion(version);
            // Integer division rounds down, so 2 500 ms left gives a max-age of 2 seconds.
            cookie.setMaxAge(expiresAt < 0 ? -1 : (expiresAt - now) / 1000);
            return cookie;
        }
    }
}
