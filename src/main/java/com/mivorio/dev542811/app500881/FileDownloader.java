/*
 * Runs HTTP downloads queued as intents: onHandleIntent checks each request and any pending
 * cancel, streams the body into a .part file beside the target, and renames it over the target
 * only on success. Cancelling spans two threads: onStartCommand, on the main thread, either flips
 * the running download's CancelToken or records the URI in cancelledUris for a queued one, and
 * both sides hold the cancelledUris lock so a request cannot slip between those checks. Every
 * outcome goes out by LocalBroadcastManager with the request's extras copied in, so receivers can
 * match it to their request.
 */
package com.mivorio.dev542811.app500881;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on the IntentService worker
 * thread. It reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR by local broadcast,
 * each carrying the request's extras. A CANCEL for the running download stops it after the chunk
 * being read; a CANCEL for a queued one makes it end CANCELLED when its turn comes.
 */
public class FileDownloader extends IntentService {
    /**
     * Sent with the FROM_URI extra; the intent is also queued behind pending downloads like any
     * other.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev542811.app500881.FileDownloader.action.CANCEL";
    public static final String ACTION_BROADCAST_DOWNLOADING = "com.mivorio.dev542811.app500881.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_BROADCAST_PROGRESS = "com.mivorio.dev542811.app500881.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_BROADCAST_DOWNLOADED = "com.mivorio.dev542811.app500881.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_BROADCAST_CANCELLED = "com.mivorio.dev542811.app500881.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev542811.app500881.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.mivorio.dev542811.app500881.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev542811.app500881.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev542811.app500881.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev542811.app500881.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev542811.app500881.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Long extras of PROGRESS broadcasts; TOTAL_BYTES is 0 when the server gave no length.
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev542811.app500881.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev542811.app500881.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev542811.app500881.extra.ERROR_MESSAGE";

    /** At most one PROGRESS broadcast per interval, besides the last one. */
    private static final long PROGRESS_INTERVAL_MS = 250;

