/*
 * One-method callback that receives a track's VideoMetadata once reading is over.
 */
package com.mivorio.dev542811.app500881;

/**
 * Receives the tags read from a track, on the main thread. Empty tags when none could be read.
 */
public interface MetadataListener {
    void onMetadata(VideoMetadata metadata);
}
