/*
 * Callbacks for audio focus changes: lost, with a ducking flag, and gained.
 */
package com.mivorio.dev542811.app500881;

public interface AudioFocusListener {
    void onFocusLost(boolean ducking);
    void onFocusGained();
}
