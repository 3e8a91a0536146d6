/*
 * Runs playlist load, expand and save jobs in a background IntentService and reports each outcome
 * through local broadcasts. Requests arrive as intents with a LOAD, EXPAND, SAVE or CANCEL action.
 * onHandleIntent handles them one at a time on a worker thread, while onStartCommand acts on
 * CANCEL at once on the main thread by flagging the running loader or builder. Each job records a
 * PlaylistStatus in a field and in private shared preferences, so the static helpers can read it
 * from other components. The loaded or expanded playlist is kept in the static currentPlaylist,
 * which EXPAND uses as its source and SAVE writes out.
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

public class Podcast34502_PlaylistManager extends IntentService {

    // Intent Actions
    private static final String ACTION_LOAD = "com.mivorio.dev542811.app500881.Podcast34502.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev542811.app500881.Podcast34502.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev542811.app500881.Podcast34502.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev542811.app500881.Podcast34502.PlaylistManager.action.CANCEL";

    // Broadcast Actions
    private static final String BROADCAST_ERROR = "com.mivorio.dev542811.app500881.Podcast34502.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev542811.app500881.Podcast34502.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev542811.app500881.Podcast34502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev542811.app500881.Podcast34502.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev542811.app500881.Podcast34502.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Shared Prefs
    private static final String PREFS_FILE_NAME = "com.mivorio.dev542811.app500881.Podcast34502.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Returns the prefix shared by the ACTION_ and BROADCAST_ strings; the EXTRA_ keys below use a
     * different prefix and do not start with it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev542811.app500881.Podcast34502.PlaylistManager.";
    }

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
    private static final String EXTRA_STATUS =
            "com.mivorio.dev542811.app500881.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev542811.app500881.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev542811.app500881.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Set in onCreate before any intent is handled; every broadcast sent below goes through it, so
     * results stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the loader for the current load or save; it is replaced at the start of each one and
     * read from the main thread by onDestroy and onStartCommand, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set by a CANCEL in onStartCommand on the main thread and read by the worker thread in
     * onHandleIntent.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by every instance in the process; a playlist loaded by one service
     * run is still the EXPAND or SAVE source after the service is destroyed and created again.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status; broadcasts read this field, while getStoredStatus reads
     * the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast34502_PlaylistManager() {
        super("Podcast34502_PlaylistManager");
    }

    /**
     * Puts a max age of 0, so loads started through this intent skip the staleness check in
     * loadPlaylist and accept a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast34502_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or is unreadable. On
     * cancel the status is left as the caller set it; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        // Stored in the field before load runs, so onDestroy or a CANCEL on the main thread can
        // mark it cancelled during the load.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before load, so the age is measured from the moment the load started.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = now - playlistStore.creationTimeMillisecs;
                    // A max age of 0 or less turns the check off. Example: with one day,
                    // 86,400,000 ms, a playlist created two hours earlier has age 7,200,000, which
                    // is within range and gives FRESH; a creation time later than now gives a
                    // negative age, which counts as STALE.
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only on this fresh path; stale, failed and
                        // cancelled loads return before reaching it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                } else {
                    if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN until setStatus has stored something. The stored string goes through
     * valueOf, so it must be a PlaylistStatus constant name, which is what setStatus writes.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last job this service started
     * even when called from another component.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone; a running load or expansion is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.cancellationState = Playlist.PlaylistLoader.CancellationState.CANCELLED;
            }
        }

        // Unlike the loader, the builder is cancelled whatever the current status is.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so an empty or missing filename moves the
                // status from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMilliseconds = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked before the result, so a load cancelled after it
                    // produced a playlist still reports CANCELLED_LOADING and does not replace
                    // currentPlaylist.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the source for later EXPAND and SAVE
                        // requests.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent here is the reason loadPlaylist recorded, such as STALE
                        // or NOT_FOUND.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the whole expansion works on one playlist even if
                // currentPlaylist is replaced through setCurrentPlaylist while it runs.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String currentPlaylistId = sourcePlaylist.id;
                    // A missing resource id extra reads as 0.
                    int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID,
                            0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID,
                            0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so if the save flag is set savePlaylist is
                    // still called and then rejects it with ERROR_SAVING; only an empty string
                    // turns the save off here.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived before this point stops the job before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        if (sourcePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {

                                // The builder takes the source id and name and, below, its
                                // description, image URL, author and link, so the expanded
                                // playlist keeps the source's identity with the tracks from the
                                // four string arrays added.
                                playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                                if (playlistExpander != null) {
                                    String[] filenames = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    playlistExpander.description = sourcePlaylist.description;
                                    playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                    playlistExpander.author = sourcePlaylist.author;
                                    playlistExpander.link = sourcePlaylist.link;

                                    expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel during addTracks or build is reported as CANCELLED_EXPANDING even
                    // if build returned a playlist, so nothing is published.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the new playlist before the broadcast and
                        // before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Create an Intent to broadcast that we've successfully expanded the playlist.
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs inside this same job, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // No playlist has been loaded, so there is no id to report and the error
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; a null playlist or filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, even while onHandleIntent is busy
        // with an earlier one, which is why cancelling is done here.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    // Flags the running load or build, if there is one; the worker thread checks
                    // these flags after load, build or the CANCEL check returns.
                    playlistStore.cancellationState = Playlist.PlaylistLoader.CancellationState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Replaces playlistStore with a loader wrapping the playlist. Success sets SAVED, broadcasts
     * PLAYLIST_SAVED with the filename and returns early; a null playlist, a null or empty
     * filename, or an IOException falls through to ERROR_SAVING and an error broadcast. For
     * example, filename "" skips the save, and the error intent still carries "" because only null
     * is left out.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Create an Intent to broadcast that we've saved the playlist.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }

        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }



    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // Persist the status so getStoredStatus can read it.
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEd = prefs.edit();
            if (prefEd != null) {
                prefEd.putString(PREF_KEY_STATUS, newStatus.name());
                // commit writes synchronously, so the new status is already stored when this
                // returns and a getStoredStatus call made right after sees it.
                prefEd.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers must call setStatus first. A null filename
     * or id is left out of the intent rather than put in as null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

}
