/*
 * Runs each request intent on the IntentService's single worker thread, one at a time. The request
 * names a cache file, which is read into a fresh map; the map goes to AudioCacheService only when
 * the load was not cancelled, so a partly read map is never registered. The running load's token
 * sits in a volatile field so that onDestroy, on the main thread, can cancel it. Every outcome is
 * announced as a local broadcast whose action ends in the result name.
 */
package com.mivorio.dev542811.app500881;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file FILENAME into a new AudioCacheMap on the IntentService worker thread,
 * registers it with AudioCacheService.putCacheMap, and reports LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR with a local broadcast that carries the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private volatile CancelToken cancelToken;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Read once into a local because the worker thread clears the field in its finally block.
        CancelToken token = cancelToken;
        if (token != null) {
            token.cancel();
        }
        super.onDestroy();
    }

    private void broadcast(String result, Intent intent) {
        Intent broadcast = new Intent("com.mivorio.dev542811.app500881.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied so receivers can tell which file or request the result
        // belongs to.
        broadcast.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FILENAME");
        if (filename == null || filename.length() == 0) {
            broadcast("ERROR", intent);
            return;
        }
        AudioCacheMap cacheMap = new AudioCacheMap();
        CancelToken token = new CancelFlag();
        cancelToken = token;
        try {
            cacheMap.load(this, filename, token);
            if (token.isCancelled()) {
                broadcast("CANCELLED", intent);
            } else {
                AudioCacheService.putCacheMap(filename, cacheMap);
                broadcast("LOADED", intent);
            }
        } catch (FileNotFoundException e) {
            broadcast("FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", intent);
        } finally {
            cancelToken = null;
        }
    }
}
