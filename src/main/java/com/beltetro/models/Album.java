/*
 * Carries one album's data, filled by Gson from the server's JSON keys named in the SerializedName
 * annotations or rebuilt from a Parcel, and exposes it through getters only.
 */
package com.beltetro.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One album of the album list; passed to AlbumDetailFragment as a Parcelable argument.
 */
public class Album implements Parcelable {

    @SerializedName("_id")
    private String id;

    @SerializedName("name")
    private String name;

    /**
     * Kept as the raw string in the server's date format (AndyUtils.getDateFormatWeb()).
     */
    @SerializedName("release_date")
    private String releaseDate;

    /**
     * Path relative to the server's host.
     */
    @SerializedName("album_image")
    private String albumImage;

    /**
     * Read from is_purchase; Gson leaves it false when the key is absent.
     */
    @SerializedName("is_purchase")
    private boolean purchase;

    public Album() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them; a new field has to be added at the
     * same position in both.
     */
    protected Album(Parcel in) {
        id = in.readString();
        name = in.readString();
        releaseDate = in.readString();
        albumImage = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false.
        purchase = in.readByte() != 0;
    }

    /**
     * Parcelable needs this static CREATOR to rebuild albums and arrays of them.
     */
    public static final Creator<Album> CREATOR = new Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public String getAlbumImage() {
        return albumImage;
    }

    public boolean isPurchase() {
        return purchase;
    }

    @Override
    public int describeContents() {
        // 0: the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(releaseDate);
        dest.writeString(albumImage);
        dest.writeByte((byte) (purchase ? 1 : 0));
    }
}
