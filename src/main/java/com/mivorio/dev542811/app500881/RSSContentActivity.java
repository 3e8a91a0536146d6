/*
 * Pages through one channel's feed items and lets the user share the current item or go up.
 * onCreate reads the extras sent by the list screen, builds the pager and adapter through subclass
 * hooks and starts loader 1. onLoadFinished swaps the cursor into the adapter and jumps to
 * position, which onPageSelected keeps current. The menu joins the subclass's resource with a
 * share item that sends the current page's title and link.
 */
package com.mivorio.dev542811.app500881;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity extends MivorioActivity
		implements LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener
{
	private boolean suppressAdmob;
	private boolean suppressAds;
	private Intent upIntent;

	String activityTitle = "";
	protected ContentFragmentAdapter pagerAdapter;
	protected ViewPager contentPager;
	boolean openLinkInApp = false;
	int lastPosition = -1;

	/**
	 * Stays 0 with no extras, or becomes -1 when the extras lack CHANNELID.
	 */
	private long channelId = 0;
	/**
	 * Page shown after each load: starts at the POSITION extra, default 0, then follows the user's
	 * paging.
	 */
	private int position = -1;
	/**
	 * When true, items are filtered by the channel's stored refresh date, as in the list screen's
	 * query.
	 */
	private boolean onlyShowFeedItems = false;

	@Override
	public final void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public final void onPageScrolled(int page, float pageOffset, int pageOffsetPixels)
	{
	}

	@Override
	public final void onPageSelected(int page)
	{
		// A later load keeps the page the user paged to
		position = page;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return activityTitle;
	}

	// Creates a new PagerAdapter used with the view pager
	protected abstract ContentFragmentAdapter createPagerAdapter();

	// Creates the content view pager. For the classic view, this is a WebViewPager.
	protected abstract ViewPager createContentPager();

	// Returns the options menu res id. This can be different depending on whether we
	// can refresh the feed.
	protected abstract int getOptionsMenuRes();

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	public void onClick(View view)
	{
	}

	/**
	 * The extras must be read before initLoader because onCreateLoader uses channelId and
	 * onlyShowFeedItems, and the adapter must be set before onLoadFinished swaps a cursor into it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			position = extras.getInt("POSITION", 0);
			channelId = extras.getLong("CHANNELID", -1);
			activityTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
			openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
			suppressAdmob = extras.getBoolean("SUPPRESS_ADMOB", false);
			suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
			upIntent = extras.getParcelable("UP_INTENT");
			onlyShowFeedItems = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
		}

		// Bundle.getString returns null for a missing key, so the title falls back to empty for
		// the toolbar and analytics.
		if (activityTitle == null)
			activityTitle = "";

		setToolbarTitle(activityTitle);

		contentPager = createContentPager();

		// Keep both adjacent pages in memory
		contentPager.setOffscreenPageLimit(2);

		pagerAdapter = createPagerAdapter();
		contentPager.setAdapter(pagerAdapter);
		contentPager.setOnPageChangeListener(this);

		// Initialize the loader manager for the pager
		getSupportLoaderManager().initLoader(1, null, this);

		// SUPPRESS_ADS skips the banner entirely; SUPPRESS_ADMOB is passed on to AdLoader.
		if (!suppressAds)
			AdLoader.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPosition.NONE,
					suppressAdmob);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		String[] projection = { "_id", "title", "summary", "description", "content", "link",
				"media_link", "pubdate", "_data", "thumb" };
		String channelIdStr = Long.toString(channelId);
		String selection = "channel_id = ?";
		String[] selectionArg = { channelIdStr };

		if (onlyShowFeedItems)
		{
			String initialUpdateDate = null;
			SharedPreferences prefs = getSharedPreferences("com.mivorio.dev542811.app500881.RssRefreshDates",
					MODE_PRIVATE);
			if (prefs != null)
			{
				initialUpdateDate = prefs.getString(channelIdStr, null);
			}

			// Example: with a stored date d under key "5", the selection becomes channel_id = ?
			// AND last_update >= ? with arguments "5" and d. With no entry, only the channel
			// filter applies.
			if (initialUpdateDate != null)
			{
				selection += " AND last_update >= ?";
				selectionArg = new String[] { channelIdStr, initialUpdateDate };
			}
		}

		return new CursorLoader(this, RssContract.FeedItemsTable.CONTENT_URI, projection,
				selection, selectionArg, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(getOptionsMenuRes(), menu);
		// Added after inflating, so share appears with whichever menu resource the subclass
		// returns.
		MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);

		if (item != null)
		{
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setIcon(R.drawable.ic_share_black_24dp);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		if (!suppressAds)
			AdLoader.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPosition.NONE,
					suppressAdmob);
	}

	@Override
	public void onDestroy()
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
			Cursor cursor = (Cursor) data;
			if (pagerAdapter != null)
			{
				pagerAdapter.swapCursor(cursor);
			}
			if (contentPager != null)
			{
				// The jump comes after the swap and is not animated, so the pager lands on the
				// tapped item or the page the user was viewing.
				contentPager.setCurrentItem(position, false);
			}
			break;
		}
	}

	/**
	 * pagerAdapter is created in onCreate before initLoader, so it is set by the time this runs.
	 */
	@Override
	public void onLoaderReset(Loader loader)
	{
		pagerAdapter.swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// With an up intent, Up goes to it through an interstitial; otherwise the superclass
		// handles it.
		case android.R.id.home:
			if (upIntent != null)
			{
				AdLoader.showInterstitial(this, new InterstitialIntent(this, upIntent));
				return true;
			}
			return super.onOptionsItemSelected(item);
		case R.id.share:
			// We need to get the current position of the pager
			int currentPosition = contentPager.getCurrentItem();
			Cursor cursor = pagerAdapter.getCursor();

			Intent sendIntent = null;
			// An empty cursor leaves sendIntent null, and the item is still consumed. Unlike the
			// list screen, the send intent is started without a chooser.
			if (currentPosition >= 0)
			{
				if (cursor != null && cursor.getCount() > 0)
				{
					cursor.moveToPosition(currentPosition);
					String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
					String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
					String message = title == null || title.equals("") ? "" : title + ": ";
					message += link;
					sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				}
			}

			if (sendIntent != null)
			{
				startActivity(sendIntent);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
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

	/**
	 * Never returns null: tries content, then description, then summary, then "". For example,
	 * content "", description null and summary "S" give "S".
	 */
	protected static String getContentOrDescription(Cursor cursor)
	{
		String content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
		if (content == null || content.equals(""))
			content = cursor.getString(cursor.getColumnIndexOrThrow("description"));

		if (content == null || content.equals(""))
			content = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
		if (content == null)
			content = "";

		return content;
	}
}
