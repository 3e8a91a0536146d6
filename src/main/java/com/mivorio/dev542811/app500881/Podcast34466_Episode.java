/*
 * Shows one podcast episode from a loaded playlist and lets the user play, pause, stream,
 * download, delete and share it. Playback runs in AudioService and caching in AudioCacheService.
 * The screen binds to both in onStart, unbinds in onStop, and learns of changes in between through
 * three local broadcast receivers. The fields playlist and trackIndex pick the episode shown, and
 * most handlers compare them with the service's playlist and current track before touching the UI,
 * so events for other tracks are ignored. Positions are in milliseconds and are mirrored into the
 * cache service so an episode reopens where it was left.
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

/**
 * Its runtime state lives in instance fields that onStart rebuilds, because onStop drops both
 * service references, the three receivers and the cached seek bar and status views.
 */
public class Podcast34466_Episode extends MivorioActivity {

	/**
	 * Shared by every instance and never changed here; together with the cache state it decides
	 * whether download entries appear in either menu.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Helper that the isParentReachable override delegates to.
	 */
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
	/**
	 * Last toolbar swatch colour from onToolbarSwatchReady; stored only when it is not -1.
	 */
	private int swatchColor;
	/**
	 * Tint for the controls and texts until applyTintColor derives one from the toolbar theme or
	 * receives one from onToolbarSwatchReady.
	 */
	private int tintColor = 0xDFFFFFFF; //-536870913;
	/**
	 * Options-menu items captured in onCreateOptionsMenu; they stay null until the menu is built,
	 * which is why every update checks them first.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Activity id looked up once in onCreate; -1 means not yet resolved. It is only used to title
	 * the analytics event in showTrack.
	 */
	int podcastId = -1;
	/**
	 * Index into playlist of the episode on screen, -1 meaning none yet. Only showTrack sets it,
	 * and only to an index whose item exists; onSaveInstanceState keeps it under the key Track.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean showShareItem = true;
	private Playlist playlist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mode used by the play button and the play context entry; onStart replaces it with the
	 * preference default. STREAM plays uncached remote items directly, while any other mode
	 * downloads them first.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * Reacts to AudioService broadcasts for playback state, position, track change and error.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		 @Override
	     public void onReceive(Context context, Intent intent) {
			 String action = intent.getAction();
			 if ("com.mivorio.dev542811.app500881.broadcast.STATE_CHANGED".equals(action)) {
				 String stateName = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.STATE");
				 int playerType = intent.getIntExtra("com.mivorio.dev542811.app500881.extra.PLAYER_TYPE", 0);
				 AudioItem item = intent.getParcelableExtra("com.mivorio.dev542811.app500881.extra.CURRENT_ITEM");
				 // State updates apply only when the service reports player type 2 and this
				 // screen's playlist is on the shown track with the same item; anything else
				 // counts as another player and the controls reset to idle. Example: with the
				 // playlist current at 4 and trackIndex 2, the seek bar goes to 0 and the play
				 // button shows.
				 if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
					 // The extra must hold a PlaybackState constant name; valueOf throws
					 // otherwise.
					 AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					 updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
					 // Stays null for Preparing, so the status line then keeps the buffering
					 // message or its previous text.
					 CacheItem.CacheState cacheState = null;
					 if (state == AudioService.PlaybackState.Playing) {
						 syncPlaybackUi();
						 stopBlinking();
						 // A concrete cache state such as DOWNLOADED or STREAMING wins over the
						 // generic label; PLAYING is used only when the cache reports NONE.
						 cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
					 } else if (state == AudioService.PlaybackState.Paused) {
						 // Paused makes the elapsed-time text blink through blinkTimer until a
						 // later state stops it.
						 startBlinking();
						 cacheState = CacheItem.CacheState.PAUSED;
					 } else if (state == AudioService.PlaybackState.Stopped) {
						 resetSeekBar();
						 stopBlinking();
						 cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
					 } else if (state == AudioService.PlaybackState.Preparing) {
						 stopBlinking();
						 if (playlist != null) {
							 AudioItem itemToPlay = playlist.getItem(trackIndex);
							 // Buffering is shown only for remote items that are not already
							 // cached; local or cached items start without it.
							 if (itemToPlay != null && itemToPlay.isRemote() && (cacheService == null || !cacheService.isCached(itemToPlay.uri))) {
								 setStatusMessage(getString(R.string.buffering));
							 }
						 }
					 }
					 if (cacheState != null) {
						 setStatusText(cacheState);
					 }
					 // Re-evaluates the go-to-track entry once playback actually starts.
					 if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
						 updateGotoMenu();
					 }
				 } else {
					 resetSeekBar();
					 updatePlayPauseButtons(false);
					 stopBlinking();
				 }
			 } else if ("com.mivorio.dev542811.app500881.broadcast.POSITION_CHANGED".equals(action)) {
				 String fileName = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FILE");
				 // Positions for any other file are dropped, so a broadcast for another track
				 // cannot move this screen's seek bar.
				 if (isCurrentFile(fileName)) {
					 int seekPosition = intent.getIntExtra("com.mivorio.dev542811.app500881.extra.SEEK_POSITION", 0);
					 if (getSeekBar() != null) {
						 seekBar.setProgress(seekPosition);
						 setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					 }
					 if (cacheService != null) {
						 // Mirrors the live position into the cache so reopening the episode later
						 // restores it.
						 cacheService.setPosition(fileName, seekPosition);
					 }
				 }
			 } else if ("com.mivorio.dev542811.app500881.broadcast.TRACK_CHANGED".equals(action)) {
				 // The local shadows the field, hence the qualified
				 // Podcast34466_Episode.this.trackIndex in the comparison below.
				 int trackIndex = intent.getIntExtra("com.mivorio.dev542811.app500881.extra.TRACK_INDEX", -1);
				 // Follows the service to its new track only while it holds this screen's playlist
				 // and the index differs from the one shown.
				 if (trackIndex != Podcast34466_Episode.this.trackIndex && isPlaylistActive()) {
					 showTrack(trackIndex);
				 }
			 } else if ("com.mivorio.dev542811.app500881.broadcast.ERROR".equals(action)) {
				 // The generic error state is shown only while bound to the audio service.
				 if (audioService != null) {
					 setStatusText(CacheItem.CacheState.ERROR);
				 }
			 }
		 }
	}
	
	/**
	 * Reacts to FileDownloader broadcasts about the shown episode's download: progress,
	 * cancellation and error.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
	 @Override
	 public void onReceive(Context context, Intent intent) {
		 String action = intent.getAction();
		 if ("com.mivorio.dev542811.app500881.FileDownloader.broadcast.PROGRESS".equals(action)) {
			 String fromUri = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
			 // Broadcasts for any other URI, or with none, are ignored.
			 if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFile())) {
				 return;
			 }
			 long progress = intent.getLongExtra("com.mivorio.dev542811.app500881.extra.PROGRESS_BYTES", 0);
			 long total = intent.getLongExtra("com.mivorio.dev542811.app500881.extra.TOTAL_BYTES", 0);
			 // With a known total the bar and an x-of-y message are shown; a total of 0 means the
			 // size is unknown, so only the byte count is shown.
			 if (total > 0) {
				 setStatusMessage(TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
				 int progressValue = TimeFormatter.toProgressUnits(progress);
				 int totalValue = TimeFormatter.toProgressUnits(total);
				 if (downloadProgress == null) {
					 downloadProgress = (ProgressBar)Podcast34466_Episode.this.findViewById(R.id.download_progress);
				 }
				 if (downloadProgress != null) {
					 downloadProgress.setMax(totalValue);
					 downloadProgress.setProgress(progressValue);
					 // The bar hides itself once progress reaches the total, e.g. 5 MB of 5 MB.
					 downloadProgress.setVisibility(progressValue < totalValue
							 ? View.VISIBLE : View.GONE);
				 }
			 } else {
				 setStatusMessage(TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));
			 }

			 // Progress can change which menu entries apply, so visibility is recomputed on every
			 // progress event.
			 updateMenuItems();
		 } else if ("com.mivorio.dev542811.app500881.FileDownloader.broadcast.CANCELLED".equals(action)) {
			 String fromUri = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
			 if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
				 setStatusText(CacheItem.CacheState.CANCELLED);
				 hideDownloadProgress();
				 updateMenuItems();
			 }
		 } else if ("com.mivorio.dev542811.app500881.FileDownloader.broadcast.ERROR".equals(action)) {
			 String fromUri = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
			 if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
				 String errorMessage = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.ERROR_MESSAGE");
				 // A non-empty message from the downloader is preferred over the generic ERROR
				 // label.
				 if (errorMessage != null && errorMessage.length() > 0) {
					 setStatusMessage(context.getString(R.string.error_message, errorMessage));
				 } else {
					 setStatusText(CacheItem.CacheState.ERROR);
				 }
				 hideDownloadProgress();
				 updateMenuItems();
			 }
		 }
	 }
	}
	
	/**
	 * Reacts to AudioCacheService broadcasts: cache file loads, and the shown episode's download,
	 * delete, cancel, error and status changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	 @Override
	 public void onReceive(Context context, Intent intent) {
		 String action = intent.getAction();
		 if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.LOADED".equals(action)) {
			 String fileName = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FILENAME");
			 if (fileName != null) {
				 // Only the two cache files this screen selects and preloads in cacheConnection
				 // and onStart refresh the menu.
				 if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast34466_cache.dat")) {
					 updateMenuItems();
				 }
			 }
		 } else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			 String fromUri = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
			 if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
				 updateMenuItems();
			 }
		 } else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev542811.app500881.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			 String fromUri = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
			 if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
				 hideDownloadProgress();
				 updateMenuItems();
				 setStatusText(CacheItem.CacheState.DOWNLOADED);
				 if (Podcast34466_Episode.this.cacheService != null && playlist != null) {
					 // Store the current playback position along with the new state
					 int progress = -1;
					 if (audioService != null) {
						 progress = audioService.getCurrentPosition();
					 }
					 // progress stays -1 when not bound to AudioService; then only the state is
					 // written and the stored position is left as it was.
					 if (progress != -1) {
						 Podcast34466_Episode.this.cacheService.setPositionAndState(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
					 } else {
						 Podcast34466_Episode.this.cacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
					 }
				 }
			 }
		 } else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.DELETED".equals(action)) {
			 String fromUri = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
			 if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
				 // The deleted message shows at once and is replaced after the delay below.
				 setStatusMessage(context.getString(R.string.status_deleted));
				 
				 if (handler != null) {
					 // After 4500 ms the status is rebuilt from what is true then: PLAYING or
					 // PAUSED from the audio service, otherwise the cache state of the shown file.
					 // The handler was created on the main thread with the activity, so the
					 // runnable runs there.
					 handler.postDelayed(new Runnable() {
						 @Override public void run() {
							 if (audioService != null) {
								 if (audioService.isPlaying()) {
									 setStatusText(CacheItem.CacheState.PLAYING);
								 } else if (audioService.isPaused()) {
									 setStatusText(CacheItem.CacheState.PAUSED);
								 } else {
									 if (cacheService != null) {
										 setStatusText(cacheService.getState(getCurrentFile()));
									 }
								 }
							 } else {
								 if (cacheService != null) {
							 		 setStatusText(cacheService.getState(getCurrentFile()));
								 }
							 }
							 updateMenuItems();
						 }
					 }, 4500);
				 }
				 
				 // The toast is shown regardless of whether the handler exists.
				 Toast.makeText(Podcast34466_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			 }
		 } else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.CANCELLED".equals(action)) {
			 String fromUri = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
			 if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
				 setStatusText(CacheItem.CacheState.CANCELLED);
				 updateMenuItems();
			 }
		 } else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.ERROR".equals(action)) {
			 String fromUri = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
			 if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
				 String errorMessage = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.ERROR_MESSAGE");
				 if (errorMessage != null && errorMessage.length() > 0) {
					 setStatusMessage(context.getString(R.string.error_message, errorMessage));
				 } else {
					 setStatusText(CacheItem.CacheState.ERROR);
				 }
				 updateMenuItems();
			 }
		 } else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			 String fileName = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FILE");
			 if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
				 String status = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.STATUS");
				 if (status != null) {
					 // The extra must be a CacheState constant name; valueOf throws otherwise.
					 CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
					 setStatusText(cacheState);
					 updateMenuItems();
				 }
			 }
		 }
	 }
	}

	/**
	 * Go-to-current-track item, shown only when the service plays this playlist at another index.
	 */
	private MenuItem goToTrackItem;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView statusText;
	/**
	 * audioBound is set once the connection delivers the service; audioBinding marks a bind
	 * request in flight, so onStart does not bind twice and onStop unbinds in either case.
	 */
	private boolean audioBound;
	private boolean audioBinding;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Same pair of flags for the cache service binding.
	 */
	private boolean cacheBinding;
	private boolean cacheBound;
	/**
	 * Created with the activity on the main thread; used for the delayed status reset after a
	 * delete.
	 */
	private final Handler handler = new Handler();

