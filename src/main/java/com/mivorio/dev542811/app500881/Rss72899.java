/*
 * Configures RSSActivityBase through overrides: the feed URL and title come from string resources,
 * taps open RSSClassicContentActivity, media is off, and the list is one undecorated column in
 * both orientations. setContentView and onCreate supply the rss_main layout and toolbar title,
 * while showLoading and onFeedStopped show and hide the rss_loading view.
 */
package com.mivorio.dev542811.app500881;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;

/**
 * RSS list screen: the section's feed, one item a row. A tap shows the item's content in
 * RSSClassicContentActivity.
 */
public class Rss72899 extends RSSActivityBase
{
	/**
	 * Static, so every instance of this screen shares one copy, created on the first request.
	 */
	private static ItemBindingUtilsImpl itemBindingUtils;

	@Override
	protected LinkAction getLinkAction()
	{
		return LinkAction.SHOW_RSS_CONTENT;
	}

	@Override
	protected String getFeedUrl()
	{
		return getString(R.string.Rss72899_rss_feed_url);
	}

	@Override
	protected boolean isMediaSupported()
	{
		return false;
	}

	@Override
	protected String getAnalyticsType()
	{
		return "RSS";
	}

	@Override
	protected String getAnalyticsTitle()
	{
		return getString(R.string.Rss72899_activity_title);
	}

	@Override
	protected Class<?> getDetailActivityClass()
	{
		return RSSClassicContentActivity.class;
	}

	@Override
	protected Intent getUpIntent()
	{
		Intent intent = new Intent(this, Rss72899.class);
		// CLEAR_TOP together with SINGLE_TOP returns to an existing list screen instead of
		// stacking a new one on the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	@Override
	protected void onFeedStopped()
	{
		// Hides the loading view when the feed stops, whatever its outcome.
		findViewById(R.id.rss_loading).setVisibility(View.GONE);
	}

	@Override
	protected void showLoading()
	{
		findViewById(R.id.rss_loading).setVisibility(View.VISIBLE);
	}

	@Override
	protected RecyclerView.Adapter createAdapter()
	{
		return new FeedListAdapter(this, null);
	}

	@Override
	public ItemBindingUtils getItemBindingUtils()
	{
		if (itemBindingUtils == null)
		{
			itemBindingUtils = new ItemBindingUtilsImpl();
		}
		return itemBindingUtils;
	}

	@Override
	protected float getDecorationSize()
	{
		return 0;
	}

	@Override
	protected int getDecorationType()
	{
		return 0;
	}

	/**
	 * getLayoutColumns, getLayoutMinSpans and the per-orientation max spans all return 1, so the
	 * list keeps one column on any screen.
	 */
	@Override
	protected int getLayoutColumns()
	{
		return 1;
	}

	@Override
	protected boolean getLayoutMatchNaturalSpanSize()
	{
		return true;
	}

	@Override
	protected float getLayoutMaxSpanSize()
	{
		return 0;
	}

	@Override
	protected int getLayoutMaxSpansLandscape()
	{
		return 1;
	}

	@Override
	protected int getLayoutMaxSpansPortrait()
	{
		return 1;
	}

	@Override
	protected float getLayoutMinSpanSize()
	{
		return 0;
	}

	@Override
	protected int getLayoutMinSpans()
	{
		return 1;
	}

	@Override
	protected int getLayoutStyle()
	{
		return 0;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return new MivorioActivity.ParentChecker().isParentReachable(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Rss72899_activity_title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
		// The list menu is inflated before the base class's call, so the base class sees its
		// items.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.rss_main);
	}
}
