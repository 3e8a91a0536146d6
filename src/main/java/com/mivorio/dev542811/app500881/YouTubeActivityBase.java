/*
 * Lists the videos of one YouTube feed. onCreate inserts a feed row and uses its id as the channel
 * id, the CursorLoader shows the items stored under that id, and loadFeed starts YouTubeService to
 * fill them in. A receiver registered in onResume hears the service's STARTING and PROCESSED
 * broadcasts for this feed URL. It clears the loading flag and stamps last_update, which loadFeed
 * reads to skip reloads within five minutes. Subclasses supply the feed URL and the refresh
 * indicators.
 */
package com.mivorio.dev542811.app500881;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.Date;

/**
 * A list of YouTube videos: YouTubeService loads the feed, a page at a time, into the feed store,
 * and a CursorLoader shows the channel's items; a tapped video opens its link.
 */
public abstract class YouTubeActivityBase extends MivorioRecyclerActivity
		implements LoaderManager.LoaderCallbacks<Cursor>, FeedListAdapter.ItemClickListener
{
	/**
	 * Set from getFeedUrl in onCreate, and also the value the receiver matches each broadcast's
	 * URL against.
	 */
	private String feedUrl;
	/**
	 * Stays -1 until onCreate inserts the feed row.
	 */
	private long channelId = -1;
	/**
	 * True from the start of a load until a broadcast other than STARTING arrives, or until
	 * onPause; while it is true, loadFeed does nothing.
	 */
	private boolean loading;
	private BroadcastReceiver statusReceiver;

	protected abstract String getFeedUrl();

	protected abstract void hideRefreshIndicators();

	protected abstract void showRefreshIndicators();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		feedUrl = getFeedUrl();
		ContentValues values = new ContentValues();
		values.put("title", feedUrl);
		values.put("link", feedUrl);
		// channelId must be set before initLoader, because the selection in onCreateLoader uses
		// it.
		channelId = ContentUris.parseId(getContentResolver().insert(RssContract.FeedsTable.CONTENT_URI, values));
		getSupportLoaderManager().initLoader(1, null, this);
	}

	/** Reloads the first page; after a load that succeeded, videos no longer in the feed go. */
	public void refreshFeed()
	{
		loadFeed(true, false);
	}

	/**
	 * Starts YouTubeService, unless a load runs or, when not forced, the feed was loaded less than
	 * five minutes ago.
	 */
	public void loadFeed(boolean force, boolean nextPage)
	{
		if (loading)
			return;
		if (!force)
		{
			Cursor cursor = getContentResolver().query(
					ContentUris.withAppendedId(RssContract.FeedsTable.CONTENT_URI, channelId), null, null, null, null);
			// An empty cursor leaves lastUpdate null, and then the load goes ahead.
			Date lastUpdate = cursor.moveToFirst() ? DateParser.parseDate(cursor.getString(cursor.getColumnIndexOrThrow("last_update"))) : null;
			cursor.close();
			// For example, a last update 3 minutes ago is 180,000 ms, which is under 300,000, so
			// the call returns; after 6 minutes the feed loads.
			if (lastUpdate != null && new Date().getTime() - lastUpdate.getTime() < 5 * 60 * 1000)
				return;
		}
		loading = true;
		showRefreshIndicators();
		Intent intent = new Intent(this, YouTubeService.class);
		intent.putExtra("URL", feedUrl);
		intent.putExtra("CHANNEL_ID", channelId);
		intent.putExtra("NEXT_PAGE", nextPage);
		// True only for a forced first-page load such as refreshFeed makes; the unforced load from
		// onResume and page loads keep the old items.
		intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", force && !nextPage);
		startService(intent);
	}

	@Override
	public void onItemClick(Cursor cursor, int position)
	{
		try
		{
			// If no activity can open the link, the user sees a short toast and the activity stays
			// open.
			IntentUtils.openUrl(this, cursor.getString(cursor.getColumnIndexOrThrow("link")));
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		String[] projection = { "_id", "title", "summary", "description", "content", "link", "media_link", "pubdate",
				"_data", "thumb" };
		// Selects only this channel's items, in the provider's default order.
		return new CursorLoader(this, RssContract.FeedItemsTable.CONTENT_URI, projection, "channel_id = ?",
				new String[] { Long.toString(channelId) }, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.refresh)
		{
			refreshFeed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		statusReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Broadcasts that carry another feed's URL are ignored.
				if (!feedUrl.equals(intent.getStringExtra("URL")))
					return;
				if (intent.getBooleanExtra("STARTING", false))
				{
					showRefreshIndicators();
					return;
				}
				loading = false;
				hideRefreshIndicators();
				ContentValues values = new ContentValues();
				// Any broadcast other than STARTING counts as the end of a load and restarts the
				// five-minute window from now.
				values.put("last_update", DateParser.getCurrentDateString());
				getContentResolver().update(RssContract.FeedsTable.CONTENT_URI, values, "_id=?",
						new String[] { Long.toString(channelId) });
			}
		};
		IntentFilter filter = new IntentFilter("com.mivorio.dev542811.app500881.intent.action.FEED_STARTING");
		filter.addAction("com.mivorio.dev542811.app500881.intent.action.FEED_PROCESSED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(statusReceiver, filter);
		// The receiver is registered before this load starts, so the broadcasts of this very load
		// are heard.
		loadFeed(false, false);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		unregisterReceiver(statusReceiver);
		// A load still running finishes unheard; the next resume may start another
		loading = false;
		hideRefreshIndicators();
	}
}
