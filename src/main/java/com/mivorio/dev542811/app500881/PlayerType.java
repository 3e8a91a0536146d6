/*
 * Only the constant names matter outside: renaming either one changes the stored preference value
 * it must match.
 */
package com.mivorio.dev542811.app500881;

/**
 * How an episode screen plays a remote episode that is not downloaded: STREAM plays it from its
 * URL, DOWNLOAD downloads it into the audio cache first and plays it when done. The names are
 * the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
