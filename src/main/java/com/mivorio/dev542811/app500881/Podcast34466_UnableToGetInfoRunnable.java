/*
 * Runnable for failed track-info loads: closes dialog 3 and shows a long toast, leaving the
 * podcast's pending-fetch fields as they are.
 */
package com.mivorio.dev542811.app500881;

import android.widget.Toast;

final class Podcast34466_UnableToGetInfoRunnable
    implements Runnable
{
    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Podcast34466 podcast;

    Podcast34466_UnableToGetInfoRunnable(Podcast34466 podcast)
    {
        this.podcast = podcast;
    }
}
