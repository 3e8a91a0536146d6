/*
 * IntentService that handles one feed request per intent on its worker thread: onHandleIntent
 * reads URL and CHANNEL_ID, broadcasts FEED_STARTING, loads the feed when a network is present,
 * stores the refresh date on success and then broadcasts FEED_PROCESSED. loadFeed streams the XML
 * through a pull parser and inserts one row per item or entry, with readField mapping child
 * elements to columns, and failures become toasts posted through the handler.
 */
package com.mivorio.dev542811.app500881;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Xml;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches an RSS 2.0 or Atom feed into RssContract.FeedItemsTable, between a FEED_STARTING and a
 * FEED_PROCESSED broadcast, as YouTubeService does for the YouTube feeds.
 */
public class RssService extends IntentService
{
	/**
	 * Must be set before showToast runs, which onCreate ensures because it runs before any intent
	 * is handled.
	 */
	private Handler handler = null;

	public RssService()
	{
		super("RssService");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Toasts are shown on the UI thread
		handler = new Handler();
	}

	private void showToast(final int messageId)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void sendStatus(String action, String feedUrl, boolean starting)
	{
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("URL", feedUrl);
		broadcast.putExtra("STARTING", starting);
		sendBroadcast(broadcast);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		if (extras == null)
			return;
		String feedUrl = extras.getString("URL");
		long channelId = extras.getLong("CHANNEL_ID");
		sendStatus("com.mivorio.dev542811.app500881.intent.action.FEED_STARTING", feedUrl, true);

		// Taken before the load: items the load writes are not older, stale ones are.
		String refreshDate = DateParser.getCurrentDateString();
		ContentResolver cr = getContentResolver();
		// With no network the refresh date is not stored, yet FEED_PROCESSED is still sent.
		if (!NetworkStatus.hasNetwork(this))
		{
			showToast(R.string.no_data_connection);
		}
		else
		{
			try
			{
				loadFeed(feedUrl, channelId, cr);
				// The list screens show only the items of the last successful load
				getSharedPreferences("com.mivorio.dev542811.app500881.RssRefreshDates", MODE_PRIVATE).edit()
						.putString(Long.toString(channelId), refreshDate).commit();
			}
			catch (IOException e)
			{
				showToast(R.string.error_loading_feed);
			}
			catch (XmlPullParserException e)
			{
				showToast(R.string.error_reading_feed);
			}
		}
		// Sent after every request that had extras, failures included, so listeners can end their
		// progress display.
		sendStatus("com.mivorio.dev542811.app500881.intent.action.FEED_PROCESSED", feedUrl, false);
	}

	private void loadFeed(String feedUrl, long channelId, ContentResolver cr)
			throws IOException, XmlPullParserException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
		try
		{
			// Any answer other than 200 becomes an IOException, which onHandleIntent shows as the
			// loading-error toast.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode());
			InputStream in = connection.getInputStream();
			XmlPullParser parser = Xml.newPullParser();
			// A null encoding lets the parser take it from the XML declaration.
			parser.setInput(in, null);
			// Stays null outside an item, so channel-level elements such as the feed's own title
			// are skipped.
			ContentValues item = null;
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
			{
				String name = parser.getName();
				if (event == XmlPullParser.START_TAG)
				{
					if (name.equals("item") || name.equals("entry"))
						item = new ContentValues();
					else if (item != null)
						readField(parser, name, item);
				}
				else if (event == XmlPullParser.END_TAG && item != null && (name.equals("item") || name.equals("entry")))
				{
					item.put("channel_id", channelId);
					item.put("last_update", DateParser.getCurrentDateString());
					if (!item.containsKey("link"))
						item.put("link", "");
					cr.insert(RssContract.FeedItemsTable.CONTENT_URI, item);
					item = null;
				}
			}
		}
		finally
		{
			connection.disconnect();
		}
	}

	/** Reads one element of an RSS item or Atom entry into its column. */
	private static void readField(XmlPullParser parser, String name, ContentValues item)
			throws IOException, XmlPullParserException
	{
		// Atom links carry href; an RSS link has none and falls through to the text branch, where
		// nextText reads up to the end tag so the loop's next event comes after the element.
		// updated fills pubdate only when no date came before it, and a later pubDate, published
		// or dc:date still overwrites it.
		if (name.equals("link") && parser.getAttributeValue(null, "href") != null)
		{
			// Atom: the alternate link is the item's page
			String rel = parser.getAttributeValue(null, "rel");
			// Links with other rel values, such as self or enclosure, are ignored.
			if (rel == null || rel.equals("alternate"))
				item.put("link", parser.getAttributeValue(null, "href"));
		}
		else if (name.equals("media:thumbnail"))
			item.put("thumb", parser.getAttributeValue(null, "url"));
		else if (name.equals("title") || name.equals("link") || name.equals("description") || name.equals("summary"))
			item.put(name, parser.nextText().trim());
		else if (name.equals("content:encoded") || name.equals("content"))
			item.put("content", parser.nextText().trim());
		else if (name.equals("pubDate") || name.equals("published") || name.equals("dc:date")
				|| (name.equals("updated") && !item.containsKey("pubdate")))
			item.put("pubdate", parser.nextText().trim());
	}
}
