/*
 * Tests AudioCacheService end to end under Robolectric: StubServer serves the files, the service
 * is bound through Host, and a LocalBroadcastManager receiver collects every cache broadcast in
 * seen. Each test drives the service through its public calls and then polls with runUntil, which
 * keeps calling Host.runStartedServices until the expected broadcast appears. Between tests,
 * Host.reset and putCacheMap with null make the next test read its cache from the file on disk
 * rather than from memory.
 */
package com.mivorio.dev542811.app500881;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The prefix of every action and extra name the app uses.
     */
    private static final String P = "com.mivorio.dev542811.app500881.";
    /**
     * Served by StubServer, and its downloaded size is checked against the copy under
     * StubServer.DATA.
     */
    private static final String EPISODE = "http://127.0.0.1:8089/files/audio/episode1.mp3";

    private Application app;
    private AudioCacheService cache;
    /** The app's broadcasts seen so far, as a screen's receiver gets them. */
    private final List<Intent> seen = new ArrayList<>();
    private final BroadcastReceiver screen = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            seen.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        Host.install();
        // Drops any in-memory map for this file, so the service reads the map from disk.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.CANCELLED", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "FileDownloader.broadcast.PROGRESS"}) {
            filter.addAction(P + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(screen, filter);
        startCache();
        // On the first run there is no cache file yet: the load ends in an ERROR broadcast.
        runUntil(seeing("AudioCache.broadcast.ERROR"));
        // Cleared so that later waits cannot be satisfied by the broadcasts from setUp.
        seen.clear();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(screen);
        Host.reset();
    }

    /** Starts the cache service as the screens do: bound, with the global cache file selected. */
    private void startCache() {
        cache = Host.bind(AudioCacheService.class, AudioCacheService.ACTION_START);
        // Selecting the file starts the load, whose result arrives as LOADED, or as ERROR when
        // there is no file.
        cache.selectFile("audio_cache.dat");
    }

    /** Lets the app run until done. */
    private void runUntil(Callable<Boolean> done) throws Exception {
        // Polls every 5 ms for at most 10 seconds, calling Host.runStartedServices on each pass;
        // once the deadline passes, the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Host.runStartedServices();
            Thread.sleep(5);
        }
    }

    private Intent seen(final String action) {
        // Returns the earliest matching broadcast, so a caller must clear seen before waiting for
        // a second broadcast of the same action.
        for (Intent intent : seen) {
            if ((P + action).equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private Callable<Boolean> seeing(final String action) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return seen(action) != null;
            }
        };
    }

    private void download(String uri) throws Exception {
        // The request is only queued at this point, so the state reads QUEUED before anything
        // runs.
        assertTrue(cache.downloadFile(uri, false));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getState(uri));
        runUntil(seeing("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void downloadsAnEpisodeWithProgress() throws Exception {
        download(EPISODE);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getState(EPISODE));
        assertTrue(cache.isCached(EPISODE));
        File file = new File(cache.getFilePath(EPISODE));
        // Equal lengths show that the whole body was written to the file.
        assertEquals(new File(StubServer.DATA, "audio/episode1.mp3").length(), file.length());
        assertEquals(file.getPath(), seen("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        Intent progress = seen("FileDownloader.broadcast.PROGRESS");
        // The first progress broadcast already carries the full total and a count above zero.
        assertEquals(file.length(), progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertTrue(progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0) > 0);
        // Once the download is done, the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        // A slow host: 100 bytes of a long file every 20 ms, until the client goes.
        final ServerSocket host = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = host.accept()) {
                    // Reads the request once, up to 4096 bytes, without parsing it.
                    socket.getInputStream().read(new byte[4096]);
                    OutputStream out = socket.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 100000\r\n\r\n".getBytes("US-ASCII"));
                    // 1000 writes of 100 bytes with 20 ms pauses take at least 20 s, twice the 10
                    // s limit of runUntil, so the download is still running when it is cancelled.
                    for (int i = 0; i < 1000; i++) {
                        out.write(new byte[100]);
                        out.flush();
                        Thread.sleep(20);
                    }
                } catch (Exception e) {
                    // The client went.
                }
            }
        }).start();
        final String uri = "http://127.0.0.1:" + host.getLocalPort() + "/long.mp3";
        assertTrue(cache.downloadFile(uri, false));
        // The first progress broadcast shows that bytes are flowing before the cancel.
        runUntil(seeing("FileDownloader.broadcast.PROGRESS"));
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getState(uri));

        cache.cancelDownload(uri);
        runUntil(seeing("AudioCache.broadcast.CANCELLED"));
        host.close();
        assertEquals(uri, seen("AudioCache.broadcast.CANCELLED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getState(uri));
        String path = cache.getFilePath(uri);
        // A cancel leaves behind neither the final file nor its .part file.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }

    @Test
    public void savesAndLoadsTheCacheBack() throws Exception {
        download(EPISODE);
        // The end of the download saves the cache; the changes below come after that save.
        runUntil(seeing("AudioCache.broadcast.SAVED"));
        cache.setPosition(EPISODE, 42000);
        // An entry can hold a position and a state without any download behind it.
        cache.setPositionAndState("http://127.0.0.1:8089/files/audio/other.mp3", 7000, CacheItem.CacheState.PAUSED);
        // Cleared so that the next wait needs a SAVED sent after requestSaveCache.
        seen.clear();
        AudioCacheService.requestSaveCache(app, cache);
        runUntil(seeing("AudioCache.broadcast.SAVED"));

        // A new process: nothing in memory, the cache comes from its file.
        Host.reset();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        startCache();
        runUntil(seeing("AudioCache.broadcast.LOADED"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getState(EPISODE));
        assertTrue(new File(cache.getFilePath(EPISODE)).exists());
        assertEquals(42000, cache.getPosition(EPISODE));
        assertEquals(CacheItem.CacheState.PAUSED, cache.getState("http://127.0.0.1:8089/files/audio/other.mp3"));
        assertEquals(7000, cache.getPosition("http://127.0.0.1:8089/files/audio/other.mp3"));
        // A URI that was never entered reports -1.
        assertEquals(-1, cache.getPosition("http://127.0.0.1:8089/files/audio/never.mp3"));
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavingIsSavedNextTime() throws Exception {
        cache.setPosition(EPISODE, 1000);
        AudioCacheService.requestSaveCache(app, cache);
        // The saver writes the file on its thread; the item changes before its SAVED reaches the service.
        ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class).create();
        saver.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Waits until the saver's thread has posted work to the main looper, which means the write
        // is done but its result has not been handled yet.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(5);
        }
        // This change lands between the write and the service's handling of that write's result.
        cache.setPosition(EPISODE, 2000);
        runUntil(seeing("AudioCache.broadcast.SAVED"));
        saver.destroy();
        seen.clear();
        AudioCacheService.requestSaveCache(app, cache);
        runUntil(seeing("AudioCache.broadcast.SAVED"));
        AudioCacheMap saved = new AudioCacheMap();
        // A fresh map read straight from the file shows what was written, without going through
        // the service.
        saved.load(app, "audio_cache.dat", new CancelFlag());
        // 2000 shows that the second save wrote the change made during the first save, instead of
        // treating it as already saved.
        assertEquals(2000, saved.getPosition(EPISODE));
    }

    @Test
    public void aCancelSentToTheSaverIsNoSaveRequest() throws Exception {
        cache.setPosition(EPISODE, 1000);
        AudioCacheService.requestSaveCache(app, cache);
        app.startService(new Intent(P + "AudioCacheSaver.action.CANCEL", null, app, AudioCacheSaver.class));
        // Either outcome is accepted, because the cancel may arrive before or after the write.
        runUntil(() -> seen("AudioCache.broadcast.SAVED") != null || seen("AudioCache.broadcast.CANCELLED") != null);
        // The saver is still there for the next save.
        seen.clear();
        cache.setPosition(EPISODE, 2000);
        AudioCacheService.requestSaveCache(app, cache);
        runUntil(seeing("AudioCache.broadcast.SAVED"));
    }

    @Test
    public void recordsADownloadOfAnotherCacheFileInThatFile() throws Exception {
        assertTrue(cache.downloadFile(EPISODE, false));
        // The FileDownloader start is taken off the queue and held, so the download runs only
        // after the cache is switched.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        // The user moves to another cache before the download runs; the first cache is saved.
        cache.selectFile("Podcast15338_cache.dat");
        runUntil(seeing("AudioCache.broadcast.SAVED"));
        // The held request starts only now, while the other cache is selected.
        app.startService(request);
        runUntil(seeing("AudioCache.broadcast.DOWNLOADED"));
        assertFalse(cache.isInCache(EPISODE));

        // The first cache file, read from disk, holds the finished download, which shows the
        // result went to the cache that asked for it.
        AudioCacheMap first = new AudioCacheMap();
        first.load(app, "audio_cache.dat", new CancelFlag());
        assertTrue(first.isCached(EPISODE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getState(EPISODE));
        assertTrue(new File(first.getFilePath(EPISODE)).exists());
    }

    @Test
    public void mergesASectionsOldCacheAndDeletesItsFile() throws Exception {
        AudioCacheMap old = new AudioCacheMap();
        // The old file holds a paused entry at 5000 ms for the same episode.
        old.setPositionAndState(EPISODE, 5000, CacheItem.CacheState.PAUSED);
        old.save(app, "Podcast15338_cache.dat", new CancelFlag());
        cache.setPosition(EPISODE, 9000);
        // Merging ends with LOADED and with the old file deleted, and the wait needs both.
        cache.preloadFile("Podcast15338_cache.dat");
        final File oldFile = app.getFileStreamPath("Podcast15338_cache.dat");
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return seen("AudioCache.broadcast.LOADED") != null && !oldFile.exists();
            }
        });
        // The live position wins; the old state stays where the live entry has none.
        assertEquals(9000, cache.getPosition(EPISODE));
        assertEquals(CacheItem.CacheState.PAUSED, cache.getState(EPISODE));
    }

    @Test
    public void failedDownloadReachesTheScreenWithItsMessage() throws Exception {
        String missing = "http://127.0.0.1:8089/files/audio/missing.mp3";
        assertTrue(cache.downloadFile(missing, false));
        runUntil(seeing("AudioCache.broadcast.ERROR"));
        Intent error = seen("AudioCache.broadcast.ERROR");
        assertEquals(missing, error.getStringExtra(P + "extra.FROM_URI"));
        // The server answers 404 for the missing file, and that status text reaches the screen.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getState(missing));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void refusesAnHtmlPageAndKeepsNoFile() throws Exception {
        String page = "http://127.0.0.1:8089/files/audio/episode-page.html";
        assertTrue(cache.downloadFile(page, false));
        // The path is read right after the request is queued, so the test can check afterwards
        // that no file or .part was left there.
        String path = cache.getFilePath(page);
        runUntil(seeing("AudioCache.broadcast.ERROR"));
        // The page is refused for its content type, and the message names text/html.
        assertTrue(seen("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
        assertFalse(cache.isCached(page));
    }

    @Test
    public void anEpisodeOnDiskIsNotDownloadedAgain() throws Exception {
        download(EPISODE);
        assertTrue(cache.downloadFile(EPISODE, false));
        // Idling the main looper is enough to deliver ALREADY_IN_CACHE.
        shadowOf(Looper.getMainLooper()).idle();
        Intent already = seen("AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(cache.getFilePath(EPISODE), already.getStringExtra(P + "extra.TO_PATH"));
        // Drains every service start still queued and checks that none of them is a
        // FileDownloader.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals(FileDownloader.class.getName(), next.getComponent().getClassName());
        }
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void noDownloadWithoutStorage() throws Exception {
        // From here on, Environment.getExternalStorageState reports unmounted storage under
        // Robolectric.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(cache.downloadFile(EPISODE, false));
        assertFalse(cache.isInCache(EPISODE));
        // No foreground notification was ever posted for the refused request.
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }
}
