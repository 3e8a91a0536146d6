/*
 * Classic detail screen that shows one RSSContentFragment per cursor row in a WebViewPager and
 * picks its options menu from the current item's link.
 */
package com.mivorio.dev542811.app500881;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity
{
	public final class ClassicContentAdapter extends ContentFragmentAdapter
	{
		public ClassicContentAdapter(Context context, FragmentManager fm)
		{
			super(context, fm);
		}

		/**
		 * Uses the cursor's current row. The body falls back from content to description to
		 * summary, and pubDate is relative to now, or empty when the column is empty or cannot be
		 * parsed.
		 */
		@Override
		public final Fragment getFragment(Cursor cursor)
		{
			String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			String content = getContentOrDescription(cursor);
			String pubDate = "";

			String pubDateString = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
			if (pubDateString != null && !pubDateString.equals(""))
			{
				Date entryDate = DateParser.parseDate(pubDateString);
				pubDate = entryDate != null ? DateParser.getRelativeDate(entryDate, new Date()) : "";
			}

			return RSSContentFragment.newInstance(title, link, content, pubDate, openLinkInApp);
		}
	}

	@Override
	protected final ContentFragmentAdapter createPagerAdapter()
	{
		return new ClassicContentAdapter(this, getSupportFragmentManager());
	}

	@Override
	protected final ViewPager createContentPager()
	{
		// The layout's pager must be a WebViewPager, or this cast throws ClassCastException.
		return (WebViewPager) findViewById(R.id.pager);
	}

	/**
	 * Moves the adapter cursor to the current page. The refresh menu is chosen only when
	 * openLinkInApp is true and that item's link is non-empty; openLinkInApp false always gives
	 * the no-refresh menu.
	 */
	@Override
	protected final int getOptionsMenuRes()
	{
		// Get the link of the current item from the adapter's cursor
		String link = "";
		Cursor cursor = pagerAdapter.getCursor();
		if (cursor != null && contentPager != null)
		{
			cursor.moveToPosition(contentPager.getCurrentItem());
			link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
		}

		return openLinkInApp && link != null && !link.equals("") ? R.menu.rss_content_options_menu
				: R.menu.rss_content_options_menu_no_refresh;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "RSS Content";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return true;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.rss_details_main);
	}
}
