/*
 * Keeps a fixed, ordered list of tracks behind a movable current index. next() and previous() step
 * that index according to repeatMode and shuffleMode, and it stays -1 until something selects a
 * track. Only the two nested classes create instances. PlaylistBuilder turns parallel string
 * arrays into tracks, fetching RSS feeds in place, and copies its metadata over in build().
 * PlaylistLoader writes every field, the index and all tracks to JSON and rebuilds a playlist from
 * it. Both guard long work with volatile flags that another thread polls or sets, and a cancelled
 * or failed run yields no playlist.
 */
package com.mivorio.dev542811.app500881;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current index and the repeat and shuffle modes that
 * decide what next() and previous() move to. Sections build one from their resource arrays
 * (PlaylistBuilder) and their playlist managers keep it in a JSON file (PlaylistLoader).
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistOrigin { MANUAL }

    /** MANUAL: the user asked for the next track; TRACK_ENDED: the player finished one. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    private static final String TAG = "Playlist";
    /**
     * One generator is shared by every playlist; only next() uses it, for shuffle steps.
     */
    private static final Random random = new Random();

    /** The playlist key, e.g. "Podcast15338/podcast_playlist_500881_542811_15338". */
    public String id;
    public String name;
    public String title;
    public String imageUrl;
    public String description;
    public String author;
    public String link;
    public String artist;
    public boolean extended;
    public String extendedPlaylistUri;
    public String altExtendedPlaylistUri;
    public String[] trackTypes;
    public long createdDate;
    public long maxAgeMillisecs;
    public int sequenceId;
    public int versionId;
    /** Asset folder that asset item uris are relative to ("" or null: the assets root). */
    public String folder;
    public PlaylistOrigin origin = PlaylistOrigin.MANUAL;
    /** Written by the screens from AudioService, read to draw the rows. */
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Full class name of the detail screen that plays this playlist. */
    public String ownerClassName;
    /** A part of that class name: the section's name, taken from the id. Never null or "". */
    public String ownerName;

    private final List<AudioItem> items;
    /**
     * -1 means no current track. The value is only ever -1 or a valid index of items, because
     * setCurrentIndex, next() and previous() all keep it in that range.
     */
    private volatile int currentIndex = -1;

    /**
     * Holds the given list itself, without copying it. The builder and the loader each pass a list
     * that nothing else keeps, so the tracks never change afterwards.
     */
    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * Debug logging follows the Android log level set for the "Playlist" tag, so it can be
     * switched on per device.
     */
    public static boolean isDebugEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /** True when some track of the resource arrays is a feed that has to be fetched first. */
    public static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesArrayRes);
        String[] files = resources.getStringArray(trackFilesArrayRes);
        // Checks only the indexes present in both arrays. A type name that is not a TrackType
        // constant makes parseType throw IllegalArgumentException.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (parseType(types[i]) == AudioItem.TrackType.FEED)
                return true;
        }
        return false;
    }

    /**
     * A null or blank type means EPISODE. Other names are trimmed and upper-cased before the enum
     * lookup, so " feed" gives FEED, and a name with no matching constant throws
     * IllegalArgumentException.
     */
    static AudioItem.TrackType parseType(String name) {
        return name == null || name.trim().length() == 0 ? AudioItem.TrackType.EPISODE
                : AudioItem.TrackType.valueOf(name.trim().toUpperCase());
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for a bad index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** -1 clears the current track; other bad indexes are ignored. */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index))
            currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // A cleared index (-1) never matches, so passing -1 gives false even when nothing is
        // current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Index of this very item object, -1 if absent. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        // A null uri finds nothing and skips the scan; with duplicate uris the first index wins.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /**
     * Moves to the track to play after the current one. A track that ended is played again under
     * ONE_TRACK; past the last track, ALL_TRACKS starts over and OFF stops.
     * @return false when there is no next track (the current index is then left as it was)
     */
    public synchronized boolean next(AdvanceReason reason) {
        int count = items.size();
        if (count == 0)
            return false;
        // Repeating one track applies only to TRACK_ENDED, so a MANUAL next under ONE_TRACK still
        // moves on. In this case the method returns true with the index unchanged.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        int index;
        // Shuffle adds a random step of 1 to count-1 and wraps, so it never lands on the current
        // track. For example, with count 5 and current 2, the steps 1 to 4 give 3, 4, 0 or 1. It
        // always finds a track, whatever the repeat mode; a single track goes to the sequential
        // branch instead.
        if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
            index = (currentIndex + 1 + random.nextInt(count - 1)) % count;
        } else {
            // Sequential play from -1 starts at 0. With count 5 and current 4 the index becomes 5:
            // OFF and ONE_TRACK then return false, and ALL_TRACKS wraps to 0.
            index = currentIndex + 1;
            if (index >= count) {
                if (repeatMode != RepeatMode.ALL_TRACKS)
                    return false;
                index = 0;
            }
        }
        currentIndex = index;
        return true;
    }

    /** Moves to the track before the current one; before the first, ALL_TRACKS wraps to the last. */
    public synchronized boolean previous() {
        int count = items.size();
        int index = currentIndex - 1;
        // From index 0, or from -1 when nothing is current, the step goes below 0. Only ALL_TRACKS
        // on a non-empty list wraps to count-1. Shuffle plays no part here: previous always steps
        // back in list order.
        if (index < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || count == 0)
                return false;
            index = count - 1;
        }
        currentIndex = index;
        return true;
    }

    /** The same playlist: same id (a newer copy counts). */
    public boolean isSameAs(Playlist other) {
        // Two playlists that both lack an id never count as the same, and a null other never does
        // either.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean isIdentical(Playlist other) {
        boolean identical = other == this;
        // other == this counts at once. Otherwise the ids and sizes must match, and each pair of
        // tracks at the same position must pass AudioItem.isSameAs; the loop stops at the first
        // pair that fails.
        if (!identical && isSameAs(other) && other.size() == size()) {
            identical = true;
            for (int i = 0; identical && i < items.size(); i++)
                identical = items.get(i).isSameAs(other.items.get(i));
        }
        // The message is built, and the other id read, only when debug logging is on.
        if (isDebugEnabled())
            Log.d(TAG, id + (identical ? " is identical to " : " differs from ") + (other != null ? other.id : null));
        return identical;
    }

    /**
     * Uses the id when it is not empty, else the class name, and keeps the text before the first
     * slash, so "Podcast15338/podcast_playlist_500881_542811_15338" gives "Podcast15338". A string
     * with no slash, or one that starts with a slash, is kept whole.
     */
    private static String ownerNameOf(String id, String className) {
        String source = id != null && id.length() > 0 ? id : className;
        if (source == null || source.length() == 0)
            return "/"; // no class name contains it
        int slash = source.indexOf('/');
        return slash > 0 ? source.substring(0, slash) : source;
    }

    /**
     * Builds a playlist from a section's four parallel resource arrays (files, titles,
     * descriptions, track types). Tracks of type FEED are RSS feeds: they are fetched and their
     * episodes added in their place ("expansion"), so addTracks(String[]...) runs off the main
     * thread when the arrays hold feeds (see isExpandable).
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String title;
        public String imageUrl;
        public String description;
        public String author;
        public String link;
        public String artist;
        public boolean extended;
        public String extendedPlaylistUri;
        public String altExtendedPlaylistUri;
        public String[] trackTypes;
        /**
         * Taken when the builder is made, not when build() runs. PlaylistLoader saves it as
         * createdDate, separate from the file's own save timestamp.
         */
        public long createdDate = System.currentTimeMillis();
        public long maxAgeMillisecs;
        public int sequenceId;
        public int versionId;
        public PlaylistOrigin origin = PlaylistOrigin.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityClassName;

        /**
         * Grows across addTracks calls. build() copies it, so a later addTracks does not change a
         * playlist that was already built.
         */
        private final ArrayList<AudioItem> items = new ArrayList<>();
        /**
         * started and running feed isPending and isRunning. cancelled is read between tracks and
         * between feed events. failed is set by any feed that could not be read, and it makes
         * build() return null.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /** A builder for a screen's playlist; the screen sets id and the rest. */
        public PlaylistBuilder(Context context) {
            // The context is not used; both constructors leave the remaining fields for the caller
            // to set.
            this(null, null);
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // started stays true after the call. running drops back in finally, even when a type
            // name throws.
            started = true;
            running = true;
            try {
                // Only the first batch's type names are kept for the playlist.
                if (trackTypes == null)
                    trackTypes = types;
                // files decides how many tracks there are. A missing title or description becomes
                // "" and a missing type becomes EPISODE. After a cancel, the tracks added so far
                // stay.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = parseType(i < types.length ? types[i] : null);
                    if (type == AudioItem.TrackType.FEED) {
                        // Blocks on the network until the feed is read or fails. Its episodes go
                        // in at this position, ahead of later tracks.
                        addFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                                i < descriptions.length ? descriptions[i] : "", type));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /** Adds the episodes (items with an enclosure) of the RSS feed at url. */
        private void addFeed(String url) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Allows up to 15 s to connect and 30 s between reads, so one feed can hold the
                // thread for a long time.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding leaves the parser to detect it from the document itself.
                parser.setInput(in, null);
                String album = null;
                AudioItem item = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        // A new item takes the album found so far, which is the first title seen
                        // before any item.
                        if ("item".equals(tag)) {
                            item = new AudioItem(null, "", "", AudioItem.TrackType.EPISODE);
                            item.album = album;
                        } else if ("enclosure".equals(tag) && item != null) {
                            // The enclosure url becomes the track's uri; if an item holds several
                            // enclosures, the last one wins.
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(tag) && item == null && album == null) {
                            album = parser.nextText();
                        } else if (item != null && ("title".equals(tag) || "description".equals(tag)
                                || "pubDate".equals(tag) || "author".equals(tag) || "duration".equals(tag))) {
                            // The text of these elements is trimmed. pubDate is kept as text,
                            // author goes to artist, and duration is turned into seconds.
                            String text = parser.nextText().trim();
                            if ("title".equals(tag)) item.title = text;
                            else if ("description".equals(tag)) item.description = text;
                            else if ("pubDate".equals(tag)) item.pubDate = text;
                            else if ("author".equals(tag)) item.artist = text;
                            else item.duration = parseSeconds(text);
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        // An item without an enclosure url is dropped here, and so is a closing
                        // item tag with no open item.
                        if (item != null && item.uri != null)
                            items.add(item);
                        item = null;
                    }
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                // Any failure of the feed, a malformed URL included, marks the whole builder
                // failed. Tracks added so far stay in items, but build() then returns null.
                Log.w(TAG, "unable to expand feed " + url, e);
                failed = true;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }

        /** "3600", "59:59" or "1:00:00" in seconds; 0 when unreadable. */
        private static int parseSeconds(String text) {
            // Each part multiplies the total so far by 60 before adding: "1:02:03" gives
            // (1*60+2)*60+3 = 3723 and "59:59" gives 3599. Empty text, or a part that is not a
            // number, gives 0.
            int seconds = 0;
            try {
                for (String part : text.split(":"))
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        /** The playlist, or null when a feed could not be expanded. */
        public Playlist build() {
            if (failed)
                return null;
            // The track list is copied. The current index starts at -1 and folder is left null.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.author = author;
            playlist.link = link;
            playlist.artist = artist;
            playlist.extended = extended;
            playlist.extendedPlaylistUri = extendedPlaylistUri;
            playlist.altExtendedPlaylistUri = altExtendedPlaylistUri;
            playlist.trackTypes = trackTypes;
            playlist.createdDate = createdDate;
            playlist.maxAgeMillisecs = maxAgeMillisecs;
            playlist.sequenceId = sequenceId;
            playlist.versionId = versionId;
            playlist.origin = origin;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = detailActivityClassName;
            // Derived from the same id and class name the playlist gets, so it matches what
            // PlaylistLoader recomputes after a reload.
            playlist.ownerName = ownerNameOf(id, detailActivityClassName);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // Pending means addTracks has not begun and no cancel came first.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist (with its tracks, current index and modes) to an app-private JSON file,
     * or loads one back. creationTimeMillisecs is the time the file was saved.
     */
    public static class PlaylistLoader {
        public enum CancellationState { NOT_CANCELLED, CANCELLED }

        /** Set to CANCELLED from the main thread to stop a load. */
        public volatile CancellationState cancellationState = CancellationState.NOT_CANCELLED;
        /**
         * load reads it from the file's "timestamp"; save sets it to the time of writing.
         */
        public long creationTimeMillisecs;

        /**
         * Set by the one-argument constructor for save, or by a load that completes; save needs it
         * non-null.
         */
        private Playlist playlist;
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return cancellationState == CancellationState.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isPending() {
            return !started && !isCancelled();
        }

        public boolean isRunning() {
            return running;
        }

        /** The loaded playlist (null before a successful load). */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** @throws java.io.FileNotFoundException when there is no such file */
        public void load(Context context, String filename) throws IOException {
            started = true;
            running = true;
            // A missing file throws FileNotFoundException straight out and leaves failed false, so
            // callers can tell a missing file from a broken one.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads the whole file into memory. A cancel stops the reading between 8 KB
                // chunks, and the method then returns before parsing.
                for (int n = in.read(buffer); n > 0 && !isCancelled(); n = in.read(buffer))
                    bytes.write(buffer, 0, n);
                if (isCancelled())
                    return;
                // save writes UTF-8, so the bytes are decoded the same way.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // timestamp, items, origin, repeatMode and shuffleMode are required, and a missing
                // one throws JSONException. The other keys fall back to null, false, 0 or -1.
                creationTimeMillisecs = json.getLong("timestamp");
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    // Absent or JSON-null strings read back as null through text(); a missing
                    // duration reads as 0.
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"), text(o, "description"),
                            parseType(text(o, "type")));
                    item.album = text(o, "album");
                    item.artist = text(o, "artist");
                    item.pubDate = text(o, "pubDate");
                    item.duration = o.optInt("duration");
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                p.id = text(json, "id");
                p.name = text(json, "name");
                p.title = text(json, "title");
                p.imageUrl = text(json, "imageUrl");
                p.description = text(json, "description");
                p.author = text(json, "author");
                p.link = text(json, "link");
                p.artist = text(json, "artist");
                p.extended = json.optBoolean("extended");
                p.extendedPlaylistUri = text(json, "extendedPlaylistUri");
                p.altExtendedPlaylistUri = text(json, "altExtendedPlaylistUri");
                JSONArray types = json.optJSONArray("trackTypes");
                if (types != null) {
                    p.trackTypes = new String[types.length()];
                    for (int i = 0; i < types.length(); i++)
                        p.trackTypes[i] = types.getString(i);
                }
                p.createdDate = json.optLong("createdDate");
                p.maxAgeMillisecs = json.optLong("maxAgeMillisecs");
                p.sequenceId = json.optInt("sequenceId");
                p.versionId = json.optInt("versionId");
                p.folder = text(json, "folder");
                // A stored name with no matching constant throws IllegalArgumentException, which
                // is reported the same way as bad JSON.
                p.origin = PlaylistOrigin.valueOf(json.getString("origin"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.ownerClassName = text(json, "ownerClassName");
                // Not stored in the file; it is recomputed from the id and class name, as build()
                // does.
                p.ownerName = ownerNameOf(p.id, p.ownerClassName);
                // A saved index outside the loaded tracks is ignored, which leaves -1.
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                // A cancel at any point before here discards the parsed playlist and leaves failed
                // false.
                if (!isCancelled())
                    playlist = p;
            } catch (JSONException | IllegalArgumentException e) {
                // Parse errors set failed and are rethrown as IOException with the cause attached.
                failed = true;
                throw new IOException("unreadable playlist file " + filename, e);
            } finally {
                running = false;
            }
        }

        public void save(Context context, String filename) throws IOException {
            started = true;
            running = true;
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                Playlist p = playlist;
                JSONObject json = new JSONObject();
                // This is the save time, not createdDate; load reads it back into
                // creationTimeMillisecs.
                creationTimeMillisecs = System.currentTimeMillis();
                json.put("timestamp", creationTimeMillisecs);
                // With org.json, putting a null value removes the key, so null fields are left out
                // of the file and read back as null.
                json.put("id", p.id).put("name", p.name).put("title", p.title).put("imageUrl", p.imageUrl);
                json.put("description", p.description).put("author", p.author).put("link", p.link);
                json.put("artist", p.artist).put("extended", p.extended);
                json.put("extendedPlaylistUri", p.extendedPlaylistUri).put("altExtendedPlaylistUri", p.altExtendedPlaylistUri);
                // Written only when set, so a playlist loaded from such a file keeps trackTypes
                // null.
                if (p.trackTypes != null)
                    json.put("trackTypes", new JSONArray(java.util.Arrays.asList(p.trackTypes)));
                json.put("createdDate", p.createdDate).put("maxAgeMillisecs", p.maxAgeMillisecs);
                json.put("sequenceId", p.sequenceId).put("versionId", p.versionId).put("folder", p.folder);
                json.put("origin", p.origin.name()).put("repeatMode", p.repeatMode.name());
                json.put("shuffleMode", p.shuffleMode.name()).put("ownerClassName", p.ownerClassName);
                json.put("currentIndex", p.getCurrentIndex());
                JSONArray array = new JSONArray();
                // Reads the private track list directly. Every track needs a trackType, because
                // its name() is written.
                for (AudioItem item : p.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.trackType.name())
                            .put("album", item.album).put("artist", item.artist).put("pubDate", item.pubDate)
                            .put("duration", item.duration));
                }
                json.put("items", array);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                failed = true;
                throw new IOException("unable to write playlist file " + filename, e);
            } finally {
                running = false;
            }
        }

        private static String text(JSONObject json, String key) {
            // isNull is true both for a missing key and for a JSON null, so both give null; other
            // values come back as text.
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
