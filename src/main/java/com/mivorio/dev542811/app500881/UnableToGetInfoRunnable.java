package com.mivorio.dev542811.app500881;

import android.widget.Toast;

/**
 * Closes the waiting dialog and tells the user no track info was available.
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
		podcast.removeDialog(Podcast34502.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