    private LocalBroadcastManager broadcastManager;
    /**
     * URIs whose CANCEL arrived while they were not running; added to on the main thread, drained
     * on the worker thread.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Set with cancelToken under the cancelledUris lock when a download starts and cleared in
     * onHandleIntent's finally; volatile so the main thread sees the worker's writes.
     */
    private volatile String currentUri;
    private volatile CancelToken cancelToken;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, before the intent is queued, because onHandleIntent would reach it only
        // after the running download had finished.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            // Under the lock of the worker's start of a download, so that a CANCEL is never lost between the two.
            synchronized (cancelledUris) {
                CancelToken token = cancelToken;
                if (from != null && from.equals(currentUri) && token != null) {
                    // The running download stops after the chunk it is reading.
                    token.cancel();
                } else if (from != null) {
                    cancelledUris.add(from);
                }
            }
        }
        // The CANCEL is still queued so onHandleIntent can drop its cancelledUris entry once every
        // earlier request has been handled.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running download stops after its current chunk when the service is destroyed.
        CancelToken token = cancelToken;
        if (token != null) {
            token.cancel();
        }
        super.onDestroy();
    }

    private void broadcast(String action, Intent request, String errorMessage) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so FROM_URI and TO_PATH come back to receivers.
        broadcast.putExtras(request.getExtras());
        if (errorMessage != null) {
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastProgress(Intent request, long bytes, long total) {
        Intent broadcast = new Intent(ACTION_BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request.getExtras());
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, bytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Any download this CANCEL aimed at was queued before it and is over by now.
            cancelledUris.remove(from);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A missing source or target gives ERROR with no message extra.
        if (from == null || from.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcast(ACTION_BROADCAST_ERROR, intent, null);
            return;
        }
        File target = new File(toPath);
        // Without OVERWRITE an existing target is kept and no request is made.
        if (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcast(ACTION_BROADCAST_ERROR, intent, getString(R.string.download_file_exists, target.getName()));
            return;
        }
        CancelToken token = new CancelFlag();
        // Checking the set and publishing the token in one block means a CANCEL either finds the
        // URI in the set here or finds currentUri set and cancels the token.
        synchronized (cancelledUris) {
            // remove also consumes the entry, so a later request for the same URI downloads
            // normally.
            if (cancelledUris.remove(from)) {
                broadcast(ACTION_BROADCAST_CANCELLED, intent, null);
                return;
            }
            cancelToken = token;
            currentUri = from;
        }
        // Writing to a sibling .part file leaves an existing target untouched until the download
        // is complete.
        File part = new File(toPath + ".part");
        try {
            broadcast(ACTION_BROADCAST_DOWNLOADING, intent, null);
            String error = download(intent, from, part, token);
            // Cancel is checked before error, since a cancelled download returns null just like a
            // finished one.
            if (token.isCancelled()) {
                part.delete();
                broadcast(ACTION_BROADCAST_CANCELLED, intent, null);
            } else if (error != null) {
                part.delete();
                broadcast(ACTION_BROADCAST_ERROR, intent, error);
            } else if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
                part.delete();
                broadcast(ACTION_BROADCAST_ERROR, intent, getString(R.string.download_failed, toPath));
            } else {
                broadcast(ACTION_BROADCAST_DOWNLOADED, intent, null);
            }
        } catch (IOException e) {
            part.delete();
            // An IOException raised after a cancel is still reported as CANCELLED.
            if (token.isCancelled()) {
                broadcast(ACTION_BROADCAST_CANCELLED, intent, null);
            } else {
                // When the exception has no message, its class name is shown instead.
                String detail = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                broadcast(ACTION_BROADCAST_ERROR, intent, getString(R.string.download_failed, detail));
            }
        } finally {
            // Cleared so a CANCEL arriving after this point goes into cancelledUris, not onto a
            // finished token.
            currentUri = null;
            cancelToken = null;
        }
    }

    /**
     * Writes the body of from into part. Returns the error message for a response that is not
     * a success or whose type is refused, else null (also when cancelled).
     */
    private String download(Intent intent, String from, File part, CancelToken token) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(from).openConnection();
        try {
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                conn.setRequestProperty("Accept", accept);
            }
            // 15 s to connect and 30 s per read; a timeout surfaces as an IOException and so as
            // ERROR.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            // Only 200 counts as success; any other final code, 206 included, returns an error
            // message.
            if (code != HttpURLConnection.HTTP_OK) {
                return getString(R.string.download_failed_http, code, from);
            }
            String type = conn.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && refused != null) {
                // Parameters are dropped and case folded: "Text/HTML; charset=utf-8" is compared
                // as "text/html", so refused entries must be lower case.
                String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (refused.contains(mime)) {
                    return getString(R.string.download_refused_type, mime, from);
                }
            }
            // getContentLength gives -1 when the length is unknown or too large for an int;
            // clamped to 0 for TOTAL_BYTES.
            long total = Math.max(conn.getContentLength(), 0);
            File dir = part.getParentFile();
            if (dir != null) {
                // The result is not checked; a missing directory surfaces when FileOutputStream
                // throws.
                dir.mkdirs();
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                // Starting one interval in the past makes the first chunk always broadcast,
                // whatever uptimeMillis reads.
                long lastProgress = -PROGRESS_INTERVAL_MS;
                int n;
                // The token is checked before each read, so a cancel takes effect after the chunk
                // in hand or once a blocked read returns or times out.
                while (!token.isCancelled() && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = SystemClock.uptimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        broadcastProgress(intent, bytes, total);
                    }
                }
                if (!token.isCancelled()) {
                    // A last PROGRESS with the full byte count, even when the final chunk fell
                    // inside the interval.
                    broadcastProgress(intent, bytes, total);
                }
            } finally {
                out.close();
                in.close();
            }
            return null;
        } finally {
            conn.disconnect();
        }
    }
}
