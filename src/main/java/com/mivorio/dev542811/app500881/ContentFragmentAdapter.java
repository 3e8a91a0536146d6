/*
 * Feeds a ViewPager one fragment per cursor row, rebuilding every page when a new cursor is
 * swapped in. getItem moves the cursor to the asked row before the subclass's getFragment reads
 * it.
 */
package com.mivorio.dev542811.app500881;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * One page per row of the items cursor; the subclass makes each page's fragment.
 */
public abstract class ContentFragmentAdapter extends FragmentStatePagerAdapter
{
	/**
	 * Null until the first swapCursor, and then the pager shows no pages.
	 */
	private Cursor cursor;

	public ContentFragmentAdapter(Context context, FragmentManager fm)
	{
		super(fm);
	}

	/** The page of the cursor's current row. */
	public abstract Fragment getFragment(Cursor cursor);

	public void swapCursor(Cursor cursor)
	{
		this.cursor = cursor;
		// Together with POSITION_NONE in getItemPosition this drops and recreates every page, so
		// none keeps data from the old cursor.
		notifyDataSetChanged();
	}

	public Cursor getCursor()
	{
		return cursor;
	}

	@Override
	public int getCount()
	{
		return cursor == null ? 0 : cursor.getCount();
	}

	@Override
	public Fragment getItem(int position)
	{
		// getFragment reads the cursor's current row, so it must be moved first.
		cursor.moveToPosition(position);
		return getFragment(cursor);
	}

	@Override
	public int getItemPosition(Object object)
	{
		// Pages are made again from the new cursor
		return POSITION_NONE;
	}
}
