package com.E.L.I.lab.dev3939.andapps079;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file, or a live stream.
 */
public class AudioItem implements Parcelable {

    /** The token in a station's track-types array. */
    public enum TrackType {
        ASSET, FILE, STREAM,
        /** A playlist file (.pls/.m3u) that the expander replaces by the streams it lists. */
        PLAYLIST;

        public boolean isLive() {
            return this == STREAM || this == PLAYLIST;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file, which the cache can download. */
    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /** Played from the network, so its url means something to others. */
    public boolean isRemote() {
        return !isAsset() && url != null && url.matches("(?i)(https?|rtsp)://.*");
    }

    /** Same track: same type and url. */
    public boolean matches(AudioItem other) {
        return other != null && other != EMPTY && this != EMPTY && type == other.type
                && (url == null ? other.url == null : url.equals(other.url));
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
