/*
 * Holds the stream statistics parsed from a 7.html body and keeps one shared empty instance for
 * when nothing is known. parse strips the markup, splits the body on commas, and fills the six
 * counters and the title, returning null for any malformed page.
 */
package com.mivorio.dev542811.app500881;

/**
 * What a SHOUTCAST server's 7.html status page tells about a live stream. The page body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle";
 * the song title may itself hold commas.
 */
public class TrackMetadata {

    /**
     * Built with every counter at 0 and an empty title.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The same instance every time: callers compare by reference. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** Never null. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a 7.html page, or returns null when it is not one.
     */
    static TrackMetadata parse(String html) {
        // (?s) lets a tag span line breaks, so the markup around the body is removed completely.
        String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the title: "5,1,9,100,4,128,A, B" gives the title "A,
        // B".
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            // Fewer than six commas means the body is not a status line.
            return null;
        }
        TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // A single non-numeric counter rejects the whole page, so no half-filled object is
            // ever returned.
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
