/*
 * Stores feeds and their items in two SQLite tables and serves them through content URIs. MATCHER
 * maps each URI to a table, and the selection helpers narrow a feeds/# URI to its one row for
 * query, update and delete alike. Insert deduplicates: a feed with a known link reuses its row,
 * and an item with a known channel_id and link is updated in place with a freshly derived
 * sort_date. Every write notifies the URI it came through, and query registers its cursor on that
 * URI, so open lists reload after any change.
 */
package com.mivorio.dev542811.app500881;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Date;

/**
 * SQLite store behind RssContract. Inserting a feed returns the row of the same link if there is
 * one; inserting an item updates the row of the same channel and link if there is one, so ids and
 * the list order stay put across refreshes.
 */
public class FeedProvider extends ContentProvider
{
	/**
	 * Match codes returned by MATCHER; FEED_ID is the only one that names a single row.
	 */
	private static final int FEEDS = 1, FEED_ID = 2, ITEMS = 3;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		MATCHER.addURI(RssContract.AUTHORITY, RssContract.FeedsTable.TABLE, FEEDS);
		// The # wildcard matches only a numeric segment, so feeds/abc gets NO_MATCH and table()
		// throws.
		MATCHER.addURI(RssContract.AUTHORITY, RssContract.FeedsTable.TABLE + "/#", FEED_ID);
		MATCHER.addURI(RssContract.AUTHORITY, RssContract.FeedItemsTable.TABLE, ITEMS);
	}

	/**
	 * Created in onCreate; the database itself is opened by the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	private SQLiteOpenHelper helper;

	private static final class Helper extends SQLiteOpenHelper
	{
		Helper(Context context)
		{
			super(context, "feeds.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// link is UNIQUE, so a second feed with the same link could not be inserted; insert()
			// looks the link up first and reuses that row.
			db.execSQL("CREATE TABLE feeds (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE,"
					+ " last_update TEXT, next_page TEXT)");
			// items has no uniqueness constraint; one row per channel_id and link is kept only by
			// the lookup in insert(), which also fills sort_date.
			db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, title TEXT,"
					+ " summary TEXT, description TEXT, content TEXT, link TEXT, media_link TEXT, pubdate TEXT, _data TEXT,"
					+ " thumb TEXT, last_update TEXT, sort_date TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}

	@Override
	public boolean onCreate()
	{
		helper = new Helper(getContext());
		return true;
	}

	private static String table(Uri uri)
	{
		// Both feed codes map to the same table; narrowing to one row is left to selection() and
		// selectionArgs().
		int match = MATCHER.match(uri);
		if (match == FEEDS || match == FEED_ID)
			return RssContract.FeedsTable.TABLE;
		if (match == ITEMS)
			return RssContract.FeedItemsTable.TABLE;
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	/** The selection, narrowed to the row the URI names, if it names one. */
	private static String selection(Uri uri, String selection)
	{
		if (MATCHER.match(uri) != FEED_ID)
			return selection;
		// The caller's clause is parenthesised so an OR in it cannot escape the id test: feeds/7
		// with "a=1 OR b=2" becomes "_id=? AND (a=1 OR b=2)".
		return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
	}

	/** The selection's arguments, with the id of the row the URI names first, if it names one. */
	private static String[] selectionArgs(Uri uri, String[] selectionArgs)
	{
		if (MATCHER.match(uri) != FEED_ID)
			return selectionArgs;
		String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
		// The id goes first to fill the leading _id=? placeholder; feeds/7 with args {"x"} gives
		// {"7", "x"}.
		args[0] = uri.getLastPathSegment();
		if (selectionArgs != null)
			System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		return args;
	}

	private void notifyChange(Uri uri)
	{
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		String table = table(uri);
		// Items default to newest first; _id breaks ties in insertion order, and rows whose
		// sort_date is NULL come last because SQLite sorts NULL lowest.
		if (sortOrder == null && table.equals(RssContract.FeedItemsTable.TABLE))
			sortOrder = "sort_date DESC, _id";
		Cursor cursor = helper.getReadableDatabase().query(table, projection, selection(uri, selection), selectionArgs(uri, selectionArgs),
				null, null, sortOrder);
		// Ties the cursor to the same URI that notifyChange signals after writes.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		String table = table(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		// -1 means no existing row; db.insert also returns -1 on failure, and the returned URI
		// then ends in /-1.
		long id = -1;
		if (table.equals(RssContract.FeedsTable.TABLE))
		{
			// A known feed link only yields its id; the new values are not written to that row.
			Cursor cursor = db.query(table, new String[] { "_id" }, "link=?", new String[] { values.getAsString("link") },
					null, null, null);
			if (cursor.moveToFirst())
				id = cursor.getLong(0);
			cursor.close();
		}
		else
		{
			// Derived before the lookup so both the update and the insert path store sort_date.
			putSortDate(values);
			String[] args = { values.getAsString("channel_id"), values.getAsString("link") };
			Cursor cursor = db.query(table, new String[] { "_id" }, "channel_id=? AND link=?", args, null, null, null);
			if (cursor.moveToFirst())
			{
				id = cursor.getLong(0);
				// Updating in place keeps the item's _id, so its place in the list and any
				// reference to it survive a refresh.
				db.update(table, values, "_id=?", new String[] { Long.toString(id) });
			}
			cursor.close();
		}
		if (id == -1)
			id = db.insert(table, null, values);
		notifyChange(uri);
		return ContentUris.withAppendedId(uri, id);
	}

	/** Items sort by their publication date, kept in DateParser's stored format. */
	private static void putSortDate(ContentValues values)
	{
		// When DateParser yields no date, sort_date is not put: an update keeps the stored value
		// and an insert leaves it NULL.
		Date date = DateParser.parseDate(values.getAsString("pubdate"));
		if (date != null)
			values.put("sort_date", DateParser.formatDate(date));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		int count = helper.getWritableDatabase().update(table(uri), values, selection(uri, selection), selectionArgs(uri, selectionArgs));
		notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int count = helper.getWritableDatabase().delete(table(uri), selection(uri, selection), selectionArgs(uri, selectionArgs));
		notifyChange(uri);
		return count;
	}

	@Override
	public String getType(Uri uri)
	{
		// Every known URI reports a dir type, feeds/# included.
		return "vnd.android.cursor.dir/vnd." + RssContract.AUTHORITY + "." + table(uri);
	}
}
