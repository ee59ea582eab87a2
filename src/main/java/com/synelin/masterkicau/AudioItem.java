/*
 * Describes one playlist track and carries it between components as a Parcelable. Type classifies
 * the uri as an asset name, a downloadable remote file or a live stream, and the is* helpers
 * answer from it. matches and sameTrack compare tracks by uri and title. The Parcelable methods
 * write and read all seven fields in one fixed order.
 */
package com.synelin.masterkicau;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. uri is the asset file name (relative to the playlist folder) or the URL
 * of a remote file or live stream; it is also the key of the track in the download cache.
 */
public class AudioItem implements Parcelable {

    /** The track types of the playlists' track-type arrays: "asset", "file" and "stream". */
    public enum Type {
        /** A file in the app's assets. */
        ASSET,
        /** A remote (http) audio file, which may be downloaded. */
        FILE,
        /** A live (Shoutcast) stream. */
        STREAM;

        public boolean isLive() {
            return this == STREAM;
        }

        /** Throws IllegalArgumentException for a string that names no type. */
        public static Type fromString(final String type) {
            // Locale.US keeps the upper-casing independent of the device language: "stream"
            // becomes "STREAM" and gives STREAM. A null argument throws NullPointerException.
            return valueOf(type.toUpperCase(Locale.US));
        }
    }

    /**
     * Its empty uri makes matches false for it, whatever it is compared with.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    /**
     * artist, album and year are not constructor arguments and stay null until they are set.
     */
    public String title, description, artist, album, year, uri;
    public Type type;

    public AudioItem(final String title, final String description, final String uri, final Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** The placeholder that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file, not a live stream: it can be downloaded. */
    public boolean isDownloadable() {
        return type == Type.FILE;
    }

    /** A remote file or stream, whose uri is a web link. */
    public boolean isRemote() {
        return type == Type.FILE || type == Type.STREAM;
    }

    /** Same uri and title. Null and empty items match nothing. */
    public boolean matches(final AudioItem other) {
        // This item's uri must be non-empty. Titles are compared null-safely, so two items with
        // uri "a.mp3" and null titles match.
        return other != null && !TextUtils.isEmpty(uri) && uri.equals(other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean sameTrack(final AudioItem a, final AudioItem b) {
        // False when a is null; b may be null.
        return a != null && a.matches(b);
    }

    /*
     * Parcelable
     */

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        // Writes the constant's name, or null. createFromParcel must read the strings in this same
        // order.
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override public AudioItem createFromParcel(final Parcel in) {
            final String title = in.readString();
            final String description = in.readString();
            final String artist = in.readString();
            final String album = in.readString();
            final String year = in.readString();
            final String uri = in.readString();
            final String type = in.readString();
            // The type is restored with valueOf, because name() is already upper case; a null type
            // stays null.
            final AudioItem item = new AudioItem(title, description, uri, type != null ? Type.valueOf(type) : null);
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
