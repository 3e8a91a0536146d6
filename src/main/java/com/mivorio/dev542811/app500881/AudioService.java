/*
 * Runs playback on the main thread around one MediaPlayer, recreated for every track. playTrack
 * picks the data source and prepares asynchronously; onPrepared applies a pending seek and starts
 * unless the user paused meanwhile; onCompletion advances through the Playlist. Every state change
 * goes through setState, which mirrors the state into the playlist, writes the track's cache state
 * and position, switches the foreground notification and broadcasts. A PLAY naming a playlist the
 * service does not hold is parked in the pending fields while the manager's PendingIntent loads
 * it, and the static onPlaylistLoaded hook later resumes the play on the main handler.
 */
package com.mivorio.dev542811.app500881;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a Playlist with MediaPlayer: a remote URL is streamed unless the audio
 * cache holds a downloaded copy, a local file is played from its path, an asset from the
 * playlist's folder. Screens start it with the PLAY/PAUSE/STOP/PREVIOUS/NEXT actions and bind
 * to it (START) for its state; it tells them of changes with local broadcasts, holds audio focus
 * while playing and, while cache updates are on, writes each track's state and resume position
 * into the audio cache.
 */
public class AudioService extends Service implements AudioFocusListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing means a track waits for onPrepared before it plays; Paused can be reached from
     * Preparing as well as from Playing.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String TAG = "AudioService";
    private static final String PREFIX = "com.mivorio.dev542811.app500881.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    static final String EXTRA_FILE = PREFIX + "extra.FILE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int POSITION_INTERVAL_MS = 1000;
    /**
     * Volume factor for both channels while ducking; onFocusGained and resume set it back to 1.
     */
    private static final float DUCK_VOLUME = 0.2f;

    /** The running instance, for the playlist managers' static hooks (main thread only). */
    static AudioService instance;
    /**
     * Bound to the main looper, so the static hooks and the position updates run on the thread
     * that owns the player.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 2 for the podcast screens; they only react to events of that player type. */
    public int playerType;
    /** Index of the playing item in the playlist, -1 when none. */
    public volatile int currentTrackIndex = -1;
    /**
     * Written only by setState; volatile so that readers on other threads see the latest value.
     */
    public volatile PlaybackState playbackState = PlaybackState.Stopped;

    MediaPlayer mediaPlayer;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingTitle;
    /**
     * True between onPrepared and releasePlayer; calls on the player for position, duration and
     * seeking are made only then.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean playingFromCache;
    /**
     * Seek target in ms for the track being prepared; onPrepared applies it once and resets it.
     */
    private int pendingSeekTo;
    private boolean cacheUpdatesEnabled;
    private boolean playlistModified;
    /**
     * Set when a full focus loss paused playback, so that regaining focus undoes only that pause
     * and not one the user made.
     */
    private boolean pausedByFocusLoss;
    private AudioFocusHelper audioFocusHelper;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;

    // A PLAY that waits for its playlist to be loaded by a playlist manager.
    private String pendingPlaylistId;
    /**
     * Track index and seek position to use once the pending playlist arrives through
     * adoptPlaylist.
     */
    private int pendingTrackIndex = -1;
    private int pendingSeekPosition;
    /**
     * Registered only while a pending play waits; clearPendingPlay unregisters it.
     */
    private BroadcastReceiver playlistFailureReceiver;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Any other binder leaves cacheService null, and every use of the cache checks for
            // null.
            if (binder instanceof ServiceBinder)
                cacheService = (AudioCacheService) ((ServiceBinder<?>) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once playback leaves Playing; resume posts it again.
            if (playbackState == PlaybackState.Playing) {
                broadcastPosition();
                mainHandler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    //=============================== lifecycle

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioFocusHelper = new AudioFocusHelper(this, this);
        // The cache service may connect later; until then cached copies are ignored and cache
        // updates are dropped.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind without the extra keeps the current player type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // When previous or next returns false, the current track is left as it is.
            if (playlist != null && playlist.previous())
                playTrack(playlist.getCurrentIndex(), 0);
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
                playTrack(playlist.getCurrentIndex(), 0);
        }
        // After being killed, the service is not restarted with a null intent, which the getAction
        // call above relies on.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // stop releases the player and saves the resume position before the cache connection is
        // unbound below.
        stop();
        clearPendingPlay();
        unbindService(cacheConnection);
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    //=============================== actions

    private void handlePlay(Intent intent) {
        // Without the extra the current track is played again; -1 (no track) is raised to 0, the
        // first item.
        int trackIndex = Math.max(0, intent.getIntExtra(EXTRA_TRACK_INDEX, currentTrackIndex));
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A playlist id the service does not hold means its manager must load the playlist first.
        if (playlistId != null && !isHolding(playlistId)) {
            // Sent when a download finished: the playlist comes from its manager's file.
            clearPendingPlay();
            if (loadIntent == null) {
                broadcastError(getString(R.string.playback_error_no_playlist));
                return;
            }
            // Any earlier pending play was just cleared, so only the latest request waits.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = trackIndex;
            pendingSeekPosition = seekTo;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null)
                setNowPlayingTitle(title);
            String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            if (managerPrefix != null)
                listenForLoadFailure(managerPrefix);
            try {
                // The reply arrives through onPlaylistLoaded; adoptPlaylist starts the track only
                // if the loaded id equals pendingPlaylistId.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                clearPendingPlay();
                broadcastError(getString(R.string.playback_error_no_playlist));
            }
            return;
        }
        // With a held playlist, an index out of range is reported as an error rather than clamped.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            broadcastError(getString(R.string.playback_error_no_playlist));
            return;
        }
        // Only the same track resumes: a screen may have handed in another playlist.
        if (playlist.getItem(trackIndex).isSameAs(currentItem) && mediaPlayer != null && playbackState != PlaybackState.Stopped) {
            // Setting Preparing again turns a pause made during preparation back into play, so
            // onPrepared starts the track.
            if (!prepared) {
                setState(PlaybackState.Preparing); // starts once prepared
                return;
            }
            // Only an explicit seek extra moves a resumed track; otherwise the default of 0 would
            // rewind it.
            if (intent.hasExtra(EXTRA_SEEK_TO))
                seekTo(seekTo);
            resume();
        } else {
            playTrack(trackIndex, seekTo);
        }
    }

    private boolean isHolding(String playlistId) {
        return playlist != null && playlistId.equals(playlist.id);
    }

    private void listenForLoadFailure(String managerPrefix) {
        playlistFailureReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Ignores a failure that arrives after the pending play was already resolved.
                if (pendingPlaylistId != null) {
                    clearPendingPlay();
                    setNowPlayingTitle(null);
                    broadcastError(getString(R.string.playback_error_no_playlist));
                }
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistFailureReceiver, filter);
    }

    private void clearPendingPlay() {
        pendingPlaylistId = null;
        if (playlistFailureReceiver != null) {
            broadcastManager.unregisterReceiver(playlistFailureReceiver);
            playlistFailureReceiver = null;
        }
    }

    /** Starts the item at index of the playlist, at seekTo ms. */
    private void playTrack(int index, int seekTo) {
        AudioItem item = playlist.getItem(index);
        // The old player is released with its position saved before currentItem changes, so the
        // saved position goes to the previous track.
        releasePlayer(true);
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        currentItem = item;
        pendingSeekTo = seekTo;
        prepared = false;
        streaming = false;
        playingFromCache = false;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        // Track change and title are broadcast before preparing, so screens update even if the
        // source then fails.
        broadcastTrackChanged();
        setNowPlayingTitle(item.title);
        try {
            // A downloaded copy is looked up only for remote items while the cache service is
            // connected; it is used below only if its file still exists.
            String cachedPath = cacheService != null && item.isRemote() && cacheService.isCached(item.uri)
                    ? cacheService.getFilePath(item.uri) : null;
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist's folder, e.g. folder "podcasts" and
                // uri "a.mp3" give "podcasts/a.mp3".
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource has already taken the range, so the asset descriptor can be closed
                // now.
                fd.close();
            } else if (cachedPath != null && new File(cachedPath).exists()) {
                mediaPlayer.setDataSource(cachedPath);
                playingFromCache = true;
            } else if (item.isLocalFile()) {
                // A file: URI is turned into its path; a plain absolute path is used as it is.
                mediaPlayer.setDataSource(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
            } else {
                mediaPlayer.setDataSource(item.uri);
                // Only the network case counts as streaming, which picks STREAMING over PLAYING as
                // the cache state.
                streaming = true;
            }
            // Preparing is set before prepareAsync, so a pause during preparation moves to Paused
            // and onPrepared then does not start.
            setState(PlaybackState.Preparing);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "unable to play " + item.uri, e);
            failPlayback(getString(R.string.playback_error_unable_to_play, item.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        prepared = true;
        // A seek at or past the duration is skipped, so the track starts from the beginning
        // instead.
        if (pendingSeekTo > 0 && pendingSeekTo < player.getDuration())
            player.seekTo(pendingSeekTo);
        pendingSeekTo = 0;
        // A pause while preparing keeps the track paused.
        if (playbackState == PlaybackState.Preparing)
            resume();
    }

    private void resume() {
        // Resuming before onPrepared, or while already playing, does nothing.
        if (!prepared || playbackState == PlaybackState.Playing)
            return;
        if (!audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            // Without focus the request ends as Paused rather than playing over another app.
            pause();
            return;
        }
        pausedByFocusLoss = false;
        mediaPlayer.setVolume(1f, 1f);
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        // Removing it first keeps a single updater chain when resume is called repeatedly.
        mainHandler.removeCallbacks(positionUpdater);
        mainHandler.post(positionUpdater);
    }

    private void pause() {
        // A pause while Preparing only changes the state, since the player cannot pause yet;
        // onPrepared then does not start it.
        if (mediaPlayer != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing)) {
            if (playbackState == PlaybackState.Playing)
                mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (mediaPlayer != null) {
            releasePlayer(true);
            setState(PlaybackState.Stopped);
        }
        audioFocusHelper.abandonFocus();
        // Stopping also ends the service, even when nothing was playing.
        stopSelf();
    }

    /** Releases the player; with saveState the item's resume position goes to the cache. */
    private void releasePlayer(boolean saveState) {
        // Position updates stop even when no player exists.
        mainHandler.removeCallbacks(positionUpdater);
        if (mediaPlayer == null)
            return;
        // An unprepared player has no position to store, so nothing is saved for it.
        if (saveState && currentItem != null && prepared)
            updateCache(currentItem, mediaPlayer.getCurrentPosition(), CacheItem.CacheState.STOPPED);
        mediaPlayer.release();
        mediaPlayer = null;
        prepared = false;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Nothing is saved on release; the finished track is stored at 0 below, so it starts from
        // the beginning next time.
        releasePlayer(false);
        if (currentItem != null)
            updateCache(currentItem, 0, CacheItem.CacheState.STOPPED);
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            playTrack(playlist.getCurrentIndex(), 0);
        } else {
            setState(PlaybackState.Stopped);
            audioFocusHelper.abandonFocus();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Log.w(TAG, "media error " + what + "/" + extra);
        failPlayback(getString(R.string.playback_error_unable_to_play, currentItem != null ? currentItem.title : ""));
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void failPlayback(String message) {
        releasePlayer(false);
        // A failed track's resume position is reset to 0 and marked STOPPED.
        if (currentItem != null)
            updateCache(currentItem, 0, CacheItem.CacheState.STOPPED);
        setState(PlaybackState.Stopped);
        audioFocusHelper.abandonFocus();
        broadcastError(message);
    }

    //=============================== audio focus

    @Override
    public void onFocusLost(boolean ducking) {
        // Focus changes while paused or preparing are ignored.
        if (mediaPlayer == null || playbackState != PlaybackState.Playing)
            return;
        if (ducking) {
            // Ducking only lowers the volume; playback and the state stay Playing.
            mediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
        } else {
            pause();
            pausedByFocusLoss = true;
        }
    }

    @Override
    public void onFocusGained() {
        if (mediaPlayer == null)
            return;
        mediaPlayer.setVolume(1f, 1f);
        if (pausedByFocusLoss && playbackState == PlaybackState.Paused)
            resume();
    }

    //=============================== state, broadcasts, cache

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null)
            playlist.playbackState = state;
        // Only a prepared player has a position to store. Stopped writes nothing here because
        // releasePlayer, onCompletion and failPlayback store STOPPED themselves.
        if (currentItem != null && prepared) {
            if (state == PlaybackState.Playing)
                updateCache(currentItem, mediaPlayer.getCurrentPosition(),
                        streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
            else if (state == PlaybackState.Paused)
                updateCache(currentItem, mediaPlayer.getCurrentPosition(), CacheItem.CacheState.PAUSED);
        }
        // Leaving Playing removes the notification and the foreground status.
        updateForeground(state);
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // Every state broadcast carries the player type, so screens can ignore other players'
        // events, and the current item, which is the empty one when there is no track.
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        broadcastManager.sendBroadcast(intent);
    }

    private void updateCache(AudioItem item, int positionMs, CacheItem.CacheState state) {
        // Nothing is written until a client enables cache updates, and nothing for an item with an
        // empty uri.
        if (cacheUpdatesEnabled && cacheService != null && item.uri != null && item.uri.length() > 0)
            cacheService.setPositionAndState(item.uri, positionMs, state);
    }

    private void updateForeground(PlaybackState state) {
        if (state != PlaybackState.Playing) {
            stopForeground(true);
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API level O; this channel is created once and then
        // reused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingTitle())
                .setOngoing(true);
        if (playlist != null) {
            // Tapping the notification opens the playlist owner's activity, named from the package
            // name and ownerName, with fromNotification set.
            Intent open = new Intent().setClassName(this, getPackageName() + "." + playlist.ownerName).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
        }
        // Called on every switch to Playing, so the title shown is refreshed each time.
        startForeground(R.id.audio_playback_notification, builder.build());
    }

    private Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastPosition() {
        Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_FILE, currentItem != null ? currentItem.uri : null);
        intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastTrackChanged() {
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, currentTrackIndex));
    }

    private void setNowPlayingTitle(String title) {
        nowPlayingTitle = title;
        // The broadcast carries no text; the new title is read through getNowPlayingTitle.
        broadcastManager.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
    }

    private void broadcastError(String message) {
        broadcastManager.sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    //=============================== playlist managers' hooks (any thread)

    /** A playlist manager loaded this playlist from its file. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main thread because managers may call from any thread; if the service is
        // gone by then, the playlist is dropped.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && loaded != null)
                    instance.adoptPlaylist(loaded);
            }
        });
    }

    /** A playlist manager expanded the playlist that source was; the service's copy is out of date. */
    static void onPlaylistExpanded(final Playlist source) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A stopped service forgets its outdated copy of the same playlist unless a screen
                // handed it in; a playing or paused one keeps it.
                if (service != null && source != null && source.isSameAs(service.playlist)
                        && service.playbackState == PlaybackState.Stopped && !service.playlistModified)
                    service.setPlaylist(null);
            }
        });
    }

    private void adoptPlaylist(Playlist loaded) {
        // The awaited playlist replaces the held one and starts the parked track, or reports an
        // error if the index no longer fits.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            clearPendingPlay();
            setPlaylist(loaded);
            if (loaded.isValidIndex(pendingTrackIndex))
                playTrack(pendingTrackIndex, pendingSeekPosition);
            else
                broadcastError(getString(R.string.playback_error_no_playlist));
        } else if (loaded.isSameAs(playlist) && !playlistModified) {
            // A newer copy: keep the playing track selected in it.
            AudioItem item = currentItem;
            // The playing track is found again by uri, so if it moved from index 3 to 5 in the
            // newer copy, 5 becomes current.
            int index = item != null ? loaded.indexOfUri(item.uri) : -1;
            loaded.setCurrentIndex(index);
            loaded.playbackState = playbackState;
            playlist = loaded;
            if (item != null)
                currentTrackIndex = index;
        }
    }

    //=============================== bound clients' interface

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist takes on the service's current state, so screens reading it agree with
        // the player.
        if (playlist != null)
            playlist.playbackState = playbackState;
    }

    /** An episode screen handed in this playlist: loaded copies of it no longer replace it. */
    public void setPlaylistModified(boolean modified) {
        playlistModified = modified;
    }

    public void setCacheUpdatesEnabled(boolean enabled) {
        cacheUpdatesEnabled = enabled;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The playing item; an empty item when there is none. */
    public AudioItem getCurrentItem() {
        // Never null for callers; AudioItem.empty() stands for no track.
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null && playbackState != PlaybackState.Stopped;
    }

    public String getNowPlayingTitle() {
        return nowPlayingTitle != null && nowPlayingTitle.length() > 0 ? nowPlayingTitle : getString(R.string.no_track);
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public int getPlayerType() {
        return playerType;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** A screen's auto-play starts only when this is stopped, or paused on another playlist than the screen's. */
    public boolean mayAutoPlay(Playlist screenPlaylist) {
        // E.g. paused on playlist A while the screen shows B allows auto-play; paused on A while
        // it shows A does not.
        return isStopped() || (isPaused() && !screenPlaylist.isSameAs(playlist));
    }

    /** The player has its media ready (playing or paused). */
    public boolean isPrepared() {
        return mediaPlayer != null && prepared;
    }

    public boolean isStreaming() {
        return mediaPlayer != null && streaming;
    }

    public boolean isPlayingFromCache() {
        return mediaPlayer != null && playingFromCache;
    }

    public int getCurrentPosition() {
        // Returns 0 rather than asking a player that is not prepared.
        return isPrepared() ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : 0;
    }

    public void seekTo(int positionMs) {
        // Seeks before preparation are dropped; a start position goes in the SEEK_TO extra of PLAY
        // instead.
        if (isPrepared())
            mediaPlayer.seekTo(positionMs);
    }

    @Override
    public void onSeekComplete(MediaPlayer player) {
        // Each finished seek is broadcast at once, so screens need not wait for the next periodic
        // update.
        broadcastPosition();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
