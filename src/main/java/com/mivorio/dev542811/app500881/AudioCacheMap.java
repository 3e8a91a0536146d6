/*
 * Keeps cache entries keyed by URL in a HashMap guarded by the map's own monitor. Setters create a
 * missing entry on demand, change it under the lock, then report the key and its resulting state
 * to cacheListener outside the lock. save copies all entries under the lock and writes the copy to
 * a temporary private file that is renamed over the target; load reads the same layout back entry
 * by entry. mergeFrom combines two maps while holding both locks, and deletes the local files it
 * replaced only after releasing them.
 */
package com.mivorio.dev542811.app500881;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache of one cache file: a CacheItem per URL (the key). The service changes it on
 * the main thread while AudioCacheSaver saves it on a worker thread, so every access holds the
 * map's lock. Listeners are called after the lock is released.
 */
public class AudioCacheMap {

    public interface DeleteResultListener {
        void onDeleteResult(String from, String path, boolean deleted);
    }

    /** A shared empty map; no listener is ever attached to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Written first in every file, and load rejects any other value, so changing the record layout
     * needs a new number.
     */
    private static final int FORMAT_VERSION = 1;

    /**
     * Null means changes are not reported; notifyChanged reads it once into a local before
     * calling.
     */
    public CacheLookup.CacheListener cacheListener;
    public DeleteResultListener deleteResultListener;

