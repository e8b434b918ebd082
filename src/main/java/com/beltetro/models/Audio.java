/*
 * Holds one song's data, filled by Gson under the JSON keys in the SerializedName annotations or
 * rebuilt from a Parcel. Every field has a getter and a setter so code can build or change songs
 * locally. The Parcel form covers all twenty fields, written by writeToParcel and read back by the
 * protected constructor in the same order, with each boolean sent as one byte.
 */
package com.beltetro.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One song. Comes from the server, from the local database (downloads) and from the lists kept
 * as JSON in PreferenceHelper, so the local-only fields (file path, playing state, download id)
 * are serialized too.
 */
public class Audio implements Parcelable {

    /**
     * Compared ignoring case against the saved now-playing track to find the playing row, and sent
     * as the audio id when a song is taken out of a playlist.
     */
    @SerializedName("_id")
    private String id;

    /**
     * A separate integer id, independent of the string id above.
     */
    @SerializedName("unique_id")
    private int uniqueId;

    @SerializedName("name")
    private String name;

    @SerializedName("album_id")
    private String albumId;

    @SerializedName("album_name")
    private String albumName;

    @SerializedName("artist_name")
    private String artistName;

    @SerializedName("type")
    private int type;

    @SerializedName("lyrics")
    private String lyrics;

    /**
     * Kept as the raw string from the server.
     */
    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("updated_at")
    private String updatedAt;

    /**
     * Content uri of the downloaded file; empty for songs that are only on the server.
     */
    @SerializedName("file_path")
    private String filePath;

    @SerializedName("track_number")
    private String trackNumber;

    /**
     * Path relative to the server's host.
     */
    @SerializedName("image")
    private String image;

    /**
     * Kept as text, not as a number.
     */
    @SerializedName("price")
    private String price;

    /**
     * Path relative to the server's host.
     */
    @SerializedName("url")
    private String url;

    @SerializedName("is_purchase")
    private boolean purchase;

    /**
     * Named like its getter; the setter is setDefault.
     */
    @SerializedName("is_default")
    private boolean isDefault;

    /**
     * Written and read with writeFloat and readFloat, keeping fractions.
     */
    @SerializedName("rate")
    private float rate;

    /**
     * Set on the current row from the player service's state; because it is serialized under
     * is_playing, a stored copy keeps the value it had when stored.
     */
    @SerializedName("is_playing")
    private boolean playing;

    /**
     * Id given by DownloadManager while the song is downloading.
     */
    @SerializedName("download_id")
    private long downloadId;

    /**
     * Needed for songs built in code; Gson can also use it when parsing.
     */
    public Audio() {
    }

    /**
     * Reads the twenty fields in the order writeToParcel writes them; reordering either side
     * shifts every later value into the wrong field.
     */
    protected Audio(Parcel in) {
        id = in.readString();
        uniqueId = in.readInt();
        name = in.readString();
        albumId = in.readString();
        albumName = in.readString();
        artistName = in.readString();
        type = in.readInt();
        lyrics = in.readString();
        createdAt = in.readString();
        updatedAt = in.readString();
        filePath = in.readString();
        trackNumber = in.readString();
        image = in.readString();
        price = in.readString();
        url = in.readString();
        // Each boolean comes back true for any non-zero byte.
        purchase = in.readByte() != 0;
        isDefault = in.readByte() != 0;
        rate = in.readFloat();
        playing = in.readByte() != 0;
        downloadId = in.readLong();
    }

    /**
     * Parcelable needs this static CREATOR to rebuild songs and arrays of them.
     */
    public static final Creator<Audio> CREATOR = new Creator<Audio>() {
        @Override
        public Audio createFromParcel(Parcel in) {
            return new Audio(in);
        }

        @Override
        public Audio[] newArray(int size) {
            return new Audio[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLyrics() {
        return lyrics;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(String trackNumber) {
        this.trackNumber = trackNumber;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isPurchase() {
        return purchase;
    }

    public void setPurchase(boolean purchase) {
        this.purchase = purchase;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Only the flag changes; pausing or resuming goes through the player service.
     */
    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    @Override
    public int describeContents() {
        // 0: no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings may be null; writeString and readString carry null through.
        dest.writeString(id);
        dest.writeInt(uniqueId);
        dest.writeString(name);
        dest.writeString(albumId);
        dest.writeString(albumName);
        dest.writeString(artistName);
        dest.writeInt(type);
        dest.writeString(lyrics);
        dest.writeString(createdAt);
        dest.writeString(updatedAt);
        dest.writeString(filePath);
        dest.writeString(trackNumber);
        dest.writeString(image);
        dest.writeString(price);
        dest.writeString(url);
        // Booleans go as 1 or 0 bytes, matching the reads in the constructor.
        dest.writeByte((byte) (purchase ? 1 : 0));
        dest.writeByte((byte) (isDefault ? 1 : 0));
        dest.writeFloat(rate);
        dest.writeByte((byte) (playing ? 1 : 0));
        // downloadId goes last as a long, the last value the constructor reads.
        dest.writeLong(downloadId);
    }
}
