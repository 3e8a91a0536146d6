package com.mivorio.dev542811.app500881;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user no track info was available.
 */
final class UnableToGetInfoRunnable implements Runnable
{
	final Podcast34502 podcast;
	
	UnableToGetInfoRunnable(Podcast34502 podcast)
	{
		this.podcast = podcast;
	}
	
	@Override
	public void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
