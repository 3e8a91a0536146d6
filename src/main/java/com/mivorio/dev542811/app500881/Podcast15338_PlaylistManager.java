/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each step's status in SharedPreferences, and reports each outcome through a local
 * broadcast. Cancel requests are caught in onStartCommand, on the main thread, so they can flag
 * the loader or builder while a queued job is still running. The static current playlist is shared
 * state: a load or expand replaces it, and expand and save read it, so an expand or save depends
 * on an earlier load or setCurrentPlaylist. Callers outside the service read progress through the
 * static status helpers rather than a service instance.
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

import com.mivorio.dev542811.app500881.Playlist.PlaylistBuilder;
import com.mivorio.dev542811.app500881.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast15338_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev542811.app500881.Podcast15338.PlaylistManager.";

	/**
	 * The status is persisted under this file and key so the static getters can read it without a
	 * service instance.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev542811.app500881.Podcast15338.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = 
		ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = 
			ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_CANCEL = 
			ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_SAVE = 
		ACTION_PREFIX + "action.SAVE";

	private static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	private static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev542811.app500881.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILENAME =
			"com.mivorio.dev542811.app500881.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev542811.app500881.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev542811.app500881.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev542811.app500881.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev542811.app500881.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev542811.app500881.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev542811.app500881.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS =
			"com.mivorio.dev542811.app500881.PlaylistManager.extra.STATUS";
	
	/**
	 * This flag is written on the main thread by onStartCommand and read on the worker thread,
	 * hence volatile. Nothing resets it, so once a cancel arrives it stays set for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * This field is static, so it is shared by every instance of the service and outlives
	 * onDestroy for as long as the process lives.
	 */
	private static Playlist currentPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The loader and builder fields hold the latest operation so that onStartCommand and onDestroy
	 * can cancel it from another thread. savePlaylist also replaces the loader.
	 */
	private volatile PlaylistLoader loader;

	private volatile PlaylistBuilder expander;

	public Podcast15338_PlaylistManager() {
		super("Podcast15338_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast15338_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness test in loadPlaylist, so intents built here
		// accept a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, or the file is missing. A
	 * cancelled loader leaves the status at whatever was set before the call; a failed one sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new PlaylistLoader();
		if (loader != null) {
			Playlist playlist = null;
			try {
				long started = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// A negative age means the file is dated after the load began, and it counts as
				// stale. Example: maxAge 86,400,000 with creationTimeMillisecs 25 h before start gives an
				// age of 90,000,000, so STALE.
				long age = started - loader.creationTimeMillisecs;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				} else {
					// On success the audio service is told before the caller broadcasts, and the
					// status becomes FRESH.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		} else {
			return null;
		}
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not a constant name.
			// Only setStatus writes this key, and it writes enum names.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING plus an error broadcast, as does an IOException from save.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so getStatus called right after from another component sees
	 * the new value. The field copy is what broadcastError and the not-loaded broadcast report, so
	 * callers set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is the only thing telling a receiver which kind of failure happened,
		// e.g. CANCELLED_LOADING versus ERROR_EXPANDING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it has to be set before any intent is
		// handled. The service lifecycle runs onCreate first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running loader is left alone while SAVING, so teardown does not cut a save short.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.cancellationState = PlaylistLoader.CancellationState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so observers see a load in
				// progress even for a request that then fails.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day (86,400,000 ms) applies only when the extra is absent.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any sign of cancellation wins over the result. A load cancelled mid-way
					// returns null, and this test routes it to CANCELLED_LOADING, not NOT_LOADED.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here tells receivers why nothing loaded: STALE, NOT_FOUND
							// or ERROR_LOADING, as set in loadPlaylist.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on whatever playlist is current. With none loaded it ends at
				// once in ERROR_EXPANDING with no playlist id.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					Playlist playlist = null;
					String currentPlaylistId = basePlaylist.id;
					// A missing resource id extra reads as 0, which is not a valid resource, so
					// getStringArray below throws. All four ids must be supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. With the flag set, savePlaylist then
					// rejects the null name and the run ends in ERROR_SAVING after EXPANDED.
					final boolean saveAfterExpanding = !"".equals(savePlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this point stops the expand early, and the
					// error broadcast carries the base playlist id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						playlist = null;
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The builder starts from the base playlist's id, name and metadata,
							// then appends tracks from the four parallel string arrays.
							expander = new PlaylistBuilder(basePlaylist.id, basePlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.title = basePlaylist.title;
								expander.imageUrl = basePlaylist.imageUrl;
								expander.description = basePlaylist.description;
								expander.trackTypes = basePlaylist.trackTypes;
								playlist = expander
											.addTracks(files, titles, descriptions, trackTypes)
											.build();
							}
						}
					}
					// The id sent here is the base playlist's id, recorded before building, since
					// a cancelled build may yield no playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared current playlist, so a
							// later SAVE or EXPAND works on it.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving after expanding moves the status on from EXPANDED to SAVING and
						// then SAVED or ERROR_SAVING. Receivers get both the expanded and the
						// saved or error broadcasts.
						if (saveAfterExpanding) {
							savePlaylist(playlist, savePlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The playlist saved is the shared current one at the moment this queued request
				// runs, not when it was sent.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel here
		// reaches an operation the worker thread is running. A queued intent would wait behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true; 
				if (loader != null) {
					loader.cancellationState = PlaylistLoader.CancellationState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
		// comes up.
		return super.onStartCommand(intent, flags, startId);
	}
}
