/*
 * Sets up the recycler once MivorioActivity has set the content view: the subclass's adapter, a
 * GridLayoutManager whose column count getSpanCount works out from the screen width and the
 * subclass's limits, and an optional equal margin around each item. New cursors reach the list
 * through swapCursor, which hands them to the adapter.
 */
package com.mivorio.dev542811.app500881;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A screen whose content is a RecyclerView (R.id.recycler) of feed items, laid out as a grid whose
 * columns the subclass sizes.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity
{
	protected RecyclerView recyclerView;
	/**
	 * createAdapter's result is cast, so it must be a FeedListAdapter or onCreate throws
	 * ClassCastException.
	 */
	private FeedListAdapter adapter;

	protected abstract RecyclerView.Adapter createAdapter();

	/** How the adapter binds a cursor row to an item view. */
	public abstract ItemBindingUtils getItemBindingUtils();

	/** Space around each item in dp (decoration type 1), or no decoration (type 0). */
	protected abstract float getDecorationSize();

	protected abstract int getDecorationType();

	/** The columns with no minimum column width. */
	protected abstract int getLayoutColumns();

	/** Whether items span one column each (false: every item spans the whole row). */
	protected abstract boolean getLayoutMatchNaturalSpanSize();

	/** The widest column in dp; 0 for no limit. */
	protected abstract float getLayoutMaxSpanSize();

	protected abstract int getLayoutMaxSpansLandscape();

	protected abstract int getLayoutMaxSpansPortrait();

	/** The narrowest column in dp; 0 to use getLayoutColumns(). */
	protected abstract float getLayoutMinSpanSize();

	protected abstract int getLayoutMinSpans();

	/** 0: a grid of cards. */
	protected abstract int getLayoutStyle();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// super.onCreate runs setContentView, so R.id.recycler exists when findViewById is called.
		super.onCreate(savedInstanceState);
		recyclerView = findViewById(R.id.recycler);
		adapter = (FeedListAdapter) createAdapter();
		// Worked out once; a rotation changes the count only if the activity is recreated.
		final int spans = getSpanCount();
		GridLayoutManager layoutManager = new GridLayoutManager(this, spans);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
		{
			@Override
			public int getSpanSize(int position)
			{
				// Each item takes 1 column, or all of them, which gives one item per row.
				return getLayoutMatchNaturalSpanSize() ? 1 : spans;
			}
		});
		recyclerView.setLayoutManager(layoutManager);
		if (getDecorationType() == 1)
		{
			final int space = DisplayUtils.dpToPx(this, getDecorationSize());
			recyclerView.addItemDecoration(new RecyclerView.ItemDecoration()
			{
				@Override
				public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
				{
					// The same offset on all four sides, so neighbouring items end up 2 × space
					// apart and the edges get 1 × space.
					outRect.set(space, space, space, space);
				}
			});
		}
		recyclerView.setAdapter(adapter);
	}

	/** As many columns of at least the minimum width as fit, within the orientation's limits. */
	private int getSpanCount()
	{
		if (getLayoutMinSpanSize() <= 0)
			return getLayoutColumns();
		Configuration config = getResources().getConfiguration();
		int max = config.orientation == Configuration.ORIENTATION_LANDSCAPE ? getLayoutMaxSpansLandscape()
				: getLayoutMaxSpansPortrait();
		// 411 dp wide with a 160 dp minimum gives 2 columns; a 180 dp maximum then raises it to
		// ceil(411 / 180) = 3, before the clamp below.
		int spans = (int) (config.screenWidthDp / getLayoutMinSpanSize());
		if (getLayoutMaxSpanSize() > 0)
			spans = Math.max(spans, (int) Math.ceil(config.screenWidthDp / getLayoutMaxSpanSize()));
		// The orientation's maximum caps the count, and getLayoutMinSpans() wins if the two
		// conflict.
		return Math.max(getLayoutMinSpans(), Math.min(max, spans));
	}

	public void swapCursor(Cursor cursor)
	{
		adapter.swapCursor(cursor);
	}
}
