package com.mivorio.dev542811.app500881;

import android.net.Uri;

/**
 * The feed store (FeedProvider): one row per feed (RSS feed or YouTube API URL) and its items.
 */
public final class RssContract
{
	/**
	 * Must match the authority that the provider is registered under in the manifest.
	 */
	public static final String AUTHORITY = "com.mivorio.dev542811.app500881.feeds";

	/** Columns _id, title, link (unique), last_update, next_page (the YouTube page token). */
	public static final class FeedsTable
	{
		public static final String TABLE = "feeds";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
	}

	/**
	 * Columns _id, channel_id, title, summary, description, content, link, media_link, pubdate, _data,
	 * thumb, last_update, and sort_date (pubdate in DateParser's stored format, newest first).
	 */
	public static final class FeedItemsTable
	{
		public static final String TABLE = "items";
		/**
		 * RssService inserts each parsed feed item through this URI.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
	}
}
