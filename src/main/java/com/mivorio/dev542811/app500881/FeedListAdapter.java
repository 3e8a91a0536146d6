/*
 * Shows a feed-item cursor in a RecyclerView. The activity's ItemBindingUtils fills each row from
 * the cursor's current row. Listeners are attached once per holder only when the activity
 * implements the listener interface, and each one looks up the holder's position at tap time and
 * moves the cursor there before calling the activity. swapCursor replaces the data and redraws
 * everything.
 */
package com.mivorio.dev542811.app500881;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The rows of a feed items cursor, bound by the screen's ItemBindingUtils. A tap and the share
 * button call the screen when it listens, with the cursor moved to the row.
 */
public class FeedListAdapter extends RecyclerView.Adapter<FeedListAdapter.ViewHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(Cursor cursor, int position);
	}

	public interface ItemShareListener
	{
		void onItemShare(Cursor cursor, int position);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		public ViewHolder(View itemView)
		{
			super(itemView);
		}
	}

	private final MivorioRecyclerActivity activity;
	/**
	 * Passed unchanged to bindItem for every row.
	 */
	private final String aspectRatio;
	private Cursor cursor;

	/** aspectRatio: the thumbnails' "width:height", or null for thumbnails at their own size. */
	public FeedListAdapter(MivorioRecyclerActivity activity, String aspectRatio)
	{
		this.activity = activity;
		this.aspectRatio = aspectRatio;
	}

	public void swapCursor(Cursor cursor)
	{
		this.cursor = cursor;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		return cursor == null ? 0 : cursor.getCount();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// The listeners are set when the holder is created, not on bind, and read the position
		// when tapped, so a recycled holder reports its new row.
		final ViewHolder holder = new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.feed_item, parent, false));
		if (activity instanceof ItemClickListener)
		{
			holder.itemView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					int position = holder.getAdapterPosition();
					// moveToPosition fails for NO_POSITION (-1) and for a row past the end of a
					// swapped cursor, and the tap is then dropped.
					if (cursor != null && cursor.moveToPosition(position))
						((ItemClickListener) activity).onItemClick(cursor, position);
				}
			});
		}
		View share = holder.itemView.findViewById(R.id.feed_item_share);
		if (activity instanceof ItemShareListener)
		{
			share.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					int position = holder.getAdapterPosition();
					if (cursor != null && cursor.moveToPosition(position))
						((ItemShareListener) activity).onItemShare(cursor, position);
				}
			});
		}
		else
		{
			// Without a share listener the button would do nothing, so it is hidden.
			share.setVisibility(View.GONE);
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		// bindItem reads the cursor's current row, so the move must come first.
		cursor.moveToPosition(position);
		activity.getItemBindingUtils().bindItem(holder.itemView, cursor, aspectRatio);
	}
}
