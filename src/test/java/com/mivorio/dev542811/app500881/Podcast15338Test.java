/*
 * Drives the Podcast15338 list and episode screens under Robolectric against a local stub server.
 * It checks the episode rows, playback through AudioService, downloads and deletes through
 * AudioCacheService, sharing, the options menu, and the playlist manager service that expands,
 * saves and loads the playlist. setUp runs before every test: it starts the stub server, installs
 * Host, clears both cache maps and the manager's current playlist, binds the two services and
 * registers a receiver that appends each watched broadcast to seen. The helpers open screens, tap
 * rows or pick context entries and then run the started services, so each assertion sees how the
 * services reacted. runUntilSeen advances Host time until a given broadcast has arrived.
 */
package com.mivorio.dev542811.app500881;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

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
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Podcast15338Test {
    /**
     * Action and extra names are built by joining strings, so M + "broadcast." + name must match
     * the manager's action exactly, or the receiver never gets that broadcast.
     */
    private static final String P = "com.mivorio.dev542811.app500881.";
    private static final String M = P + "Podcast15338.PlaylistManager.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * The URIs the tests expect both services to use as the key of each episode; they are served
     * by the stub server started in setUp.
     */
    private static final String EPISODE1 = "http://127.0.0.1:8089/files/audio/podcast15338/episode1.mp3";
    private static final String EPISODE2 = "http://127.0.0.1:8089/files/audio/podcast15338/episode2.mp3";

    private Application app;
    /**
     * Both services are bound again in every setUp, and tests query these objects directly instead
     * of going through a screen.
     */
    private AudioService audio;
    private AudioCacheService cache;
    /** The broadcasts a screen would get. */
    private final List<Intent> seen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The stub server is started before any service is bound, because the streams and
        // downloads in these tests fetch the episode URIs.
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        Host.install();
        // These are static calls, so they reset state that an earlier test could otherwise leave
        // behind: both cache maps and the manager's current playlist start out empty.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Podcast15338_cache.dat", null);
        Podcast15338_PlaylistManager.setCurrentPlaylist(null);
        // Host.bind returns the service object itself, which lets assertions read isPlaying,
        // getState and similar values straight from it.
        cache = Host.bind(AudioCacheService.class, P + "AudioCache.action.START");
        audio = Host.bind(AudioService.class, P + "audio.action.START");
        IntentFilter filter = new IntentFilter();
        // Lists the five manager broadcasts; the three cache broadcasts are added below.
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(M + "broadcast." + action);
        }
        filter.addAction(P + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(P + "AudioCache.broadcast.DELETED");
        filter.addAction(P + "AudioCache.broadcast.CANCELLED");
        // An intent matches only if the filter holds every one of its categories, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts are kept in arrival order, so seen(action) returns the first one of
                // that action that arrived.
                seen.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Runs after every test, including one that failed, so the Host state that setUp built is
        // reset each time.
        Host.reset();
    }

    private Podcast15338 openList() {
        // Opens the list with the intent the home section builds, then runs the services it
        // started, so the adapter is filled before this returns.
        Podcast15338 list = Host.open(Podcast15338.class, Home.sectionIntent("Podcast15338"));
        Host.runStartedServices();
        return list;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the row, as the list does, and opens the episode screen it asked for. */
    private Podcast15338_Episode openEpisode(Podcast15338 list, int position) {
        // The click makes the list start an activity; getNextStartedActivity takes that intent,
        // and Host.open builds the episode screen from it.
        Host.row(list, position).performClick();
        Podcast15338_Episode episode = Host.open(Podcast15338_Episode.class, shadowOf(list).getNextStartedActivity());
        Host.runStartedServices();
        return episode;
    }

    /** Builds the row's context menu, as a long press does, and picks the entry of that group; fails if none. */
    private static void pick(Podcast15338 list, int position, int group) {
        // createContextMenu fills the menu through the row's own context menu code, as a long
        // press would, and the first item whose group matches is handed to the list.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        Host.row(list, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                list.onContextItemSelected(menu.getItem(i));
                // The selected entry sends commands to the services, and running them here makes
                // their results visible as soon as pick returns.
                Host.runStartedServices();
                return;
            }
        }
        throw new AssertionError("no context entry " + group);
    }

    private Intent seen(String action) {
        // A linear scan of the broadcasts seen so far; it returns null when no broadcast of that
        // action has arrived yet.
        for (Intent intent : seen) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private Intent runUntilSeen(String action) throws InterruptedException {
        // Allows up to 1500 rounds of Host.run(20), 30000 units in total. If the action still has
        // not arrived, assertNotNull fails with the action name as its message.
        for (int i = 0; i < 1500 && seen(action) == null; i++) {
            Host.run(20);
        }
        assertNotNull(action, seen(action));
        return seen(action);
    }

    @Test
    public void listsTheEpisodes() {
        Podcast15338 list = openList();
        // The two rows come from the section's track arrays; the title is read from row 0 and the
        // description from row 1.
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Opening show", text(Host.row(list, 0), R.id.title_text));
        assertEquals("The second show of the podcast.", text(Host.row(list, 1), R.id.description_text));
    }

    @Test
    public void aTapOpensTheEpisodeScreen() {
        View episode = openEpisode(openList(), 1).getWindow().getDecorView();
        assertEquals("Second show", text(episode, R.id.title_text));
        // Tapping row index 1 gives x_of_y with 2 and 2, so the screen counts tracks from one.
        assertEquals(app.getString(R.string.x_of_y, 2, 2), text(episode, R.id.track_text));
    }

    @Test
    public void theEpisodeScreenShowsTheArtist() {
        Podcast15338 list = openList();
        ((AudioItem) ((EpisodeListAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter()).getItem(0)).artist = "The host";
        View episode = openEpisode(list, 0).getWindow().getDecorView();
        assertEquals(View.VISIBLE, episode.findViewById(R.id.artist_text).getVisibility());
        assertEquals("The host", text(episode, R.id.artist_text));
    }

    @Test
    public void screensLeftBeforeTheServicesAnswerUnbindFromThem() throws Exception {
        // Passes both screens: the list with its section intent, and the episode screen with
        // TRACK_INDEX 0, the extra that chooses its track.
        Host.assertStoppedEarlyUnbind(Home.sectionIntent("Podcast15338"), new Intent(app, Podcast15338_Episode.class).putExtra("TRACK_INDEX", 0));
    }

    @Test
    public void theListStreamsPausesRewindsAndStops() {
        Podcast15338 list = openList();
        // Each group id picked in this test is followed by the audio state the test expects from
        // that entry.
        pick(list, 0, 14);
        assertTrue(audio.isPlaying());
        assertEquals(EPISODE1, audio.getCurrentItem().uri);
        // Idling the main looper for 1000 ms lets the list's timed updates run. time_current then
        // reads 0:01, and the seek bar, whose max is 60000, sits at 1000 within 100.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", ((TextView) list.findViewById(R.id.time_current)).getText().toString());
        SeekBar bar = (SeekBar) list.findViewById(R.id.seekbar);
        assertEquals(60000, bar.getMax());
        assertEquals(1000, bar.getProgress(), 100);
        pick(list, 0, 16);
        assertTrue(audio.isPaused());
        // Seeking to 20000 first means the pick that follows must bring the position back, since
        // it then has to read 0.
        audio.seekTo(20000);
        pick(list, 0, 18);
        assertEquals(0, audio.getCurrentPosition());
        pick(list, 0, 17);
        assertTrue(audio.isStopped());
    }

    @Test
    public void tappingTheNotificationOpensTheListAndPlaybackGoesOn() {
        pick(openList(), 1, 14);
        // The content intent of the last foreground notification must open the list with
        // fromNotification set. Reopening from it must leave the second episode playing.
        Intent open = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Podcast15338.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        Host.open(Podcast15338.class, open);
        Host.runStartedServices();
        assertTrue(audio.isPlaying());
        assertEquals(EPISODE2, audio.getCurrentItem().uri);
    }

    @Test
    public void theEpisodeScreenPlaysPausesAndSeeks() {
        Podcast15338_Episode episode = openEpisode(openList(), 0);
        // Each click is followed by runStartedServices so the command reaches AudioService before
        // the assertion.
        episode.findViewById(R.id.play).performClick();
        Host.runStartedServices();
        assertTrue(audio.isPlaying());
        episode.findViewById(R.id.pause).performClick();
        Host.runStartedServices();
        assertTrue(audio.isPaused());
        // Pausing is also recorded in the cache service for that URI, as the state PAUSED.
        assertEquals(CacheItem.CacheState.PAUSED, cache.getState(EPISODE1));
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Calls the listener with fromUser true, as a drag would. After idle runs the posted work,
        // both the player and the cache report 30000.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, audio.getCurrentPosition());
        assertEquals(30000, cache.getPosition(EPISODE1));
    }

    @Test
    public void theEpisodeScreenStaysOnItsEpisodeWhileAnotherPlaylistPlays() {
        Podcast15338_Episode episode = openEpisode(openList(), 0);
        // Another section's playlist takes the player, yet the episode screen keeps the title of
        // its own episode.
        Host.playSecondTrackOf(audio, "Podcast15331");
        assertEquals("Second episode", audio.getCurrentItem().title);
        assertEquals("Opening show", text(episode.getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void theAutoPlayTrackPlaysOnceAndNotAgainWhenTheScreenIsRecreated() throws Exception {
        // AutoPlayTrack 1 makes the list start its second episode once the services answer, and
        // runUntil waits for that playback.
        Podcast15338 list = Host.open(Podcast15338.class, Home.sectionIntent("Podcast15338").putExtra("AutoPlayTrack", 1));
        Host.runStartedServices();
        Host.runUntil(() -> audio.isPlaying());
        assertEquals("Second show", audio.getCurrentItem().title);
        assertTrue(list.onOptionsItemSelected(new RoboMenuItem(R.id.stop)));
        Host.runStartedServices();
        // Turned, the screen is recreated with the same intent; playback stays stopped.
        list.recreate();
        Host.runStartedServices();
        // Host.run(1000) gives a second auto play time to happen after the recreate, and the
        // player must still be stopped.
        Host.run(1000);
        assertTrue(audio.isStopped());
    }

    @Test
    public void theEpisodeScreensTextsStandOutFromTheirPanels() {
        Podcast15338_Episode episode = openEpisode(openList(), 0);
        // Both panels are expected to have ColorDrawable backgrounds. 4.5:1 is the common minimum
        // contrast ratio for body text.
        int header = ((ColorDrawable) episode.findViewById(R.id.episode_header).getBackground()).getColor();
        int controls = ((ColorDrawable) episode.findViewById(R.id.music_controls).getBackground()).getColor();
        assertTrue(ColorUtils.calculateContrast(((TextView) episode.findViewById(R.id.track_text)).getCurrentTextColor(), header) >= 4.5);
        assertTrue(ColorUtils.calculateContrast(((TextView) episode.findViewById(R.id.status_text)).getCurrentTextColor(), controls) >= 4.5);
    }

    @Test
    public void downloadsAndDeletesWithTheStateShown() throws Exception {
        Podcast15338 list = openList();
        // The test waits for the DOWNLOADED broadcast, then expects the row to show the downloaded
        // status and the file at the cache path to exist.
        pick(list, 1, 12);
        runUntilSeen(P + "AudioCache.broadcast.DOWNLOADED");
        assertEquals(app.getString(R.string.status_downloaded), text(Host.row(list, 1), R.id.status_text));
        File file = new File(cache.getFilePath(EPISODE2));
        assertTrue(file.exists());
        // The episode screen's menu offers Delete for a downloaded track, and no Download.
        Podcast15338_Episode episode = openEpisode(list, 1);
        // The menu goes through both create and prepare, as the framework does, so item visibility
        // reflects the download state.
        Menu menu = new MenuBuilder(episode);
        episode.onCreateOptionsMenu(menu);
        episode.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertTrue(menu.findItem(R.id.delete).isVisible());
        episode.onOptionsItemSelected(menu.findItem(R.id.delete));
        // After DELETED arrives, both the file on disk and the cache entry must be gone.
        runUntilSeen(P + "AudioCache.broadcast.DELETED");
        assertFalse(file.exists());
        assertFalse(cache.isCached(EPISODE2));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackWhenTheDownloadEnds() throws Exception {
        pick(openList(), 1, 11);
        runUntilSeen(P + "AudioCache.broadcast.DOWNLOADED");
        // After DOWNLOADED, Host.run(50) gives the playback that follows the download time to
        // begin; that playback must come from the cache.
        Host.run(50);
        assertTrue(audio.isPlaying());
        assertEquals(EPISODE2, audio.getCurrentItem().uri);
        assertTrue(audio.isPlayingFromCache());
    }

    @Test
    public void theEpisodeScreenCancelsADownload() throws Exception {
        Podcast15338_Episode episode = openEpisode(openList(), 0);
        // Holding the downloader keeps the queued download from starting, so the cancel reaches it
        // while it is still QUEUED. Unpausing the returned looper then lets the cancel take effect
        // and CANCELLED be broadcast.
        Looper downloader = Host.holdDownloader();
        Menu menu = new MenuBuilder(episode);
        episode.onCreateOptionsMenu(menu);
        episode.onOptionsItemSelected(menu.findItem(R.id.download));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getState(EPISODE1));
        episode.onOptionsItemSelected(menu.findItem(R.id.cancel_download));
        Host.runStartedServices();
        ShadowLooper.unPauseLooper(downloader);
        runUntilSeen(P + "AudioCache.broadcast.CANCELLED");
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getState(EPISODE1));
        assertEquals(CacheItem.CacheState.CANCELLED.getLabel(episode), text(episode.getWindow().getDecorView(), R.id.status_text));
    }

    @Test
    public void sharesAnEpisodeWithItsDateOnce() {
        Podcast15338 list = openList();
        // Sharing from the list gives only the title and URI inside listening_to, because this
        // item has no artist or date.
        pick(list, 0, 4);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, "Opening show " + EPISODE1), share.getStringExtra(Intent.EXTRA_TEXT));

        AudioItem item = (AudioItem) ((EpisodeListAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        item.artist = "The host";
        // With an artist and a readable date, the episode screen's share text adds them in
        // parentheses after the title, the date written in a month-day-year form.
        item.pubDate = "2026-12-01";
        Podcast15338_Episode episode = openEpisode(list, 0);
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        String text = shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(app.getString(R.string.listening_to, "Opening show (The host, Dec 1, 2026) " + EPISODE1), text);
    }

    @Test
    public void sharesAnEpisodeWhoseDateCannotBeReadWithoutIt() {
        Podcast15338 list = openList();
        ((AudioItem) ((EpisodeListAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter()).getItem(0)).pubDate = "Early December";
        pick(list, 0, 4);
        String text = shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(app.getString(R.string.listening_to, "Opening show " + EPISODE1), text);
    }

    @Test
    public void theOptionsMenuSetsRepeatGoesToTheTrackAndStops() {
        Podcast15338 list = openList();
        pick(list, 1, 14);
        // Menu items are sent by id as RoboMenuItem, and each call must return true to show that
        // it was handled. Repeat mode lands on the playlist held by AudioService.
        assertTrue(list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all)));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        assertTrue(list.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track)));
        Intent shown = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast15338_Episode.class.getName(), shown.getComponent().getClassName());
        // goto_current_track opens the episode screen at index 1, the one being played.
        assertEquals(1, shown.getIntExtra("TRACK_INDEX", -1));
        assertTrue(list.onOptionsItemSelected(new RoboMenuItem(R.id.preferences)));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.onOptionsItemSelected(new RoboMenuItem(R.id.stop)));
        Host.runStartedServices();
        assertTrue(audio.isStopped());
    }

    @Test
    public void shuffleSetsTheOrderThatNextFollows() {
        Podcast15338 list = openList();
        pick(list, 1, 14);
        // Shuffled, Next goes on past the last episode; in order, Next reaches the last and stays there.
        list.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        list.findViewById(R.id.next).performClick();
        Host.runStartedServices();
        assertEquals(EPISODE1, audio.getCurrentItem().uri);
        assertTrue(list.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off)));
        // Starting from episode 1, the first Next reaches episode 2. The second finds nothing
        // further in order, so episode 2 remains.
        list.findViewById(R.id.next).performClick();
        list.findViewById(R.id.next).performClick();
        Host.runStartedServices();
        assertEquals(EPISODE2, audio.getCurrentItem().uri);
    }

    //=============================== the playlist manager, started as the screens start it

    private Intent managerIntent(String action) {
        // An explicit intent to the manager class. Every command names the same playlist file,
        // which is how LOAD finds what EXPAND saved.
        return new Intent(M + "action." + action, null, app, Podcast15338_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Podcast15338_playlist.json");
    }

    /** The empty playlist that the list screen publishes before an EXPAND. */
    private Intent expandIntent() {
        // The playlist is published as current before EXPAND and carries the section's id; the
        // loaded playlist is later expected to have that id.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Podcast15338/podcast_playlist_500881_542811_15338";
        Podcast15338_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four array resources supply the track data. SAVE_AFTER_EXPANDING makes
        // PLAYLIST_SAVED follow the expansion.
        return managerIntent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast15338_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast15338_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast15338_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast15338_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void theManagerExpandsSavesAndLoadsThePlaylist() throws Exception {
        app.startService(expandIntent());
        // Waiting for SAVED is enough: EXPANDED must already have been seen by then, and the
        // playlist holds two tracks.
        runUntilSeen(M + "broadcast.PLAYLIST_SAVED");
        assertNotNull(seen(M + "broadcast.PLAYLIST_EXPANDED"));
        assertEquals(2, Podcast15338_PlaylistManager.getCurrentPlaylist().size());

        // Clearing the current playlist leaves the saved file as the only source for LOAD. That
        // file was just written, so it is younger than the 60000 ms limit and its status is FRESH.
        Podcast15338_PlaylistManager.setCurrentPlaylist(null);
        app.startService(managerIntent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        runUntilSeen(M + "broadcast.PLAYLIST_LOADED");
        Playlist loaded = Podcast15338_PlaylistManager.getCurrentPlaylist();
        assertEquals("Podcast15338/podcast_playlist_500881_542811_15338", loaded.id);
        assertEquals(EPISODE2, loaded.getUri(1));
        assertEquals(PlaylistStatus.FRESH, Podcast15338_PlaylistManager.getStatus(app));
    }

    @Test
    public void theManagerReportsAMissingFile() throws Exception {
        app.startService(managerIntent("LOAD"));
        // No file has been saved in this test, so LOAD reports NOT_LOADED with NOT_FOUND in its
        // STATUS extra.
        assertEquals("NOT_FOUND", runUntilSeen(M + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsTheManagersExpansion() throws Exception {
        // A CANCEL sent before EXPAND makes that expansion end with ERROR and CANCELLED_EXPANDING,
        // and EXPANDED is never broadcast.
        app.startService(managerIntent("CANCEL"));
        app.startService(expandIntent());
        assertEquals("CANCELLED_EXPANDING", runUntilSeen(M + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(seen(M + "broadcast.PLAYLIST_EXPANDED"));
    }
}
