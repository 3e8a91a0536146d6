package com.mivorio.dev542811.app500881;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Podcast15331Test {
    private static final String P = "com.mivorio.dev542811.app500881.";
    private static final String FILE = "Podcast15331_playlist.json";
    private static final String EPISODE1 = "http://127.0.0.1:8089/files/audio/podcast15331/episode1.mp3";

    private Application app;
    /** The screens opened; stopped after the test, as their receivers outlive it otherwise. */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<Intent> seen = new ArrayList<>();
    private final BroadcastReceiver manager = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            seen.add(intent);
        }
    };
    private AudioService audio;
    private AudioCacheService cache;
    private Podcast15331_Episode episode;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Podcast15331_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Podcast15331_cache.dat", null);
        Host.install();
        cache = Host.bind(AudioCacheService.class, P + "AudioCache.action.START");
        audio = Host.bind(AudioService.class, P + "audio.action.START");
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "Podcast15331.PlaylistManager.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(manager, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(manager);
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        Host.reset();
    }

    /** Lets the app run, its services included, until done. */
    private void runUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Host.runStartedServices();
            Thread.sleep(5);
        }
    }

    private Callable<Boolean> seeing(final String broadcast) {
        return () -> {
            for (Intent intent : seen) {
                if ((P + "Podcast15331.PlaylistManager.broadcast." + broadcast).equals(intent.getAction())) {
                    return true;
                }
            }
            return false;
        };
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    private <T extends android.app.Activity> T screen(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** The section as the home screen opens it, once its playlist is listed. */
    private RecyclerView showList() throws Exception {
        Podcast15331 list = screen(Podcast15331.class, Home.sectionIntent("Podcast15331"));
        final RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
        runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        return rows;
    }

    /** Taps an episode of the list and opens the screen that the tap started, bound to the services. */
    private RecyclerView openEpisode(int index) throws Exception {
        RecyclerView rows = showList();
        rows.findViewHolderForAdapterPosition(index).itemView.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        episode = screen(Podcast15331_Episode.class, started);
        runUntil(() -> audio.getPlaylist() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return rows;
    }

    private String status() {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    private void play() throws Exception {
        episode.findViewById(R.id.play).performClick();
        runUntil(() -> audio.isPlaying());
    }

    //=============================== the list screen

    @Test
    public void listShowsTheSectionsEpisodes() throws Exception {
        RecyclerView rows = showList();
        assertTrue(texts(rows.findViewHolderForAdapterPosition(1).itemView).contains("Second episode"));
        // No saved playlist yet: it was expanded from the arrays and saved for the next start.
        runUntil(seeing("PLAYLIST_SAVED"));
        assertTrue(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void tapOpensTheEpisodeScreenOnThatEpisode() throws Exception {
        openEpisode(1);
        assertEquals("Second episode", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        assertEquals("2 of 2", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());
    }

    //=============================== the episode screen

    @Test
    public void playStreamsTheEpisode() throws Exception {
        openEpisode(0);
        play();
        assertEquals(EPISODE1, audio.getCurrentItem().uri);
        assertTrue(audio.isStreaming());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pausePausesTheEpisode() throws Exception {
        openEpisode(0);
        play();
        episode.findViewById(R.id.pause).performClick();
        runUntil(() -> audio.isPaused());
        assertEquals(app.getString(R.string.status_paused), status());
    }

    @Test
    public void stopStopsThePlaylist() throws Exception {
        openEpisode(0);
        play();
        shadowOf(episode).clickMenuItem(R.id.stop);
        runUntil(() -> audio.isStopped());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void rewindGoesBackToTheStart() throws Exception {
        openEpisode(0);
        play();
        audio.seekTo(20000);
        shadowOf(episode).clickMenuItem(R.id.rewind);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, audio.getCurrentPosition(), 1000);
        assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        openEpisode(0);
        play();
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, audio.getCurrentPosition(), 1000);
        assertEquals("0:30", ((TextView) episode.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void downloadCachesTheEpisode() throws Exception {
        openEpisode(0);
        shadowOf(episode).clickMenuItem(R.id.download);
        runUntil(() -> cache.isCached(EPISODE1));
        assertEquals(app.getString(R.string.status_downloaded), status());
    }

    @Test
    public void downloadAndPlayPlaysWhenTheDownloadEnds() throws Exception {
        openEpisode(0);
        runUntil(seeing("PLAYLIST_SAVED"));
        // The service has forgotten the playlist: the autoplay intent has it loaded from its file.
        audio.setPlaylist(null);
        episode.onContextItemSelected(new RoboMenuItem(11)); // "Download and play" in the context menu
        runUntil(() -> audio.isPlaying());
        assertTrue(cache.isCached(EPISODE1));
        assertTrue(audio.isPlayingFromCache());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        openEpisode(0);
        shadowOf(episode).clickMenuItem(R.id.download);
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        runUntil(() -> cache.getCacheItem(EPISODE1) == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(EPISODE1));
    }

    @Test
    public void deleteRemovesTheDownload() throws Exception {
        openEpisode(0);
        shadowOf(episode).clickMenuItem(R.id.download);
        runUntil(() -> cache.isCached(EPISODE1));
        shadowOf(episode).clickMenuItem(R.id.delete);
        runUntil(() -> !cache.isCached(EPISODE1));
        assertEquals(app.getString(R.string.status_deleted), status());
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheEpisode() throws Exception {
        openEpisode(0);
        shadowOf(episode).clickMenuItem(R.id.share);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(app.getString(R.string.listening_to, "First episode " + EPISODE1), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackShowsThePlayingEpisode() throws Exception {
        RecyclerView rows = openEpisode(0);
        play();
        // Back on the list, the second episode is opened while the first one plays.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        episode.onNewIntent(shadowOf(app).getNextStartedActivity());
        assertEquals("Second episode", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("First episode", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void preferencesOpensTheSettings() throws Exception {
        openEpisode(0);
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    //=============================== the playlist manager

    private void startManager(String action, String filename, long maxAge) {
        Intent intent = new Intent(P + "Podcast15331.PlaylistManager.action." + action, null, app, Podcast15331_PlaylistManager.class);
        intent.putExtra(Podcast15331_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Podcast15331_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        app.startService(intent);
    }

    private static Playlist.PlaylistBuilder builder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = "Podcast15331/test";
        return builder;
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        startManager("SAVE", FILE, 0L);
        runUntil(seeing("ERROR"));
        assertEquals("ERROR_SAVING", seen.get(0).getStringExtra(Podcast15331_PlaylistManager.EXTRA_STATUS));
        Podcast15331_PlaylistManager.setCurrentPlaylist(builder().addTracks(app, R.array.Podcast15331_track_files,
                R.array.Podcast15331_track_titles, R.array.Podcast15331_track_descriptions, R.array.Podcast15331_track_types).build());
        startManager("SAVE", FILE, 0L);
        runUntil(seeing("PLAYLIST_SAVED"));
        assertTrue(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void loadTellsFreshFromStaleAndMissingFiles() throws Exception {
        saveWritesTheCurrentPlaylist();
        Podcast15331_PlaylistManager.setCurrentPlaylist(null);
        seen.clear();
        startManager("LOAD", FILE, 86400000L);
        runUntil(seeing("PLAYLIST_LOADED"));
        assertEquals(EPISODE1, Podcast15331_PlaylistManager.getCurrentPlaylist().getItem(0).uri);
        Thread.sleep(2);
        startManager("LOAD", FILE, 1L);
        startManager("LOAD", "missing.json", 1L);
        runUntil(() -> seen.size() == 3);
        assertEquals("STALE", seen.get(1).getStringExtra(Podcast15331_PlaylistManager.EXTRA_STATUS));
        assertEquals("NOT_FOUND", seen.get(2).getStringExtra(Podcast15331_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void expandFillsTheSourcePlaylistFromTheArrays() throws Exception {
        Podcast15331_PlaylistManager.setCurrentPlaylist(builder().build());
        Intent intent = new Intent(Podcast15331_PlaylistManager.ACTION_EXPAND, null, app, Podcast15331_PlaylistManager.class);
        intent.putExtra(Podcast15331_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Podcast15331_track_files);
        intent.putExtra(Podcast15331_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Podcast15331_track_titles);
        intent.putExtra(Podcast15331_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast15331_track_descriptions);
        intent.putExtra(Podcast15331_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast15331_track_types);
        app.startService(intent);
        runUntil(seeing("PLAYLIST_EXPANDED"));
        Playlist expanded = Podcast15331_PlaylistManager.getCurrentPlaylist();
        assertEquals("Podcast15331/test", expanded.id);
        assertEquals(EPISODE1, expanded.getItem(0).uri);
        assertEquals(PlaylistStatus.EXPANDED, Podcast15331_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelCancelsTheQueuedWork() throws Exception {
        startManager("CANCEL", null, 0L);
        startManager("LOAD", FILE, 0L);
        runUntil(seeing("ERROR"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Podcast15331_PlaylistManager.readStatus(app));
    }
}
