/*
 * Runnable that closes dialog 3 and shows a long failure toast; unlike the other track-info paths
 * it leaves trackInfoTask and pendingAudioItem untouched.
 */
package com.mivorio.dev542811.app500881;

import android.widget.Toast;

final class Podcast15338_UnableToGetInfoRunnable implements Runnable {
    final Podcast15338 podcast;

    Podcast15338_UnableToGetInfoRunnable(Podcast15338 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // The toast replaces the removed dialog 3.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