	/**
	 * Builds the episode controls, wires play and pause with their long-press menu and tries to
	 * show a track. Both show steps need playlist already set; when it is not, onStart loads it
	 * and shows the track.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast34466_activity_title);

		// The controls layout replaces the music_controls stub; View.NO_ID keeps whatever id the
		// inflated layout declares.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
    	
		// Each button is both click and long-press target for the shared context menu;
		// updatePlayPauseButtons later decides which one is visible.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

		// The container also gets the context menu, and updatePlayPauseButtons swaps its click
		// listener between play and pause.
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (podcastId == -1) {
			podcastId = AppInfo.getActivityId(this, "com.mivorio.dev542811.app500881.Podcast34466");
		}

		// Restores the index written by onSaveInstanceState.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (this.playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast34466_PlaylistManager.getLoadedPlaylist();
				showTrack(index);
			}
		}
	  	   
		// The banner is requested here and again from onDelayedAdLoad.
		AdLoader.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyTintColor to derive the tint from the toolbar theme.
		applyTintColor(-1);
    }

	/**
	 * Builds the long-press menu from the current cache and playback state. Without both a bound
	 * cache service and a playlist only the header title is set. The numeric ids must match those
	 * handled in onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		
		// Ids 11 to 19 exist only in code and must stay equal to the constants in
		// onContextItemSelected.
		int downloadAndPlayId = 11;
		int downloadId = 12;
		int cancelDownloadId = 13;
		int streamId = 14;
		int playId = 15;
		int pauseId = 16;
		int stopId = 17;
		int rewindId = 18;
		int deleteId = 19;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService != null && playlist != null) {
			AudioItem currentTrack = playlist.getItem(trackIndex);
			// Remote episodes not yet cached get download, cancel and stream choices; local or
			// cached ones get play, pause and stop.
			if (currentTrack != null && currentTrack.isRemote() && !cacheService.isCached(getCurrentFile())) {
				// Download entries need the static switch and a cache state other than QUEUED,
				// DOWNLOADING, DOWNLOADED or PLAYING.
				if (downloadsEnabled && isDownloadable(getCurrentFile())) { 
					addMenuItem(menu, downloadAndPlayId, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, downloadId, R.string.audio_context_menu_download);
				}
				if (isDownloadPending(getCurrentFile())) {
					addMenuItem(menu, cancelDownloadId, R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheState cacheState = cacheService != null ? cacheService.getState(getCurrentFile()) : CacheItem.CacheState.NONE;
				// Stream is offered only when nothing for this file is streaming, downloading,
				// downloaded, playing or paused; NONE, CANCELLED or ERROR allow it.
				boolean canStream =
						cacheState != CacheItem.CacheState.STREAMING &&
						cacheState != CacheItem.CacheState.DOWNLOADING &&
						cacheState != CacheItem.CacheState.DOWNLOADED &&
						cacheState != CacheItem.CacheState.PLAYING &&
						cacheState != CacheItem.CacheState.PAUSED;
				if (canStream) {
					addMenuItem(menu, streamId, R.string.audio_context_menu_stream);
				}
				// isCurrentTrackPlaying returns false without an audio service, so audioService is
				// set whenever isPlaying is reached.
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, pauseId, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, stopId, R.string.audio_context_menu_stop);
				}
			} else {
				// Without an audio service isCurrentTrackPlaying is false, the condition
				// short-circuits and play is always offered.
				if (audioService == null) {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, playId, R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, playId, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, pauseId, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, stopId, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind is offered once the seek bar has moved past zero.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, rewindId, R.string.audio_context_menu_rewind);
			}
			// Delete appears for any cached file, whichever branch ran above.
			if (cacheService.isCached(getCurrentFile())) {
				addMenuItem(menu, deleteId, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Carries out the chosen context entry. Download and delete use the bound cache service
	 * directly and otherwise send the same request as a service Intent. Ids not listed go to the
	 * base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int downloadAndPlayId = 11;
		final int downloadId = 12;
		final int cancelDownloadId = 13;
		final int streamId = 14;
		final int playId = 15;
		final int pauseId = 16;
		final int stopId = 17;
		final int rewindId = 18;
		final int deleteId = 19;
		
		Intent intent;
		switch (item.getItemId()) {
		case downloadAndPlayId:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// A new request code from RequestCodeGenerator is taken for each autoplay
					// PendingIntent.
					int requestCode = com.mivorio.dev542811.app500881.RequestCodeGenerator.next();
					PendingIntent autoplayIntent = Podcast34466.createPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
					if (cacheService != null) {
						// The Intent fallback below carries the same URI, an autoplay flag of true
						// and the same PendingIntent.
						cacheService.startDownload(getCurrentFile(), false, true, autoplayIntent);
					} else {
						intent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev542811.app500881.extra.FROM_URI", getCurrentFile());
						intent.putExtra("com.mivorio.dev542811.app500881.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev542811.app500881.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(intent);
					}
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast Episode", "Play", "Podcast34466");
				}
			}
			break;
		case downloadId:
			if (cacheService != null) {
				cacheService.downloadFile(getCurrentFile(), false);
			} else {
				intent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev542811.app500881.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev542811.app500881.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case cancelDownloadId:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			break;
		case streamId:
			// Streams regardless of the preferred play mode.
			playWithMode(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast34466");
			break;
		case playId:
			// Uses the preferred mode, so an uncached remote item may be downloaded instead of
			// streamed.
			playWithMode(this.playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast34466");
			break;
		case pauseId:
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			break;
		case stopId:
			// Stop and rewind act only while the service holds this screen's playlist.
			if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev542811.app500881.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;
		case rewindId:
			if (isPlaylistActive()) {
				// Rewinding also zeroes the stored position of the playlist's current item, so it
				// later reopens at the start.
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						cacheService.setPosition(audioItem.uri, 0);
					}
				}
				// The visible seek bar is reset only when the service is on the track shown here.
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		case deleteId:
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentFile());
			} else {
				intent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev542811.app500881.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Handles the AudioService binding and reconciles this screen's playlist with the one the
	 * service holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		 @Override
		 public void onServiceConnected(ComponentName className, IBinder service) {
			 ServiceBinder binder = (ServiceBinder)service;
			 // If the reference is already empty the connection returns without marking the
			 // service bound.
			 audioService = (AudioService)binder.serviceReference.get();
			 if (audioService == null) {
				 return;
			 }
			 audioBound = true;
			 syncPlaybackUi();
			 if (playlist != null) {
				 Playlist playlistFromService = audioService.getPlaylist();
				 if (playlistFromService != null && playlistFromService.size() != 0) {
					 // Same playlist: adopt the service's instance so its current index and
					 // playback state are shared with this screen.
					 if (playlist.isSameAs(playlistFromService)) {
						 playlist = playlistFromService;
					 } else {
						// Our new play list is different from the one in the service
						 if (playlistFromService.playbackState == AudioService.PlaybackState.Preparing ||
								 playlistFromService.playbackState == AudioService.PlaybackState.Playing ||
								 playlistFromService.playbackState == AudioService.PlaybackState.Paused) {
							 // Different playlist is active, do nothing
						 } else {
							 // Initialize service with our play list
							 audioService.setPlaylist(playlist);
							 // Whenever this screen installs its playlist it also sets player type
							 // 2. The receiver's state filter and the player-type check below depend on that
							 // value.
							 audioService.playerType = 2;
						 }
					 }
				 } else {
					 // Initialize service with our play list
					 audioService.setPlaylist(playlist);
					 audioService.playerType = 2;
				 }
				 // Which playlist the service holds may have changed, so the options menu is
				 // rebuilt.
				 supportInvalidateOptionsMenu();
				 if (audioService != null) {
					 // Binding while the service is paused on this track resumes the blinking
					 // elapsed time.
					 if (playlist.getCurrentIndex() == trackIndex) {
						 if (audioService.playbackState == AudioService.PlaybackState.Paused) {
							 AudioItem item = playlist.getCurrentItem();
							 if (item != null && item.isSameAs(audioService.getCurrentItem())) {
								 startBlinking();
							 }
						 }
					 }
				 }
			 } else {
				 // With no playlist of its own the screen adopts the service's playlist only for
				 // player type 2 and when the owner class name equals this class or the owner name
				 // appears in it, then shows the service's current track.
				 Playlist playlistFromService = audioService.getPlaylist();
				 if (playlistFromService != null && playlistFromService.size() > 0 && audioService.getPlayerType() == 2) {
					 String ownClassName = Podcast34466_Episode.this.getClass().getName();
					 if (ownClassName.equals(playlistFromService.ownerClassName) || ownClassName.contains(playlistFromService.ownerName)) {
						 playlist = playlistFromService;
						 showTrack(playlist.getCurrentIndex());
					 }
				 }
			 }
		}

		 @Override
		 public void onServiceDisconnected(ComponentName className) {
			 audioBound = false;
			 audioService = null;
		 }
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			// Marked bound even when the reference is empty, so onStop still unbinds.
			cacheBound = true;
			if (cacheService != null) {
				// Selects the shared cache file and preloads this podcast's file; onStart repeats
				// this when already bound.
				cacheService.selectFile("audio_cache.dat");
				cacheService.preloadFile("Podcast34466_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						// When the service is already on this very track the live position comes
						// from syncPlaybackUi, so the cached one is not written over it.
						boolean resumingPlayback = false;
						if (audioService != null) {
							Playlist playlistFromService = audioService.getPlaylist();
							if (playlist.isSameAs(playlistFromService) && audioService.currentTrackIndex == trackIndex) {
								// Resume playback...
								resumingPlayback = true;
							}
						}
						// if not resuming playback, restore the cached position
						if (!resumingPlayback) {
							restoreCachedProgress(item.uri);
						}
					}
					// Menu visibility depends on the cache, which is only now available.
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};
	
	/**
	 * Plays the shown track in the preferred mode and records a play event.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			playWithMode(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast34466");
		}
	}
	
	/**
	 * Created once and swapped on the buttons container by updatePlayPauseButtons.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}
	
	/**
	 * Each tick flips the elapsed-time text between visible and invisible; it runs while playback
	 * is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
	    	if (timeCurrent != null) {
	    		timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
	    		blinkOn = !blinkOn;
	    	}
		}
		
	});
	
	/**
	 * Blink phase; stopBlinking forces the text visible but leaves this flag unchanged.
	 */
	private boolean blinkOn;
	
