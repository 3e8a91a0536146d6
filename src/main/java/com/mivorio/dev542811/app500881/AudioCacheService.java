/*
 * Manages per-file maps of cached audio items keyed by source URI, and drives downloads, cache
 * saves and cache loads by starting separate services and reacting to their local broadcasts.
 * Clients bind to the service or send it action intents. Item changes are re-announced as
 * STATUS_CHANGE broadcasts, and outcomes go out as this service's own broadcasts. A static
 * filename-to-map table holds each file's map, and a map is published there before a save starts.
 * Timestamps of the last change and of the last completed save decide whether a save is needed.
 * The service stays in the foreground while started downloads are counted as active.
 */
package com.mivorio.dev542811.app500881;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheLookup {
    /**
     * Maps a cache filename to its AudioCacheMap. Being static, its entries outlive any one
     * service instance, onDestroy included. It stays null until the first putCacheMap. A
     * ConcurrentHashMap cannot hold null keys or values, which is why putCacheMap removes the
     * entry when handed a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file the active cacheMap belongs to; switchCache is the only place that
     * changes it. While it is empty, selectFile merges the current items into the first file
     * chosen instead of saving them under a name.
     */
    private String currentFilename = "";
    /**
     * Name of the save now running. startSaver refuses a second save for this same name, and
     * AudioCacheSaverReceiver acts only on results carrying it, then resets it to "". It is null
     * until onCreate sets it to "".
     */
    private String savingFilename;
    /**
     * Name of the plain load now running. loadFile sets it, and the loader receiver clears it to
     * "" when that load ends. loadFile skips a request for the same name; preloadFile does not
     * touch it.
     */
    private String loadingFilename;
    /**
     * When this is non-empty at the end of a save, whatever the outcome, the saver receiver loads
     * the file and resets the field. loadFile and a LOADED result for the same name also reset it
     * to "".
     */
    private String pendingFilename = "";
    /**
     * Turns deletion results reported by an AudioCacheMap into DELETED or ERROR broadcasts.
     * switchCache and mergeAndDelete attach it again to each map they adopt, because a map taken
     * from the static table may have had its listeners cleared by onDestroy.
     */
    private AudioCacheMap.DeleteResultListener mapDeleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onDeleteResult(String from, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(from, path);
            } else {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created by the field initializer before onCreate runs, so it starts without
     * cacheItemListener; onCreate attaches that listener. onDestroy sets the field to null, which
     * is why each accessor below checks for null first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
    /**
     * Every item change sets lastChangeTime, which keeps hasChanged true until a save started
     * after that change completes. The listener then announces the key and state name as
     * STATUS_CHANGE and passes the change on to statusListener. It uses broadcastManager, so it
     * must not fire before onCreate.
     */
    private CacheLookup.CacheListener cacheItemListener = new CacheLookup.CacheListener() {
        @Override
        public void onItemChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent broadcast = new Intent();
            broadcast.setAction(AudioCacheService.ACTION_BROADCAST_STATUS_CHANGE);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(AudioCacheService.EXTRA_BROADCAST_STATUS, status.name());
            broadcast.putExtra(EXTRA_BROADCAST_FILE, key);
            broadcastManager.sendBroadcast(broadcast);

            if (statusListener != null) {
                statusListener.onItemChanged(key, status);
            }
        }
    };
    /**
     * Optional extra listener, called after the STATUS_CHANGE broadcast and only when non-null.
     */
    private CacheLookup.CacheListener statusListener;

    /**
     * The four receivers are created and registered once in onCreate, then unregistered and nulled
     * in onDestroy; a non-null value means registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs with a download in flight. The set is null whenever it is empty, because
     * removeDownloading drops it after the last entry, so each reader must check for null.
     */
    private Set<String> downloadingFiles;
    /**
     * Downloads started by startDownload and not yet finished. Only startDownload raises it and
     * only onDownloadFinished lowers it, never below zero; reaching zero ends the foreground
     * state.
     */
    private int activeDownloads;
    /**
     * Times in milliseconds from System.currentTimeMillis. hasChanged compares lastChangeTime with
     * lastSaveTime, and a SAVED result copies saveStartTime into lastSaveTime. Example: a change
     * at 1000 and a save started at 1200 give lastSaveTime 1200 on success, so hasChanged is
     * false; a further change at 1300 makes it true again.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Actions accepted by onStartCommand. START and SET_ITEM are matched there but start no work.
     */
    public static final String ACTION_START = "com.mivorio.dev542811.app500881.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev542811.app500881.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev542811.app500881.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev542811.app500881.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev542811.app500881.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev542811.app500881.AudioCache.action.DELETE";

    /**
     * EXTRA_OVERWRITE is read with ACTION_DOWNLOAD and EXTRA_ONLY_IF_CHANGED with
     * ACTION_SAVE_CACHE; both default to false when absent.
     */
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev542811.app500881.extra.OVERWRITE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev542811.app500881.extra.ONLY_IF_CHANGED";

    /**
     * Outcomes this service announces. Each goes through LocalBroadcastManager with
     * CATEGORY_DEFAULT, so only receivers registered in this process get them.
     */
    public static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev542811.app500881.AudioCache.broadcast.ERROR";
    public static final String ACTION_BROADCAST_SAVED = "com.mivorio.dev542811.app500881.AudioCache.broadcast.SAVED";
    public static final String ACTION_BROADCAST_LOADED = "com.mivorio.dev542811.app500881.AudioCache.broadcast.LOADED";
    public static final String ACTION_BROADCAST_CANCELLED = "com.mivorio.dev542811.app500881.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_BROADCAST_STATUS_CHANGE = "com.mivorio.dev542811.app500881.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev542811.app500881.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_BROADCAST_DOWNLOADING = "com.mivorio.dev542811.app500881.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_BROADCAST_DOWNLOADED = "com.mivorio.dev542811.app500881.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_BROADCAST_DELETED = "com.mivorio.dev542811.app500881.AudioCache.broadcast.DELETED";

    /**
     * Extras of those broadcasts: FILE carries a key or "", FROM_URI the item's source URI, and
     * TO_PATH its local path.
     */
    public static final String EXTRA_BROADCAST_FILE = "com.mivorio.dev542811.app500881.extra.FILE";
    public static final String EXTRA_BROADCAST_FROM_URI = "com.mivorio.dev542811.app500881.extra.FROM_URI";
    public static final String EXTRA_BROADCAST_TO_PATH = "com.mivorio.dev542811.app500881.extra.TO_PATH";

    /**
     * FILENAME names a cache file. onStartCommand also reads it for the save and load actions.
     */
    public static final String EXTRA_BROADCAST_FILENAME = "com.mivorio.dev542811.app500881.extra.FILENAME";
    public static final String EXTRA_BROADCAST_ERROR_MESSAGE = "com.mivorio.dev542811.app500881.extra.ERROR_MESSAGE";
    public static final String EXTRA_BROADCAST_STATUS = "com.mivorio.dev542811.app500881.extra.STATUS";

    /**
     * Set in onCreate. Every broadcast helper and the item listener use it, so none of them may
     * run earlier.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * With a live instance, it saves directly, and only when there are unsaved changes. Without an
     * instance, it starts the service with SAVE_CACHE and ONLY_IF_CHANGED but no filename, so
     * onStartCommand falls back to currentFilename. A null context returns at once, even when an
     * instance is given.
     */
    static void requestSaveCache(Context context, AudioCacheService audioCacheService) {
        if (context == null) {
            return;
        }
        if (audioCacheService != null) {
            audioCacheService.saveIfChanged();
            return;
        }
        Intent intent = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
        intent.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        context.startService(intent);
    }

    /**
     * Empty constructor; all setup happens in onCreate.
     */
    public AudioCacheService() {
    }

    /**
     * Returns null for a null or empty name, before the first put, or when nothing is stored under
     * the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * A null map removes the entry, and a null or empty name is ignored. The table is created on
     * the first call that has a valid name.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Starts a save of the current map under currentFilename only when hasChanged is true.
     * startSaver then ignores an empty currentFilename.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences that a cache file should not be
     * preloaded; preloadFile reads the same "notfound_" key. apply updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved. Example: two
     * calls for "a" in a row start one saver, because savingFilename stays "a" until the saver
     * receiver clears it. ContextCompat starts the saver as a foreground service on API 26 and
     * above, and as a plain service below that.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the filename, so the map is published under that name in the
            // shared table before the saver starts.
            putCacheMap(filename, cacheMap);
            intent.putExtra("com.mivorio.dev542811.app500881.extra.FILENAME", filename);

            // Set before the saver starts, so a repeated request for this name is refused while
            // the save runs.
            savingFilename = filename;
            // The saver writes the items as they are now; a change made before its SAVED arrives
            // still needs a save.
            saveStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * When nothing is stored for filename, it creates an empty map, publishes it and starts
     * loadFile. That map becomes current at once, and the later LOADED result calls this method
     * again with merging, folding items set in the meantime into whatever map is then stored under
     * the name. When a map is already stored, its listeners are reattached and, if asked, the
     * current items are merged into it. The outgoing map is neither saved nor detached here;
     * selectFile saves it first.
     */
    private void switchCache(String filename, boolean mergeOldCache) {
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            newCache = new AudioCacheMap(mapDeleteListener);
            newCache.cacheListener = cacheItemListener;
            putCacheMap(filename, newCache);
            loadFile(filename);
        } else {
            newCache.deleteResultListener = mapDeleteListener;
            newCache.cacheListener = cacheItemListener;
            // The identity check skips merging a map into itself.
            if (mergeOldCache && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }
        }
        cacheMap = newCache;
        currentFilename = filename;
    }

    /**
     * The comparison is strictly greater, so a change stamped in the same millisecond as the start
     * of the last completed save counts as saved.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    // Adopts the cache loaded from filename as the current one, then removes its file
    private boolean mergeAndDelete(String filename) {
        // Refuses the current file, because adopting and then deleting it would remove the file
        // the current map is saved to. Returns true only when a loaded map is stored under
        // filename.
        if (filename == null || filename.length() <= 0 || filename.equals(currentFilename)) {
            return false;
        }
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache != null) {
            newCache.deleteResultListener = mapDeleteListener;
            newCache.cacheListener = cacheItemListener;
            // The current items are merged into the loaded map, which then replaces the current
            // one.
            if (newCache != cacheMap && cacheMap != null) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
            // Stored under currentFilename, not filename, so from now on the combined items are
            // saved to the current file.
            putCacheMap(currentFilename, cacheMap);

            // getFileStreamPath resolves the name inside the app's private files directory.
            File file = getFileStreamPath(filename);
            String path = file.getAbsolutePath();
            if (file.exists()) {
                // The delete runs in the background and its result is ignored. The not-found mark
                // and the table removal below happen whatever it returns.
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                    }
                });
                deleteTask.execute(path);
            }

            // Keeps preloadFile from asking for this file again.
            markNotFound(this, filename);

            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                cacheMaps.remove(filename);
            }
            return true;
        }
        return false;
    }

    /**
     * Built once and reused, so progress updates replace the same notification. The "audio_cache"
     * channel id matches the channel onCreate creates on API 26 and above, and setOnlyAlertOnce
     * stops each update from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Removing a name that is not in the set does nothing. The set drops to null after its last
     * entry is removed.
     */
    private void removeDownloading(String filename) {
        if (downloadingFiles != null) {
            downloadingFiles.remove(filename);

            if (downloadingFiles.isEmpty()) {
                downloadingFiles = null;
            }
        }
    }

    /**
     * Called once for each finished, cancelled or failed download that is counted. Example: two
     * started downloads give a count of 2. The first finish leaves 1 and keeps the notification;
     * the second reaches 0, saves any unsaved changes and removes the foreground notification. A
     * count that would go below zero is reset to zero.
     */
    private void onDownloadFinished() {
        activeDownloads--;

        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the text after the last '/', or after the last '\' when there is no '/'. Example:
     * "a/b/ep.mp3" gives "ep.mp3", "ep.mp3" comes back unchanged, and null gives "".
     */
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int i = path.lastIndexOf('/');
        if (i < 0) {
            i = path.lastIndexOf('\\');
        }
        String filename = path;
        if (i >= 0) {
            filename = filename.substring(i + 1);
        }
        return filename;
    }

    /**
     * Saves the current map under the given name whether or not anything changed; the name need
     * not equal currentFilename.
     */
    private void saveToCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * ArraySet ignores a name that is already present.
     */
    private void addDownloading(String filename) {
        if (downloadingFiles == null) {
            downloadingFiles = new ArraySet<>();
        }
        downloadingFiles.add(filename);
    }

    /**
     * Returns -1 when there is no current map.
     */
    @Override
    public int getPosition(String from) {
        return cacheMap != null ? cacheMap.getPosition(from) : -1;
    }

    /**
     * Returns NONE when there is no current map.
     */
    @Override
    public CacheItem.CacheState getState(String from) {
        return cacheMap != null ? cacheMap.getState(from) : CacheItem.CacheState.NONE;
    }

    /**
     * The setters below do nothing once onDestroy has cleared the map.
     */
    public void setPinned(String from, boolean value) {
        if (cacheMap != null) {
            cacheMap.setPinned(from, value);
        }
    }

    public void setState(String from, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(from, state);
        }
    }

    public void setPositionAndState(String from, int position, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setPositionAndState(from, position, state);
        }
    }

    public void setPosition(String from, int position) {
        if (cacheMap != null) {
            cacheMap.setPosition(from, position);
        }
    }

    /**
     * Downloads without overwrite and without a PendingIntent to run afterwards.
     */
    public boolean downloadFile(String from, boolean autoPlay) {
        return startDownload(from, false, autoPlay, null);
    }

    /**
     * Returns true when the item is already downloading, already cached on disk, or a download was
     * started. Returns false for no map, an empty URI or unavailable storage. The foreground
     * notification and the count are raised only when a download is started.
     */
    public boolean startDownload(String from, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // Checked first, so a repeated request for a URI in flight neither raises the count nor
        // starts a second download.
        if (isDownloading(from)) {
            return true;
        }
        if (cacheMap != null && from != null && from.length() > 0) {
            // A cached entry whose file is gone falls through to a fresh download. With overwrite,
            // the check is skipped and the file is fetched again.
            if (!overwrite && cacheMap.isCached(from)) {
                String path = cacheMap.getFilePath(from);
                if (new File(path).exists()) {
                    // The file is already on disk, so the item is marked READY and announced as
                    // already cached instead of downloaded.
                    cacheMap.setState(from, CacheItem.CacheState.READY);

                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_BROADCAST_ALREADY_IN_CACHE);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_BROADCAST_FROM_URI, from);
                    broadcast.putExtra(EXTRA_BROADCAST_TO_PATH, path);
                    broadcastManager.sendBroadcast(broadcast);
                    return true;
                }
            }
            if (StorageUtils.isExternalStorageAvailable()) {
                // QUEUED is set before the downloader starts; the downloader's own DOWNLOADING
                // broadcast moves the state on.
                cacheMap.setState(from, CacheItem.CacheState.QUEUED);
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Counted before startForeground. Each matching finish, cancel or error later
                // lowers the count through onDownloadFinished.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);

                //Create directory if necessary
                File dir = new File(cacheMap.getCacheDir());
                // mkdirs returns false for a directory that already exists; the result is not
                // checked.
                dir.mkdirs();

                // A new path is assigned before the download starts, and TO_PATH is read back from
                // the map so it matches what the map stores.
                String path = cacheMap.getNewPath(from);
                cacheMap.setPath(from, path);
                //Start download
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev542811.app500881.extra.FROM_URI", from);
                intent.putExtra("com.mivorio.dev542811.app500881.extra.TO_PATH", cacheMap.getFilePath(from));
                intent.putExtra("com.mivorio.dev542811.app500881.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev542811.app500881.extra.AUTOPLAY", autoPlay);
                // The downloader's broadcasts echo this name, which lets FileDownloaderReceiver
                // tell whether a result belongs to the current cache file or to one switched away
                // from.
                intent.putExtra("com.mivorio.dev542811.app500881.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mivorio.dev542811.app500881.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.mivorio.dev542811.app500881.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // Always false for the downloader. The overwrite parameter only decides whether
                // the cached-file check above is skipped.
                intent.putExtra("com.mivorio.dev542811.app500881.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                // Lists text/html as a response type the downloader should not accept for this
                // audio request.
                intent.putStringArrayListExtra("com.mivorio.dev542811.app500881.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                // Tracked after the start request, so isDownloading holds from here until a
                // finish, cancel or error removes the URI.
                addDownloading(from);
                return true;
            }
        }
        return false;
    }

    /**
     * Both checks return false when there is no current map; otherwise they give the map's answer.
     */
    public boolean isInCache(String from) {
        return cacheMap != null && cacheMap.isInCache(from);
    }

    public boolean isCached(String from) {
        return cacheMap != null && cacheMap.isCached(from);
    }

    /**
     * Returns "" when there is no current map.
     */
    public String getFilePath(String from) {
        return cacheMap != null ? cacheMap.getFilePath(from) : "";
    }

    /** The path of a CacheItem's localFileName in the download folder. */
    public String getCacheFilePath(String fileName) {
        // Built from the cache directory of AudioCacheMap.EMPTY, so the result does not depend on
        // which map is current.
        return new File(AudioCacheMap.EMPTY.getCacheDir(), fileName).getPath();
    }

    /**
     * Returns false when the set or the URI is null.
     */
    boolean isDownloading(String from) {
        return downloadingFiles != null && from != null && downloadingFiles.contains(from);
    }

    /**
     * Sends CANCEL only for an item that is QUEUED or DOWNLOADING. This method leaves the item's
     * state unchanged; the downloader's CANCELLED broadcast sets it later.
     */
    public void cancelDownload(String from) {
        if (cacheMap == null || from == null || from.length() <= 0) {
            return;
        }
        CacheItem.CacheState status = cacheMap.getState(from);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev542811.app500881.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev542811.app500881.extra.FROM_URI", from);
            intent.putExtra("com.mivorio.dev542811.app500881.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev542811.app500881.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    public boolean deleteCachedFile(final String from) {
        // Returns false without a map, for an empty URI, without external storage, or when the
        // item is not cached. True means the deletion was done or has started.
        if (cacheMap == null || from == null || from.length() <= 0
                || !StorageUtils.isExternalStorageAvailable() || !cacheMap.isCached(from)) {
            return false;
        }
        final String filePath = cacheMap.getFilePath(from);
        // An empty path returns true without touching the item's state.
        if (filePath == null || filePath.length() <= 0) {
            return true;
        }
        File file = new File(filePath);
        if (file.exists()) {
            // Deletion runs in the background. On success the item is unpinned, set to READY, and
            // DELETED is broadcast; on failure an error carrying the path is broadcast and the
            // item is left as it was.
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        cacheMap.setPinned(from, false);
                        cacheMap.setState(from, CacheItem.CacheState.READY);
                        broadcastDeleted(from, filePath);
                    } else {
                        broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, filePath));
                    }
                }
            });
            deleteTask.execute(filePath);
        } else {
            // There is no file on disk, so the item is reset at once and no DELETED broadcast is
            // sent.
            cacheMap.setPinned(from, false);
            cacheMap.setState(from, CacheItem.CacheState.READY);
        }
        return true;
    }

    /**
     * Returns CacheItem.empty() when there is no current map.
     */
    public CacheItem getItem(String from) {
        return cacheMap != null ? cacheMap.getCacheItem(from) : CacheItem.empty();
    }

    /**
     * Each helper below builds one local broadcast with CATEGORY_DEFAULT and sends it through
     * broadcastManager.
     */
    void broadcastDownloaded(String from, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_BROADCAST_FROM_URI, from);
        broadcast.putExtra(EXTRA_BROADCAST_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcast);
    }

    void broadcastDeleted(String from, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_BROADCAST_FROM_URI, from);
        broadcast.putExtra(EXTRA_BROADCAST_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcast);
    }

    void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_BROADCAST_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_BROADCAST_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries an empty FILE extra and no message, unlike broadcastErrorMessage.
     */
    void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_BROADCAST_FILE, "");
        broadcastManager.sendBroadcast(broadcast);
    }

    void broadcastErrorMessage(String from, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_BROADCAST_ERROR_MESSAGE, errorMessage);
        broadcast.putExtra(EXTRA_BROADCAST_FROM_URI, from);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Ignores an empty name or one already loading. loadingFilename is set before the loader
     * starts, and AudioCacheLoaderReceiver clears it when that load ends. A pending request for
     * the same name is dropped because the load is now running.
     */
    void loadFile(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev542811.app500881.extra.FILENAME", filename);
        loadingFilename = filename;

        startService(intent);
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Asks the loader for another cache file with MERGE_AND_DELETE, so on LOADED its items are
     * combined with the current ones and its file is removed. Files flagged by markNotFound and
     * the current file are skipped. loadingFilename is left alone, so this can run beside a plain
     * load.
     */
    public void preloadFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        if (notFound || filename.equals(currentFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev542811.app500881.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev542811.app500881.extra.MERGE_AND_DELETE", true);

        startService(intent);
    }

    /**
     * Ignores an empty name and the current file. Before any file has been chosen, the current
     * items are merged into the target. Otherwise the current map is first stored and saved under
     * its old name, and the switch happens without merging. With no current map, it switches
     * straight away.
     */
    public void selectFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            if (filename.equals(currentFilename)) {
                return;
            }
            if (currentFilename == null || currentFilename.length() <= 0) {
                switchCache(filename, true);
                return;
            }
            // Published under its old name so the saver, and any later switch back, can find it.
            putCacheMap(currentFilename, cacheMap);

            saveToCache(currentFilename);
        }
        switchCache(filename, false);
    }

    /**
     * Clients get a binder that wraps this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again after all clients
     * had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up the notification channel, the current map and the four receivers. savingFilename and
     * loadingFilename are reset along with the registrations, so no earlier save or load is
     * treated as running.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        String channelId;
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from API 26. This one has low importance, is hidden on the lock
        // screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Ensures the current map is a real one rather than the shared EMPTY instance, then
        // attaches the item listener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        cacheMap.cacheListener = cacheItemListener;

        // Each filter lists every broadcast its receiver handles, with CATEGORY_DEFAULT.
        // Registration goes through LocalBroadcastManager, so only senders in this process reach
        // these receivers.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542811.app500881.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev542811.app500881.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev542811.app500881.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev542811.app500881.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev542811.app500881.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542811.app500881.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev542811.app500881.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev542811.app500881.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542811.app500881.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev542811.app500881.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev542811.app500881.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev542811.app500881.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542811.app500881.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev542811.app500881.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev542811.app500881.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches each action intent. With START_NOT_STICKY, the system does not restart the
     * service after killing it unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // With no FILENAME extra, the current file is saved. A save is skipped only when
            // ONLY_IF_CHANGED is set and hasChanged is false.
            String filename = intent.getStringExtra(EXTRA_BROADCAST_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || this.hasChanged()) {
                saveToCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Falls back to currentFilename the same way; loadFile ignores a name that is already
            // loading.
            String filename = intent.getStringExtra(EXTRA_BROADCAST_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            // Missing extras default to no overwrite and no autoplay, and the return value is not
            // reported back.
            startDownload(intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI"),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra("com.mivorio.dev542811.app500881.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev542811.app500881.extra.AUTOPLAY_INTENT"));
        } else if (action.equals(ACTION_DELETE)) {
            // The outcome reaches clients only through the DELETED or ERROR broadcasts.
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so late results are ignored. The save must come before the
     * map is cleared, because it passes cacheMap to the saver. The listeners are then detached, so
     * the map, which may live on in the static table, no longer calls into this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.cacheListener = null;
            cacheMap.deleteResultListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handles the downloader's broadcasts. A result is applied to the current map when its
     * AUDIO_CACHE_FILENAME is currentFilename or its URI is in the current map. The action checks
     * are separate ifs, but they test distinct strings, so one branch runs per broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {

        }

        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = filename != null && filename.equals(currentFilename);
            if ("com.mivorio.dev542811.app500881.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
                // Downloads started elsewhere are tracked here too, but activeDownloads is not
                // raised for them.
                if (from != null && from.length() > 0 && (isCurrentFile || cacheMap.isInCache(from))) {
                    String path = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.TO_PATH");
                    cacheMap.setState(from, CacheItem.CacheState.DOWNLOADING);
                    addDownloading(from);

                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_BROADCAST_DOWNLOADING);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_BROADCAST_FROM_URI, from);
                    broadcast.putExtra(EXTRA_BROADCAST_TO_PATH, path);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.mivorio.dev542811.app500881.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // The item is pinned and set to DOWNLOADED; deleteCachedFile unpins it again.
                    if (isCurrentFile || cacheMap.isInCache(from)) {
                        String path = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.TO_PATH");
                        cacheMap.setPinned(from, true);
                        cacheMap.setState(from, CacheItem.CacheState.DOWNLOADED);
                        // A download handed to AudioCacheUpdater below is played and announced once,
                        // by AudioCacheUpdaterReceiver.
                        boolean handedOff = !isCurrentFile && filename != null && filename.length() > 0;
                        // Autoplay happens here only for downloads of the current file or
                        // downloads with no cache filename. Handed-off downloads play once the
                        // updater reports SAVED.
                        if (!handedOff && intent.getBooleanExtra("com.mivorio.dev542811.app500881.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev542811.app500881.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Must be read before removeDownloading, which would make isDownloading
                        // false.
                        boolean finished = isCurrentFile || isDownloading(from);
                        removeDownloading(from);
                        if (!handedOff) {
                            broadcastDownloaded(from, path);
                        }
                        if (finished) {
                            onDownloadFinished();
                        }
                    }
                    // A download for any other cache file, even one whose URI is not in the
                    // current map, is passed to AudioCacheUpdater as SET_DOWNLOADED. It carries
                    // all the downloader's extras plus the filename, key and path.
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && from.length() > 0 && path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("com.mivorio.dev542811.app500881.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev542811.app500881.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.mivorio.dev542811.app500881.extra.KEY", from);
                            updaterIntent.putExtra("com.mivorio.dev542811.app500881.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.mivorio.dev542811.app500881.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
                // Shows the file name taken from TO_PATH and the byte progress; for example,
                // TO_PATH "/x/y/ep.mp3" shows "ep.mp3". Byte counts are cast to int for
                // setProgress. The notification id is the same one startForeground used, so the
                // foreground notification itself is updated.
                if (from != null && from.length() > 0 && (isCurrentFile || cacheMap.isInCache(from))) {
                    long currentBytes = intent.getLongExtra("com.mivorio.dev542811.app500881.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev542811.app500881.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.TO_PATH");

                    String title = "";
                    if (path != null) {
                        title = getFileName(path);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int) totalBytes, (int) currentBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.mivorio.dev542811.app500881.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
                // The item becomes CANCELLED whether or not this instance started the download.
                if (from != null && from.length() > 0 && (isCurrentFile || cacheMap.isInCache(from))) {
                    cacheMap.setState(from, CacheItem.CacheState.CANCELLED);
                    // The episode screens show a cancelled download from this broadcast.
                    Intent broadcast = new Intent(ACTION_BROADCAST_CANCELLED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_BROADCAST_FROM_URI, from);
                    broadcastManager.sendBroadcast(broadcast);
                    // Only downloads of the current file, or downloads still tracked, are counted
                    // down here.
                    if (isCurrentFile || isDownloading(from)) {
                        removeDownloading(from);
                        onDownloadFinished();
                    }
                }
            }
            if ("com.mivorio.dev542811.app500881.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
                // An ERROR that has a message is re-sent with that message and the URI. One
                // without a message falls back to broadcastError's empty FILE extra.
                if (from != null && from.length() > 0 && (isCurrentFile || cacheMap.isInCache(from))) {
                    cacheMap.setState(from, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_BROADCAST_ERROR);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_BROADCAST_ERROR_MESSAGE, errorMessage);
                        broadcast.putExtra(EXTRA_BROADCAST_FROM_URI, from);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentFile || isDownloading(from)) {
                        removeDownloading(from);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the save now running, named by savingFilename, and ignores all
     * others. Each outcome clears savingFilename and then loads pendingFilename if one is waiting.
     * Only SAVED moves lastSaveTime, so after a cancel or error hasChanged stays true and the next
     * saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542811.app500881.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = saveStartTime;

                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_BROADCAST_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev542811.app500881.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev542811.app500881.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A MERGE_AND_DELETE result comes from preloadFile and is merged into
     * the current cache. A plain result switches to the loaded map only when it is still for the
     * current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542811.app500881.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev542811.app500881.extra.MERGE_AND_DELETE", false)) {
                        // A successful merge counts as a change, so the combined map is saved
                        // later. A failed merge ends quietly, with no broadcast.
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        } else {
                            return;
                        }
                    } else {
                        if (filename.equals(currentFilename)) {
                            // Merging keeps any items changed on the placeholder map while the
                            // load ran.
                            switchCache(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            // Marked as changed so the loaded and merged result is saved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev542811.app500881.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
                return;
            }
            // A preload whose file is missing is flagged, so preloadFile will not ask for it
            // again. A missing plain load reports an error only when it is the load now running.
            if ("com.mivorio.dev542811.app500881.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev542811.app500881.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev542811.app500881.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FILENAME");
                // Errors from preloads are dropped without any broadcast.
                if (!intent.getBooleanExtra("com.mivorio.dev542811.app500881.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Finishes downloads that FileDownloaderReceiver handed off to AudioCacheUpdater for another
     * cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542811.app500881.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.KEY");
                if (from != null && from.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.PATH");
                    // Autoplay for a handed-off download happens here, after the updater has saved
                    // it.
                    if (intent.getBooleanExtra("com.mivorio.dev542811.app500881.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev542811.app500881.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way; only a tracked download is removed and
                    // counted down.
                    if (isDownloading(from)) {
                        removeDownloading(from);
                        broadcastDownloaded(from, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(from, path);
                    }
                }
                return;
            }
            // Cancel and error send no broadcast. They only end the tracking of a download that is
            // still tracked.
            if ("com.mivorio.dev542811.app500881.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.KEY");
                if (from != null && from.length() > 0 && isDownloading(from)) {
                    removeDownloading(from);
                    onDownloadFinished();
                }
                return;
            }
            if ("com.mivorio.dev542811.app500881.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.KEY");
                if (from != null && from.length() > 0 && isDownloading(from)) {
                    removeDownloading(from);
                    onDownloadFinished();
                }
            }
        }
    }
}
