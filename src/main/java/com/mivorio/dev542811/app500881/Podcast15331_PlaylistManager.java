/*
 * Runs playlist work on a background worker thread. Each started intent asks to load a playlist
 * file, to expand the current playlist with tracks taken from string-array resources, or to save
 * that playlist. Results go out as local broadcasts. A static current playlist links the steps:
 * load and expand store their result there, and expand and save read it, so an expand or save sent
 * while it is null gets an error broadcast. Every status change goes both to a volatile field and
 * to private shared preferences, which the static read helpers poll. Cancel requests are caught in
 * onStartCommand and raise flags that the worker checks after loading or expanding.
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

/**
 * IntentService handles one intent at a time on a single worker thread, in arrival order, so load,
 * expand and save never overlap. Only onStartCommand and onDestroy run beside them, on the main
 * thread.
 */
public class Podcast15331_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name below is built from this prefix. The extra keys and the
     * preference file name use their own literal strings instead.
     */
    private static final String INTENT_ACTION_PREFIX = getActionPrefix();
    public static String getActionPrefix() {
        return "com.mivorio.dev542811.app500881.Podcast15331.PlaylistManager.";
    }
    static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_ERROR = INTENT_ACTION_PREFIX + "broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.mivorio.dev542811.app500881.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev542811.app500881.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev542811.app500881.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev542811.app500881.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev542811.app500881.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev542811.app500881.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.mivorio.dev542811.app500881.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev542811.app500881.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A load intent without this extra falls back to one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev542811.app500881.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String PREFERENCE_NAME = "com.mivorio.dev542811.app500881.Podcast15331.PlaylistManager";
    /**
     * Holds the name of the last PlaylistStatus passed to setStatus.
     */
    static final String PREFERENCE_KEY_STATUS = "STATUS";

    // doesn't expire
    static Intent createLoadIntent(Context context, String filename) {
        // The max age is put as a long literal so that getLongExtra finds it. An int stored under
        // the same key would not be read back as a long, and the one-day default would apply
        // instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast15331_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance. IntentService stops itself once its queue is
     * empty, and a later start creates a new instance that still sees this playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are written on the main thread by onStartCommand and onDestroy and read on the
     * worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    public Podcast15331_PlaylistManager() {
        super("Podcast15331_PlaylistManager");
    }

    //=============================== onCreate(), onDestroy()
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is the one savePlaylist created, so it is not
        // marked cancelled here. A loader that is still loading is marked cancelled.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.cancellationState = Playlist.PlaylistLoader.CancellationState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the extra is absent. createLoadIntent passes 0 instead.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A null filename is not attached to the error broadcast; an empty one is.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked only after loading returns. A cancel that arrives during a
            // successful load still discards the result and keeps the previous current playlist.
            // The cancelled field is never reset within one instance, so every later load in that
            // instance also reports CANCELLED_LOADING.
            boolean isCancelled = cancelled ||
                    (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled());
            if (isCancelled) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced only on a successful, uncancelled load. At
                    // that point loadPlaylist has already set FRESH.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart by this status.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local, so the whole expansion uses one playlist even if
            // setCurrentPlaylist replaces the static meanwhile.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = sourcePlaylist.id;
            // An absent id stays 0, which getStringArray cannot resolve, so callers supply all
            // four ids.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Both conditions are needed. A null filename passes the empty-string test, then
            // savePlaylist rejects it with ERROR_SAVING after the expanded broadcast has been
            // sent.
            boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) &&
                    !"".equals(filename);
            Playlist playlist;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                playlist = null;
                return;
            }
            else if (sourcePlaylist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    // The builder starts from the source id and name. The dates, age limit,
                    // sequence and version are copied next, so the expanded playlist keeps the
                    // source's metadata while gaining tracks from the four parallel arrays.
                    playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        playlistExpander.createdDate = sourcePlaylist.createdDate;
                        playlistExpander.maxAgeMillisecs = sourcePlaylist.maxAgeMillisecs;
                        playlistExpander.sequenceId = sourcePlaylist.sequenceId;
                        playlistExpander.versionId = sourcePlaylist.versionId;
                        playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                    else
                        playlist = null;
                }
                else
                    playlist = null;
            }
            else
                playlist = null;
            // onStartCommand can cancel the builder from the main thread while addTracks runs.
            // This is checked first, so a cancelled expansion is dropped even when build returned
            // a playlist.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before the static current playlist is replaced and before
                // the broadcast goes out.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // The status then moves from EXPANDED to SAVING, and on to SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current at this moment, whether it came from a load, an
            // expand or setCurrentPlaylist.
            savePlaylist(Podcast15331_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so the flags are set at once
        // instead of waiting behind a running job. super still queues the cancel intent, which
        // onHandleIntent ignores.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.cancellationState = Playlist.PlaylistLoader.CancellationState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the load succeeded, was not cancelled and is fresh enough.
     * Every other path returns null, and the status it sets records why. A cancelled load that did
     * not fail leaves LOADING for the caller to overwrite.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load, so time spent reading the file does not count toward the
                // file's age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // For example, with the one-day limit of 86,400,000 ms, a file created
                    // 90,000,000 ms before now has that age and is STALE. A creation time later
                    // than now gives a negative age, which counts as stale too.
                    long age = now - playlistLoader.creationTimeMillisecs;
                    // a max age of 0 or less means the file never goes stale
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    if (playlistLoader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
            }
            catch (FileNotFoundException ffe) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // All three cases broadcast ERROR_SAVING. A null filename is left off the broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader field is reused for saving, so onStartCommand and onDestroy reach this saver.
        // onDestroy skips it while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
            return;
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            // Returning here keeps success from falling through. Only an IOException reaches the
            // error status and broadcast below.
            return;
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Reads the persisted value, so it still reports the last status written after the service
        // has stopped. UNKNOWN is returned when nothing was ever stored.
        if (preferences != null && preferences.contains(PREFERENCE_KEY_STATUS)) {
            String statusName = preferences.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Each helper reads the stored status again. Calling two helpers in a row can therefore
        // see two different states.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds broadcastError; the preference feeds readStatus in other components.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_KEY_STATUS, status.name());
                // commit writes synchronously on the calling thread, so the stored status is in
                // place before the broadcast that usually follows.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell which step failed, or whether it was cancelled, by this status name. The
        // filename and playlist id are attached only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Lets other code supply the playlist that a following expand or save works on.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
}