	/**
	 * Refreshes the seek bar and elapsed time once a second. Positions are written only while the
	 * service is on this screen's track, and it reschedules itself only while playing, so pause or
	 * stop ends the loop.
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isActiveItem = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
				if (isActiveItem) {
					int position = audioService.getCurrentPosition();
					// Zero or negative positions show 0:00.
					if (position > 0) {
				        seekBar.setProgress(position);
				        setCurrentTime(TimeFormatter.formatMillis(position));
					} else {
				        seekBar.setProgress(0);
				        setCurrentTime("0:00");
					}
				}
		        if (audioService.isPlaying()) {
			        seekBar.postDelayed(this, 1000);
		        }
			}
		}
	};

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Views are looked up lazily and cached, since onStop clears some of them and the controls
	 * come from an inflated stub.
	 */
	private void setCurrentTime(String timeText) {
		if (timeCurrent == null) {
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(timeText);
		}
	}

	private void setTotalTime(String timeText) {
		if (timeTotal == null) {
			timeTotal = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(timeText);
		}
	}

	/**
	 * Lazily finds and caches the seek bar; callers then use the field directly.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * -1 means derive: the tint becomes the colour contrasting with the toolbar theme colour, and
	 * when the theme attribute is 0 the previous tint is kept. Any other value is used as given.
	 * The tint then goes to the two buttons and five text views.
	 */
	private void applyTintColor(int tintColor) {
		if (tintColor == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				tintColor = ThemeUtils.getContrastingColor(ThemeUtils.getThemeColor(this, toolbarTheme));
				this.tintColor = tintColor;
			}
		} else {
			this.tintColor = tintColor;
		}
				
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}
	}
	
	/**
	 * Aligns seek bar, times and play/pause buttons with the service. For a prepared item the
	 * service is on, the live position and duration are used and the ticker starts if playing;
	 * otherwise the position the cache stores for the shown item is displayed. It re-finds the
	 * seek bar each call and installs the user-seek listener.
	 */
	private void syncPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}
		boolean isActiveItem = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
		// Example: a duration of 1800000 ms and position 65000 ms give a bar with max 1800000 and
		// progress 65000.
		if (audioService.isPrepared() && isActiveItem) {
			int durationMilliseconds = audioService.getDuration();
			seekBar.setMax(durationMilliseconds);
			int position = audioService.getCurrentPosition();
			if (position > 0) {
		        seekBar.setProgress(position);
		        setCurrentTime(TimeFormatter.formatMillis(position));
			} else {
		        seekBar.setProgress(0);
		        setCurrentTime("0:00");
			}
			int duration = audioService.getDuration();
			setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
	        if (audioService.isPlaying()) {
	        	// Starts the one-second ticker, which keeps itself going while playing.
	        	seekBar.postDelayed(progressTicker, 1000);
	        }
		} else {
			AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
			if (cacheService != null && currentItem != null) {
				int position = cacheService.getPosition(currentItem.uri);
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				// With no cache service or item only the bar is zeroed; the time text is left as
				// it was.
				seekBar.setProgress(0);
			}
		}
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) 
            {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	// Only user drags seek; setProgress calls from the ticker arrive with fromUser
            	// false and are ignored.
            	if (fromUser) {
            		if (audioService != null) {
            			boolean isActiveItem = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            			// Dragging on a track the service is not playing still updates the text
            			// and stored position, and playWithMode later sends that bar position as
            			// the start point.
            			if (isActiveItem) {
            				audioService.seekTo(progress);
            			}
            			setCurrentTime(TimeFormatter.formatMillis(progress));
            			if (cacheService != null) {
            				cacheService.setPosition(getCurrentFile(), progress);
            			}
            		}
            	}
            }
        });
        // audioService is not null here because of the early return above.
        updatePlayPauseButtons(audioService.isPlaying() && isActiveItem);
	}

	private void resetSeekBar() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
	    setCurrentTime("0:00");
	}

	/**
	 * Invalidates the menu only when visibility really changes, avoiding a rebuild on every state
	 * broadcast.
	 */
	private void updateGotoMenu() {
		if (goToTrackItem != null) {
			boolean visible = audioService != null && trackIndex != -1 && isPlaylistActive() && playlist != null && playlist.getCurrentIndex() != trackIndex;
			if (goToTrackItem.isVisible() != visible) {
				goToTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * True when the service holds a playlist that isSameAs this one, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Exactly one of play and pause is visible, and a click on the container does the opposite of
	 * what is showing: pause while playing, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
	
	/**
	 * Stops the timer and leaves the time text visible; both steps are skipped while the time view
	 * has not been looked up.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrent != null) {
	    	blinkTimer.stop();
	    	timeCurrent.setVisibility(View.VISIBLE);
		}
    }

	/**
	 * URI of the shown item, the key for every cache and download lookup; an empty string when
	 * there is no playlist or item, which isCurrentFile and the receivers never match.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}
    
    /**
     * Starts the shown track. The service first gets this playlist, marked modified, with player
     * type 2. Local files and assets play directly; live streams and other non-remote items do
     * nothing; cached remote items play from the cache; uncached remote items stream in STREAM
     * mode and are otherwise downloaded with autoplay. Each play path sends the seek bar position
     * as SEEK_TO and stores it in the cache.
     */
    private void playWithMode(PlayerType playMode) {
		Intent intent = null;
		// An unset or out-of-range trackIndex leaves everything untouched.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// Override playlist in service
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlaylistModified(true);
			}
			AudioItem item = playlist.getItem(trackIndex); 
			if (item != null) {
				if (item.isLocalFile() || item.isAsset()) {
					intent = new Intent("com.mivorio.dev542811.app500881.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev542811.app500881.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev542811.app500881.extra.SEEK_TO", seekPosition);
					if (cacheService != null) {
						cacheService.setPosition(item.uri, seekPosition);
					}
					setStatusText(CacheItem.CacheState.PLAYING);
					startAndBind(intent);
				} else {
					if (item.isLiveStream() || !item.isRemote()) {
						// Not cacheable, nothing to do here
					} else {
						// Check cache
						if (cacheService == null) {
							// Remote items need the cache service to choose between cache and
							// stream, so without it nothing starts.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
							return;
						}
						if (cacheService.isCached(item.uri)) {
							intent = new Intent("com.mivorio.dev542811.app500881.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev542811.app500881.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev542811.app500881.extra.SEEK_TO", seekPosition);
							cacheService.setPosition(item.uri, seekPosition);
							// A file the service is already streaming keeps its STREAMING label
							// instead of PLAYING.
							setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
									? CacheItem.CacheState.STREAMING
									: CacheItem.CacheState.PLAYING);
							startAndBind(intent);
						} else {
							if (playMode == PlayerType.STREAM) {
								intent = new Intent("com.mivorio.dev542811.app500881.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev542811.app500881.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev542811.app500881.extra.SEEK_TO", seekPosition);
								cacheService.setPosition(item.uri, seekPosition);
								// A file the service already plays from cache keeps PLAYING
								// instead of STREAMING.
								setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()
										? CacheItem.CacheState.PLAYING
										: CacheItem.CacheState.STREAMING);
								startAndBind(intent);
							} else {
								// Download
								if (!isDownloadable(item.uri)) {
									return;
								}
								String fileName = item.uri;
								if (fileName != null && fileName.length() > 0) {
									if (StorageUtils.isExternalStorageAvailable()) {
										cacheService.setPosition(item.uri, getSeekPosition());
										// startDownload reports false when it could not start, and
										// the user is then told by toast.
										boolean started = cacheService.startDownload(fileName, false, true, Podcast34466.createPlayIntent(this, playlist, trackIndex, item.title, RequestCodeGenerator.next()));
										if (!started) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
				}
			}
		}
    }
    
    /**
     * Seek bar progress in milliseconds, or 0 when the bar is not in the layout.
     */
    private int getSeekPosition() {
    	if (getSeekBar() != null) {
    		return seekBar.getProgress();
    	}
    	return 0;
    }
    
    /**
     * Empty and null names never match, even when no episode is shown.
     */
    private boolean isCurrentFile(String fileName) {
    	return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile());
    }

    /**
     * startService keeps the service running apart from the binding; binding is requested only
     * when not yet bound, otherwise the UI is synced at once because no connection callback will
     * follow.
     */
    private void startAndBind(Intent intent) {
    	startService(intent);
    	if (!audioBound) {
    		audioBinding = true;
    		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    	} else {
    		syncPlaybackUi();
    	}
    }

    /**
     * Only positive positions are applied, so a stored 0 leaves the bar where it is.
     */
    private void restoreCachedProgress(String fileName) {
    	if (cacheService != null) {
    		int progress = cacheService.getPosition(fileName);
    		if (progress > 0) {
    			if (getSeekBar() != null) {
    				seekBar.setProgress(progress);
    				setCurrentTime(TimeFormatter.formatMillis(progress));
    			}
    		}
    	}
    }

    private void updateCacheStatus(String fileName) {
		if (cacheService != null) {
	      setStatusText(cacheService.getState(fileName));
		}
	}

	/**
	 * STOPPED and READY clear the line; every other state shows its label.
	 */
	private void setStatusText(CacheItem.CacheState cacheState) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(cacheState.getLabel(this));
			}
		}
	}

	private void setStatusMessage(String messageText) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(messageText);
		}
	}
	
	/**
	 * Recomputes download, cancel and delete visibility outside the menu callback and invalidates
	 * only when one changed. Cancel here follows the DOWNLOADING state alone.
	 */
	private void updateMenuItems() {
		boolean changed = false;
		if (cacheService != null && playlist != null) {
			String fileName = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean showItems = audioItem != null && audioItem.isRemote() && !cacheService.isCached(fileName);
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean shouldShow = showItems && isDownloadable(fileName);
				if (visible != shouldShow) {
					downloadItem.setVisible(shouldShow);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean shouldShow = showItems && cacheService.getState(fileName) == CacheItem.CacheState.DOWNLOADING;
				if (visible != shouldShow) {
					cancelDownloadItem.setVisible(shouldShow);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean shouldShow = audioItem != null && audioItem.isRemote() && cacheService.isCached(getCurrentFile());
				if (visible != shouldShow) {
					deleteItem.setVisible(shouldShow);
					changed = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * False without a cache service; otherwise true unless the file is queued, downloading,
	 * downloaded or playing.
	 */
	private boolean isDownloadable(String fileName) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheState = cacheService.getState(fileName);
		return cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
	}
	
	/**
	 * Queued or downloading counts as pending; false without a cache service.
	 */
	private boolean isDownloadPending(String fileName) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheState = cacheService.getState(fileName);
		return cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * True when the service holds this playlist and its current index is the shown track, whether
	 * playing, paused or stopped.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}
	
	/**
	 * The PAUSED state is written to the cache before the pause request goes to the service, so
	 * cache reads agree before the service's own broadcast arrives.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean isActiveItem = playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
			if (isActiveItem) {
				if (cacheService != null) {
					cacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
				}
				startService(new Intent("com.mivorio.dev542811.app500881.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Captures the items the update methods toggle, then lets the base class add its entries
	 * through its three-argument overload.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareItem) {
        	MenuItem shareItem = menu.findItem(R.id.share);
    		if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
    		}
        } else {
            menu.removeItem(R.id.share);
        }
        
        boolean handled = super.onCreateOptionsMenu(inflater, menu, true);
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            {
            	// -1 from getCurrentIndex means the playlist has no current track, which is
            	// reported by toast.
            	int trackToShow = -1;
            	int messageId = 0;
            	if (playlist != null) {
            		trackToShow = playlist.getCurrentIndex();
            		if (trackToShow != -1) {
            			showTrack(trackToShow);
            			return true;
            		} else {
            			messageId = R.string.no_current_track;
            		}
            	} else {
            		messageId = R.string.error_no_playlist;
            	}
            	Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            }
        	return true;
        case R.id.share:
        	{
        		// Builds "title (artist, album, date) uri" from whichever parts exist; an item
        		// with artist and date but no album gives "title (artist, date) uri". Without a
        		// playlist the activity title is shared, and with a playlist but no item an empty
        		// string.
        		String fullTitle = "";
        		String shareTitle = getTitle().toString();
        		
        		if (playlist != null) {
        			AudioItem audioItem = playlist.getItem(trackIndex);
        			if (audioItem != null) {
        				String trackTitle = audioItem.title;
        				String artistText = audioItem.artist;
        				String albumText = audioItem.album;
        				String pubDateText = audioItem.pubDate;
        				boolean hasAuthor = artistText != null && artistText.length() > 0;
        				boolean hasAlbum = albumText != null && albumText.length() > 0;
        				boolean hasPubDate = pubDateText != null && pubDateText.length() > 0;
        				fullTitle = trackTitle;
        				if (hasAuthor || hasAlbum || hasPubDate) {
        					fullTitle += " (";
        					if (hasAuthor) {
            					fullTitle += artistText;
            					if (hasAlbum) {
            						fullTitle += (", " + albumText);
            					}
        					} else {
        						if (hasAlbum) {
        							fullTitle += albumText;
        						}
        					}
        					if (hasPubDate) {
        						// An unparseable date adds nothing, so with no artist or album the
        						// parentheses stay empty.
        						Date date = DateParser.parseDate(pubDateText);
        						if (date != null) {
        							fullTitle += ((hasAuthor || hasAlbum ? ", " : "") + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
        						}
        					}
        					fullTitle += ")";
        				}
        				fullTitle += " ";
        				fullTitle += audioItem.uri;
        			}
        			shareTitle = fullTitle;
        		}
        		
        		Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
                startActivity(shareIntent);
        	}
        	return true;
        // Same rewind steps as the context menu entry.
        case R.id.rewind:
        	if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						cacheService.setPosition(audioItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
        	return true;
        case R.id.stop:
        	{
            	if (isPlaylistActive()) {
        			Intent intent = new Intent("com.mivorio.dev542811.app500881.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        			startService(intent);
            	}
        		return true;
            }
        case R.id.download:
        	if (cacheService != null) {
        		cacheService.downloadFile(getCurrentFile(), false);
        	} else {
        		Intent intent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        		intent.putExtra("com.mivorio.dev542811.app500881.extra.FROM_URI", getCurrentFile());
        		intent.putExtra("com.mivorio.dev542811.app500881.extra.AUTOPLAY", false);
        		startService(intent);
        	}
        	return true;
        case R.id.cancel_download:
        	if (cacheService != null) {
        	  cacheService.cancelDownload(getCurrentFile());
        	}
        	return true;
        case R.id.delete:
        	if (cacheService != null) {
        	  cacheService.deleteCachedFile(getCurrentFile());
        	} else {
        		Intent intent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        		intent.putExtra("com.mivorio.dev542811.app500881.extra.FROM_URI", getCurrentFile());
        		startService(intent);
        	}
        	return true;
        // Preferences include the default play mode that onStart reads back.
        case R.id.preferences:
        	Intent intent = new Intent(this, PodcastPreferences.class);
        	startActivity(intent);
        	return true;
        }

    	return super.onOptionsItemSelected(item);
    }

    /**
     * Sets go-to, download, cancel and delete visibility each time the menu is shown. All three
     * download items are hidden when downloads are disabled, the cache service is unbound or no
     * playlist is loaded.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

		if (goToTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				// Shown only while the service holds this playlist at a valid, different index,
				// e.g. service on track 3 while this screen shows 5.
				goToTrackItem.setVisible(playlistActive && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				goToTrackItem.setVisible(false);
			}
		}

		if (!downloadsEnabled || cacheService == null || playlist == null) {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		} else {
			String fileName = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean showItems = audioItem != null && audioItem.isRemote() && !cacheService.isCached(fileName);
			if (downloadItem != null) {
				downloadItem.setVisible(showItems && isDownloadable(fileName));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(showItems && isDownloadPending(fileName));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.isCached(getCurrentFile()));
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Restores what onStop released: playlist and track, preferred play mode, both service
     * bindings, the three receivers and the playback UI. The audio service is only bound here,
     * created by the bind, while the cache service is also started so it outlives the binding.
     */
    @Override
    protected void onStart() {

    	super.onStart();
    	
        if (playlist == null) {
        	// The playlist comes from the manager's loaded one; the shown track is the saved
        	// index, else the intent's TRACK_INDEX.
        	playlist = Podcast34466_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
    	  if (trackIndex != -1) {
    	      showTrack(trackIndex);
    	  } else {
    		  Intent intent = getIntent();
    		  if (intent != null) {
    			  int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
    			  if (trackIndex != -1) {
    				  showTrack(trackIndex);
    			  }
    		  }
        	}
        }
        
        playMode = PodcastPreferences.getDefaultPlayMode(this);
		
        // The flags stop a second bind while one is bound or pending.
        if (!audioBound && !audioBinding) {
        	audioBinding = true;
			Intent intent = new Intent("com.mivorio.dev542811.app500881.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (!cacheBound && !cacheBinding) {
        	cacheBinding = true;
        	Intent intent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			// Already bound: repeats the file selection done when the connection was made.
			if (cacheBound) {
				if (cacheService != null) {
					cacheService.selectFile("audio_cache.dat");
					cacheService.preloadFile("Podcast34466_cache.dat");
				}
			}
		}
    		
		// Receivers are null after onStop, so each start registers each of them once.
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
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542811.app500881.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev542811.app500881.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev542811.app500881.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev542811.app500881.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
			 broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542811.app500881.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.ERROR");
			intentFilter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
			 broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}
		
		// On a first start this returns early because the bind has not delivered audioService yet;
		// the connection callback syncs later.
		syncPlaybackUi();
    }

    /**
     * Asks the cache to persist while cacheService is still set, then releases both bindings, the
     * three receivers and the cached status and seek bar views.
     */
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	AudioCacheService.requestSaveCache(this, cacheService);
     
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
    		cacheService = null;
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
    	
    	// Cleared so the next start looks them up again.
    	statusText = null;
    	seekBar = null;
    }

    @Override 
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    }

    /**
     * Makes trackIndex the shown episode and refreshes the screen for it: header texts, cache
     * status, stored position, duration, menus and play state. An index with no item returns
     * before anything changes.
     */
    private void showTrack(int trackIndex) {
    	
    	if (playlist == null) {
    		return;
    	}
    	
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) {
			return;
		}

		this.trackIndex = trackIndex;
		String trackTitle = audioItem.title;
		String descriptionText = audioItem.description;
		String artistText = audioItem.artist;
		String pubDateText = "";
		if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
			Date date = DateParser.parseDate(audioItem.pubDate);
			Date currentDate = new Date();
			// Parsed dates become a span relative to now, such as "3 days ago"; unparseable text
			// is shown as it is.
			pubDateText = date != null
					? DateUtils.getRelativeTimeSpanString(date.getTime(),
				            currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString()
					: audioItem.pubDate;
		}

		TextView textView = (TextView)findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(trackTitle);
		}
		
		textView = (TextView)findViewById(R.id.track_text);
		if (trackIndex == -1 || playlist == null) {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		} else {
			// Shown one-based: index 0 in a 12-item playlist reads as 1 of 12.
			String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if (textView != null) {
				textView.setText(trackText);
				textView.setVisibility(View.VISIBLE);
			}
		}

		textView = (TextView)findViewById(R.id.date_text);
		if (pubDateText != null && pubDateText.length() > 0) {
			if (textView != null) {
				textView.setText(pubDateText);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		
		textView = (TextView)findViewById(R.id.description_text);
		if (textView != null) {
			textView.setText(descriptionText != null ? descriptionText : getString(R.string.no_description));
		}
		
		TextView heading = (TextView)findViewById(R.id.artist_heading);
		View line = findViewById(R.id.artist_line);
		TextView artistTextView = (TextView)findViewById(R.id.artist_text);
		if (artistText != null && artistText.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (artistTextView != null) {
				artistTextView.setText(artistText);
				artistTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (artistTextView != null) {
				artistTextView.setVisibility(View.GONE);
			}
		}

		updateCacheStatus(audioItem.uri);
		CacheItem.CacheState cacheState = cacheService != null ? cacheService.getState(audioItem.uri) : CacheItem.CacheState.NONE;
		// The progress bar stays only while this item is downloading.
		if (cacheState != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		
		restoreCachedProgress(audioItem.uri);
		// Item duration is in seconds and the bar in milliseconds, so 90 s gives max 90000;
		// syncPlaybackUi later uses the service's own duration for the active item.
		int durationSeconds = audioItem.duration;
		if (durationSeconds > 0) {
			setTotalTime(TimeFormatter.formatSeconds(durationSeconds));
			if (getSeekBar() != null) {
				seekBar.setMax(1000 * durationSeconds);
			}
		}
		
		updateGotoMenu();
		updateMenuItems();
		
		// Repeats the state handling of AudioServiceReceiver using the service's current playback
		// state.
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			if (playbackState == AudioService.PlaybackState.Playing) {
				syncPlaybackUi();
				stopBlinking();
				String fileName = getCurrentFile();
				CacheItem.CacheState defaultState = CacheItem.CacheState.PLAYING;
				cacheState = resolveCacheState(fileName, defaultState);
				setStatusText(cacheState);
			} else if (playbackState == AudioService.PlaybackState.Paused) {
				startBlinking();
				cacheState = CacheItem.CacheState.PAUSED;
				setStatusText(cacheState);
			} else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlinking();
				String fileName = getCurrentFile();
				CacheItem.CacheState defaultState = CacheItem.CacheState.STOPPED;
				cacheState = resolveCacheState(fileName, defaultState);
				setStatusText(cacheState);
			} else if (playbackState == AudioService.PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem itemToPlay = playlist.getItem(this.trackIndex);
					if (itemToPlay != null && itemToPlay.isRemote() && (cacheService == null || !cacheService.isCached(itemToPlay.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}

		// Analytics
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast (" + AppInfo.getActivityTitle(this, podcastId) + ")", "Show Track", trackTitle);
    }
    
    /**
     * Returns the cache state of the file, or defaultState when the cache reports NONE or is not
     * bound.
     */
    private CacheItem.CacheState resolveCacheState(String fileName, CacheItem.CacheState defaultState) {
    	CacheItem.CacheState cacheState = cacheService != null
                ? cacheService.getState(fileName)
                : CacheItem.CacheState.NONE;
        if (cacheState == CacheItem.CacheState.NONE) {
        	cacheState = defaultState;
        }
        return cacheState;
    }
    
    /**
     * Skips ids already present, so no entry is added twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringId) {
    	if (menu.findItem(id) == null) {
    		menu.add(0, id, 0, stringId);
    	}
    }
    
    private void hideDownloadProgress() {
    	if (downloadProgress == null) {
			downloadProgress = (ProgressBar) Podcast34466_Episode.this
					.findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
    }

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Podcast34466_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

   @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	 super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * onCreate reads this back under the same key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putInt("Track", trackIndex);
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
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Runs when this activity receives a new intent: a loaded playlist replaces the current one
	 * and the requested track is shown, while -1 keeps the track already shown.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist loadedPlaylist = Podcast34466_PlaylistManager.getLoadedPlaylist();
			if (loadedPlaylist != null) {
				playlist = loadedPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isParentReachable(this, "material");
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * A swatch of -1 leaves backgrounds alone; the tint is always applied, and -1 there makes
	 * applyTintColor derive it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			int backgroundColor = this.swatchColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(backgroundColor);
			}

			layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(backgroundColor);
			}
		}
		
		applyTintColor(tintColor);
	}
}
