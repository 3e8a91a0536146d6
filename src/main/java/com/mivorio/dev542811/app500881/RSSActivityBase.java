/*
 * Runs a feed list screen that refreshes one RSS feed through RssService and lists the feed's
 * items. onCreate and onResume register the start receiver and call loadFeed. loadFeed reads the
 * feed's row and skips the refresh when last_update is less than five minutes old; otherwise it
 * registers a response receiver, blanks last_update and starts the service. Broadcasts carrying
 * this feed's URL drive the refresh action view: a start expands it, while a processed broadcast
 * collapses it and stamps last_update. Loader 1 supplies the channel's items, and onPause tears
 * down both receivers and the service.
 */
package com.mivorio.dev542811.app500881;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

/**
 * Subclasses supply the feed URL, link action, detail activity and up intent; the click, share,
 * load and animation methods here are final.
 */
@SuppressWarnings("rawtypes")
public abstract class RSSActivityBase extends MivorioRecyclerActivity
		implements LoaderManager.LoaderCallbacks, FeedListAdapter.ItemClickListener, FeedListAdapter.ItemShareListener
{
	/**
	 * Read only in onItemClick: the first two values open the detail activity with
	 * OPEN_LINK_IN_APP false or true, and the third hands the link to IntentUtils.openUrl.
	 */
	public enum LinkAction
	{
		SHOW_RSS_CONTENT,
		OPEN_LINK_IN_APP,
		OPEN_LINK_IN_BROWSER,
	}

	/**
	 * Null until onCreateOptionsMenu runs, which is why startRefreshAnimation may only record
	 * refreshPending.
	 */
	private MenuItem refreshItem;
	private boolean refreshPending;
	/**
	 * Non-null only while a refresh started by loadFeed is in flight; loadFeed starts no other
	 * refresh while it is set.
	 */
	private RSSResponseReceiver responseReceiver;
	/**
	 * Both onCreate and onResume register it, so registerStartReceiver's null check prevents a
	 * second registration.
	 */
	private RSSStartReceiver startReceiver;
	/**
	 * Feed row id parsed from the URI returned by the insert in loadFeed; stays -1 if that row was
	 * never read, and the item query then matches channel_id -1.
	 */
	private long channelId = -1;

	/**
	 * Each list activity keeps its own feed URL, which both receivers compare against.
	 */
	private String feedUrl;
	int feedListId = -1;

	public class RSSResponseReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String url = intent.getStringExtra("URL");
			boolean starting = intent.getBooleanExtra("STARTING", false);

			// A start signal, meaning the FEED_STARTING action or the STARTING extra with this
			// feed's URL, expands the refresh view; any other broadcast with this feed's URL ends
			// the refresh.
			if (intent.getAction().equals("com.mivorio.dev542811.app500881.intent.action.FEED_STARTING")
					|| (starting && url != null && url.equals(feedUrl)))
			{
				startRefreshAnimation();
			}
			else
			{
				if (url != null && url.equals(feedUrl))
				{
					stopRefreshAnimation();
					// Clearing responseReceiver lets the next loadFeed start a new refresh.
					unregisterResponseReceiver();
					// Update feed last updated field
					String dateString = DateParser.getCurrentDateString();
					ContentResolver cr = getContentResolver();
					ContentValues values = new ContentValues();
					// Replaces the empty timestamp loadFeed wrote, so a loadFeed(false) within
					// five minutes skips the refresh.
					values.put("last_update", dateString);
					cr.update(RssContract.FeedsTable.CONTENT_URI, values, "_id=?",
							new String[] { channelId + "" });
				}
			}
		}

	}

	/**
	 * Expands the refresh view for any FEED_STARTING broadcast naming this feed's URL, whether or
	 * not this activity started the refresh.
	 */
	public class RSSStartReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String url = intent.getStringExtra("URL");
			if (url != null && url.equals(feedUrl))
			{
				startRefreshAnimation();
			}
		}
	}

	protected abstract LinkAction getLinkAction();

	/**
	 * Builds the detail intent with extras that RSSContentActivity.onCreate reads back and
	 * launches it through AdLoader.showInterstitial; negative positions are ignored.
	 */
	@Override
	public final void onItemClick(Cursor cursor, int position)
	{
		// Only process valid positions
		if (position >= 0)
		{
			// Reads the cursor's current row, so the caller must already have moved it to the
			// clicked item.
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			Intent intent = null;
			switch (getLinkAction())
			{
			case SHOW_RSS_CONTENT:
				intent = new Intent(this, getDetailActivityClass());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("OPEN_LINK_IN_APP", false);
				break;
			case OPEN_LINK_IN_APP:
				intent = new Intent(this, getDetailActivityClass());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("OPEN_LINK_IN_APP", true);
				break;
			// Here intent stays null, so the extras and launch below are skipped; if no browser is
			// found, a short error toast appears.
			case OPEN_LINK_IN_BROWSER:
				try
				{
					IntentUtils.openUrl(this, link);
				}
				catch (android.content.ActivityNotFoundException e)
				{
					Toast.makeText(this, R.string.error_loading_url,
							Toast.LENGTH_SHORT).show();
				}

			}

			if (intent != null)
			{
				// POSITION becomes the detail pager's first page. ONLY_SHOW_ITEMS_IN_FEED makes
				// the detail query use this list's refresh-date filter, so the index refers to the
				// same row.
				intent.putExtra("POSITION", position);
				intent.putExtra("CHANNELID", channelId);
				intent.putExtra("FEED_LIST_ACTIVITY_TITLE", AppInfo.getActivityTitle(RSSActivityBase.this, feedListId));
				intent.putExtra("SUPPRESS_ADMOB", false);
				intent.putExtra("SUPPRESS_ADS", false);
				intent.putExtra("UP_INTENT", getUpIntent());
				intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", true);
				intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss72899);

				try
				{
					AdLoader.showInterstitial(this, new InterstitialIntent(this, intent));
				}
				catch (ActivityNotFoundException ex)
				{
					// Ignore if no activity can handle the intent
				}
			}
		}

		return;
	}

	/**
	 * Loads the RSS content. If the last load for this feed was quite recent, then it doesn't
	 * reload.
	 */
	public final void loadFeed(boolean force)
	{
		// Nothing happens while a refresh is in flight or when the feed URL is null or empty.
		if (responseReceiver == null && feedUrl != null && !feedUrl.equals(""))
		{

			ContentResolver cr = getContentResolver();
			ContentValues values = new ContentValues();
			values.put("title", feedUrl);
			values.put("link", feedUrl);

			// The row's title and link both start as the URL; channelId and last_update come from
			// the row read back through the returned URI.
			Uri insertedUri = cr.insert(RssContract.FeedsTable.CONTENT_URI, values);

			String currentDateString = DateParser.getCurrentDateString();
			boolean start = false;

			Cursor cursor = cr.query(insertedUri, null, null, null, null);
			// If the row cannot be read, start stays false and no refresh is launched.
			if (cursor != null && cursor.moveToFirst())
			{
				channelId = ContentUris.parseId(insertedUri);

				if (!force)
				{
					// Check if we need to refresh
					String lastUpdateString = cursor.getString(cursor
							.getColumnIndexOrThrow("last_update"));
					// A null, empty or unparseable last_update leaves start true.
					start = true;
					if (lastUpdateString != null && !lastUpdateString.equals(""))
					{
						Date lastDate = DateParser.parseDate(lastUpdateString);
						if (lastDate != null)
						{
							long comparison = 0;
							Calendar cal = Calendar.getInstance();
							cal.setTime(lastDate);
							// Example: with last_update 10:00 the limit is 10:05. At 10:03
							// compareTo is positive and there is no refresh, at 10:06 it is
							// negative and the refresh starts, and exactly 10:05 gives 0, so there
							// is no refresh.
							cal.add(Calendar.MINUTE, 5);
							Date limit = cal.getTime();
							Date currentDate = DateParser.parseDate(currentDateString);
							if (limit != null && currentDate != null)
								comparison = limit.compareTo(currentDate);
							else comparison = -1;

							start = comparison < 0;
						}
					}
				}
				else
				{
					// A forced refresh skips the timestamp check.
					start = true;
				}
				cursor.close();
			}

			if (start)
			{
				// Only automatic loads call showLoading.
				if (!force)
				{
					showLoading();
				}
				IntentFilter statusFilter = new IntentFilter(
						"com.mivorio.dev542811.app500881.intent.action.FEED_PROCESSED");
				statusFilter.addCategory(Intent.CATEGORY_DEFAULT);

				// Registered before startService so that the service's FEED_PROCESSED broadcast
				// has a listener.
				responseReceiver = new RSSResponseReceiver();
				registerReceiver(responseReceiver, statusFilter);

				// Create an empty update date string so that if we resume before the load completes,
				// we force the refresh on resume.
				values = new ContentValues();
				values.put("last_update", "");
				cr.update(RssContract.FeedsTable.CONTENT_URI, values, "_id=?", new String[] { channelId + "" });

				// The URL sent here is what both receivers compare with feedUrl.
				Intent intent = new Intent(this, RssService.class);
				intent.putExtra("URL", feedUrl);
				intent.putExtra("CHANNEL_ID", channelId);
				intent.putExtra("MEDIA_SUPPORT", isMediaSupported());
				intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
				startService(intent);

			}
			else
			{
				// We're not starting an update, release the reference to the response receiver
				unregisterResponseReceiver();
			}
		}
	}

	protected abstract String getFeedUrl();

	protected abstract boolean isMediaSupported();

	/**
	 * Shares "title: link" as plain text through a chooser, or only the link when the title is
	 * null or empty; e.g. title "News" and link "L" give "News: L".
	 */
	@Override
	public final void onItemShare(Cursor cursor, int position)
	{
		// Only process valid positions
		if (position >= 0)
		{
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			String message = (title == null || title.equals("") ? "" : title + ": ") + link;
			intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
			startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
		}
	}

	protected abstract String getAnalyticsType();

	protected abstract String getAnalyticsTitle();

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getAnalyticsTitle();
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return getAnalyticsType();
	}

	protected abstract Class<?> getDetailActivityClass();

	protected abstract Intent getUpIntent();

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	// Used to send stop message once update is complete
	protected abstract void onFeedStopped();

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	protected abstract void showLoading();

	/**
	 * The null check and reset let onPause, the response receiver and loadFeed each call this in
	 * any order.
	 */
	protected final void unregisterResponseReceiver()
	{
		// Unregister the response receiver
		if (responseReceiver != null)
		{
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		feedUrl = getFeedUrl();
		if (feedListId == -1)
		{
			feedListId = AppInfo.getActivityId(this);
		}

		// Register our reader
		registerStartReceiver();

		// loadFeed runs before initLoader, so channelId is set by the time onCreateLoader builds
		// its selection.
		loadFeed(false);
		if (feedUrl != null && !feedUrl.equals(""))
		{
			// Without a URL no loader starts and the list gets no cursor.
			getSupportLoaderManager().initLoader(1, null, this);
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBannerAd(this, adLayout);
	}

	/**
	 * Selects the channel's items by channelId. When RssRefreshDates holds a date under the
	 * channel id, only rows whose last_update is >= that value are kept.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// ToDo:  Make these a const somewhere
		String[] projection = { "_id", "title", "summary", "description", "content", "link",
				"media_link", "pubdate", "_data", "thumb" };
		String channelIdStr = Long.toString(channelId);
		String[] selectionArg = { channelIdStr };
		String selection = "channel_id = ?";
		String initialUpdateDate = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev542811.app500881.RssRefreshDates", MODE_PRIVATE);
		if (prefs != null)
			initialUpdateDate = prefs.getString(channelIdStr, null);

		if (initialUpdateDate != null)
		{
			selection += " AND last_update >= ?";
			selectionArg = new String[] { channelIdStr, initialUpdateDate };
		}

		return new CursorLoader(this, RssContract.FeedItemsTable.CONTENT_URI, projection,
				selection, selectionArg, null);
	}

	private void registerStartReceiver()
	{
		if (startReceiver == null)
		{
			// Create intent filter
			IntentFilter statusFilter = new IntentFilter(
					"com.mivorio.dev542811.app500881.intent.action.FEED_STARTING");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register receiver
			startReceiver = new RSSStartReceiver();
			registerReceiver(startReceiver, statusFilter);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// If the menu has no R.id.refresh item, refreshItem stays null and starts stay pending.
		refreshItem = menu.findItem(R.id.refresh);
		// Apply a refresh animation that was requested before the refresh item was available
		if (refreshPending)
			startRefreshAnimation();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBannerAd(this, adLayout);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onLoadFinished(Loader loader, Object data)
	{
		switch (loader.getId())
		{
		case 1:

			swapCursor((Cursor) data);
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader loader)
	{
		swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.refresh:
			// A forced reload ignores last_update but is still refused while a refresh is in
			// flight.
			loadFeed(true);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause()
	{
		// A pause abandons an unfinished refresh by stopping the service. Its last_update stays
		// empty, so the loadFeed(false) in onResume starts it again.
		super.onPause();
		if (startReceiver != null)
		{
			unregisterReceiver(startReceiver);
			startReceiver = null;
		}

		unregisterResponseReceiver();

		stopRefreshAnimation();

		stopService(new Intent(this, RssService.class));
	}

	/**
	 * Expands the action view once the menu exists; before that it only sets refreshPending.
	 */
	protected final void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		}
		else refreshPending = true;
	}

	/**
	 * Calls onFeedStopped and clears refreshPending even when the menu was never created.
	 */
	protected final void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		onFeedStopped();
		refreshPending = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		registerStartReceiver();

		loadFeed(false);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
}
