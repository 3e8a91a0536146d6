/*
 * Fills a feed_item view from the cursor's current row on the main thread, then fetches the
 * thumbnail URL on an AsyncTask. Because recycled views are rebound, the thumbnail URL is stored
 * as the view's tag and compared again before the bitmap is set. The aspect-ratio listener is
 * attached once per view, marked by a second, keyed tag.
 */
package com.mivorio.dev542811.app500881;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;

/**
 * Title, date relative to now, plain-text summary and the thumbnail, loaded off the main thread
 * and drawn at the given aspect ratio.
 */
public class ItemBindingUtilsImpl implements ItemBindingUtils
{
	@Override
	public void bindItem(View itemView, Cursor cursor, String aspectRatio)
	{
		((TextView) itemView.findViewById(R.id.feed_item_title)).setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
		// The relative date is worked out at bind time and does not change until the row is bound
		// again.
		Date date = DateParser.parseDate(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
		((TextView) itemView.findViewById(R.id.feed_item_date)).setText(date == null ? "" : DateParser.getRelativeDate(date, new Date()));
		String summary = cursor.getString(cursor.getColumnIndexOrThrow("description"));
		// description is preferred; summary is used only when description is null or empty.
		if (summary == null || summary.equals(""))
			summary = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
		((TextView) itemView.findViewById(R.id.feed_item_summary)).setText(summary == null ? "" : Html.fromHtml(summary).toString().trim());

		final ImageView thumbView = itemView.findViewById(R.id.feed_item_thumb);
		final String thumb = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
		thumbView.setTag(thumb);
		// Cleared first so a recycled view does not show the previous item's picture while the new
		// one loads.
		thumbView.setImageDrawable(null);
		thumbView.setVisibility(thumb == null || thumb.equals("") ? View.GONE : View.VISIBLE);
		// The keyed tag marks that the listener is attached; without it every rebind would add
		// another one. The ratio of the first bind is kept for the view's life.
		if (aspectRatio != null && thumbView.getTag(R.id.feed_item_thumb) == null)
		{
			thumbView.setTag(R.id.feed_item_thumb, aspectRatio);
			// The height follows the width: "16:9" makes it 9/16 of it
			final String[] ratio = aspectRatio.split(":");
			thumbView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
			{
				public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob)
				{
					// For "16:9" and a 320 px width: 320 * 9 / 16 = 180 px high; integer division
					// rounds down.
					int height = (r - l) * Integer.parseInt(ratio[1]) / Integer.parseInt(ratio[0]);
					// Comparing first stops the layout pass this triggers from requesting layout
					// again forever.
					if (v.getLayoutParams().height != height)
					{
						v.getLayoutParams().height = height;
						// Posted so the new height is applied in a later layout pass rather than
						// within the current one.
						v.post(new Runnable() { public void run() { thumbView.requestLayout(); } });
					}
				}
			});
		}
		if (thumbView.getVisibility() == View.VISIBLE)
		{
			new AsyncTask<Void, Void, Bitmap>()
			{
				@Override
				protected Bitmap doInBackground(Void... params)
				{
					try
					{
						// Any failure, from a bad URL to undecodable data, yields null and the
						// thumbnail stays blank.
						InputStream in = new URL(thumb).openStream();
						try
						{
							return BitmapFactory.decodeStream(in);
						}
						finally
						{
							in.close();
						}
					}
					catch (Exception e)
					{
						return null;
					}
				}

				@Override
				protected void onPostExecute(Bitmap bitmap)
				{
					// The view may show another item by now
					if (bitmap != null && thumb.equals(thumbView.getTag()))
						thumbView.setImageBitmap(bitmap);
				}
			}.execute();
		}
	}
}
