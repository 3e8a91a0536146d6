/*
 * Exercises the Podcast15331 section through Host: its list screen as home opens it, the episode
 * screen a row tap starts, and the playlist manager service. Each test starts with no current
 * playlist, cleared cache maps, and freshly bound cache and audio services. Every playlist-manager
 * broadcast is recorded as an "ACTION STATUS" string. Helpers open screens, tap rows and then wait
 * with Host.runUntil for the state a step should reach. tearDown ends the screens and services
 * held in Host's static state, so the next test begins with none.
 */
package com.mivorio.dev542811.app500881;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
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
    /**
     * Package prefix of the cache and audio services' action strings.
     */
    private static final String P = "com.mivorio.dev542811.app500881.";
    /**
     * Saved playlist file in the app's files directory; its existence shows a save happened.
     */
    private static final String FILE = "Podcast15331_playlist.json";
    /**
     * Track URIs as the playlist lists them; the cache and audio services report their state per
     * URI.
     */
    private static final String EPISODE1 = "http://127.0.0.1:8089/files/audio/podcast15331/episode1.mp3";
    private static final String EPISODE2 = "http://127.0.0.1:8089/files/audio/podcast15331/episode2.mp3";

    private Application app;
    /** The playlist manager's broadcasts, as a screen gets them. */
    private final List<String> seen = new ArrayList<>();
    private AudioService audio;
    private AudioCacheService cache;
    private Podcast15331_Episode episode;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        Host.install();
        // The current playlist is static, so it is cleared, and each test's section starts without
        // one.
        Podcast15331_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Podcast15331_cache.dat", null);
        // Bound before any screen opens, so the screens' bindService calls receive these
        // instances' binders.
        cache = Host.bind(AudioCacheService.class, P + "AudioCache.action.START");
        audio = Host.bind(AudioService.class, P + "audio.action.START");
        IntentFilter filter = new IntentFilter();
        // One action per broadcast the manager sends, each built as its prefix, then broadcast.,
        // then the name.
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(Podcast15331_PlaylistManager.getActionPrefix() + "broadcast." + action);
        }
        // An intent matches a filter only if every category it carries is listed, so broadcasts
        // carrying DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Keeps the action's last segment and the status extra. For example, a
                // broadcast.PLAYLIST_NOT_LOADED action with NOT_FOUND becomes "PLAYLIST_NOT_LOADED
                // NOT_FOUND", and a missing extra shows as null.
                seen.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(Podcast15331_PlaylistManager.EXTRA_STATUS));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Without this, screens and services held in Host's static state would carry into the next
        // test.
        Host.reset();
    }

    private Callable<Boolean> seeing(String broadcast) {
        // Matches against the joined text of the list, so "ERROR ERROR_SAVING" matches an entry
        // with that action and status.
        return () -> seen.toString().contains(broadcast);
    }

    /** The section as the home screen opens it, once its playlist is listed. */
    private RecyclerView showList() throws Exception {
        Podcast15331 list = Host.open(Podcast15331.class, Home.sectionIntent("Podcast15331"));
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
        // Waiting for an adapter waits until the list has something to show.
        Host.runUntil(() -> rows.getAdapter() != null);
        // measure(0, 0) passes unspecified specs. The fixed 480x800 layout after it creates
        // holders for the visible rows that the tests tap.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        return rows;
    }

    /** Taps an episode of the list and opens the screen that the tap started. */
    private RecyclerView openEpisode(int index) throws Exception {
        RecyclerView rows = showList();
        // The row's click starts the episode screen. Its intent is taken off the application's
        // queue and opened as the system would open it.
        rows.findViewHolderForAdapterPosition(index).itemView.performClick();
        episode = Host.open(Podcast15331_Episode.class, shadowOf(app).getNextStartedActivity());
        // Playback steps need the audio service to hold a playlist, so the helper waits until it
        // has one.
        Host.runUntil(() -> audio.getPlaylist() != null);
        return rows;
    }

    private String text(int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    private void play() throws Exception {
        episode.findViewById(R.id.play).performClick();
        // Returns only once the service reports playing, so later steps act on a started track.
        Host.runUntil(() -> audio.isPlaying());
    }

    private void download(String uri) throws Exception {
        shadowOf(episode).clickMenuItem(R.id.download);
        Host.runUntil(() -> cache.isCached(uri));
    }

    //=============================== the list screen

    @Test
    public void listShowsTheSectionsEpisodes() throws Exception {
        RecyclerView rows = showList();
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Second episode", ((TextView) rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.title_text)).getText().toString());
        // No saved playlist yet: it was expanded from the arrays and saved for the next start.
        Host.runUntil(seeing("PLAYLIST_SAVED"));
        // The order is exact: the missing file gives PLAYLIST_NOT_LOADED with NOT_FOUND, then the
        // expansion, then the save, the last two without a status.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", seen.toString());
        assertTrue(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void tapOpensTheEpisodeScreenOnThatEpisode() throws Exception {
        openEpisode(1);
        assertEquals("Second episode", text(R.id.title_text));
        assertEquals("2 of 2", text(R.id.track_text));
    }

    @Test
    public void theEpisodeScreenShowsTheArtist() throws Exception {
        RecyclerView rows = showList();
        ((AudioItem) ((EpisodeListAdapter) rows.getAdapter()).getItem(0)).artist = "The host";
        // The artist exists only on the edited item, so seeing it on the episode screen shows the
        // tap passed that item on.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        episode = Host.open(Podcast15331_Episode.class, shadowOf(app).getNextStartedActivity());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.artist_text).getVisibility());
        assertEquals("The host", text(R.id.artist_text));
    }

    @Test
    public void anEpisodeScreenLeftBeforeTheServicesAnswerUnbindsFromThem() throws Exception {
        // TRACK_INDEX 0 opens the first episode. The screen is ended before either service
        // connection answers.
        Host.assertStoppedEarlyUnbind(new Intent(app, Podcast15331_Episode.class).putExtra("TRACK_INDEX", 0));
    }

    //=============================== the episode screen

    @Test
    public void playStreamsTheEpisode() throws Exception {
        openEpisode(0);
        play();
        // Nothing was downloaded, so the track plays from its URI as a stream.
        assertEquals(EPISODE1, audio.getCurrentItem().uri);
        assertTrue(audio.isStreaming());
        // The visible pause button shows the screen followed the service's state.
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pausePausesTheEpisode() throws Exception {
        openEpisode(0);
        play();
        episode.findViewById(R.id.pause).performClick();
        Host.runUntil(() -> audio.isPaused());
        assertEquals(app.getString(R.string.status_paused), text(R.id.status_text));
    }

    @Test
    public void stopStopsThePlaylist() throws Exception {
        openEpisode(0);
        play();
        shadowOf(episode).clickMenuItem(R.id.stop);
        Host.runUntil(() -> audio.isStopped());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void rewindGoesBackToTheStart() throws Exception {
        openEpisode(0);
        play();
        // 20000 ms lies inside the 60000 ms that Host.install gives every track. The 1000 ms
        // tolerance covers playback moving on between calls.
        audio.seekTo(20000);
        shadowOf(episode).clickMenuItem(R.id.rewind);
        assertEquals(0, audio.getCurrentPosition(), 1000);
        assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        openEpisode(0);
        play();
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // fromUser true makes the change count as a drag. 30000 ms is shown as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        // Idling runs the seek and the time label update posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, audio.getCurrentPosition(), 1000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void downloadCachesTheEpisode() throws Exception {
        openEpisode(0);
        download(EPISODE1);
        assertEquals(app.getString(R.string.status_downloaded), text(R.id.status_text));
    }

    @Test
    public void downloadAndPlayPlaysWhenTheDownloadEnds() throws Exception {
        openEpisode(0);
        // Waiting for the save makes sure the playlist file exists before the service's playlist
        // is dropped.
        Host.runUntil(seeing("PLAYLIST_SAVED"));
        // The service has forgotten the playlist: the autoplay intent has it loaded from its file.
        audio.setPlaylist(null);
        episode.onContextItemSelected(new RoboMenuItem(11)); // "Download and play" in the context menu
        Host.runUntil(() -> audio.isPlaying());
        // Playing from the cache shows that the download finished before playback began.
        assertTrue(audio.isPlayingFromCache());
        assertEquals(EPISODE1, audio.getCurrentItem().uri);
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        openEpisode(0);
        // With the worker held, both the download request and the cancel queue behind it.
        Looper downloader = Host.holdDownloader();
        shadowOf(episode).clickMenuItem(R.id.download);
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        // Delivering the cancel before unpausing lets it reach the worker ahead of the download it
        // aims at.
        Host.runStartedServices();
        ShadowLooper.unPauseLooper(downloader);
        Host.runUntil(() -> cache.getState(EPISODE1) == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(EPISODE1));
    }

    @Test
    public void deleteRemovesTheDownload() throws Exception {
        openEpisode(1);
        download(EPISODE2);
        // After the download, the options menu must offer delete.
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
        shadowOf(episode).clickMenuItem(R.id.delete);
        Host.runUntil(() -> !cache.isCached(EPISODE2));
        assertEquals(app.getString(R.string.status_deleted), text(R.id.status_text));
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheEpisode() throws Exception {
        openEpisode(0);
        shadowOf(episode).clickMenuItem(R.id.share);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is the title, a space and the track URI, formatted into listening_to.
        assertEquals(app.getString(R.string.listening_to, "First episode " + EPISODE1), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackShowsThePlayingEpisode() throws Exception {
        RecyclerView rows = openEpisode(0);
        play();
        // Back on the list, the second episode is opened while the first one plays.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Delivered through onNewIntent, the started intent switches the already open screen
        // rather than opening another.
        episode.onNewIntent(shadowOf(app).getNextStartedActivity());
        assertEquals("Second episode", text(R.id.title_text));
        // Going to the current track must show the playing first episode again.
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("First episode", text(R.id.title_text));
    }

    @Test
    public void theEpisodeScreenStaysOnItsEpisodeWhileAnotherPlaylistPlays() throws Exception {
        openEpisode(0);
        // Another section's second track, titled Second show, now plays, while the open screen
        // keeps its own first episode.
        Host.playSecondTrackOf(audio, "Podcast15338");
        assertEquals("Second show", audio.getCurrentItem().title);
        assertEquals("First episode", text(R.id.title_text));
    }

    @Test
    public void preferencesOpensTheSettings() throws Exception {
        openEpisode(0);
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    //=============================== the playlist manager (EXPAND and SAVE: listShowsTheSectionsEpisodes)

    private void startManager(String action, long maxAge) {
        // The action is the manager's prefix, then action., then the name. The file name and
        // maximum age travel as extras.
        app.startService(new Intent(Podcast15331_PlaylistManager.getActionPrefix() + "action." + action, null, app, Podcast15331_PlaylistManager.class)
                .putExtra(Podcast15331_PlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(Podcast15331_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge));
    }

    @Test
    public void loadReadsAFreshSavedPlaylistOnly() throws Exception {
        // The first start finds no file, so it expands the playlist and saves it.
        showList();
        Host.runUntil(seeing("PLAYLIST_SAVED"));
        // Clearing the in-memory playlist makes the next start read the saved file.
        Podcast15331_PlaylistManager.setCurrentPlaylist(null);
        seen.clear();
        // The next start of the section loads the saved copy.
        showList();
        assertEquals("[PLAYLIST_LOADED null]", seen.toString());
        assertEquals(EPISODE1, Podcast15331_PlaylistManager.getCurrentPlaylist().getItem(0).uri);
        // Sleeping 2 ms makes the saved file older than the 1 ms maximum age given next, so LOAD
        // must report STALE.
        Thread.sleep(2);
        startManager("LOAD", 1L);
        // seen already holds PLAYLIST_LOADED from the second start, so LOAD's answer is entry 1.
        Host.runUntil(() -> seen.size() == 2);
        assertEquals("PLAYLIST_NOT_LOADED STALE", seen.get(1));
    }

    @Test
    public void saveWithoutAPlaylistFails() throws Exception {
        // setUp cleared the current playlist, so SAVE has nothing to write and must leave no file.
        startManager("SAVE", 0L);
        Host.runUntil(seeing("ERROR ERROR_SAVING"));
        assertFalse(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void cancelCancelsTheQueuedWork() throws Exception {
        // CANCEL is queued before LOAD, and runStartedServices delivers them in that order. The
        // LOAD is then reported as cancelled, and readStatus returns that same status.
        startManager("CANCEL", 0L);
        startManager("LOAD", 0L);
        Host.runUntil(seeing("ERROR CANCELLED_LOADING"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Podcast15331_PlaylistManager.readStatus(app));
    }
}
