/*
 * Shows one episode from a podcast playlist and controls its playback, streaming, download and
 * cache state. The activity binds to AudioService for playback and to AudioCacheService for cached
 * files, saved positions and download state. It listens for their local broadcasts through three
 * receivers, which are registered in onStart and released in onStop. The shown track is held in
 * trackIndex, which showTrack sets, and actions on that track find its file through getCurrentUri.
 * Playback starts with command intents sent to AudioService. Seek positions move between the seek
 * bar, the service and the cache entry, so a track can restart from where it was left.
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

import com.mivorio.dev542811.app500881.AudioService.PlaybackState;
import com.mivorio.dev542811.app500881.CacheItem.CacheState;

import java.util.Date;

/**
 * Activity for viewing a single Podcast track info.
 */
public class Podcast15338_Episode extends MivorioActivity {
    // Set to false to disable the ability to download media files.
    private static boolean downloadsEnabled = true;

    /** Checks whether the parent activity can be reached for Up navigation. */
    private static ParentChecker parentChecker = new ParentChecker();

    /** Service for playback and management of playlists. */
    private boolean audioBound, audioBinding;
    /**
     * Reference taken from the binder in audioConnection. It is null until the service connects
     * and again after onStop or a disconnect, so each use checks it. In the flags above,
     * audioBinding is set when bindService is called and audioBound once the connection arrives.
     * onStart checks both flags so it does not request a second bind while one is pending.
     */
    private AudioService audioService;
    /** Playlist for the podcast. */
    private Playlist playlist;
    /** Receiver for state changes from the audio service. */
    private AudioServiceReceiver audioReceiver;
    /** Receiver for progress from file downloads. */
    private FileDownloaderReceiver downloadReceiver;
    /** Local broadcast Manager */
    private LocalBroadcastManager broadcastManager;

    /** Service and BroadcastReceiver for caching streaming podcasts. */
    private AudioCacheService cacheService;
    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop. onStart uses null to decide whether to create and register a new
     * receiver.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    /** Identifier for the podcast stream. */
    int podcastId = -1;

    /** Menu item references */
    private MenuItem gotoTrackItem;
    /**
     * These references exist only after onCreateOptionsMenu has inflated the menu. Until then they
     * are null, so updateMenuItems, updateGotoTrackVisibility and onPrepareOptionsMenu check each
     * one before changing its visibility.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /** Color for the toolbar after it has been loaded with a custom style or theme. */
    private int toolbarColor;
    /** Flag to indicate that the Share button should display in the action bar. */
    private boolean showShareButton = true;

    /** Currently selected/playing track index in the playlist. */
    private int trackIndex = -1;

    /** Button for play/pause. */
    private ImageButton playButton;
    /**
     * updatePlayPauseButtons keeps exactly one of playButton and pauseButton visible. Both are
     * looked up again when null, so later calls still work if onCreate found none.
     */
    private ImageButton pauseButton;
    /** View containing the buttons. */
    private View buttonsView;

    /** Play mode used by the play button. */
    private PlayerType playerMode = PlayerType.STREAM;

    /** Handler used to refresh the status some time after a download was deleted. */
    private final Handler handler = new Handler();

    /** Progress display controls and state. */
    private ProgressBar downloadProgress;
    /**
     * Looked up on first use by setCurrentTime and setTotalTime and then kept. currentTimeText is
     * also the view that the blink timer shows and hides.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Seek bar progress is in milliseconds, like AudioService positions and the positions stored
     * by the cache service. onStop sets the field to null, and getSeekBar or syncPlayerState finds
     * the view again.
     */
    private SeekBar seekBar;
    /**
     * Visibility the blink timer applies on its next tick. The value flips after each tick, so the
     * current time is shown and hidden in turn.
     */
    private boolean blinkVisible;
    /**
     * Color for the player icons and texts. applyToolbarColor replaces it with either the color it
     * is given or a color that contrasts with the toolbar theme.
     */
    private int textColor = 0xdfffffff;

