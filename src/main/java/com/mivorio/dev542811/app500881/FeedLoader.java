/*
 * Reads video lists from the YouTube Data API into the content provider's feed tables, one page
 * per call. A channel load first fetches the channel's uploads playlist id and then loads that
 * playlist as a page; search loads are restricted to videos. Each page inserts one feed-item row
 * per video and stores the following page token in the feed row, and a later call with nextPage
 * set resumes from it. Every request goes through get, which adds the key and sets errorMessage on
 * failure, so callers read errorMessage after a false return.
 */
package com.mivorio.dev542811.app500881;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the YouTube Data API v3 (channels, playlistItems, search), a page at a time, into the feed
 * store. The token of the page after the last one read is kept in the feed's row (next_page).
 */
public class FeedLoader
{
	/** The API key; null when the app has none, and nothing can be loaded. */
	public String apiKey;
	/** What went wrong with the last load. */
	public String errorMessage;
	private final Context context;

	public FeedLoader(Context context)
	{
		this.context = context;
		// An empty key resource counts as no key.
		String key = context.getString(R.string.youtube_api_key);
		apiKey = key.equals("") ? null : key;
		// Preset so a message is ready even before any load runs; which one depends on whether a
		// key exists.
		errorMessage = context.getString(apiKey == null ? R.string.youtube_no_api_key : R.string.youtube_load_failed);
	}

	/** 51: the feed type is not one the loader knows. */
	public void setErrorCode(int code)
	{
		errorMessage = code == 51 ? context.getString(R.string.youtube_unknown_feed_type)
				: context.getString(R.string.youtube_load_failed);
	}

	/** The channel's uploads playlist. */
	public boolean loadChannels(Uri uri, long channelId, ContentResolver cr, boolean nextPage)
	{
		// contentDetails carries the related playlists, among them the uploads playlist id.
		JSONObject response = get(uri.buildUpon().appendQueryParameter("part", "contentDetails").build());
		try
		{
			if (response == null)
				return false;
			// Any missing level in this chain throws JSONException, and the channel load returns
			// false.
			String uploads = response.getJSONArray("items").getJSONObject(0).getJSONObject("contentDetails")
					.getJSONObject("relatedPlaylists").getString("uploads");
			// clearQuery drops the channel query, and a path ending in "channels" is rewritten to
			// end in "playlistItems" with the uploads id as playlistId.
			Uri playlist = uri.buildUpon().clearQuery().path(uri.getPath().replaceAll("channels$", "playlistItems"))
					.appendQueryParameter("playlistId", uploads).build();
			return loadPlaylistItems(playlist, channelId, cr, nextPage);
		}
		catch (JSONException e)
		{
			return false;
		}
	}

	public boolean loadPlaylistItems(Uri uri, long channelId, ContentResolver cr, boolean nextPage)
	{
		return loadPage(uri, channelId, cr, nextPage);
	}

	public boolean loadSearch(Uri uri, long channelId, ContentResolver cr, boolean nextPage)
	{
		// type=video keeps search results to videos, each with id.videoId, which loadPage reads.
		return loadPage(uri.buildUpon().appendQueryParameter("type", "video").build(), channelId, cr, nextPage);
	}

	private boolean loadPage(Uri uri, long channelId, ContentResolver cr, boolean nextPage)
	{
		Uri feedUri = ContentUris.withAppendedId(RssContract.FeedsTable.CONTENT_URI, channelId);
		Uri.Builder builder = uri.buildUpon().appendQueryParameter("part", "snippet");
		if (nextPage)
		{
			// The token stored by the previous page; a null token means that page was the last.
			Cursor cursor = cr.query(feedUri, new String[] { "next_page" }, null, null, null);
			String token = cursor.moveToFirst() ? cursor.getString(0) : null;
			cursor.close();
			// The last page was read already
			if (token == null)
				return true;
			// Without nextPage no token is sent and the first page is fetched.
			builder.appendQueryParameter("pageToken", token);
		}
		JSONObject response = get(builder.build());
		if (response == null)
			return false;
		try
		{
			JSONArray items = response.getJSONArray("items");
			// Each item becomes one inserted row; last_update uses the stored date format so the
			// database's text comparisons order it by time.
			for (int i = 0; i < items.length(); i++)
			{
				JSONObject item = items.getJSONObject(i);
				JSONObject snippet = item.getJSONObject("snippet");
				// playlistItems name the video in the snippet, search in the id
				String videoId = snippet.has("resourceId") ? snippet.getJSONObject("resourceId").getString("videoId")
						: item.getJSONObject("id").getString("videoId");
				ContentValues values = new ContentValues();
				values.put("channel_id", channelId);
				values.put("last_update", DateParser.getCurrentDateString());
				values.put("title", snippet.optString("title"));
				values.put("description", snippet.optString("description"));
				// publishedAt is stored as the API sends it, in an ISO 8601 form that DateParser's
				// patterns accept.
				values.put("pubdate", snippet.optString("publishedAt"));
				values.put("link", "https://www.youtube.com/watch?v=" + videoId);
				JSONObject thumbnails = snippet.optJSONObject("thumbnails");
				if (thumbnails != null)
				{
					// The largest thumbnail available is kept: high, then medium, then default;
					// with none, the thumb column is left unset.
					JSONObject thumb = thumbnails.optJSONObject("high");
					if (thumb == null)
						thumb = thumbnails.optJSONObject("medium");
					if (thumb == null)
						thumb = thumbnails.optJSONObject("default");
					if (thumb != null)
						values.put("thumb", thumb.optString("url"));
				}
				cr.insert(RssContract.FeedItemsTable.CONTENT_URI, values);
			}
			ContentValues page = new ContentValues();
			// A missing nextPageToken stores null, so the next call with nextPage set returns true
			// without a request.
			page.put("next_page", response.has("nextPageToken") ? response.getString("nextPageToken") : null);
			cr.update(feedUri, page, null, null);
			return true;
		}
		catch (JSONException e)
		{
			errorMessage = context.getString(R.string.youtube_load_failed);
			return false;
		}
	}

	/** The API's answer, or null with errorMessage set to the API's or the connection's error. */
	private JSONObject get(Uri uri)
	{
		try
		{
			// The key is added to every request here, so callers build URIs without it.
			URL url = new URL(uri.buildUpon().appendQueryParameter("key", apiKey).build().toString());
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try
			{
				int status = connection.getResponseCode();
				// On an error status the body comes from the error stream, which may be null; the
				// loop and close both guard that.
				InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; in != null && (n = in.read(buffer)) != -1;)
					out.write(buffer, 0, n);
				if (in != null)
					in.close();
				// The body is parsed whether or not the status is OK, because an error body holds
				// the message read below.
				JSONObject response = new JSONObject(out.toString("UTF-8"));
				if (status == HttpURLConnection.HTTP_OK)
					return response;
				// An error body that is not JSON or has no error.message throws JSONException and
				// gives the generic message instead.
				errorMessage = response.getJSONObject("error").getString("message");
			}
			finally
			{
				// Runs on every path, including a return of the response and an exception.
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			errorMessage = context.getString(R.string.youtube_load_failed);
		}
		catch (JSONException e)
		{
			errorMessage = context.getString(R.string.youtube_load_failed);
		}
		return null;
	}
}
