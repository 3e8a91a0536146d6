/*
 * Writes an in-memory audio cache map to storage on a background worker and reports the outcome
 * through local broadcasts. On the main thread, onStartCommand promotes the service to the
 * foreground on API 26+ for every non-null intent. It handles the cancel action right there by
 * signalling the current cancel token. Every other intent goes to IntentService, which runs
 * onHandleIntent for one request at a time on its worker thread. There, the map registered with
 * AudioCacheService under the given filename is saved with a fresh token, and SAVED, CANCELLED or
 * ERROR is broadcast with the request's extras. The volatile cancelToken field is how cancel
 * requests and onDestroy on the main thread reach the save running on the worker.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
    /**
     * Written on the worker thread and read or cancelled on the main thread, hence volatile.
     */
    private volatile CancelToken cancelToken;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set just before startForeground and cleared whenever stopForeground runs, so the cleanup in
     * onHandleIntent and onDestroy only runs while a notification is shown.
     */
    private boolean foreground;

    /**
     * AudioCacheUpdater uses the same channel id and notification id, so both services post into
     * one channel and one notification slot.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    public AudioCacheSaver() {
        // Names the IntentService worker thread.
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26, the same level at which onStartCommand
        // starts posting the foreground notification.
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
        // Signals the worker's token before dropping the field; the worker holds its own
        // reference, so clearing the field does not hide the cancel from it.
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

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

        // A map must be registered under a non-empty filename; otherwise ERROR is broadcast and
        // nothing is written.
        if(cacheMap != null && filename != null && filename.length() > 0) {
            // onDestroy clears the field on the main thread, so this thread keeps its own reference.
            CancelToken token = new CancelFlag();
            cancelToken = token;
            try {
                cacheMap.save(this, filename, token);
                // Checked only after save returns, so a cancel that arrives during the save still
                // yields CANCELLED rather than SAVED.
                if(token.isCancelled()) {
                    Intent cancelledIntent = new Intent();
                    cancelledIntent.setAction("com.mivorio.dev542811.app500881.AudioCacheSaver.broadcast.CANCELLED");
                    cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // Copying the request's extras, including the filename, lets receivers
                        // tell which save the broadcast answers.
                        cancelledIntent.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(cancelledIntent);
                } else {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev542811.app500881.AudioCacheSaver.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        savedIntent.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(savedIntent);
                }
            } catch (IOException e) {
                e.printStackTrace();

                Intent errorIntent = new Intent();
                errorIntent.setAction("com.mivorio.dev542811.app500881.AudioCacheSaver.broadcast.ERROR");
                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    errorIntent.putExtras(intent.getExtras());
                }
                broadcastManager.sendBroadcast(errorIntent);
            }
        } else {
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.mivorio.dev542811.app500881.AudioCacheSaver.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                errorIntent.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(errorIntent);
        }

        // Removes the notification once this request has finished, whatever its outcome.
        if(foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            // On API 26+ each incoming intent first puts the service in the foreground with a
            // silent, low-importance notification.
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
            // Runs on the main thread while a save may be running on the worker, so the shared
            // token is the only way to reach it.
            if(action != null && action.equals("com.mivorio.dev542811.app500881.AudioCacheSaver.action.CANCEL")) {
                if(cancelToken != null) {
                    cancelToken.cancel();
                }
                stopForeground(true);
                foreground = false;
                // When the service stops, IntentService quits its worker looper, so requests still
                // queued behind the current one are dropped.
                stopSelf();
                // Not queued to the worker, which would take it for a save request.
                return START_NOT_STICKY;
            }
        }

        // Queues the intent for onHandleIntent on the worker thread.
        return  super.onStartCommand(intent, flags, startId);
    }
}