    /**
     * Gets the SeekBar for the controls.
     *
     * @return SeekBar or null if none.
     */
    private SeekBar getSeekBar() {
        // Looks the view up only while the field is null, which is at first use and again after
        // onStop has cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Status line shared by showStatus and showCacheStatus. It is looked up lazily and cleared in
     * onStop so the next start finds the view again.
     */
    private TextView statusText;

    /**
     * Gets a CacheState value for the specified filename.
     * Returns the active CacheState value if it is known,
     * otherwise returns the supplied default value.
     *
     * @param filename Name of the file.
     * @param defaultState Default CacheState value.
     * @return CacheState value.
     */
    private CacheState resolveCacheState(String filename, CacheState defaultState) {
        // With no bound cache service the state is NONE, so the default is used. A known entry
        // wins over the default: a file whose cache state is STREAMING shows STREAMING while
        // playing, and a file the cache does not know shows the PLAYING or STOPPED default passed
        // by the caller.
        CacheState state =
            (cacheService != null ? cacheService.getState(filename) : CacheState.NONE);

        if (state == CacheState.NONE) {
            state = defaultState;
        }
        return state;
    }

    /**
     * Applies the toolbar color to the button controls on this activity.
     *
     * @param textColor Explicit toolbar text color, or -1 to use the text color from the toolbar.
     */
    private void applyToolbarColor(int textColor) {
        // -1 means no explicit color was given. If the toolbar_theme attribute resolves to no
        // resource (0), the previous textColor is kept and is still applied to the views below.
        if (textColor == -1) {
            // Use text color from the selected toolbar theme.
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                this.textColor = ThemeUtils.getContrastingColor(ThemeUtils.getThemeColor(this, toolbarTheme));
            }
        }
        else {
            this.textColor = textColor;
        }

        // Each view is optional in the layout, so each lookup is checked and a missing view is
        // skipped. The icons are tinted with SRC_IN, which keeps the icon's shape and replaces its
        // color with textColor.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.textColor);
        }

        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(this.textColor);
        }

        time = (TextView) findViewById(R.id.time_total);
        if (time != null) {
            time.setTextColor(this.textColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.textColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.textColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        // A swatch color of -1 leaves both backgrounds unchanged, but the title color is still
        // applied below. A swatch title color of -1 makes applyToolbarColor use the theme color
        // instead.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(swatchTitleColor);
    }

    /**
     * Releases the bound services and receivers.
     */
    @Override
    protected void onStop() {
        // The cache is saved before the service is unbound, while cacheService may still be set.
        // Clearing both the bound and binding flags lets the next onStart bind again. Setting each
        // receiver to null after unregistering makes onStart register new ones.
        super.onStop();

        // Save cache state.
        AudioCacheService.requestSaveCache(this, cacheService);

        // Release audio service.
        if (audioBound || audioBinding) {
            // Unbinding also covers a bind that was requested but has not connected yet, because
            // audioBinding alone is enough to enter this branch.
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }
        // Release cache service.
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        // Release audio service receiver.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // Release file downloader receiver.
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        // Release audio cache receiver.
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping the cached views makes the next lookups go back to the current layout.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onStart() {
        // Superclass handling
        super.onStart();

        // Get the current playlist.
        if (this.playlist == null) {
            // The manager's playlist is fetched only when none is held. A playlist adopted from
            // the service in audioConnection is therefore kept across stop and start.
            this.playlist = Podcast15338_PlaylistManager.getCurrentPlaylist();
        }

        // If the playlist is available, update the track display.
        if (this.playlist != null) {
            int trackIndex;
            // A trackIndex that is already set, from saved state or an earlier showTrack, is used
            // before the TRACK_INDEX extra. The extra is read only while the field is still -1,
            // and -1 from the extra shows nothing.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                showTrack(trackIndex);
            }
            else {
                Intent activityIntent = getIntent();
                if (activityIntent != null) {
                    trackIndex = activityIntent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Get the current play mode from preferences.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // BIND_AUTO_CREATE creates the audio service if needed but does not start it. The service
        // is started only when startPlayback or another command intent reaches it through
        // startService, and a started service keeps playing after this activity unbinds in onStop.
        if (!this.audioBound && !this.audioBinding) {
            this.audioBinding = true;

            Intent audioIntent = new Intent("com.mivorio.dev542811.app500881.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Player type 2 is the value this activity sends in every audio intent and sets on the
            // service. The state receiver and audioConnection act only on broadcasts and service
            // playlists that carry this type.
            audioIntent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYER_TYPE", 2);
            this.bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound && !this.cacheBinding) {
            // Ensure that the service is started so binding won't immediately release it.
            this.cacheBinding = true;

            Intent cacheIntent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            this.startService(cacheIntent);
            // BIND_IMPORTANT asks the system to give the cache service the same priority as this
            // activity while the two are bound.
            this.bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (this.cacheBound && this.cacheService != null) {
            // Make sure the cache is selected and preloaded.
            this.cacheService.selectFile("audio_cache.dat");
            // These are the same two cache files that cacheConnection selects and preloads on
            // first connect. A LOADED broadcast for either name makes AudioCacheServiceReceiver
            // refresh the menu.
            this.cacheService.preloadFile("Podcast15338_cache.dat");
        }

        // Create and register the audio service receiver if needed.
        if (audioReceiver == null) {
            // The audio receiver handles state, position, track-change and error broadcasts. The
            // now playing text action is registered, but its branch does nothing.
            IntentFilter filter = new IntentFilter("com.mivorio.dev542811.app500881.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev542811.app500881.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev542811.app500881.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev542811.app500881.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev542811.app500881.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Create and register the file downloader receiver if needed.
        if (downloadReceiver == null) {
            // Progress, cancellation and errors from the file downloader drive the status text and
            // the download progress bar. FileDownloaderReceiver has no branch for the DOWNLOADED
            // action registered here. This screen learns that a download finished from the cache
            // service's DOWNLOADED or ALREADY_IN_CACHE broadcasts.
            IntentFilter filter = new IntentFilter("com.mivorio.dev542811.app500881.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev542811.app500881.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev542811.app500881.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev542811.app500881.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        // Create and register the audio cache service receiver if needed.
        if (cacheReceiver == null) {
            // Each of these eight cache actions has a branch in AudioCacheServiceReceiver. LOADED
            // is matched against the two cache file names. The other actions are matched against
            // the shown track's uri.
            IntentFilter filter = new IntentFilter("com.mivorio.dev542811.app500881.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // syncPlayerState does nothing while audioService is null. audioConnection runs it again
        // once the service has been bound.
        syncPlayerState();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // <editor-fold defaultstate="collapsed" desc="Activity Lifecycle">
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here because onStart and onStop use broadcastManager directly to register
        // and unregister the receivers.
        this.broadcastManager =
            LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Podcast15338_activity_title);

        // The stub is replaced by the episode_controls layout. View.NO_ID lets the inflated root
        // keep the id it has in that layout. If the stub is not in the content view, this step is
        // skipped.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.episode_controls);
            controlStub.setInflatedId(View.NO_ID);
            View controlView = controlStub.inflate();
            if (controlView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Set button listeners.
        if (this.playButton == null) {
            // Long presses on the play, pause and buttons views open the context menu built in
            // onCreateContextMenu. Plain clicks go to the shared listener objects, which
            // updatePlayPauseButtons also assigns to the buttons view.
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(playClickListener);
            registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Get the podcast ID from the app config.
        if (this.podcastId == -1) {
            // The id is looked up only once. showTrack later passes it to AppInfo.getActivityTitle
            // to name the podcast in the Show Track analytics event.
            this.podcastId = AppInfo.getActivityId(this, "com.mivorio.dev542811.app500881.Podcast15338");
        }

        // Restore the saved track.
        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is missing, but onSaveInstanceState always
            // writes it, so a restored -1 means no track was shown. If nothing is shown here,
            // onStart shows the restored index, because its first check uses this field.
            this.trackIndex = savedInstanceState.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                showTrack(this.trackIndex);
            }
        }

        // If not loaded, get the last track from the playlist.
        if (this.playlist != null && this.trackIndex == -1) {
            Intent activityIntent = getIntent();
            if (activityIntent != null) {
                int trackIndex = activityIntent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast15338_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        // Load ads into the content ad layout.
        LinearLayout mainLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadBannerAd(this, mainLayout);

        // Set the volume control stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply the toolbar text color to the controls.
        applyToolbarColor(-1);
    }

    @Override
    /**
     * Called when the activity needs to reload ads.
     */
    public void onDelayedAdLoad() {
        // Loads the banner again into the same content ad layout that onCreate used.
        super.onDelayedAdLoad();

        // Load ads into the content ad layout.
        LinearLayout mainLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadBannerAd(this, mainLayout);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent replaces the stored intent, so later getIntent calls such as the one in
            // onStart read the new TRACK_INDEX. A null current playlist from the manager keeps the
            // playlist already held.
            setIntent(intent);

            Playlist currentPlaylist = Podcast15338_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                this.playlist = currentPlaylist;
            }

            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                // showTrack ignores an index that has no item in the playlist, so a bad extra
                // leaves the current page as it is.
                showTrack(newTrackIndex);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the shown track under the key that onCreate reads back. -1 is stored when no
        // track has been shown.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Options Menu">
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // References to the items are kept right after inflation for later visibility updates.
        // Depending on showShareButton, share is either forced into the action bar with its icon
        // or removed.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareButton) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current is shown only when the service holds this playlist, the playlist has a
        // current track, and that track is not the shown one. For example, shown index 2 with
        // current index 5 shows the item, while current index 2 or -1 hides it.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistInService = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                boolean trackIsCurrent = (currentTrackIndex != -1 && currentTrackIndex == trackIndex);

                gotoTrackItem.setVisible(isPlaylistInService && !trackIsCurrent && currentTrackIndex != -1);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Load download menu item visibility from preference and cache state.
        if (!downloadsEnabled || cacheService == null || playlist == null) {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }
        else {
            String filename = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Only remote tracks not yet cached are "live" and may show download or cancel. Delete
            // shows only for a track that is not live and is cached.
            boolean isLive = (item != null && item.isRemote() && !cacheService.isCached(filename));

            if (downloadItem != null) {
                // Download needs a remote, uncached track whose cache state allows a download.
                // Cancel needs the same kind of track in QUEUED or DOWNLOADING state. Delete needs
                // a track that is not live and is cached. A local file never shows download or
                // cancel.
                downloadItem.setVisible(isLive && isDownloadable(filename));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isLive && isDownloading(filename));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(!isLive && cacheService.isCached(getCurrentUri()));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // When the cache service is bound, the download request goes straight to it. Otherwise
            // a DOWNLOAD intent with autoplay off is sent, and startService starts
            // AudioCacheService if it is not running.
            case R.id.download: {
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUri(), false);
                }
                else {
                    Intent downloadIntent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev542811.app500881.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.mivorio.dev542811.app500881.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }
            // Uses the same two paths as download. The DELETED broadcast then updates the status
            // line and shows a toast.
            case R.id.delete: {
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                }
                else {
                    Intent deleteIntent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev542811.app500881.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;
            }
            // Cancelling needs the bound service. Without it this item does nothing and still
            // reports the event as handled.
            case R.id.cancel_download: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }
            // Moves the display to the playlist's current track. If there is no current track (-1)
            // or no playlist, a toast explains why nothing happened.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.rewind: {
                // Rewinding needs this playlist to be active in the service. The saved position is
                // reset for the playlist's current item, which may differ from the shown track.
                if (isPlaylistActive()) {
                    // Rewind the audio clip and the cache file, if available.
                    audioService.seekTo(0);
                    // The saved position is reset for the playlist's current item. The seek bar
                    // and time are reset only when that item is also the shown track.
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setPosition(currentItem.uri, 0);
                        }
                    }

                    // Update the seek bar.
                    if (this.getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.stop : {
                // The STOP command goes through startService so the audio service receives it as a
                // command. It is sent only while the service holds this playlist.
                if (isPlaylistActive()) {
                    Intent playIntent = new Intent("com.mivorio.dev542811.app500881.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(playIntent);
                }
                return true;
            }
            case R.id.preferences: {
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                return true;
            }

            case R.id.share: {
                // Without a playlist, the activity title is shared. With a playlist but no item at
                // trackIndex, shareInfo stays empty and the shared text wraps an empty string.
                String shareInfo = "";
                String shareText = this.getTitle().toString();

                if (playlist != null) {
                    // Get information from the current playlist item.
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String trackText = audioItem.title;
                        String artistText = audioItem.artist;
                        String albumText = audioItem.album;
                        String dateText = audioItem.pubDate;

                        boolean hasArtist = (artistText != null && artistText.length() > 0);
                        boolean hasAlbum = (albumText != null && albumText.length() > 0);
                        boolean hasDate = (dateText != null && dateText.length() > 0);

                        // Builds a text of the form title (details) uri. For example, artist Ann
                        // and album Live give Ep 5 (Ann, Live). Album alone gives Ep 5 (Live). A
                        // date that cannot be parsed is left out, so an item with only such a date
                        // gives Ep 5 (). The uri is always added after a space.
                        if (hasArtist || hasAlbum || hasDate) {
                            trackText += " (";

                            if (hasArtist) {
                                trackText += artistText;

                                if (hasAlbum) {
                                    trackText += ", " + albumText;
                                }

                                if (hasDate) {
                                    Date sharedDate = DateParser.parseDate(dateText);
                                    if (sharedDate != null) {
                                        // The date is formatted as a date only, with abbreviated
                                        // names. When DateParser returns null, the date is skipped
                                        // and nothing is appended.
                                        trackText += ", " + DateUtils.formatDateTime(this, sharedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                trackText += albumText;

                                if (hasDate) {
                                    Date sharedDate = DateParser.parseDate(dateText);
                                    if (sharedDate != null) {
                                        trackText += ", " + DateUtils.formatDateTime(this, sharedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date sharedDate = DateParser.parseDate(dateText);
                                if (sharedDate != null) {
                                    trackText += DateUtils.formatDateTime(this, sharedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackText += ")";
                        }

                        trackText += " ";
                        trackText += audioItem.uri;

                        shareInfo = trackText;
                    }

                    shareText = shareInfo;
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The finished text is placed in the listening_to string and sent as a plain-text
                // ACTION_SEND to whichever app the user picks.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Context Menu - | Download | Stop|Pause">
    // These constants are referenced below
    private static final int MENU_PLAY_AND_DOWNLOAD = 11;
    /**
     * Item ids 11 to 19 used for the context menu. onContextItemSelected dispatches on them, and
     * each item is added in group 0 with order 0.
     */
    private static final int MENU_DOWNLOAD_ONLY = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Adds an item only when its id is not already in the menu, so the same choice is never listed
     * twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            // Nothing to do.
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a bound cache service or a playlist, only the header is set and the menu has no
        // items.
        if (cacheService == null || this.playlist == null) {
            // Cache not available.
            return;
        }

        AudioItem item = playlist.getItem(this.trackIndex);
        // Local tracks, cached tracks and indexes without an item get play, pause and stop. Remote
        // tracks that are not cached get download, cancel and stream choices instead.
        if (item == null || !item.isRemote() || cacheService.isCached(getCurrentUri())) {
            // Local or cached items.
            if (audioService == null) {
                // With no audio service, isCurrentTrackActive returns false, so the check stops
                // there and play is always offered without calling the service.
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
            }
            else {
                // Play appears unless this track is the service's active track and is playing.
                // Pause appears only while it plays. Stop appears while it plays or is paused.
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
        }
        else {
            String filename = getCurrentUri();

            // Download-and-play and download-only use the same isDownloadable rule, so they always
            // appear together.
            if (downloadsEnabled && isDownloadable(filename)) {
                addMenuItem(menu, MENU_PLAY_AND_DOWNLOAD, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, MENU_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
            }

            if (isDownloading(filename)) {
                addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            // Stream is offered unless the file is already streaming, downloading, downloaded,
            // playing or paused. States such as NONE, CANCELLED or ERROR offer it.
            CacheState uriState = (cacheService != null ? cacheService.getState(filename) : CacheState.NONE);
            if (uriState != CacheState.STREAMING &&
                    uriState != CacheState.DOWNLOADING &&
                    uriState != CacheState.DOWNLOADED &&
                    uriState != CacheState.PLAYING &&
                    uriState != CacheState.PAUSED) {
                addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
            }

            // isCurrentTrackActive is checked first, and it is true only when audioService is
            // non-null, so isPlaying and isPaused always have a service to call.
            if (isCurrentTrackActive() && audioService.isPlaying()) {
                addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }

            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
        }

        // Rewind appears whenever the seek bar shows a position above zero, even for a track the
        // service is not playing. The rewind handler then acts only if this playlist is active.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
        }

        // cacheService is non-null here because the method returned earlier when it was missing.
        if (cacheService.isCached(getCurrentUri())) {
            addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Single listener instances are reused so that updatePlayPauseButtons can switch the buttons
     * view between them.
     */
    private Podcast15338_Episode.PlayClickListener playClickListener = new Podcast15338_Episode.PlayClickListener();
    private Podcast15338_Episode.PauseClickListener pauseClickListener = new Podcast15338_Episode.PauseClickListener();

    /**
     * Plays the shown track in the preferred playerMode that onStart read from the preferences,
     * then records a Play analytics event.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override public void onClick(View v) {
            // Start or restart playback on the selected track.
            playTrack(playerMode);

            // Analytics tracking for this event.
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast15338");
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Pauses only when the shown track is the service's active one. The cache entry is marked
     * PAUSED before the PAUSE command is sent, and the state broadcast that follows updates the
     * buttons and the status.
     */
    private void pausePlayback() {
        // Pause playback on the selected track.
        if (audioService != null && playlist != null && isCurrentTrackActive()) {
            if (this.cacheService != null) {
                cacheService.setState(getCurrentUri(), CacheState.PAUSED);
            }
            Intent pauseIntent = new Intent("com.mivorio.dev542811.app500881.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    private void playTrack(PlayerType playerMode) {
        // Every path needs a playlist and a valid trackIndex. The service receives this playlist
        // and player type 2 first, so a PLAY with TRACK_INDEX points into the right list.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // Make sure the service knows about the changes.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlaylistModified(true);
            }

            // Get the desired track.
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and assets play directly from the seek bar position, which is also
                // stored in the cache. For example, a seek bar at 30000 sends SEEK_TO 30000 and
                // saves 30000 for the item's uri.
                if (item.isLocalFile() || item.isAsset()) {
                    Intent audioIntent = new Intent("com.mivorio.dev542811.app500881.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    audioIntent.putExtra("com.mivorio.dev542811.app500881.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYER_TYPE", 2);

                    int seekPosition = this.getSeekPosition();
                    audioIntent.putExtra("com.mivorio.dev542811.app500881.extra.SEEK_TO", seekPosition);

                    if (cacheService != null) {
                        cacheService.setPosition(item.uri, seekPosition);
                    }
                    this.showCacheStatus(CacheState.PLAYING);
                    startPlayback(audioIntent);
                }
                else if (!item.isLiveStream() && item.isRemote()) {
                    if (cacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // A cached remote track also plays directly. The status reads STREAMING
                        // only if the service is already streaming this same uri, and PLAYING
                        // otherwise.
                        if (cacheService.isCached(item.uri)) {
                            Intent audioIntent = new Intent("com.mivorio.dev542811.app500881.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            audioIntent.putExtra("com.mivorio.dev542811.app500881.extra.TRACK_INDEX", trackIndex);
                            audioIntent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYER_TYPE", 2);

                            int seekPosition = this.getSeekPosition();
                            audioIntent.putExtra("com.mivorio.dev542811.app500881.extra.SEEK_TO", seekPosition);

                            cacheService.setPosition(item.uri, seekPosition);
                            CacheState newState = (audioService != null && this.isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheState.STREAMING : CacheState.PLAYING;
                            this.showCacheStatus(newState);
                            startPlayback(audioIntent);
                        }
                        else {
                            // In stream mode an uncached track plays over the network. The status
                            // reads PLAYING only if the service already plays this uri from the
                            // cache, and STREAMING otherwise.
                            if (playerMode == PlayerType.STREAM) {
                                Intent audioIntent = new Intent("com.mivorio.dev542811.app500881.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                audioIntent.putExtra("com.mivorio.dev542811.app500881.extra.TRACK_INDEX", trackIndex);
                                audioIntent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYER_TYPE", 2);

                                int seekPosition = this.getSeekPosition();
                                audioIntent.putExtra("com.mivorio.dev542811.app500881.extra.SEEK_TO", seekPosition);

                                cacheService.setPosition(item.uri, seekPosition);
                                CacheState newState = (audioService != null && this.isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) ? CacheState.PLAYING : CacheState.STREAMING;
                                this.showCacheStatus(newState);
                                startPlayback(audioIntent);
                            }
                            else {
                                // Start the download if available.
                                if (isDownloadable(item.uri)) {
                                    String downloadUri = item.uri;

                                    if (downloadUri != null && downloadUri.length() > 0) {
                                        if (!StorageUtils.isExternalStorageAvailable()) {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                        else {
                                            cacheService.setPosition(item.uri, this.getSeekPosition());
                                            // A false return means the cache service did not
                                            // accept the download. The autoplay intent plays the
                                            // track once it is downloaded.
                                            if (!cacheService.startDownload(downloadUri, false, true, Podcast15338.createPlayIntent(this, playlist, trackIndex, item.title, RequestCodeGenerator.next()))) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        }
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
     * The same pending and connected pair as for the audio service. onServiceDisconnected clears
     * only cacheBound, and onStop resets cacheBinding.
     */
    private boolean cacheBound, cacheBinding;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference whose get() can return null. cacheBound is set in
            // either case, but the cache setup below runs only when get() returned the service.
            Podcast15338_Episode.this.cacheService = (AudioCacheService) binder.serviceReference.get();
            Podcast15338_Episode.this.cacheBound = true;

            if (Podcast15338_Episode.this.cacheService != null) {
                Podcast15338_Episode.this.cacheService
                    .selectFile("audio_cache.dat");
                Podcast15338_Episode.this.cacheService.preloadFile("Podcast15338_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        // Status and saved position depend on the cache, so they are refreshed
                        // once it is available. showTrack in onStart can run before this
                        // connection arrives.
                        updateCacheStatus(item.uri);

                        // The active track keeps the position of the audio service.
                        boolean isTrackActive = false;
                        // For the track the service is playing, syncPlayerState shows the
                        // service's own position. Only other tracks take the position saved in the
                        // cache.
                        if (audioService != null && playlist.isSameAs(audioService.getPlaylist())) {
                            if (audioService.currentTrackIndex == trackIndex) {
                                isTrackActive = true;
                            }
                        }

                        if (!isTrackActive) {
                            restoreSavedProgress(item.uri);
                        }
                    }

                    // Menu visibility depends on cacheService, which was null until this point.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, later uses see a null cacheService and either fall back to
            // service intents or skip their work.
            Podcast15338_Episode.this.cacheBound = false;
            Podcast15338_Episode.this.cacheService = null;
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles each id added in onCreateContextMenu. Ids not listed here go to the superclass.
        switch (item.getItemId()) {
            case MENU_PLAY:
                playTrack(playerMode);
                // Analytics tracking for this event.
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast15338");
                return true;

            case MENU_STREAM:
                // Stream forces PlayerType.STREAM whatever the preference says, so an uncached
                // remote track plays over the network instead of downloading first.
                playTrack(PlayerType.STREAM);
                // Analytics tracking for this event.
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast15338");
                return true;

            case MENU_PAUSE:
                // pausePlayback repeats this check and also needs a playlist.
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;

            case MENU_STOP: {
                if (isPlaylistActive()) {
                    Intent playIntent = new Intent("com.mivorio.dev542811.app500881.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(playIntent);
                }
                return true;
            }

            case MENU_DOWNLOAD_ONLY: {
                // Same two paths as the download option in the options menu, with autoplay off.
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUri(), false);
                }
                else {
                    Intent downloadIntent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev542811.app500881.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.mivorio.dev542811.app500881.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }
            case MENU_PLAY_AND_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(trackIndex);
                    if (playItem != null) {
                        // A new request code from RequestCodeGenerator gives this PendingIntent
                        // its own identity. Intents that differ only in extras would otherwise
                        // match and replace an earlier autoplay intent.
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent autoplay = Podcast15338.createPlayIntent
                                (this, playlist, trackIndex, playItem.title, requestCode);

                        if (cacheService != null) {
                            // With the service bound, startDownload receives autoplay true and the
                            // PendingIntent directly. Otherwise the same two values travel as
                            // extras of a DOWNLOAD intent.
                            cacheService.startDownload(getCurrentUri(), false, true, autoplay);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev542811.app500881.extra.FROM_URI", getCurrentUri());
                            downloadIntent.putExtra("com.mivorio.dev542811.app500881.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev542811.app500881.extra.AUTOPLAY_INTENT", autoplay);
                            startService(downloadIntent);
                        }

                        // Analytics tracking for this event.
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast15338");
                    }
                }
                return true;
            }
            case MENU_CANCEL_DOWNLOAD: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }
            case MENU_REWIND: {
                // Same rewind as in the options menu. The saved position resets for the playlist's
                // current item, and the bar resets only when that item is the shown track.
                if (isPlaylistActive()) {
                    // Rewind the audio clip and the cache file, if available.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setPosition(currentItem.uri, 0);
                        }
                    }

                    // Update the seek bar.
                    if (this.getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case MENU_DELETE: {
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                }
                else {
                    Intent deleteIntent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev542811.app500881.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;
            }
            default:
        }
        return super.onContextItemSelected(item);
    }

    // </editor-fold>

    /** Service binding objects */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // If get() returns null, the method returns with audioBound false and audioBinding
            // still true. onStart will then not bind again until onStop clears the flags.
            audioService = (AudioService) binder.serviceReference.get();

            if (audioService == null) {
                // Something went wrong.
                return;
            }

            audioBound = true;

            // Runs before the playlists are reconciled below, so it compares the service with the
            // playlist as held before any adoption.
            syncPlayerState();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases. An empty service playlist is replaced by this one. An equal one
                // (isSameAs) replaces the activity's copy so both share one object. A different
                // one is replaced only when its state is not Preparing, Playing or Paused, so
                // playback of another list is not cut off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service playlist is not available - load the activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else {
                    // Service playlist is available - check to see if it's the same as this activity's playlist.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // They are the same; set the activity's playlist to the service's version.
                        playlist = servicePlaylist;
                    }
                    else {
                        // Set the service playlist from the activity's version unless the service is playing or pending playback.
                        if (servicePlaylist.playbackState != PlaybackState.Preparing &&
                                servicePlaylist.playbackState != PlaybackState.Playing &&
                                servicePlaylist.playbackState != PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Refresh the menu.
                supportInvalidateOptionsMenu();

                // If we have the current playlist and track, update the player state.
                if (audioService != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioService.playbackState == PlaybackState.Paused) {
                    // When the shown track is the paused current item, stopBlinking starts the
                    // blink timer, so the time flashes as it does after a Paused state broadcast.
                    AudioItem pauseItem = playlist.getCurrentItem();

                    if (pauseItem != null && pauseItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            }
            else {
                // With no playlist of its own, the activity adopts the service's playlist when it
                // is not empty, has player type 2 and names this class as its owner. The owner
                // matches by full class name or by ownerName appearing in that name. The
                // playlist's current track is then shown.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    // Get the activity's class name.
                    String activityClassName = Podcast15338_Episode.this.getClass().getName();

                    if (activityClassName.equals(servicePlaylist.ownerClassName) ||
                            activityClassName.contains(servicePlaylist.ownerName)) {
                        // Assign the service's playlist to this activity's playlist.
                        playlist = servicePlaylist;

                        // Update the play/pause button and current time to match the service playlist.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later calls see null and skip anything that needs the service.
            audioBound = false;
            audioService = null;
        }
    };

    /* Updates the player state for the current track in the playlist. */
    private void syncPlayerState() {
        // The seek bar is looked up again on each call, and nothing happens without it or without
        // a bound audio service.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            // Is this activity's playlist playing?
            boolean isPlaylistActive = (this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist()));

            // Is this activity's track playing?
            boolean isTrackActive = (isPlaylistActive && audioService.currentTrackIndex == this.trackIndex);

            // The service position is used only for the active track once the service is prepared.
            // In any other case the bar shows the position saved in the cache, or zero with 0:00.
            // For example, a saved 125000 ms sets progress 125000 and shows that value through
            // formatMillis.
            if (!audioService.isPrepared() || !isTrackActive) {
                AudioItem item = null;

                if (this.playlist != null) {
                    item = this.playlist.getItem(this.trackIndex);
                }

                // For inactive tracks, bring up the saved position from the cache (if available).
                if (this.cacheService != null && item != null) {
                    int savedPosition = this.cacheService.getPosition(item.uri);

                    String savedTimeText = "0:00";

                    if (savedPosition > 0) {
                        seekBar.setProgress(savedPosition);
                        savedTimeText = TimeFormatter.formatMillis(savedPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(savedTimeText);
                }
                else {
                    seekBar.setProgress(0);
                }
            }
            else {
                // For the active track, the bar's maximum becomes the service duration and both
                // times come from the service. A zero duration leaves the total at 0:00. While
                // playing, progressUpdater is scheduled to refresh the display one second later.
                int totalDuration = audioService.getDuration();

                seekBar.setMax(totalDuration);
                int currentPosition = audioService.getCurrentPosition();

                String elapsedText = "0:00";
                String totalText = "0:00";

                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    elapsedText = TimeFormatter.formatMillis(currentPosition);
                }
                else {
                    seekBar.setProgress(0);
                }

                setCurrentTime(elapsedText);

                if (totalDuration > 0) {
                    totalText = TimeFormatter.formatMillis(totalDuration);
                }

                setTotalTime(totalText);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }

            // Replaces any earlier listener on each call. Only drags by the user act: they seek
            // the service when this track is active, and they always save the position in the
            // cache, which getSeekPosition later hands to playTrack as SEEK_TO.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isPlaylistActive = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
                        boolean isTrackActive = (isPlaylistActive && audioService.currentTrackIndex == trackIndex);
                        if (isTrackActive) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        if (cacheService != null) {
                            cacheService.setPosition(getCurrentUri(), progress);
                        }
                    }
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            // The pause button shows only when the service is playing this exact track.
            updatePlayPauseButtons(audioService != null &&
                audioService.isPlaying() &&
                isCurrentTrackActive());
        }
    }

    /** Progress displayer */
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms only while the service is playing. A pause or stop ends
        // the chain, and syncPlayerState starts it again. It also stops without rescheduling once
        // onStop has cleared seekBar or audioService.
        @Override
        public void run() {
            if (seekBar == null || audioService == null) {
                return;
            }

            if (!audioService.isPlaying() && !audioService.isPaused()) {
                return;
            }

            boolean isPlaylistActive = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
            boolean isTrackActive = (isPlaylistActive && audioService.currentTrackIndex == trackIndex);
            // Another track's page keeps its bar; only the active track follows the service's
            // position.
            if (isTrackActive) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * BlinkTimer runs this on each tick, showing and hiding the current time in turn.
     * startBlinking stops the timer and leaves the time visible. stopBlinking starts the timer,
     * and the Paused state uses it so the time flashes while paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Podcast15338_Episode.this.currentTimeText != null) {
                Podcast15338_Episode.this.currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlinking() {
        // Also needs currentTimeText, so before the first setCurrentTime call the timer is not
        // stopped here.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Shows exactly one of play and pause, and points the buttons view's click at the opposite
     * action, so clicking it while playing pauses. Missing views are looked up each time.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void startPlayback(Intent startIntent) {
        // startService delivers the command and keeps the service running after an unbind. If the
        // service is not bound yet, a bind follows and its connection runs syncPlayerState;
        // otherwise syncPlayerState runs now.
        this.startService(startIntent);

        if (!audioBound) {
            audioBinding = true;
            this.bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            syncPlayerState();
        }
    }

    /**
     * Returns true if this activity's playlist active in the audio service.
     *
     * @return True if the playlist is active.
     */
    private boolean isPlaylistActive() {
        // Uses isSameAs instead of reference equality, so an equal copy of the playlist counts as
        // active.
        return audioService != null && this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Returns true if this file is active.
     *
     * @param filename Filename to check.
     * @return True if the file is active.
     */
    private boolean isCurrentTrack(String filename) {
        // The empty string that getCurrentUri returns without a track never matches, because empty
        // or null names return false first.
        return filename != null && filename.length() > 0 && filename.equals(getCurrentUri());
    }

    /**
     * Returns true if this track is active.
     *
     * @return True if the track is active.
     */
    private boolean isCurrentTrackActive() {
        // The service must hold this playlist and its currentTrackIndex must equal the shown
        // trackIndex.
        return audioService != null && this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentTrackIndex == this.trackIndex);
    }

    private Runnable clearPlayerAction = new Runnable() {
        @Override
        public void run() {
            // Restores the status after the deleted message. A playing or paused service takes
            // priority, even when it plays another track. Otherwise the status shows the cache
            // state of the shown file.
            if (Podcast15338_Episode.this.audioService != null) {
                // If playing on the current track, show the progress.
                if (Podcast15338_Episode.this.audioService.isPlaying()) {
                    showCacheStatus(CacheState.PLAYING);
                }
                // If paused on the current track, show the pause icon and status.
                else if (Podcast15338_Episode.this.audioService.isPaused()) {
                    showCacheStatus(CacheState.PAUSED);
                }
                else if (Podcast15338_Episode.this.cacheService != null) {
                    showCacheStatus(Podcast15338_Episode.this.cacheService.getState(getCurrentUri()));
                }
            }
            else if (Podcast15338_Episode.this.cacheService != null) {
                showCacheStatus(Podcast15338_Episode.this.cacheService.getState(getCurrentUri()));
            }

            updateMenuItems();
        }
    };

    /**
     * Cache state receiver. Handles state changes and errors in the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FILENAME");
                // Only the two cache files selected in cacheConnection and onStart trigger a
                // refresh, since the cached flags the menu reads come from them.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast15338_cache.dat"))) {
                    // Refresh the menu.
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
                // Each uri check needs a non-empty match with the shown track, so broadcasts about
                // other episodes are ignored.
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // Refresh the menu.
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev542811.app500881.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // Once the shown file is complete, the progress bar is hidden and the entry is
                    // marked DOWNLOADED. The service's current position is stored with it when an
                    // audio service is bound; otherwise position stays -1 and only the state is
                    // set.
                    hideDownloadProgress();

                    // Refresh the menu.
                    updateMenuItems();

                    CacheState newState = CacheState.DOWNLOADED;
                    showCacheStatus(newState);

                    if (uri != null && cacheService != null && playlist != null) {
                        int position = -1;
                        if (audioService != null) {
                            position = audioService.getCurrentPosition();
                        }

                        if (position != -1) {
                            cacheService.setPositionAndState(uri, position, CacheState.DOWNLOADED);
                        }
                        else {
                            cacheService.setState(uri, CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // The deleted message stays for 4500 ms. clearPlayerAction then replaces it
                    // with the real state and refreshes the menu.
                    showStatus(context.getString(R.string.status_deleted));

                    // Show the cached track progress/status in 4.5 seconds.
                    if (handler != null) {
                        handler.postDelayed(clearPlayerAction, 4500);
                    }

                    // Tell the user the file was deleted.
                    Toast.makeText(Podcast15338_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG)
                            .show();
                }
            }
            else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // A cancelled download makes the track downloadable again, so the menu is
                    // refreshed.
                    showCacheStatus(CacheState.CANCELLED);
                    // Refresh the menu.
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.ERROR_MESSAGE");

                    // A non-empty error message is shown inside the error_message string;
                    // otherwise the generic ERROR label is shown.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatus(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        showCacheStatus(CacheState.ERROR);
                    }

                    // Refresh the menu.
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
                    String strState = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.STATUS");
                    if (strState != null) {
                        // The status extra must hold the exact name of a CacheState constant,
                        // because Enum.valueOf throws IllegalArgumentException for any other
                        // string.
                        CacheState newState = CacheState.valueOf(strState);
                        showCacheStatus(newState);

                        // Refresh the menu.
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * File downloader receiver. Handles state changes and errors in the file downloader service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev542811.app500881.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    long position = intent.getLongExtra("com.mivorio.dev542811.app500881.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev542811.app500881.extra.TOTAL_BYTES", 0);

                    // With a known total, the status shows bytes out of the total, and the bar
                    // shows both values after the same toProgressUnits conversion. The bar hides
                    // once progress reaches the maximum. An unknown total (0) shows only the byte
                    // count and leaves the bar as it is.
                    if (totalBytes > 0) {
                        showStatus(TimeFormatter.formatByteProgress(context, position, totalBytes,
                            context.getString(R.string.downloading_x_of_y_bytesize)));

                        int currentProgress = TimeFormatter.toProgressUnits(position);
                        int maxProgress = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) Podcast15338_Episode.this.findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maxProgress);
                            downloadProgress.setProgress(currentProgress);
                            downloadProgress.setVisibility((currentProgress < maxProgress) ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        showStatus(TimeFormatter.formatByteCount(context, position,
                                context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Refresh the menu.
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev542811.app500881.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // The status changes first, then the bar hides, then the menu is refreshed so
                    // download can be offered again.
                    showCacheStatus(CacheState.CANCELLED);
                    hideDownloadProgress();
                    // Refresh the menu.
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev542811.app500881.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatus(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        showCacheStatus(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    // Refresh the menu.
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Audio service receiver. Handles state changes, progress and errors from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev542811.app500881.broadcast.STATE_CHANGED".equals(action)) {
                // State Change related data.
                String stateString = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev542811.app500881.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev542811.app500881.extra.CURRENT_ITEM");

                // Only a player type 2 broadcast about the playlist's current item, when that item
                // is the shown track, updates this page. Any other state broadcast resets the
                // progress and shows the play button, for example when the service moves to
                // another episode.
                if (playerType == 2
                        && playlist != null
                        && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem())) {

                    PlaybackState state = PlaybackState.valueOf(stateString);

                    // Show the pause button while playing.
                    updatePlayPauseButtons(state == PlaybackState.Playing);

                    // Playing syncs from the service, which also restarts the progress chain.
                    // Stopped resets the display to 0:00. Preparing shows buffering only for
                    // remote tracks that are not cached. The status keeps a more specific cache
                    // state, such as STREAMING, when the cache has one.
                    if (state == PlaybackState.Playing) {
                        syncPlayerState();
                        startBlinking();
                        showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
                    }
                    else if (state == PlaybackState.Paused) {
                        stopBlinking();
                        showCacheStatus(CacheState.PAUSED);
                    }
                    else if (state == PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
                    }
                    else if (state == PlaybackState.Preparing) {
                        startBlinking();

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);

                            if (item != null && item.isRemote() &&
                                    (cacheService == null || !cacheService.isCached(item.uri))) {
                                showStatus(Podcast15338_Episode.this.getString(R.string.buffering));
                            }
                        }
                    }

                    // Once playback starts, go-to-current may need to be hidden, because the shown
                    // track has become the current one.
                    if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
                        Podcast15338_Episode.this.updateGotoTrackVisibility();
                    }
                }
                else {
                    // Reset the progress and the current time.
                    resetProgress();

                    updatePlayPauseButtons(false);

                    startBlinking();
                }
            }
            else if ("com.mivorio.dev542811.app500881.broadcast.POSITION_CHANGED".equals(action)) {
                // Position related data.
                String filename = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FILE");

                // The broadcast position also becomes the position saved in the cache for this
                // file, so a later visit to the track restarts from it.
                if (Podcast15338_Episode.this.isCurrentTrack(filename)) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev542811.app500881.extra.SEEK_POSITION", 0);

                    if (Podcast15338_Episode.this.getSeekBar() != null) {
                        seekBar.setProgress(currentPosition);
                        Podcast15338_Episode.this.setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                    }

                    if (cacheService != null) {
                        cacheService.setPosition(filename, currentPosition);
                    }
                }
            }
            else if ("com.mivorio.dev542811.app500881.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev542811.app500881.broadcast.TRACK_CHANGED".equals(action)) {
                // This local trackIndex hides the field, so the field is compared explicitly
                // through Podcast15338_Episode.this.
                int trackIndex = intent.getIntExtra("com.mivorio.dev542811.app500881.extra.TRACK_INDEX", -1);

                // Follow the service to its new track when it plays this playlist. An index the
                // playlist has no item for is ignored by showTrack.
                if (trackIndex != Podcast15338_Episode.this.trackIndex && isPlaylistActive()) {
                    Podcast15338_Episode.this.showTrack(trackIndex);
                }
            }
            else if ("com.mivorio.dev542811.app500881.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the audio service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Returns the seek bar progress in milliseconds, or 0 when the view is missing. playTrack uses
     * it as the start position and stores it in the cache.
     */
    private int getSeekPosition() {
        SeekBar seekBar = this.getSeekBar();
        if (seekBar != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Returns the uri of the shown track, or an empty string when there is no playlist or no item,
     * for example while trackIndex is -1.
     */
    private String getCurrentUri() {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);

            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Shows the created date header.
     */
    private void showCreatedDate(String createdDate) {
        TextView createdDateText = (TextView) findViewById(R.id.date_text);

        if (createdDateText != null) {
            createdDateText.setText(createdDate);
            createdDateText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the created date header.
     */
    private void hideCreatedDate() {
        TextView createdDateText = (TextView) findViewById(R.id.date_text);

        if (createdDateText != null) {
            createdDateText.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the specified track.
     *
     * @param index 0-based index of the track to display.
     */
    private void showTrack(int index) {
        // An index with no item returns here, before trackIndex changes, so the page keeps showing
        // the previous track.
        if (this.playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }

        this.trackIndex = index;

        String trackTitle = item.title;
        String trackDescription = item.description;
        String trackDate = item.pubDate;

        String createdDate = "";

        // A date that parses becomes a time span relative to now, at minute resolution with
        // abbreviated units. A date that does not parse is shown as the raw string. An empty or
        // null date hides the date line.
        if (trackDate != null && trackDate.length() > 0) {
            Date parsedDate = DateParser.parseDate(trackDate);
            Date today = new Date();
            if (parsedDate != null) {
                createdDate = DateUtils.getRelativeTimeSpanString(
                        parsedDate.getTime(),
                        today.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else {
                createdDate = trackDate;
            }
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(trackTitle);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // Positions are shown from 1: index 2 in a 10-item playlist fills x_of_y with 3 and
            // 10.
            String trackInfo = getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());

            if (trackText != null) {
                trackText.setText(trackInfo);
                trackText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        if (createdDate != null && createdDate.length() > 0) {
            showCreatedDate(createdDate);
        }
        else {
            hideCreatedDate();
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            // A null description shows no_description; an empty description is shown as it is.
            descriptionText.setText((trackDescription == null) ? this.getString(R.string.no_description) : trackDescription);
        }

        TextView artistTitle = (TextView) findViewById(R.id.artist_heading);
        View artistBreak = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);

        // The artist heading, divider line and text are shown or hidden together, and a null
        // artist counts as empty.
        String artist = item.artist != null ? item.artist : "";

        if (artist.length() > 0 ) {
            if (artistTitle != null) {
                artistTitle.setVisibility(View.VISIBLE);
            }
            if (artistBreak != null) {
                artistBreak.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistTitle != null) {
                artistTitle.setVisibility(View.GONE);
            }
            if (artistBreak != null) {
                artistBreak.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        // If we have a cache entry for the uri, show the appropriate status.
        String filename = item.uri;
        updateCacheStatus(filename);

        CacheState state = (cacheService != null ? cacheService.getState(filename) : CacheState.NONE);
        // The download progress bar stays only while this file is DOWNLOADING, so moving away from
        // a downloading track hides it.
        if (state != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Leaves the bar untouched when the cache has no position above zero for this file.
        restoreSavedProgress(filename);

        if (item.duration > 0) {
            // item.duration goes through formatSeconds, while the seek bar counts milliseconds
            // like the service positions, so a duration of 90 sets a maximum of 90000.
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (this.getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Set goto menu item visibility.
        updateGotoTrackVisibility();

        // Refresh the menu item state.
        updateMenuItems();

        if (audioService != null) {
            // The buttons first follow whether the service is playing anything. When the state is
            // Playing, syncPlayerState narrows this to whether it plays this track.
            updatePlayPauseButtons(audioService.isPlaying());

            // Update the time and show the current playback state.
            PlaybackState playbackState = audioService.getPlaybackState();

            if (playbackState == PlaybackState.Playing) {
                syncPlayerState();
                startBlinking();
                showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
            }
            else if (playbackState == PlaybackState.Paused) {
                stopBlinking();
                showCacheStatus(CacheState.PAUSED);
            }
            else if (playbackState == PlaybackState.Stopped) {
                resetProgress();
                startBlinking();
                showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
            }
            else if (playbackState == PlaybackState.Preparing) {
                // Show the buffering status for remote tracks that aren't cached.
                startBlinking();

                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(this.trackIndex);

                    if (trackItem != null && trackItem.isRemote() &&
                            (cacheService == null || !cacheService.isCached(trackItem.uri))) {
                        showStatus(getString(R.string.buffering));
                    }
                }
            }
        }

        getActivityTitleForAnalytics();
        // The analytics category includes the podcast title looked up from podcastId, and the
        // label is the track title.
        Analytics.trackEvent("Podcast" + " (" + AppInfo.getActivityTitle(this, this.podcastId) + ")", "Show Track", trackTitle);
    }

    /**
     * Determines the current downloadable state of the resource.
     *
     * @param uri Full Url of the resource.
     * @return True if the resource is ready to download.
     */
    private boolean isDownloadable(String uri) {
        // True for any cache state other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, for
        // example NONE, CANCELLED or ERROR. False whenever no cache service is bound.
        if (cacheService == null) {
            return false;
        }

        boolean isDownloadable = false;
        CacheState cacheState = cacheService.getState(uri);
        if (cacheState != CacheState.QUEUED &&
                cacheState != CacheState.DOWNLOADING &&
                cacheState != CacheState.DOWNLOADED &&
                cacheState != CacheState.PLAYING) {
            isDownloadable = true;
        }
        return isDownloadable;
    }

    /**
     * Determines the current downloading state of the resource.
     *
     * @param uri Full Url of the resource.
     * @return True if the resource is downloading.
     */
    private boolean isDownloading(String uri) {
        // True only for QUEUED or DOWNLOADING, and false whenever no cache service is bound.
        if (cacheService == null) {
            return false;
        }

        boolean isDownloading = false;
        CacheState cacheState = cacheService.getState(uri);
        if (cacheState == CacheState.QUEUED ||
                cacheState == CacheState.DOWNLOADING) {
            isDownloading = true;
        }
        return isDownloading;
    }

    private void updateGotoTrackVisibility() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            // Visible only with a shown track, the playlist active in the service, and a current
            // index different from trackIndex. The menu is invalidated only when the visibility
            // actually changes.
            boolean newVisible = (audioService != null && this.trackIndex != -1 && isPlaylistActive() && (this.playlist != null && this.playlist.getCurrentIndex() != this.trackIndex));
            if (visible != newVisible) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Updates the visibility of the download menu items.
     */
    private void updateMenuItems() {
        // Uses the same rules as onPrepareOptionsMenu, but only writes items whose visibility
        // changes, and invalidates the menu only when at least one changed. Here cancel follows
        // the DOWNLOADING state alone and not QUEUED.
        boolean itemChanged = false;

        // Load download menu item visibility from the cache state.
        if (cacheService != null && this.playlist != null) {
            String filename = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isLive = (item != null && item.isRemote() && !cacheService.isCached(filename));

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = isLive && isDownloadable(filename);
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    itemChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible =
                        isLive && (cacheService != null && cacheService.getState(filename) == CacheState.DOWNLOADING);
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    itemChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = !isLive && cacheService.isCached(getCurrentUri());
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    itemChanged = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                itemChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                itemChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                itemChanged = true;
            }
        }

        if (itemChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows the current player time.
     *
     * @param currentTime Player time.
     */
    private void setCurrentTime(String currentTime) {
        // The view is looked up once and kept until the activity ends; onStop does not clear it.
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(currentTime);
        }
    }

    /**
     * Shows the current track total time.
     *
     * @param totalTime Total track time.
     */
    private void setTotalTime(String totalTime) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(totalTime);
        }
    }

    /**
     * Hides the download progress indication. */
    private void hideDownloadProgress() {
        // The same ProgressBar field that FileDownloaderReceiver fills; it is looked up here if
        // the receiver has not found it yet.
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the cache status for the specified uri. */
    private void updateCacheStatus(String uri) {
        // Without a bound cache service, the status line is left as it is.
        if (cacheService != null) {
            CacheState state = cacheService.getState(uri);
            showCacheStatus(state);
        }
    }

    /**
     * Restores the saved cache position for the progress display.
     *
     * @param uri Uri of the file.
     */
    private void restoreSavedProgress(String uri) {
        if (this.cacheService != null) {
            int savedPosition = this.cacheService.getPosition(uri);
            // Only a saved position above zero moves the bar and the time; zero leaves both as
            // they are.
            if (savedPosition > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(savedPosition);
                setCurrentTime(TimeFormatter.formatMillis(savedPosition));
            }
        }
    }

    /**
     * Shows a status message.
     *
     * @param status Status text.
     */
    private void showStatus(String status) {
        // Show status text.
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(status);
        }
    }

    /**
     * Shows the current status.
     *
     * @param state Current cache state.
     */
    private void showCacheStatus(CacheState state) {
        // Show status text.
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            // STOPPED and READY clear the status line; every other state shows the label from
            // getLabel.
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                this.statusText.setText("");
            }
            else {
                this.statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Resets the progress and the current time.
     */
    private void resetProgress() {
        // Looks the view up again after onStop has cleared it, then resets the time text even if
        // no seek bar exists.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the check to the shared static ParentChecker, with the material key.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Supplies the class names from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Returns the localized activity title, which is the same text set as the toolbar title in
        // onCreate.
        return "" + getString(R.string.Podcast15338_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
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
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }
}
