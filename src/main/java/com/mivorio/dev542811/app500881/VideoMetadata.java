/*
 * An immutable set of media tags put together through a Builder. Each tag stays null unless its
 * setter was called, and the shared empty instance has every tag null. All values are kept as
 * strings, so duration and year are not parsed.
 */
package com.mivorio.dev542811.app500881;

/**
 * The tags of a media file as MediaMetadataRetriever reads them; a missing tag is null.
 */
public class VideoMetadata {

    /**
     * Created once when the class loads, and empty() returns this same object every time.
     */
    private static final VideoMetadata EMPTY = new Builder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String duration;
    public final String genre;

    /**
     * The values are copied when the object is built, so later setter calls on the same builder do
     * not change an object that was already built.
     */
    private VideoMetadata(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        duration = builder.duration;
        genre = builder.genre;
    }

    public static VideoMetadata empty() {
        return EMPTY;
    }

    public static class Builder {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String duration;
        private String genre;

        /**
         * Each setter returns the builder so calls can be chained, and calling a setter twice
         * keeps the last value.
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setArtist(String artist) {
            this.artist = artist;
            return this;
        }

        public Builder setAlbum(String album) {
            this.album = album;
            return this;
        }

        public Builder setYear(String year) {
            this.year = year;
            return this;
        }

        public Builder setDuration(String duration) {
            this.duration = duration;
            return this;
        }

        public Builder setGenre(String genre) {
            this.genre = genre;
            return this;
        }

        public VideoMetadata build() {
            return new VideoMetadata(this);
        }
    }
}
