/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stop, rewind, stream,
 * download, cancel a download or delete the downloaded file. In onStart it binds to an audio
 * player service and an audio cache service and registers three local broadcast receivers. onStop
 * unbinds both services and unregisters the receivers. Each action goes straight to a bound
 * service when a reference is held; otherwise it goes out as an intent through startService.
 * Broadcasts from the player, the file downloader and the cache refresh the status text, seek bar,
 * play/pause buttons and menu items, but only when they concern the shown track, which is
 * identified by trackIndex and that item's uri.
 */
package com.mivorio.dev542811.app500881;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import com.mivorio.dev542811.app500881.CacheItem.CacheState;
import com.mivorio.dev542811.app500881.AudioService.PlaybackState;

public class Podcast34502_Episode extends MivorioActivity {

	/**
	 * Gates every download entry in both the context menu and the options menu; no shown code
	 * assigns it after this line.
	 */
	private static boolean canDownload = true;
	/**
	 * Shared by all instances of the screen and used only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * cacheBinding is set as soon as bindService is called and cacheBound once the connection
	 * arrives. onStart checks both so it never binds twice, and onStop clears both.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	/**
	 * Null until the cache connection delivers the service and again after onStop. Most actions
	 * check it and fall back to sending an intent through startService.
	 */
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioService audioService;
	/**
	 * Same pair as the cache flags but for the player service; startAudioService can also set
	 * audioBinding.
	 */
	private boolean audioBound;
	private boolean audioBinding;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Taken from Podcast34502_PlaylistManager or from the player service. It may be swapped for
	 * the service's own instance when the two describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * -1 means no track is shown yet. showTrack changes it only after it has confirmed that the
	 * playlist holds an item at the new index.
	 */
	private int trackIndex = -1;
	/**
	 * These items are captured in onCreateOptionsMenu and stay null until the menu exists, so
	 * every user checks them for null first.
	 */
	private MenuItem goToTrackItem;
	
	private int toolbarColor = -536870913;
	/**
	 * Item ids for the long-press context menu. addMenuItem uses them and onContextItemSelected
	 * switches on them, so they must not clash with each other.
	 */
	private static final int DOWNLOAD_EPISODE = 11;
	private static final int DOWNLOAD = 12;
	private static final int CANCEL_DOWNLOAD = 13;
	private static final int STREAM = 14;
	private static final int PLAY = 15;
	private static final int PAUSE = 16;
	private static final int STOP = 17;
	private static final int REWIND = 18;
	private static final int DELETE = 19;
	/**
	 * Starts as STREAM and is replaced in each onStart by the user's default play mode preference.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * When true the share item is pinned to the action bar; when false it is removed from the
	 * menu.
	 */
	private boolean showShare = true;
	
	/**
	 * Visibility the blink runnable applies on its next tick; it flips after each tick.
	 */
	private boolean blinkVisible;
	
	/**
	 * Holds the vibrant swatch colour last applied as the background of the controls and the
	 * header.
	 */
	private int iconColor;
	
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	
	/**
	 * Used to post the delayed status restore that follows a deletion broadcast.
	 */
	private final Handler handler = new Handler();

	/**
	 * Resolved once in onCreate and later used to build the analytics category in showTrack.
	 */
	int activityId = -1;
	
