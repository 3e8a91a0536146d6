/*
 * A plain data holder that travels between components as a Parcelable. writeToParcel and the
 * Parcel constructor must keep the same field order: uri, title, description, track type name,
 * album, artist, pubDate, duration. The source kind comes from the uri text alone, and identity is
 * uri equality, so two items with the same uri are the same track whatever their titles.
 */
package com.mivorio.dev542811.app500881;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track or episode of a Playlist. The uri is also the key of the item in the audio cache.
 * Whether it is remote, a local file or an asset follows from the uri; the track type (one of
 * the names in the sections' track_types arrays) says whether it is a live stream or a feed.
 */
public class AudioItem implements Parcelable {

    /** The kinds named by the sections' R.array.*_track_types entries (TrackType.valueOf). */
    public enum TrackType {
        EPISODE, LIVE_STREAM, FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    /** Publication date as the feed gives it (parsed with DateParser). */
    public String pubDate;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type becomes EPISODE, so trackType.name() in writeToParcel has a value for every
        // constructed item.
        this.trackType = trackType != null ? trackType : TrackType.EPISODE;
    }

    protected AudioItem(Parcel in) {
        // Java evaluates the arguments left to right, which matches the first four writes of
        // writeToParcel.
        this(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        album = in.readString();
        artist = in.readString();
        pubDate = in.readString();
        duration = in.readInt();
    }

    /** A placeholder that is the same as no real item. */
    public static AudioItem empty() {
        // Its empty uri makes isRemote, isLocalFile and isAsset all false.
        return new AudioItem("", "", "", TrackType.EPISODE);
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isLocalFile() {
        return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
    }

    /** A file in the app's assets, relative to the playlist's folder. */
    public boolean isAsset() {
        // Anything that is not http(s), an absolute path or file: counts as an asset path, e.g.
        // "music/a.mp3"; other schemes such as content: land here too.
        return uri != null && uri.length() > 0 && !isRemote() && !isLocalFile();
    }

    public boolean isLiveStream() {
        return trackType.isLiveStream();
    }

    public boolean isSameAs(AudioItem other) {
        // A null uri matches nothing here, not even itself; areSame still treats the same
        // reference, or two nulls, as the same.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(trackType.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(pubDate);
        dest.writeInt(duration);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
