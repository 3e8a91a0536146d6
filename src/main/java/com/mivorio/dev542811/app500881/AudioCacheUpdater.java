/*
 * Marks one entry of a stored audio cache map as downloaded. The worker loads the map file,
 * records the key's path, pins it, sets its state to DOWNLOADED and saves the file back. Load and
 * save each run under a cancel token held in the volatile cancelToken field, which cancel requests
 * and onDestroy on the main thread can signal. Each request ends in exactly one local broadcast,
 * SAVED, CANCELLED or ERROR, carrying the request's extras. A missing map file is not an error;
 * the update goes into an empty map. Unlike the saver, a cancel intent is also queued to the
 * worker, where its branch does nothing.
 */
package com.mivorio.dev542811.app500881;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * Shared between the worker, which sets and clears it, and the main thread, which cancels it.
     */
    private volatile CancelToken cancelToken;
    private LocalBroadcastManager broadcastManager;
    /**
     * Tracks whether startForeground has been called and not yet undone, so cleanup stops the
     * foreground state only once.
     */
    private boolean foreground;

    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels any load or save in progress on the worker before the service goes away.
        if(cancelToken != null) {
            cancelToken.cancel();
            cancelToken = null;
        }
        if(foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    /**
     * Copies the request's extras so receivers can match the ERROR broadcast to its key and path.
     */
    private void broadcastError(Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev542811.app500881.AudioCacheUpdater.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            errorIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Same shape as broadcastError but with the CANCELLED action.
     */
    private void broadcastCancelled(Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev542811.app500881.AudioCacheUpdater.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            cancelledIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every break handling jumps straight to the foreground cleanup, skipping the catch-all
        // broadcastError; only paths that fall out of the nested ifs reach that error.
        handling: {
            if (intent != null) {
                final String action = intent.getAction();
                if ("com.mivorio.dev542811.app500881.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                    String cacheFilename = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.AUDIO_CACHE_FILENAME");
                    // Filename, key and path must all be non-empty; if any is missing or empty,
                    // control falls through to the ERROR broadcast.
                    if(cacheFilename != null && cacheFilename.length() > 0) {
                        String key = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.KEY");
                        if (key != null && key.length() > 0) {
                            String path = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.PATH");
                            if (path != null && path.length() > 0) {
                                AudioCacheMap cacheMap = new AudioCacheMap();

                                // Assigned to the field itself so a cancel arriving during the
                                // load reaches it.
                                cancelToken = new CancelFlag();
                                try {
                                    cacheMap.load(this, cacheFilename, cancelToken);

                                    // Re-checked for null because onDestroy on the main thread may
                                    // clear the field while the load runs.
                                    if(cancelToken != null && cancelToken.isCancelled()) {
                                        broadcastCancelled(intent);
                                        cancelToken = null;
                                        break handling;
                                    } else {
                                        cancelToken = null;
                                    }
                                } catch (FileNotFoundException e) {
                                    // The cache map does not exist.
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    broadcastError(intent);
                                    cancelToken = null;
                                    break handling;
                                }

                                // These three changes exist only in memory until the save below
                                // writes them.
                                cacheMap.setPath(key, path);
                                cacheMap.setPinned(key, true);
                                cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                                if(cacheFilename != null && cacheFilename.length() > 0) {
                                    // onDestroy clears the field on the main thread, so this
                                    // thread keeps its own reference.
                                    CancelToken token = new CancelFlag();
                                    cancelToken = token;
                                    try {
                                        cacheMap.save(this, cacheFilename, token);

                                        if(token.isCancelled()) {
                                            broadcastCancelled(intent);
                                            break handling;
                                        } else {
                                            cancelToken = null;
                                            Intent savedIntent = new Intent();
                                            savedIntent.setAction("com.mivorio.dev542811.app500881.AudioCacheUpdater.broadcast.SAVED");
                                            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                            if (intent != null) {
                                                savedIntent.putExtras(intent.getExtras());
                                            }
                                            broadcastManager.sendBroadcast(savedIntent);
                                        }
                                        // Ends the request after either SAVED or CANCELLED so the
                                        // error broadcast below is not also sent.
                                        break handling;
                                    } catch (IOException e) {
                                        // A failed save leaves the block and falls through to the
                                        // ERROR broadcast below.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    // Reached when an extra is missing or empty, or when saving threw an
                    // IOException.
                    broadcastError(intent);
                } else if ("com.mivorio.dev542811.app500881.AudioCacheUpdater.action.CANCEL".equals(action)) {
                }
            }
        }

        // Runs after every request, cancel intents included.
        if(foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                foreground = true;
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            // Signals the token at once on the main thread, since the worker may be busy with an
            // earlier request.
            if(action != null && action.equals("com.mivorio.dev542811.app500881.AudioCacheUpdater.action.CANCEL")) {
                if(cancelToken != null) {
                    cancelToken.cancel();
                }
                stopForeground(true);
                foreground = false;
                // There is no early return, so the cancel intent still goes on to super and is
                // queued like any other request.
                stopSelf();
            }
        }

        // Queues the intent, cancel included, for onHandleIntent on the worker thread.
        return  super.onStartCommand(intent, flags, startId);
    }
}
