/*
 * Configures a YouTube feed list screen on top of YouTubeActivityBase by returning fixed values:
 * feed URL, adapter, grid and decoration settings, analytics strings and parent lookup. onCreate
 * wires two gestures. A top pull-down calls refreshFeed, and a bottom pull-up calls loadFeed(true,
 * true). showRefreshIndicators only turns on the top spinner. hideRefreshIndicators stops the top
 * spinner at once and stops the bottom one after a delay, when it is showing.
 */
package com.mivorio.dev542811.app500881;

import android.os.Bundle;
import android.support.v4.widget.BottomSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Youtube140641 extends YouTubeActivityBase
{
	/**
	 * Static, so every instance of this activity shares the object created by the first
	 * getItemBindingUtils call.
	 */
	private static ItemBindingUtilsImpl itemBindingUtils;
	/**
	 * One checker shared by all instances and used only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private BottomSwipeRefreshLayout bottomSwipeContainer;
	private SwipeRefreshLayout      swipeContainer;

	@Override
	protected final String getFeedUrl()
	{
		return getString(R.string.Youtube140641_youtube_feed_url);
	}

	@Override
	protected final void hideRefreshIndicators()
	{
		// Hide the pull to refresh indicator
		if (swipeContainer != null)
		{
			// Stops the top spinner immediately; the bottom one is handled separately below.
			swipeContainer.setRefreshing(false);
		}

		// Only acts when the bottom container and list both exist and the container's refreshing flag
		// is set.
		if (bottomSwipeContainer != null && bottomSwipeContainer.refreshing && recyclerView != null)
		{
			// Hide the bottom indicator and scroll a little after a short delay
			recyclerView.postDelayed(new Runnable() {
				// Runs about 350 ms after posting. Both fields are read at that moment, not when
				// the runnable was posted.
				public void run() {
					bottomSwipeContainer.setRefreshing(false);
					// Scrolls the list forward by 64 dp, converted to pixels for this screen by
					// DisplayUtils.
					recyclerView.smoothScrollBy(0, DisplayUtils.dpToPx(Youtube140641.this, 64.0F));
				}
			}, 350);
		}
	}

	@Override
	protected final void showRefreshIndicators()
	{
		// Show the pull to refresh indicator
		if (this.swipeContainer != null)
		{
			// Only the top indicator is switched on here; nothing in this method shows the bottom
			// one.
			this.swipeContainer.setRefreshing(true);
		}
	}

	@Override
	protected RecyclerView.Adapter createAdapter()
	{
		return new FeedListAdapter(this, "16:9");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Youtube140641_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "YouTube";
	}

	@Override
	protected float getDecorationSize()
	{
		return 4;
	}

	@Override
	protected int getDecorationType()
	{
		return 1;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public ItemBindingUtils getItemBindingUtils()
	{
		// Created on first use and then reused, because the field is static.
		if (itemBindingUtils == null)
		{
			itemBindingUtils = new ItemBindingUtilsImpl();
		}

		return itemBindingUtils;
	}

	@Override
	protected int getLayoutColumns()
	{
		return 4;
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
		return 5;
	}

	@Override
	protected int getLayoutMaxSpansPortrait()
	{
		return 4;
	}

	@Override
	protected float getLayoutMinSpanSize()
	{
		return 180;
	}

	@Override
	protected int getLayoutMinSpans()
	{
		return 4;
	}

	@Override
	protected int getLayoutStyle()
	{
		return 0;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent class names come from a string array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Passes this activity and the "material" tag to the shared checker.
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Youtube140641_activity_title);

		// Lookup the swipe containers
		swipeContainer = findViewById(R.id.swipe_container);
		// findViewById returns null when the layout lacks this view, and then the top pull gesture
		// gets no listener.
		if (swipeContainer != null)
		{
			// Setup top swipe refresh listener
			swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
			{
				@Override
				public final void onRefresh()
				{
					// Handling of top pull down
					refreshFeed();
				}
			});
		}

		bottomSwipeContainer = findViewById(R.id.bottom_swipe_container);
		// Same as above: without a bottom container in the layout, pull-up loading is not wired.
		if (this.bottomSwipeContainer != null) 
		{
			// Setup bottom swipe refresh listener
			this.bottomSwipeContainer.setOnBottomRefreshListener(new BottomSwipeRefreshLayout.OnBottomRefreshListener() 
			{
				// Unlike the top pull, which calls refreshFeed, a bottom pull calls loadFeed with
				// both flags set to true.
				@Override public final void onBottomRefresh() 
				{
					// Handling of bottom pull up
					loadFeed(true, true);
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.youtube_list_options_menu, menu);
		// Inflates this screen's menu first, then lets the base class handle the menu and decide
		// the return value.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle)
	{
		super.onSaveInstanceState(outBundle);
	}

	@Override
	protected void setContentView()
	{
		// The youtube_main layout supplies the swipe_container and bottom_swipe_container ids that
		// onCreate looks up.
		setContentView(R.layout.youtube_main);
	}
}