    /**
     * Guarded by this; keys are item URIs, and this is the only place entries live.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap() {
    }

    public AudioCacheMap(DeleteResultListener deleteResultListener) {
        this.deleteResultListener = deleteResultListener;
    }

    /** The folder of the downloaded audio: the app's own folder on external storage. */
    public String getCacheDir() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev542811.app500881/files/" + Environment.DIRECTORY_PODCASTS).getPath();
    }

    /**
     * A path in getCacheDir() that no file holds yet, named after the URL's last segment, e.g.
     * "http://host/a/ep1.mp3?x=1" gives ".../1a2b3c4d_ep1.mp3".
     */
    public String getNewPath(String key) {
        String name = key;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // Query and path are stripped down to the last segment, and any character other than
        // letters, digits, dot, underscore and hyphen becomes an underscore, e.g. "my ep.mp3"
        // becomes "my_ep.mp3".
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hex hash of the whole key keeps apart the names of different URLs that share a last
        // segment.
        String prefix = Integer.toHexString(key.hashCode());
        File file = new File(getCacheDir(), prefix + "_" + name);
        // While the name is taken, a counter goes after the prefix, trying prefix_1_name,
        // prefix_2_name and so on until one is free; no file is created here.
        for (int i = 1; file.exists(); i++) {
            file = new File(getCacheDir(), prefix + "_" + i + "_" + name);
        }
        return file.getPath();
    }

    /**
     * Stores a default entry for an unknown key; callers must already hold the lock.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Every change is reported with the entry's state, so the service saves the map later. */
    private void notifyChanged(String key, CacheItem.CacheState state) {
        CacheLookup.CacheListener listener = cacheListener;
        if (listener != null) {
            listener.onItemChanged(key, state);
        }
    }

    public void setPath(String key, String path) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(key);
            // Only the file name is kept. getFilePath rebuilds the full path from getCacheDir, so
            // a path in another folder is resolved into the cache folder.
            item.localFileName = new File(path).getName();
            state = item.state;
        }
        notifyChanged(key, state);
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // No entry, or an entry without a file, gives the empty string rather than null.
        if (item == null || item.localFileName.length() == 0) {
            return "";
        }
        return new File(getCacheDir(), item.localFileName).getPath();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // Only pinned entries count as cached; an entry created just to hold a position or state
        // does not.
        return item != null && item.pinned;
    }

    public synchronized boolean isInCache(String key) {
        // True for any entry, pinned or not, including one created by a setter.
        return items.containsKey(key);
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(key).state = state;
        }
        notifyChanged(key, state);
    }

    public void setPinned(String key, boolean pinned) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(key);
            item.pinned = pinned;
            state = item.state;
        }
        notifyChanged(key, state);
    }

    /** Stores the saved playback position (ms) of the entry. */
    public void setPosition(String key, int value) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(key);
            item.position = value;
            state = item.state;
        }
        notifyChanged(key, state);
    }

    public void setPositionAndState(String key, int value, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.position = value;
            item.state = state;
        }
        notifyChanged(key, state);
    }

    /** The saved playback position (ms), -1 for an unknown key. */
    public synchronized int getPosition(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.position : -1;
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys get CacheItem.empty() instead of null. A known key returns the stored entry
        // itself, not a copy, so its fields change later without the caller holding the lock.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Copies other's entries into this map; other's entries win. An entry of other without a
     * file keeps this map's file (and its state, if other's is NONE). A file of this map that
     * the merge replaces by another is deleted, and the result goes to deleteResultListener.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Each orphan is {key, full path}; the files are deleted only after both locks are
        // released.
        List<String[]> orphans = new ArrayList<>();
        synchronized (other) {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    CacheItem from = entry.getValue();
                    CacheItem to = obtain(entry.getKey());
                    if (from.localFileName.length() > 0) {
                        // A different old file of this map becomes an orphan, while the same name
                        // on both sides keeps its file. E.g. this map has a.mp3 and other has
                        // b.mp3: a.mp3 is deleted and the entry points to b.mp3.
                        if (to.localFileName.length() > 0 && !to.localFileName.equals(from.localFileName)) {
                            orphans.add(new String[]{entry.getKey(), new File(getCacheDir(), to.localFileName).getPath()});
                        }
                        to.localFileName = from.localFileName;
                        to.pinned = from.pinned;
                        to.state = from.state;
                    } else if (from.state != CacheItem.CacheState.NONE) {
                        to.state = from.state;
                    }
                    // The position always follows other, even for an entry with no file.
                    to.position = from.position;
                }
            }
        }
        for (String[] orphan : orphans) {
            File file = new File(orphan[1]);
            // A file that is already missing counts as deleted.
            boolean deleted = !file.exists() || file.delete();
            DeleteResultListener listener = deleteResultListener;
            if (listener != null) {
                listener.onDeleteResult(orphan[0], orphan[1], deleted);
            }
        }
    }

    /**
     * Writes the map to the app-private file filename. A cancelled save returns normally and
     * leaves the previous file as it was.
     */
    public void save(Context context, String filename, CancelToken token) throws IOException {
        // Copies are taken under the lock so that the slow write below runs without blocking the
        // main thread's setters.
        Map<String, CacheItem> snapshot = new HashMap<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                CacheItem copy = new CacheItem();
                copy.state = item.state;
                copy.pinned = item.pinned;
                copy.localFileName = item.localFileName;
                copy.position = item.position;
                snapshot.put(entry.getKey(), copy);
            }
        }
        // Writing to filename.tmp and renaming it afterwards keeps the old file whole if writing
        // fails or is cancelled.
        String tempName = filename + ".tmp";
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(tempName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(FORMAT_VERSION);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                if (token != null && token.isCancelled()) {
                    break;
                }
                CacheItem item = entry.getValue();
                // Record layout per entry: key, state name, pinned flag, file name, position; load
                // reads the same fields in this order.
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeUTF(item.localFileName);
                out.writeInt(item.position);
            }
        } finally {
            out.close();
        }
        File temp = context.getFileStreamPath(tempName);
        if (token != null && token.isCancelled()) {
            temp.delete();
            return;
        }
        // A false result from renameTo becomes an IOException and leaves the .tmp file in place.
        if (!temp.renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Cannot replace " + filename);
        }
    }

    /**
     * Reads the app-private file filename into this map (FileNotFoundException when it is
     * missing). A cancelled load returns normally with the entries read so far.
     */
    public void load(Context context, String filename, CancelToken token) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // A file that ends too early throws EOFException, which is an IOException.
            if (in.readInt() != FORMAT_VERSION) {
                throw new IOException("Unknown cache format in " + filename);
            }
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                if (token != null && token.isCancelled()) {
                    return;
                }
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for an unknown state name; the catch
                // below rewraps it as an IOException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.localFileName = in.readUTF();
                item.position = in.readInt();
                // Each entry is locked on its own, so readers may see a partly loaded map; a key
                // that appears twice keeps the later entry.
                synchronized (this) {
                    items.put(key, item);
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad cache entry in " + filename, e);
        } finally {
            in.close();
        }
    }
}
