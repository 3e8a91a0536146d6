package com.mivorio.dev542811.app500881;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

/**
 * IntentService hands each intent to onHandleIntent on one worker thread, one at a time, so the
 * fields below are only touched there and in onCreate.
 */
public class YouTubeService extends IntentService
{
	/**
	 * Static, so shared by every instance. Incremented before the load and decremented after it,
	 * so FEED_PROCESSED goes out only when no load is in progress.
	 */
	private static int runningFeedCount = 0;
	
	private long channelId = -1;
	private String feedUrl = "";
	private Handler handler = null;
	
	private static final class ToastRunnable implements Runnable 
	{
        private final String message;
        private final Context context;
        
        public ToastRunnable(String message, Context context)
        {
            this.message = message;
            // Only the application context is kept, so a queued toast holds no reference to the
            // service that posted it.
            this.context = context.getApplicationContext();
        }
        
        public final void run()
        {
			if (context != null)
			{
	            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
        }
	}

	public YouTubeService() 
	{
		super("YouTubeService");
	}
	
	
	/**
	 * Toasts are dropped if onCreate has not yet created the handler.
	 */
	private void showToast(String message)
	{
		if (handler != null)
		{
			// Event handlers work on the UI thread so toast has to be run there too
			handler.post(new ToastRunnable(message, getApplicationContext()));
		}
	}
	
	@Override
	public void onCreate() 
	{ 
		super.onCreate();
		
		// Create a handler which will be used to post toasts on the UI thread
		handler = new Handler();
		
	}
	
	@Override
	public void onDestroy() 
	{ 
		super.onDestroy();
		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		Bundle extras = intent.getExtras();
		
		// Reset for each intent. An intent without extras sends no broadcasts and changes no
		// counters.
		feedUrl = "";
		
		if (extras != null)
		{
			// getLong yields 0 when CHANNEL_ID is missing.
			channelId = extras.getLong("CHANNEL_ID");
			feedUrl = extras.getString("URL");
			
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev542811.app500881.intent.action.FEED_STARTING");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("URL", feedUrl);
			broadcast.putExtra("STARTING", true);
			sendBroadcast(broadcast);
			
			++runningFeedCount;
		
			// A next-page request neither records the refresh date nor removes stale items
			final boolean nextPage = extras.getBoolean("NEXT_PAGE", false);
			
			// Taken before the load starts. The later delete uses it as the cutoff, so only rows
			// with an older last_update are removed.
			String loadStartDate = DateParser.getCurrentDateString();
			
			if (nextPage == false)
			{
				String channelIdStr = String.valueOf(channelId);
				
				SharedPreferences prefs = getSharedPreferences("com.mivorio.dev542811.app500881.YouTubeRefreshDates", MODE_PRIVATE);
				
				if (prefs != null)
				{
					SharedPreferences.Editor edit = prefs.edit();
					
					if (edit != null)
					{
						edit.putString(channelIdStr, loadStartDate);
						
						// Apply updates immediately
					    edit.commit();
					}
				}
			}
			
			ContentResolver cr = getContentResolver();
			
			boolean haveNetwork = NetworkStatus.isHostReachable("http://www.youtube.com/"); 
			
			// Fall back to the connection state, which needs the network state permission
			if (!haveNetwork)
			{
				// The permission result is kept in static fields, so the check runs once per
				// process.
				if (!NetworkStatus.permissionChecked)
				{
					NetworkStatus.hasPermission = getApplicationContext()
							.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED;
					NetworkStatus.permissionChecked = true;
				}
				
				haveNetwork = NetworkStatus.hasPermission && NetworkStatus.hasNetwork(this);
			}
			
			boolean success = false;
			
			if (haveNetwork)
			{
				FeedLoader feedLoader = new FeedLoader(this);
				
				if (feedUrl != null && !feedUrl.equals("") && feedLoader.apiKey != null)
				{
					Uri uri = Uri.parse(feedUrl);
					
					if (uri != null)
					{
						// The last path segment tells which kind of feed is requested
						String lastPathSegment = uri.getLastPathSegment();
						
						if ("channels".equals(lastPathSegment))
						{
							success = feedLoader.loadChannels(uri, channelId, cr, nextPage);
						}
						else if ("playlistItems".equals(lastPathSegment))
						{
							success = feedLoader.loadPlaylistItems(uri, channelId, cr, nextPage);
						}
						else if ("search".equals(lastPathSegment))
						{
							success = feedLoader.loadSearch(uri, channelId, cr, nextPage);
						}
						else
						{
							// An unknown feed type leaves success false, so the loader's error
							// message is toasted.
							feedLoader.setErrorCode(51);
						}
					}
				}
			
				if (success == false)
				{
					showToast(feedLoader.errorMessage);
				}
			}
			else
			{
				showToast(getString(R.string.no_data_connection));
			}
			
			// Reached on both the success and failure paths, so the counter stays balanced unless
			// an exception escapes.
			--runningFeedCount;
			
			// Remove entries which haven't been updated in the current feed retrieval 
			boolean removeItemsNotInFeed = extras.getBoolean("REMOVE_ITEMS_NOT_IN_FEED", false);
			
			// Runs only after a load that succeeded. Next-page loads never delete.
			if (removeItemsNotInFeed && !nextPage && success)
			{
				String channelIdStr = String.valueOf(channelId);
				String[] selectionArgs = { channelIdStr, loadStartDate };
	
				cr.delete(RssContract.FeedItemsTable.CONTENT_URI, "channel_id= ? AND last_update < ?", selectionArgs);
			}
						
			// Only send the "complete" broadcast if there are no other feeds in progress of loading 
			if (runningFeedCount == 0)
			{
				broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev542811.app500881.intent.action.FEED_PROCESSED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("URL", feedUrl);
				broadcast.putExtra("STARTING", false);
				sendBroadcast(broadcast);
			}
		}
	}
}