	/**
	 * Looks the seek bar up lazily and caches it. onStop clears the cache, so after a restart the
	 * bar is found again in the current layout.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns the cache service's state for the file unless the service is unbound or reports
	 * NONE; in those cases it returns defaultState. For example, with the service unbound and
	 * PLAYING as the default, the result is PLAYING.
	 */
	private CacheState getCacheStatus(String filename, CacheState defaultState) {
		CacheState cacheStatus = CacheState.NONE;
		if (audioCacheService != null) {
			cacheStatus = audioCacheService.getState(filename);
		}
		if (cacheStatus != CacheState.NONE) {
			return cacheStatus;
		}
		return defaultState;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// Puts the banner into the content ad container once the base class signals its delayed ad
		// load.
		AdLoader.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Handles the ids added in onCreateContextMenu. Each handled id returns true even when a guard
	 * skips the work, so the base class never sees these ids.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Download and play: a PendingIntent that plays this track is built with a fresh request
		// code so it is not merged with earlier ones, and the cache service fires it when the
		// download finishes.
		case DOWNLOAD_EPISODE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					int requestCode = RequestCodeGenerator.next();
					
					PendingIntent playIntent = Podcast34502.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
					if (audioCacheService != null) {
						audioCacheService.startDownload(getCurrentUri(), false, true, playIntent);
					} else {
						Intent downloadIntent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev542811.app500881.extra.FROM_URI", getCurrentUri());
						downloadIntent.putExtra("com.mivorio.dev542811.app500881.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.mivorio.dev542811.app500881.extra.AUTOPLAY_INTENT", playIntent);
						startService(downloadIntent);
					}
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast Episode", "Play", "Podcast34502");
					return true;
				}
			}
			return true;
		// Plain download with autoplay off; it uses the same direct-or-intent fallback as above.
		case DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.downloadFile(getCurrentUri(), false);
				return true;
			}
			Intent downloadIntent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.DOWNLOAD", null,
					getApplicationContext(), AudioCacheService.class);
			downloadIntent.putExtra("com.mivorio.dev542811.app500881.extra.FROM_URI", getCurrentUri());
			downloadIntent.putExtra("com.mivorio.dev542811.app500881.extra.AUTOPLAY", false);
			startService(downloadIntent);
			return true;
		// Cancelling only works through a bound cache service; there is no intent fallback.
		case CANCEL_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
				return true;
			}
			return true;
		case DELETE:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentUri());
				return true;
			}
			Intent deleteIntent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.DELETE", null,
					getApplicationContext(), AudioCacheService.class);
			deleteIntent.putExtra("com.mivorio.dev542811.app500881.extra.FROM_URI", getCurrentUri());
			startService(deleteIntent);
			return true;
		// STREAM forces streaming whatever the preference is, while PLAY uses the preferred
		// playerMode.
		case STREAM:
			playEpisode(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast34502");
			return true;
		case PLAY:
			playEpisode(playerMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast34502");
			return true;
		// Pausing is sent only when the player is on this playlist and on this exact track.
		case PAUSE:
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			return true;
		// Stop is sent whenever the player holds this playlist, whichever track it is on.
		case STOP:
			if (isPlaylistActive()) {
				startService(new Intent("com.mivorio.dev542811.app500881.audio.action.STOP", null,
						getApplicationContext(), AudioService.class));
			}
			return true;
		// Seeks the player to 0 and clears the stored resume point of the playlist's current item,
		// which may not be the shown track. The seek bar is reset only when the shown track is the
		// one playing.
		case REWIND:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.setPosition(audioItem.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Marks the shown uri as PAUSED in the cache service and then sends the pause action to the
	 * player. Nothing happens unless the player is on this playlist and on this track.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			if (playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
				if (audioCacheService != null) {
					audioCacheService.setState(getCurrentUri(), CacheState.PAUSED);
				}
				startService(new Intent("com.mivorio.dev542811.app500881.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class));
			}
		}
	}

	/**
	 * True only when the player holds an equivalent playlist and its current index equals the
	 * shown track.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && 
				playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Weaker check than isCurrentTrackActive: only the playlist must match, not the track.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}
	
	private boolean isCurrentFile(String filename) {
		// Null or empty names never match, so broadcasts cannot match when no track is shown.
		return filename != null && filename.length() > 0 && filename.equals(getCurrentUri());
	}

	/**
	 * Builds the player's PLAY intent for the shown track. PLAYER_TYPE 2 is the same value
	 * playEpisode writes into audioService.playerType and the value the receiver requires before
	 * it accepts player broadcasts. SEEK_TO carries the seek bar progress in milliseconds.
	 */
	private Intent createPlayIntent(int seekPosition) {
		Intent intent = new Intent("com.mivorio.dev542811.app500881.audio.action.PLAY", null,
				getApplicationContext(), AudioService.class);
		intent.putExtra("com.mivorio.dev542811.app500881.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYER_TYPE", 2);
		intent.putExtra("com.mivorio.dev542811.app500881.extra.SEEK_TO", seekPosition);
		return intent;
	}

	/**
	 * Chooses how to play the shown track, in this order. Local files and assets play directly.
	 * Live streams and non-remote items are ignored. With no cache service the user gets a toast.
	 * Cached files play from the cache. STREAM mode streams. Otherwise the file is downloaded and
	 * played when the download finishes.
	 */
	private void playEpisode(PlayerType type) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		// The playlist is handed to the player first, so the TRACK_INDEX in the play intent refers
		// to this playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlaylistModified(true);
		}
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) {
			return;
		}
		if (audioItem.isLocalFile() || audioItem.isAsset()) {
			// Local items are played directly
			int seekPosition = getSeekPosition();
			Intent intent = createPlayIntent(seekPosition);
			if (audioCacheService != null) {
				audioCacheService.setPosition(audioItem.uri, seekPosition);
			}
			setStatusText(CacheState.PLAYING);
			startAudioService(intent);
			return;
		}
		if (audioItem.isLiveStream() || !audioItem.isRemote()) {
			return;
		}
		if (audioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioCacheService.isCached(audioItem.uri)) {
			int seekPosition = getSeekPosition();
			Intent intent = createPlayIntent(seekPosition);
			audioCacheService.setPosition(audioItem.uri, seekPosition);
			// Shows STREAMING when the player is already streaming this same file even though it
			// is cached; otherwise it shows PLAYING.
			setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
					? CacheState.STREAMING : CacheState.PLAYING);
			startAudioService(intent);
			return;
		}
		if (type == PlayerType.STREAM) {
			int seekPosition = getSeekPosition();
			Intent intent = createPlayIntent(seekPosition);
			audioCacheService.setPosition(audioItem.uri, seekPosition);
			// The reverse case: a stream request for a file the player is already playing from the
			// cache shows PLAYING; otherwise it shows STREAMING.
			setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()
					? CacheState.PLAYING : CacheState.STREAMING);
			startAudioService(intent);
			return;
		}
		// Otherwise download the episode and play it when done
		if (isDownloadable(audioItem.uri)) {
			String uri = audioItem.uri;
			if (uri != null && uri.length() > 0) {
				if (StorageUtils.isExternalStorageAvailable()) {
					audioCacheService.setPosition(audioItem.uri, getSeekPosition());
					// A false return from startDownload only produces a toast; the method returns
					// either way.
					if (!audioCacheService.startDownload(uri, false, true, Podcast34502.createPlayPendingIntent(this,
							playlist, trackIndex, audioItem.title, RequestCodeGenerator.next()))) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
					return;
				}
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast34502_activity_title);
		// Swaps the episode controls layout into the stub before any control lookups, because the
		// play, pause and buttons views come from that layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID lets the inflated layout keep its own root id instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			View controlView = stub.inflate();
            if (controlView == null) {
            	stub.setVisibility(View.GONE);
            }
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// Each control gets a click listener and is registered for the long-press menu that
		// onCreateContextMenu builds.
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		// The -1 guard keeps the resolved id from being looked up again.
		if (activityId == -1) {
			activityId = AppInfo.getActivityId(this, "com.mivorio.dev542811.app500881.Podcast34502");
		}
		
    	// Restores the track saved by onSaveInstanceState. It is shown only if a playlist is
    	// already present; onStart shows it otherwise.
    	if (savedInstanceState != null) {
    		trackIndex = savedInstanceState.getInt("Track");
    		if (playlist != null && trackIndex != -1) {
    			showTrack(trackIndex);
    		}
    	}

		// Setup the track if we were given a playlist
        if (playlist != null && trackIndex == -1) {
        	Intent myIntent = getIntent();
        	if (myIntent != null) {
        		int newTrackIndex = myIntent.getIntExtra("TRACK_INDEX", -1);
        		playlist = Podcast34502_PlaylistManager.getCurrentPlaylist();
				showTrack(newTrackIndex);
        	}
        }
	        
		AdLoader.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 makes applyThemeColor derive the colour from the toolbar theme.
		applyThemeColor(-1);
	}

	private static final int CONTEXT_MENU_GROUP_ID = 0;
	
	/**
	 * Builds the long-press menu. When the cache service is unbound or there is no playlist, only
	 * the header is set. Remote files that are not cached get download, stream and transport
	 * options; cached or local tracks get play, pause and stop. Rewind and delete are added in
	 * both cases when they apply.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (audioCacheService != null && playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			// This branch covers remote episodes that are not yet in the cache.
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(getCurrentUri())) {
				if (canDownload && isDownloadable(getCurrentUri())) {
					addMenuItem(menu, DOWNLOAD_EPISODE, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItem(menu, CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				String currentUri = getCurrentUri();
				// STREAM is offered only when the cache state is none of STREAMING, DOWNLOADING,
				// DOWNLOADED, PLAYING or PAUSED, for example NONE or CANCELLED.
				boolean playOption = false;
				if (audioCacheService != null) {
					CacheState cacheStatus = audioCacheService.getState(currentUri);
					playOption = cacheStatus != CacheState.STREAMING && cacheStatus != CacheState.DOWNLOADING
							&& cacheStatus != CacheState.DOWNLOADED && cacheStatus != CacheState.PLAYING
							&& cacheStatus != CacheState.PAUSED;
				}
				if (playOption) {
					addMenuItem(menu, STREAM, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, STOP, R.string.audio_context_menu_stop);
				}
			} else {
				// Cached or local track: PLAY is offered unless this exact track is currently
				// playing.
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, PLAY, R.string.audio_context_menu_play);
				}
				if (audioService != null) {
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, STOP, R.string.audio_context_menu_stop);
					}
				}
			}
			// REWIND appears only after the seek bar has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, REWIND, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isCached(getCurrentUri())) {
				addMenuItem(menu, DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Skips any id the menu already contains, so overlapping branches cannot add the same entry
	 * twice.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
		if (menu.findItem(itemId) == null) {
			menu.add(CONTEXT_MENU_GROUP_ID, itemId, 0, titleId);
		}
	}

	@Override
	public void onBackPressed() {
	    finish();
	    super.onBackPressed();
	}
	
	/**
	 * Also becomes the buttons container's click target while the shown track is not playing; see
	 * updateControls.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			playEpisode(playerMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast34502");
		}
	}
	
	/**
	 * Becomes the container's click target while playing, so a tap anywhere on the controls
	 * pauses.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
	    super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Stored under "Track", the key onCreate reads back.
    	outState.putInt("Track", trackIndex);
    }
    
	/**
	 * Each start restores the playlist and shown track, rereads the play mode, binds both
	 * services, registers the receivers and redraws progress. The order matters: the connection
	 * callbacks and receivers all work from playlist and trackIndex.
	 */
	@Override
	protected void onStart() {
        super.onStart();
        
		// Setup the track if we were given a playlist
        if (playlist == null) {
        	playlist = Podcast34502_PlaylistManager.getCurrentPlaylist();
        }
        // A trackIndex kept from before, or from saved state, takes priority over the TRACK_INDEX
        // extra of the launching intent.
        if (playlist != null) {
        	if (trackIndex != -1) {
				showTrack(trackIndex);
        	} else {
	        	Intent myIntent = getIntent();
	        	if (myIntent != null) {
	        		int newTrackIndex = myIntent.getIntExtra("TRACK_INDEX", -1);
	        		if (newTrackIndex != -1) {
	        			showTrack(newTrackIndex);
	        		}
	        	}
        	}
        }
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		
        // The player service is only bound here; play requests start it later through
        // startAudioService.
        if (!audioBound && !audioBinding) {
        	audioBinding = true;
	        Intent intent = new Intent("com.mivorio.dev542811.app500881.audio.action.START", null,
	        		getApplicationContext(), AudioService.class);
	        intent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it, and BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheBinding) {
        	cacheBinding = true;
			Intent audioServiceIntent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
	        startService(audioServiceIntent);
			bindService(audioServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
        	if (cacheBound && audioCacheService != null) {
            	audioCacheService.selectFile("audio_cache.dat");
        		audioCacheService.preloadFile("Podcast34502_cache.dat");
        	}
        }
		// All three receivers are null after onStop, so every start registers a fresh set through
		// the local broadcast manager.
		if (audioReceiver == null) {
	    	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542811.app500881.broadcast.STATE_CHANGED");
	    	intentFilter.addAction("com.mivorio.dev542811.app500881.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	intentFilter.addAction("com.mivorio.dev542811.app500881.broadcast.POSITION_CHANGED");
	    	intentFilter.addAction("com.mivorio.dev542811.app500881.broadcast.TRACK_CHANGED");
	    	intentFilter.addAction("com.mivorio.dev542811.app500881.broadcast.ERROR");
	    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	audioReceiver = new AudioServiceReceiver();
	    	if (audioReceiver != null) {
	    		broadcastManager.registerReceiver(audioReceiver, intentFilter);
	    	}
		}
    	if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev542811.app500881.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev542811.app500881.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.mivorio.dev542811.app500881.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev542811.app500881.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
    	}
    	if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev542811.app500881.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.ERROR");
			cacheFilter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
			}
    	}
    	// Draws the seek bar with whatever is known now; the service connections call
    	// refreshProgress again once they connect.
    	refreshProgress();
	}

    @Override
    protected void onStop() {
        super.onStop();
        // Asks the cache service to persist its state before the reference is dropped below.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        // A binding still pending (or whose service was null) is unbound too, so it does not leak
        // and the next start binds again.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
    	if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
    	}
    	if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
    	}
    	if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
    	}
    	// These cached views are cleared so the next lookup finds them in the current layout.
    	statusText = null;
    	seekBar = null;
    }
    
	/**
	 * Reacts to the player's state, position, track and error broadcasts. The shown track is
	 * redrawn only when the broadcast concerns it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev542811.app500881.broadcast.STATE_CHANGED".equals(action)) {
				// Player state changed
				String state = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev542811.app500881.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev542811.app500881.extra.CURRENT_ITEM");
				// A state change is applied to this screen only if it comes from player type 2 and
				// the playlist's current index is the shown track with a matching item. Otherwise
				// the screen is reset to look idle.
				if (playerType != 2 || playlist == null || audioItem == null || 
						playlist.getCurrentIndex() != trackIndex || !audioItem.isSameAs(playlist.getCurrentItem())) {
					// Another track is playing
					resetProgress();
					updateControls(false);
					startBlink();
					return;
				}
                // Enum.valueOf throws for a missing or unknown state string, so the service must
                // send one of the PlaybackState names.
                PlaybackState playbackState = PlaybackState.valueOf(state);
                updateControls(playbackState == PlaybackState.Playing);
				if (playbackState == PlaybackState.Playing) {
					refreshProgress();
					startBlink();
					// While playing, the cache state is preferred, so a cached file can show
					// DOWNLOADED or STREAMING; PLAYING is used when the cache has no state.
					CacheState cacheStatus = getCacheStatus(getCurrentUri(), CacheState.PLAYING);
					setStatusText(cacheStatus);
				} else if (playbackState == PlaybackState.Paused) {
					stopBlink();
					setStatusText(CacheState.PAUSED);
				} else if (playbackState == PlaybackState.Stopped) {
					resetProgress();
					startBlink();
					CacheState cacheStatus = getCacheStatus(getCurrentUri(), CacheState.STOPPED);
					setStatusText(cacheStatus);
				} else if (playbackState == PlaybackState.Preparing) {
					startBlink();
					// On preparing we want to show buffering if not downloaded
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(trackIndex);
						if (playlistItem != null && playlistItem.isRemote() && 
								(audioCacheService == null || !audioCacheService.isCached(playlistItem.uri))){
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
				// Once playback runs, the go-to-track item may need to appear or disappear.
				if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
					updateGoToTrackItem();
				}
			} else if ("com.mivorio.dev542811.app500881.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only to the shown file. The value, in milliseconds,
				// drives the seek bar and is also saved as that file's resume point.
				String file = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FILE");
				if (isCurrentFile(file)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev542811.app500881.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setPosition(file, seekPosition);
					}
				}
			} else if ("com.mivorio.dev542811.app500881.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Not shown on this screen
			} else if ("com.mivorio.dev542811.app500881.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the player to its new track, but only while the player holds this
				// playlist.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev542811.app500881.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex && isPlaylistActive()) {
					showTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev542811.app500881.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					setStatusText(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Mirrors the file downloader's progress, cancel and error broadcasts for the shown uri;
	 * broadcasts for other files are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev542811.app500881.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev542811.app500881.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.mivorio.dev542811.app500881.extra.TOTAL_BYTES", 0L);
					// With a known total, both byte counts pass through the same toProgressUnits
					// conversion, so max and progress share one scale, and the bar hides once
					// progress reaches the total. A total of 0 shows only the bytes received so
					// far.
					if (totalBytes > 0) {
						String status = TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, 
								context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(status);
						int progress = TimeFormatter.toProgressUnits(progressBytes);
						int total = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(total);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
						}
					} else {
						String status = TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(status);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev542811.app500881.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusText(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev542811.app500881.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Handles cache events; nearly all of them are filtered by the shown uri.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FILENAME");
				// LOADED is relevant only for the two cache files this screen selects when the
				// cache service connects.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast34502_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.DOWNLOADED".equals(action) || 
					"com.mivorio.dev542811.app500881.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					hideDownloadProgress();
					updateMenuItems();
			        setStatusText(CacheState.DOWNLOADED);
					if (fromUri != null && audioCacheService != null && playlist != null) {
			    		// With the player bound, its current position is stored along with the
			    		// DOWNLOADED state; without it, only the state changes.
			    		int seekPosition = -1;
			    		if (audioService != null) {
			    			seekPosition = audioService.getCurrentPosition();
			    		}
			    		if (seekPosition != -1) {
							audioCacheService.setPositionAndState(fromUri, seekPosition, CacheState.DOWNLOADED);
			    		} else {
							audioCacheService.setState(fromUri, CacheState.DOWNLOADED);
			    		}
					}
				}
			} else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
		        	// The deletion message stays for 4500 ms. The runnable then shows PLAYING or
		        	// PAUSED from the player, or else the cache state, and refreshes the menu.
		        	setStatusMessage(context.getString(R.string.status_deleted));
		    		if (handler != null) {
		    			// Show the regular status again after a while
			    		handler.postDelayed(new Runnable() {
							@Override
			    			public final void run() {
			    				if (audioService != null) {
			    					if (audioService.isPlaying()) {
			        		        	setStatusText(CacheState.PLAYING);
			    					} else if (audioService.isPaused()) {
			        		        	setStatusText(CacheState.PAUSED);
			    					} else if (audioCacheService != null){
			        		        	setStatusText(audioCacheService.getState(getCurrentUri()));
			    					}
			    				} else if (audioCacheService != null){
		        		        	setStatusText(audioCacheService.getState(getCurrentUri()));
			    				}
								updateMenuItems();
			    			}
			    		}, 4500);
		    		}
		        	Toast.makeText(Podcast34502_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusText(CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String cacheStatus = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.STATUS");
					if (cacheStatus != null) {
						CacheState state = CacheState.valueOf(cacheStatus);
						setStatusText(state);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Reconciles this screen's playlist with the player's. If the service reference has already
	 * gone, the connection stays unbound with audioBinding still set until onStop unbinds it.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder sBinder = (ServiceBinder) binder;
			audioService = (AudioService) sBinder.serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioBound = true;
            
            refreshProgress();
            
			// Setup the track if we were given a playlist
            if (playlist != null) {
        		Playlist servicePlaylist = audioService.getPlaylist();
            	if (servicePlaylist != null && servicePlaylist.size() != 0) {
            		// An equivalent playlist is replaced by the service's own instance, so later
            		// checks read the service's current index.
            		if (playlist.isSameAs(servicePlaylist)) {
            			playlist = servicePlaylist;
            		} else if (servicePlaylist.playbackState != PlaybackState.Preparing
            				&& servicePlaylist.playbackState != PlaybackState.Playing
            				&& servicePlaylist.playbackState != PlaybackState.Paused) {
            			// The player is idle, so hand it this playlist
            			audioService.setPlaylist(playlist);
            			audioService.playerType = 2;
            		}
            	} else {
            		// Player has no playlist
        			audioService.setPlaylist(playlist);
        			audioService.playerType = 2;
            	}
        		// The go-to-track item depends on the service, so the options menu is rebuilt.
        		supportInvalidateOptionsMenu();
    			// When the player is paused on the shown track, stopBlink starts the blink timer
    			// so the current time flashes.
    			if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
    				if (audioService.playbackState == PlaybackState.Paused) {
        		        AudioItem audioItem = playlist.getCurrentItem();
      					if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
      			            stopBlink();
      					}
    				}
        		}
            } else {
            	// Or get the current playlist from the service
        		Playlist servicePlaylist = audioService.getPlaylist();
        		if (servicePlaylist != null && servicePlaylist.size() > 0) {
        			if (audioService.getPlayerType() == 2) {
        				String className = Podcast34502_Episode.this.getClass().getName();
        				if (className.equals(servicePlaylist.ownerClassName) || 
        						className.contains(servicePlaylist.ownerName)) {
                			playlist = servicePlaylist;
                			showTrack(playlist.getCurrentIndex());
        				}
            		}
        		}
            }
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// audioBinding is left set here, so onStop still unbinds.
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * Selects the shared cache file and preloads this podcast's file, then draws the shown track's
	 * cache status and resume point. cacheBound is set even when the service reference is null.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder sBinder = (ServiceBinder) binder;
	        audioCacheService = (AudioCacheService) sBinder.serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
        		audioCacheService.selectFile("audio_cache.dat");
        		audioCacheService.preloadFile("Podcast34502_cache.dat");

				// Setup the track if we were given a playlist
	            if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(trackIndex);
		            if (playlistItem != null) {
						updateCacheStatus(playlistItem.uri);
						// The stored resume point is used only when the player is not on this
						// track, because a live track's position comes from the player through
						// refreshProgress.
						if (audioService == null || 
								!playlist.isSameAs(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex) {
							// The playing track's position comes from the player
							restoreProgress(playlistItem.uri);
						}
		            }
	            	updateMenuItems();
	            }
			}
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};
	
	/**
	 * A new launch replaces the intent and the playlist, then shows the requested track. An extra
	 * of -1 leaves the current track shown.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
        // Pick up change of audio track once user selects again
		if (intent != null) {
			setIntent(intent);
            Playlist passedInPlaylist = Podcast34502_PlaylistManager.getCurrentPlaylist();
            if (passedInPlaylist != null) {
        		playlist = passedInPlaylist;
            }
    		int trackToShow = intent.getIntExtra("TRACK_INDEX", -1);
    		if (trackToShow != -1) {
    			showTrack(trackToShow);
    		}
		}
	}
	
	@Override
	protected void onDestroy() {
        super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
	    // The items are kept so updateMenuItems and updateGoToTrackItem can change their
	    // visibility later without rebuilding the menu.
	    goToTrackItem = menu.findItem(R.id.goto_current_track);
	    downloadItem = menu.findItem(R.id.download);
	    cancelDownloadItem = menu.findItem(R.id.cancel_download);
	    deleteItem = menu.findItem(R.id.delete);
		if (showShare) {
			MenuItem item = menu.findItem(R.id.share);
	        if (item != null) {
	        	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	item.setIcon(R.drawable.ic_share_black_24dp);
	        }
		} else {
			menu.removeItem(R.id.share);
		}
	    return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Recomputes the item visibility each time the menu is prepared. Download, cancel and delete
	 * are all hidden when downloads are off, the cache service is unbound or there is no playlist.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean show = playlist.isSameAs(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				// Visible only when the player has this playlist and its current track is a
				// different, real track.
				goToTrackItem.setVisible(
						show && currentTrack != -1 && currentTrack != trackIndex);
			} else {
				goToTrackItem.setVisible(false);
			}
		}
        if (canDownload && audioCacheService != null && playlist != null) {
			String currentUri = getCurrentUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean showDownloadItems = false;
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(currentUri)) {
				showDownloadItems = true;
			}
			if (downloadItem != null) {
				downloadItem.setVisible(showDownloadItems && isDownloadable(currentUri));
			}
			if (cancelDownloadItem != null) {
				// Cancel shows while the file is queued or downloading.
				cancelDownloadItem.setVisible(showDownloadItems && isQueuedOrDownloading(currentUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentUri()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * True only for QUEUED or DOWNLOADING; false when the cache service is unbound.
	 */
	private boolean isQueuedOrDownloading(String fromUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState cacheStatus = audioCacheService.getState(fromUri);
		return cacheStatus == CacheState.QUEUED || cacheStatus == CacheState.DOWNLOADING;
	}

	/**
	 * Any state other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a download. For
	 * example, PAUSED gives true and DOWNLOADED gives false; an unbound service gives false.
	 */
	private boolean isDownloadable(String fromUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState cacheStatus = audioCacheService.getState(fromUri);
		return cacheStatus != CacheState.QUEUED && cacheStatus != CacheState.DOWNLOADING && 
			cacheStatus != CacheState.DOWNLOADED && cacheStatus != CacheState.PLAYING;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Jumps to the playlist's current track, or shows a toast explaining why it cannot.
		case R.id.goto_current_track:
			int currentTrackIndex = -1;
			int msg = 0;
			if (playlist != null) {
				currentTrackIndex = playlist.getCurrentIndex();
				if (currentTrackIndex != -1) {
					showTrack(currentTrackIndex);
					return true;
				}
				msg = R.string.no_current_track;
			} else {
				msg = R.string.error_no_playlist;
			}
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return true;
		case R.id.preferences:
			Intent i = new Intent(this, PodcastPreferences.class);
			startActivity(i);
			return true;
		// Builds the share text. For example, title "Ep 5", artist "A", no album and a parseable
		// date give "Ep 5 (A, date) uri". If a playlist exists but there is no item at trackIndex,
		// the subject becomes an empty string.
		case R.id.share:
			String episodeTitle = "";
			String subject = getTitle().toString();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String title = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String pubDate = audioItem.pubDate;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = pubDate != null && pubDate.length() > 0;
					if (hasArtist || hasAlbum || hasDate) {
						title += " (";
						if (hasArtist) {
							title += artist;
							if (hasAlbum) {
								title += ", " + album;
							}
							if (hasDate) {
								Date date = DateParser.parseDate(pubDate);
								if (date != null) {
									title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							title += album;
							if (hasDate) {
								Date date = DateParser.parseDate(pubDate);
								if (date != null) {
									title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							Date date = DateParser.parseDate(pubDate);
							if (date != null) {
								title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						title += ")";
					}
					episodeTitle = title + " " + audioItem.uri;
				}
				subject = episodeTitle;
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
			startActivity(shareIntent);
			return true;
		// The options-menu actions below repeat the matching context-menu actions, with the same
		// direct-call or intent fallback.
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.downloadFile(getCurrentUri(), false);
				return true;
			}
			Intent downloadIntent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.DOWNLOAD", null,
					getApplicationContext(), AudioCacheService.class);
			downloadIntent.putExtra("com.mivorio.dev542811.app500881.extra.FROM_URI", getCurrentUri());
			downloadIntent.putExtra("com.mivorio.dev542811.app500881.extra.AUTOPLAY", false);
			startService(downloadIntent);
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
				return true;
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentUri());
				return true;
			}
			Intent deleteIntent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.DELETE", null,
					getApplicationContext(), AudioCacheService.class);
			deleteIntent.putExtra("com.mivorio.dev542811.app500881.extra.FROM_URI", getCurrentUri());
			startService(deleteIntent);
			return true;
		// Same rewind as the context menu: the stored position of the playlist's current item is
		// reset, and the bar only when the shown track is active.
		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.setPosition(audioItem.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		case R.id.stop:
			if (isPlaylistActive()) {
				startService(new Intent("com.mivorio.dev542811.app500881.audio.action.STOP", null,
						getApplicationContext(), AudioService.class));
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
    /**
     * Starts the player with the intent, then binds to it if this screen is not yet bound; if it
     * is bound, it only redraws progress.
     */
    private void startAudioService(Intent audioServiceIntent) {
		startService(audioServiceIntent);
        if (!audioBound) {
        	audioBinding = true;
			bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
        	refreshProgress();
        }
    }

	/**
	 * Applies the same download, cancel and delete rules as onPrepareOptionsMenu, but invalidates
	 * the menu only when some visibility actually changes. Here cancel depends on the DOWNLOADING
	 * state alone.
	 */
	private void updateMenuItems() {
		boolean needUpdate = false;
		if (audioCacheService != null && playlist != null) {
			String currentUri = getCurrentUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean showDownloadItems = false;
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(currentUri)) {
				showDownloadItems = true;
			}
			if (downloadItem != null) {
				boolean isDownloadable = isDownloadable(currentUri);
				if (downloadItem.isVisible() != (showDownloadItems && isDownloadable)) {
					downloadItem.setVisible(showDownloadItems && isDownloadable);
					needUpdate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isDownloading = audioCacheService != null
						&& audioCacheService.getState(currentUri) == CacheState.DOWNLOADING;
				if (cancelDownloadItem.isVisible() != (showDownloadItems && isDownloading)) {
					cancelDownloadItem.setVisible(showDownloadItems && isDownloading);
					needUpdate = true;
				}
			}
			if (deleteItem != null) {
				boolean isDeleteable = audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentUri());
				if (deleteItem.isVisible() != isDeleteable) {
					deleteItem.setVisible(isDeleteable);
					needUpdate = true;
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needUpdate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needUpdate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needUpdate = true;
			}
		}
		if (needUpdate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Looks the bar up lazily because it may be missing until the controls are inflated.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
        	statusText.setText(message);
		}
    }

	/**
	 * STOPPED and READY clear the text; every other state shows its label.
	 */
	private void setStatusText(CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheState.STOPPED || status == CacheState.READY) {
	        	statusText.setText("");
			} else {
	        	statusText.setText(status.getLabel(this));
			}
		}
    }

	// Toggles the current time on each tick
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Does nothing until the current-time view has been looked up by setCurrentTime.
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Stops the blink timer and leaves the current time steadily visible. It is called when
	 * playing, stopped or preparing.
	 */
	private void startBlink() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Starts the blink timer, so the current time flashes; it is called when paused.
	 */
	private void stopBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
	
	private void updateCacheStatus(String filename) {
		if (audioCacheService != null) {
        	CacheState cacheStatus = audioCacheService.getState(filename);
        	setStatusText(cacheStatus);
        }
	}

    /**
     * A resume point of 0 or less resets the bar to the start, so the previous track's position is
     * not left showing.
     */
    private void restoreProgress(String file) {
    	if (audioCacheService != null) {
			int resumePosition = audioCacheService.getPosition(file);
			// A resume point of 0 or less shows the start, not the previous track's position.
			if (resumePosition > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(resumePosition);
					setCurrentTime(TimeFormatter.formatMillis(resumePosition));
				}
			} else {
				resetProgress();
			}
		}
    }
    
	/**
	 * Shows the item at newTrackIndex and makes it the current track. An index with no item is
	 * ignored and trackIndex stays unchanged.
	 */
	private void showTrack(int newTrackIndex) {
		if (playlist == null) {
			return;
		}
		AudioItem audioItem = playlist.getItem(newTrackIndex);
		if (audioItem == null) {
			return;
		}
		trackIndex = newTrackIndex;
		
		String title = audioItem.title;
		String description = audioItem.description;
		String pubDate = "";
		if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
			Date dt = DateParser.parseDate(audioItem.pubDate);
			Date now = new Date();
			if (dt != null) {
				// Shows the publish date relative to now, in units of at least a minute; a date
				// that does not parse is shown as the raw string.
				pubDate = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), 
						DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			} else {
				pubDate = audioItem.pubDate;
			}
		}
		
		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// Shown 1-based: trackIndex 0 in a 12-item playlist reads as 1 of 12.
			String newTrackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(newTrackText);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}
		
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (pubDate != null && pubDate.length() > 0) {
			if (dateText != null) {
				dateText.setText(pubDate);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}
		
		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null) {
			if (description == null) {
				description = getString(R.string.no_description);
			}
			descriptionText.setText(description);
		}

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
        if ("".length() > 0) {
        	if (artistHeading != null) {
            	artistHeading.setVisibility(View.VISIBLE);
        	}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
        		artistText.setText("");
        		artistText.setVisibility(View.VISIBLE);
			}
        } else {
			if (artistHeading != null) {
        		artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				 artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
        }
		
        // Update cache status and clear any current status message
        updateCacheStatus(audioItem.uri);
        // The download progress bar stays only while the cache reports this file as DOWNLOADING.
        CacheState cacheState = getCacheStatus(audioItem.uri, CacheState.STOPPED);
        if (cacheState != CacheState.DOWNLOADING) {
        	hideDownloadProgress();
        }
		// Show current position here
		restoreProgress(audioItem.uri);
        
		// Show current track length here
        int trackLength = audioItem.duration;
        // The duration is in seconds but the seek bar works in milliseconds, so 1800 seconds gives
        // a max of 1,800,000.
        if (trackLength > 0) {
        	setTotalTime(TimeFormatter.formatSeconds(trackLength));
        	if (getSeekBar() != null) {
        		seekBar.setMax(trackLength * 1000);
        	}
        }

		updateGoToTrackItem();
        
		updateMenuItems();

		// The controls and status follow the player's overall state without checking whether the
		// player is on this track.
		if (audioService != null) {
			updateControls(audioService.isPlaying());
	        
	        PlaybackState playbackState = audioService.getPlaybackState();
	        if (playbackState == PlaybackState.Playing) {
	        	refreshProgress();
	            startBlink();
	            CacheState cacheStatus = getCacheStatus(getCurrentUri(), CacheState.PLAYING);
            	setStatusText(cacheStatus);
	        } else if (playbackState == PlaybackState.Paused) {
	        	stopBlink();
            	setStatusText(CacheState.PAUSED);
	        } else if (playbackState == PlaybackState.Stopped) {
	        	resetProgress();
	            startBlink();
	            CacheState cacheStatus = getCacheStatus(getCurrentUri(), CacheState.STOPPED);
            	setStatusText(cacheStatus);
	        } else if (playbackState == PlaybackState.Preparing) {
	        	startBlink();
	        	// On preparing we want to show buffering if not downloaded
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null && playlistItem.isRemote() && 
							(audioCacheService == null || !audioCacheService.isCached(playlistItem.uri))){
						setStatusMessage(getString(R.string.buffering));
					}
				}
	        }
		}

        getActivityTitleForAnalytics();
		// The analytics category includes this activity's resolved title, and the label is the
		// episode title.
		Analytics.trackEvent("Podcast (" + AppInfo.getActivityTitle(this, activityId)
				+ ")", "Show Track", title);
	}

    /**
     * Invalidates the menu only when the item's visibility actually changes.
     */
    private void updateGoToTrackItem() {
		if (goToTrackItem != null) {
			boolean wasVisible = goToTrackItem.isVisible();
			boolean shouldBeVisible = audioService != null && trackIndex != -1 && 
				isPlaylistActive() && playlist != null && playlist.getCurrentIndex() != trackIndex;
			if (wasVisible != shouldBeVisible) {
				goToTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}


	private void setCurrentTime(String currentTime) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}

	/**
	 * Defers to the shared checker with the "material" argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Updates the bar from the player once a second. It reposts itself only while the player is
	 * playing, so the loop ends on pause or stop, or when onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isActive = isPlaylistActive() && audioService.currentTrackIndex == trackIndex;
					if (isActive) {
			        	int currentPosition = audioService.getCurrentPosition();
			        	if (currentPosition > 0) {
				            seekBar.setProgress(currentPosition);
				            setCurrentTime(TimeFormatter.formatMillis(currentPosition));
			        	} else {
				            seekBar.setProgress(0);
				            setCurrentTime("0:00");
			        	}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Always finds the seek bar again. When the player is prepared on this track it shows the
	 * player's position and duration in milliseconds and starts the once-a-second updater.
	 * Otherwise it shows the cache's resume point.
	 */
	private void refreshProgress() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isActive = playlist != null && 
				playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	        // Show time
			if (audioService.isPrepared() && isActive) {
				seekBar.setMax(audioService.getDuration());
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatMillis(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int totalTime = audioService.getDuration();
				if (totalTime > 0) {
					setTotalTime(TimeFormatter.formatMillis(totalTime));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}
	        	if (audioCacheService != null && audioItem != null) {
					int resumePosition = audioCacheService.getPosition(audioItem.uri);
					if (resumePosition > 0) {
						seekBar.setProgress(resumePosition);
						setCurrentTime(TimeFormatter.formatMillis(resumePosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// A user drag moves the player only when it is on this track. The position is always
			// saved as this track's resume point, which playEpisode later reads back through the
			// seek bar.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlaylistActive() && audioService.currentTrackIndex == trackIndex) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMillis(progress));
						if (audioCacheService != null) {
							audioCacheService.setPosition(getCurrentUri(), progress);
						}
					}
				}
				@Override
				public final void onStartTrackingTouch(SeekBar bar) { }
				@Override
				public final void onStopTrackingTouch(SeekBar bar) { }
			});
			// Shows the pause button only when the player is playing this track.
			updateControls(audioService.isPlaying() && isActive);
		}
	}
	
	/**
	 * Shows exactly one of the play and pause buttons and points the container's click at the
	 * matching action.
	 */
	private void updateControls(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
        	buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
        	View.OnClickListener onClickListener = isPlaying ? pauseClickListener : playClickListener;
        	buttonsView.setOnClickListener(onClickListener);
        }
        if (playButton != null) {
    		playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
        	pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * The seek bar progress in milliseconds, or 0 when the bar is absent; playEpisode uses it as
	 * the start position.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantSwatchRgb, int basicSwatchRgb) {
		// A vibrant value of -1 leaves the backgrounds unchanged; the basic swatch is always
		// passed on.
		if (vibrantSwatchRgb != -1) {
			iconColor = vibrantSwatchRgb;
			
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(iconColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(iconColor);
			}
		}

		applyThemeColor(basicSwatchRgb);
	}
	
	// -1 takes the color from the toolbar theme
	private void applyThemeColor(int color) {
		// When the theme attribute resolves to 0, toolbarColor keeps its previous value.
		if (color == -1) {
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				toolbarColor = ThemeUtils.getContrastingColor(ThemeUtils.getThemeColor(this, theme));
			}
		} else {
			toolbarColor = color;
		}
		
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			// SRC_IN tints the icon with the colour while keeping its shape and alpha.
			playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(toolbarColor);
		}

		TextView statusMessage = (TextView) findViewById(R.id.status_text);
		if (statusMessage != null) {
			statusMessage.setTextColor(toolbarColor);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(toolbarColor);
		}

		TextView track = (TextView) findViewById(R.id.track_text);
		if (track != null) {
			track.setTextColor(toolbarColor);
		}

		TextView date = (TextView) findViewById(R.id.date_text);
		if (date != null) {
			date.setTextColor(toolbarColor);
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast34502_activity_title);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

}
