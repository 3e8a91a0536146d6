/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in
 * the volatile status field and in shared preferences, so other components can check progress
 * through readStatus and the static isExpanding-style helpers. A loaded or expanded playlist is
 * kept in the static loadedPlaylist, which later expand and save requests read, so those requests
 * depend on an earlier load or on setLoadedPlaylist. Cancel intents are caught in onStartCommand
 * on the main thread, which sets flags that the worker checks after loading or expanding.
 */
package com.mivorio.dev542811.app500881;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast34466_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.mivorio.dev542811.app500881.Podcast34466.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Used both as a request extra and in outgoing broadcasts, so receivers can match a result to
	 * the file they asked for.
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev542811.app500881.PlaylistManager.extra.FILENAME";
	
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev542811.app500881.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev542811.app500881.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev542811.app500881.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev542811.app500881.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev542811.app500881.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * When this extra is absent, onHandleIntent uses one day; zero or a negative value turns off
	 * the age check in loadPlaylist.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev542811.app500881.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev542811.app500881.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static final String EXTRA_STATUS = "com.mivorio.dev542811.app500881.PlaylistManager.extra.STATUS";
	/**
	 * The status is stored as the enum constant's name and read back with valueOf.
	 */
	private static final String KEY_STATUS = "STATUS";
	
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev542811.app500881.Podcast34466.PlaylistManager";
	
	/**
	 * Static so that the playlist outlives this service instance, which IntentService stops once
	 * its queue is empty; successful loads, successful expansions and setLoadedPlaylist replace
	 * it.
	 */
	private static Playlist loadedPlaylist;
	
	private LocalBroadcastManager localBroadcaster;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Podcast34466_PlaylistManager()
	{
		super("Podcast34466_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check, so a file read through this intent is accepted
	 * whatever its creation time.
	 */
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Podcast34466_PlaylistManager.ACTION_LOAD, null, context, Podcast34466_PlaylistManager.class);
		intent.putExtra(Podcast34466_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Podcast34466_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the read succeeds, is not cancelled and is fresh enough;
	 * otherwise it returns null and leaves the reason in status. Example: with maxAgeMillisecs of
	 * 86400000 and a file created two days earlier, age is 172800000, which is more than the
	 * limit, so status becomes STALE and the result is null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before reading, so the time spent loading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If the load is cancelled without failing, status stays LOADING and null is
				// returned; onHandleIntent then detects the cancellation.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long age = now - playlistLoader.creationTimeMillisecs;
					boolean loadIt = true;
					if (maxAgeMillisecs > 0)
					{
						// A negative age means the creation time lies in the future; that is
						// treated as stale too.
						if (age < 0L || age > maxAgeMillisecs)
						{
							loadIt = false;
							setStatus(PlaylistStatus.STALE);
						}
					}
					if (loadIt)
					{
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. Because the value lives in shared
	 * preferences, any context of the app can read the status the worker last committed.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(KEY_STATUS))
		{
			result = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	private void setStatus(PlaylistStatus playlistStatus)
	{
		status = playlistStatus;
		
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(KEY_STATUS, playlistStatus.name());
				// commit writes synchronously, so a readStatus call made right afterwards sees the
				// new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips saving and goes straight to ERROR_SAVING
	 * and an error broadcast. The same path is taken when save throws.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{	
		if (playlist != null && filename != null && !("".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// The saving loader replaces any previous loader; onDestroy leaves it alone while
			// status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				{
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					localBroadcaster.sendBroadcast(intent);
				}
				return; //Success!
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The current status name is included so receivers can tell which stage failed; the filename
	 * and the playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistIdentifier)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistIdentifier != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistIdentifier);
		}
		localBroadcaster.sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is not marked cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING)
		{
			// Mark a load that is still loading or parsing as cancelled
			if (playlistLoader != null)
			{
				if (playlistLoader.isPending() || playlistLoader.isRunning())
				{
					playlistLoader.cancellationState = Playlist.PlaylistLoader.CancellationState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null)
		{
			// An expander is cancelled while it is still waiting or expanding.
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.cancellationState = Playlist.PlaylistLoader.CancellationState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing filename is checked before any file access, and is reported as
			// ERROR_LOADING.
			final long maxLoadAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				Playlist playlist = loadPlaylist(filename, maxLoadAge);
				// Cancellation is checked before the null result, because loadPlaylist also
				// returns null when a load is cancelled.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so receivers that call getLoadedPlaylist get
						// this playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// status carries the reason here, for example STALE, NOT_FOUND or
					// ERROR_LOADING, as set by loadPlaylist.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcaster.sendBroadcast(broadcastIntent);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist original = loadedPlaylist;
			Playlist expandedPlaylist = null;
			String loadedPlaylistId = null;
			if (original != null)
			{
				loadedPlaylistId = original.id;
				// A missing resource-id extra gives 0.
				int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save happens only when the flag is true and the filename is not empty;
				// savePlaylist rejects a null filename with ERROR_SAVING.
				boolean save = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				}
				else if (original != null)
				{
					Resources r = getResources();
					if (r != null)
					{
						// The builder takes its id, name and extended fields from the original,
						// but its tracks come only from the resource arrays below.
						playlistExpander = new Playlist.PlaylistBuilder(original.id, original.name);
						if (playlistExpander != null)
						{
							String[] filenames = r.getStringArray(filesArrayResId);
							String[] titles = r.getStringArray(titlesArrayResId);
							String[] descriptions = r.getStringArray(descriptionsArrayResId);
							String[] trackTypeNames = r.getStringArray(trackTypesArrayResId);
							playlistExpander.extended = original.extended;
							playlistExpander.altExtendedPlaylistUri = original.altExtendedPlaylistUri;
							playlistExpander.extendedPlaylistUri = original.extendedPlaylistUri;
							playlistExpander.artist = original.artist;
							
							expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypeNames).build();
						}
					}
				}
				// A cancel can arrive while addTracks or build is running, so this check comes
				// after the build.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
					return;
				}
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// loadedPlaylist is replaced before the broadcast, and the save runs after
						// it, so receivers see PLAYLIST_EXPANDED before PLAYLIST_SAVED.
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcaster.sendBroadcast(broadcastIntent);
					}
					if (save)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, loadedPlaylistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// SAVING is set here and again inside savePlaylist when its arguments are valid.
			setStatus(PlaylistStatus.SAVING);
			Playlist original = loadedPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(original, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			//Handled in onStartCommand() so that it takes effect straight away even while
			//another intent is being handled here.
		}
	}
}
