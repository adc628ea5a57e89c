/*
 * Immutable description of one playlist track: its uri, display texts and a Type that decides
 * where AudioService reads it from. Instances come from the Builder or from a Parcel. isSameItem
 * compares tracks by uri alone, ignoring scheme, query, fragment and letter case, which
 * AudioService uses to tell whether its player already holds a track; equals instead compares all
 * seven fields.
 */
package com.lannotra.suara.anjing.mp3.offline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. A bundled asset's uri is its file name in the playlist's asset folder;
 * the other types hold a URL.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET, REMOTE_FILE, LIVE_STREAM;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    public static final class Builder {
        String uri;
        String title;
        String description;
        String artist;
        String album;
        String year;
        /**
         * An item built without a type counts as a bundled asset.
         */
        Type type = Type.ASSET;

        public AudioItem build() {
            return new AudioItem(uri, title, description, artist, album, year, type);
        }
    }

    /**
     * Shared by every caller of empty(); every field but type is null.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, Type.ASSET);

    final String uri;
    final String title;
    final String description;
    final String artist;
    final String album;
    final String year;
    final Type type;

    AudioItem(String uri, String title, String description, String artist, String album, String year, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only remote files can be saved to the cache; live streams never end.
     */
    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE;
    }

    /**
     * A URL that means something to whoever receives a share.
     */
    public boolean hasShareableUri() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * The uri without its scheme, query and fragment: "https://a.b/c.mp3?x=1" gives "a.b/c.mp3".
     */
    public static String stripUri(String uri) {
        // The uri must not be null; isSameItem checks before calling. The fragment is searched
        // only when there is no '?', so "a.b/c#d" gives "a.b/c".
        String stripped = uri;
        int scheme = stripped.indexOf("://");
        if (scheme >= 0) stripped = stripped.substring(scheme + 3);
        int end = stripped.indexOf('?');
        if (end < 0) end = stripped.indexOf('#');
        return end >= 0 ? stripped.substring(0, end) : stripped;
    }

    /**
     * True when both items point at the same file, whatever their titles.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && stripUri(a.uri).toLowerCase(Locale.US).equals(stripUri(b.uri).toLowerCase(Locale.US));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem that = (AudioItem) o;
        return ObjectUtils.equal(uri, that.uri) && ObjectUtils.equal(title, that.title)
                && ObjectUtils.equal(description, that.description) && ObjectUtils.equal(artist, that.artist)
                && ObjectUtils.equal(album, that.album) && ObjectUtils.equal(year, that.year) && type == that.type;
    }

    @Override
    public int hashCode() {
        // Hashing the uri alone agrees with equals, since equal items share their uri.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in CREATOR: six strings, then the type's
        // name.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Type.valueOf needs exactly the name writeToParcel wrote.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
