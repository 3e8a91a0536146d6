/*
 * Drives the podcast section through Robolectric from the outside. Each test opens the list screen
 * the way the home screen does and waits for the playlist manager's broadcast answer. It then acts
 * on rows, context menus, options menus and the episode screen, and checks the bound audio and
 * cache services directly. setUp starts the stub server, makes background tasks run inline, clears
 * the static cache maps and playlist, binds both services through Host, and records every
 * playlist-manager broadcast as a short string in answers. The helpers call
 * Host.runStartedServices after an action, so intents the screens send reach the services before
 * the assertions read them.
 */
package com.mivorio.dev542811.app500881;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Podcast34502Test {
    /**
     * Package prefix shared by the action, broadcast and extra names; the code joins it to
     * suffixes, e.g. P + "audio.action.START".
     */
    private static final String P = "com.mivorio.dev542811.app500881.";
    /**
     * The second row's episode, the one taken from the feed rather than from the section's arrays;
     * service and cache state are checked against this uri.
     */
    private static final String FEED_EPISODE = "http://127.0.0.1:8089/files/audio/podcast34502/feed-episode.mp3";

    private Application app;
    /**
     * The service instances bound in setUp, so tests read playback and cache state from the
     * services themselves instead of through the screens.
     */
    private AudioService audio;
    private AudioCacheService cache;
    /** The playlist manager's broadcasts, as the screens get them. */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Started first, because the list's first playlist load reads the feed from it during
        // openList.
        StubServer.start();
        // The screens' background tasks (cache sync, file deletion) run at once, in order.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Installed before the Host.bind calls that follow.
        Host.install();
        app = RuntimeEnvironment.getApplication();
        // The cache maps and the manager's playlist are static: each test starts without them.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Podcast34502_cache.dat", null);
        Podcast34502_PlaylistManager.setCurrentPlaylist(null);
        cache = Host.bind(AudioCacheService.class, P + "AudioCache.action.START");
        audio = Host.bind(AudioService.class, P + "audio.action.START");
        IntentFilter filter = new IntentFilter();
        // Each short name becomes the full action P + "Podcast34502.PlaylistManager.broadcast." +
        // name, so the receiver hears the loaded, not-loaded, expanded, saved and error answers.
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(P + "Podcast34502.PlaylistManager.broadcast." + b);
        // A filter rejects an intent that carries any category the filter lacks, so the default
        // category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(P + "PlaylistManager.extra.STATUS");
                // Keeps only the action's last dot-separated part plus the status extra when
                // present, e.g. a PLAYLIST_NOT_LOADED broadcast with status NOT_FOUND is stored as
                // "PLAYLIST_NOT_LOADED NOT_FOUND"; the tests compare answers in this form.
                answers.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // The static cache maps and playlist are not touched here; the next setUp clears them
        // instead.
        Host.reset();
    }

    /**
     * Opens the screen through Host, then delivers the services it started, so its first requests
     * (such as the playlist load) are handled before the caller asserts.
     */
    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        T screen = Host.open(cls, intent);
        Host.runStartedServices();
        return screen;
    }

    /** The list screen as the home screen starts it, once the playlist manager has answered. */
    private Podcast34502 openList(String answer) throws Exception {
        // Waits on the broadcast rather than on the views: a first open ends with PLAYLIST_SAVED,
        // a later open of a fresh playlist with PLAYLIST_LOADED.
        Podcast34502 list = start(Podcast34502.class, Home.sectionIntent("Podcast34502"));
        Host.runUntil(() -> answers.contains(answer));
        return list;
    }

    /** Long-presses a row, as the list builds its context menu, and selects the entry with that title. */
    private boolean selectContextItem(Podcast34502 list, int position, int titleRes) throws Exception {
        // A real menu is needed because the row's createContextMenu fills the menu it is given.
        ContextMenu menu = (ContextMenu) newMenu(list);
        Host.row(list, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Matched by title, not item id, so the test does not depend on the ids the list
            // assigns; false when no entry has the title, and callers assert on that result.
            if (list.getString(titleRes).equals(menu.getItem(i).getTitle().toString())) {
                list.onContextItemSelected(menu.getItem(i));
                // The chosen entry sends intents to the audio or cache service; running them here
                // makes its effect visible at once.
                Host.runStartedServices();
                return true;
            }
        }
        return false;
    }

    /**
     * Built by reflection because ContextMenuBuilder is hidden from the SDK; it is also a Menu, so
     * optionsMenu reuses it for options menus.
     */
    private static Menu newMenu(Activity screen) throws Exception {
        return (Menu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
    }

    private static void select(Activity screen, int id) {
        // The RoboMenuItem carries only the id, so this reaches entries the screen dispatches by
        // id, without the screen ever building its menu.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        Host.runStartedServices();
    }

    /** The options menu as the screen builds and prepares it. */
    private static Menu optionsMenu(Activity screen) throws Exception {
        Menu menu = newMenu(screen);
        // Prepare runs after create, as on a device, so the visibility the screen sets at prepare
        // time is what the tests read.
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Taps a row and opens the episode screen that the list starts. */
    private Podcast34502_Episode openEpisode(Podcast34502 list, int position) {
        // The click only records the episode screen's intent on the list's shadow; start then
        // builds that activity from the recorded intent.
        Host.row(list, position).performClick();
        return start(Podcast34502_Episode.class, shadowOf(list).getNextStartedActivity());
    }

    private static String text(Activity screen, View parent, int id) {
        // With a parent row, the id is looked up in that row only, since every row repeats the
        // same ids; without a parent, the whole screen is searched.
        return ((TextView) (parent != null ? parent.findViewById(id) : screen.findViewById(id))).getText().toString();
    }

    @Test
    public void listShowsTheEpisodesOfTheArraysAndTheFeed() throws Exception {
        Podcast34502 list = openList("PLAYLIST_SAVED");
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // Three rows: row 1 is the feed's episode and row 2 the jingle, the positions the later
        // tests use.
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals(FEED_EPISODE, ((AudioItem) ((EpisodeListAdapter) recycler.getAdapter()).getItem(1)).uri);
        // Opened again, the list takes the saved playlist while it is fresh: loaded, not expanded.
        answers.clear();
        Podcast34502 again = openList("PLAYLIST_LOADED");
        assertEquals("[PLAYLIST_LOADED]", answers.toString());
        assertEquals("Feed episode", text(again, Host.row(again, 1), R.id.title_text));
    }

    @Test
    public void theListOpensWhenTheCacheServiceBinderHoldsNoService() throws Exception {
        // Binds the cache intent to a binder that holds a null service, so the list's cache
        // connection yields no service; the list must still load and show the feed episode.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "AudioCache.action.START", null, app,
                AudioCacheService.class), new ComponentName(app, AudioCacheService.class), new ServiceBinder<AudioCacheService>(null));
        Podcast34502 list = openList("PLAYLIST_SAVED");
        assertEquals("Feed episode", text(list, Host.row(list, 1), R.id.title_text));
    }

    @Test
    public void theListStoppedBeforeItsServicesConnectUnbindsThem() throws Exception {
        // Built by hand instead of through start, so no started service is run between start and
        // stop.
        ActivityController<Podcast34502> list = Robolectric.buildActivity(Podcast34502.class, Home.sectionIntent("Podcast34502"))
                .create().start();
        list.stop();
        // Both connections, audio and cache, are unbound on stop even though neither had
        // connected.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        list.destroy();
    }

    @Test
    public void aTapOpensTheEpisodeScreenOnThatEpisode() throws Exception {
        Podcast34502_Episode screen = openEpisode(openList("PLAYLIST_SAVED"), 1);
        assertEquals("Feed episode", text(screen, null, R.id.title_text));
        // The track text is one-based: row index 1 of three rows shows "2 of 3".
        assertEquals("2 of 3", text(screen, null, R.id.track_text));
        assertTrue(text(screen, null, R.id.date_text).length() > 0);
        assertEquals("The episode of the section's feed.", text(screen, null, R.id.description_text));
        // Nothing has been downloaded or played yet, so the status is the none string.
        assertEquals(screen.getString(R.string.status_none), text(screen, null, R.id.status_text));
    }

    @Test
    public void playsPausesStopsRewindsAndSeeksFromTheListAndTheEpisodeScreen() throws Exception {
        Podcast34502 list = openList("PLAYLIST_SAVED");
        // Row 0 is streamed from its context menu; each following step checks the audio service
        // rather than the screen.
        assertTrue(selectContextItem(list, 0, R.string.audio_context_menu_stream));
        assertTrue(audio.isPlaying());
        list.findViewById(R.id.pause).performClick();
        Host.runStartedServices();
        assertTrue(audio.isPaused());
        assertTrue(selectContextItem(list, 0, R.string.audio_context_menu_rewind));
        // Rewind while paused moves the service back to position 0.
        assertEquals(0, audio.getCurrentPosition());
        list.findViewById(R.id.stop).performClick();
        Host.runStartedServices();
        assertFalse(audio.isPlaying() || audio.isPaused());
        // The episode screen: play, seek by dragging (the list's seek bar follows), pause.
        Podcast34502_Episode screen = openEpisode(list, 0);
        screen.findViewById(R.id.play).performClick();
        Host.runStartedServices();
        assertTrue(audio.isPlaying());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Fires the listener as a user drag (fromUser true) to 30000; the service and the list's
        // own seek bar are then checked within 1000 of it, since playback moves on.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        Host.runStartedServices();
        assertEquals(30000, audio.getCurrentPosition(), 1000);
        assertEquals(30000, ((SeekBar) list.findViewById(R.id.seekbar)).getProgress(), 1000);
        screen.findViewById(R.id.pause).performClick();
        Host.runStartedServices();
        assertTrue(audio.isPaused());
    }

    @Test
    public void anEpisodeWithNoResumePointShownAfterOneWithProgressPlaysFromTheStart() throws Exception {
        Podcast34502 list = openList("PLAYLIST_SAVED");
        Podcast34502_Episode screen = openEpisode(list, 0);
        screen.findViewById(R.id.play).performClick();
        Host.runStartedServices();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        screen.findViewById(R.id.pause).performClick();
        Host.runStartedServices();
        // After the pause, the screen's seek bar still shows about 30000 for row 0.
        assertEquals(30000, seekBar.getProgress(), 1000);
        // The list's tap on the feed episode reaches the open screen, with the player paused.
        Host.row(list, 1).performClick();
        // onNewIntent is called by hand with the intent the list recorded, as the already open
        // screen would get it; the seek bar must drop to 0 for an episode with no resume point.
        screen.onNewIntent(shadowOf(list).getNextStartedActivity());
        assertEquals(0, seekBar.getProgress());
        screen.findViewById(R.id.play).performClick();
        // Polls until the service plays, then checks that it plays the feed episode from 0, not
        // from row 0's paused 30000.
        Host.runUntil(() -> audio.isPlaying());
        assertEquals(FEED_EPISODE, audio.getCurrentItem().uri);
        assertEquals(0, audio.getCurrentPosition(), 1000);
    }

    @Test
    public void anEpisodeScreenStoppedBeforeItsServicesConnectUnbindsThemAndBindsAgain() throws Exception {
        openList("PLAYLIST_SAVED");
        // Opened directly on TRACK_INDEX 0 after the list has loaded the playlist, then stopped
        // before any started service runs.
        ActivityController<Podcast34502_Episode> screen = Robolectric.buildActivity(Podcast34502_Episode.class,
                new Intent(app, Podcast34502_Episode.class).putExtra("TRACK_INDEX", 0)).create().start();
        screen.stop();
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        // Starting again must bind again: the play that follows reaches the audio service.
        screen.start();
        Host.runStartedServices();
        screen.get().findViewById(R.id.play).performClick();
        Host.runStartedServices();
        assertTrue(audio.isPlaying());
        screen.stop().destroy();
    }

    @Test
    public void theJingleRowPlaysTheAppsOwnSoundFile() throws Exception {
        Podcast34502 list = openList("PLAYLIST_SAVED");
        // Row 2's play entry; its uri is a bare file name rather than a URL.
        assertTrue(selectContextItem(list, 2, R.string.audio_context_menu_play));
        Host.runUntil(() -> audio.isPlaying());
        assertEquals("podcast34502_jingle.mp3", audio.getCurrentItem().uri);
    }

    @Test
    public void theAutoPlayTrackPlaysOnceAndNotAgainWhenTheScreenIsRecreated() throws Exception {
        // AutoPlayTrack 2 makes the list play the jingle row once the playlist is there.
        Podcast34502 list = start(Podcast34502.class, Home.sectionIntent("Podcast34502").putExtra("AutoPlayTrack", 2));
        Host.runUntil(() -> audio.isPlaying());
        assertEquals("podcast34502_jingle.mp3", audio.getCurrentItem().uri);
        list.findViewById(R.id.stop).performClick();
        Host.runStartedServices();
        // Turned, the screen is recreated with the same intent; playback stays stopped.
        answers.clear();
        // recreate keeps the same intent, AutoPlayTrack included; after the reload answer and a
        // further Host.run(500), playback must still be stopped.
        list.recreate();
        Host.runUntil(() -> answers.contains("PLAYLIST_LOADED"));
        Host.run(500);
        assertTrue(audio.isStopped());
    }

    @Test
    public void theEpisodeScreenStaysOnItsEpisodeWhileAnotherPlaylistPlays() throws Exception {
        Podcast34502_Episode episode = openEpisode(openList("PLAYLIST_SAVED"), 0);
        String shown = text(episode, null, R.id.title_text);
        // Another section's playlist takes over the audio service; the episode screen keeps its
        // own title rather than following the current item.
        Host.playSecondTrackOf(audio, "Podcast15331");
        assertEquals("Second episode", audio.getCurrentItem().title);
        assertEquals(shown, text(episode, null, R.id.title_text));
    }

    @Test
    public void anEpisodeThatCannotBePlayedShowsThePlaybackErrorAndNoDownloadError() throws Exception {
        // Duration 60000 and no preparation delay, with an error scheduled at offset 100, so
        // streaming fails shortly after it starts.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
        info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // Every data source gets this info, so any item played in this test fails.
        ShadowMediaPlayer.setMediaInfoProvider(source -> info);
        Podcast34502 list = openList("PLAYLIST_SAVED");
        assertTrue(selectContextItem(list, 1, R.string.audio_context_menu_stream));
        Host.runUntil(() -> audio.isStopped());
        assertEquals("Unable to play Feed episode", text(list, null, R.id.track_title));
        // The list's player bar names the failed episode and its row shows stopped, while the
        // episode screen's status stays empty: a playback error is not shown as a download error.
        assertEquals(list.getString(R.string.status_stopped), text(list, Host.row(list, 1), R.id.status_text));
        assertEquals("", text(openEpisode(list, 1), null, R.id.status_text));
    }

    @Test
    public void downloadsCancelsAndDeletesAnEpisode() throws Exception {
        Podcast34502 list = openList("PLAYLIST_SAVED");
        // The first entry of the track files array is the key the cache uses for row 0.
        String first = app.getResources().getStringArray(R.array.Podcast34502_track_files)[0];
        assertTrue(selectContextItem(list, 0, R.string.audio_context_menu_download));
        Host.runUntil(() -> cache.isCached(first));
        assertEquals(app.getString(R.string.status_downloaded), text(list, Host.row(list, 0), R.id.status_text));
        assertTrue(selectContextItem(list, 0, R.string.audio_context_menu_delete));
        Host.runUntil(() -> !cache.isCached(first));
        // Download and play from the episode screen's context entries, then delete there.
        Podcast34502_Episode screen = openEpisode(list, 1);
        // Selected by raw item id; afterwards the feed episode must be both cached and playing.
        screen.onContextItemSelected(new RoboMenuItem(11));
        Host.runUntil(() -> audio.isPlaying());
        assertTrue(cache.isCached(FEED_EPISODE));
        assertEquals(FEED_EPISODE, audio.getCurrentItem().uri);
        select(screen, R.id.stop);
        // With the episode cached and playback stopped, the prepared menu shows delete.
        assertTrue(optionsMenu(screen).findItem(R.id.delete).isVisible());
        select(screen, R.id.delete);
        Host.runUntil(() -> !cache.isCached(FEED_EPISODE));
        // Download from the options menu, cancelled while queued.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getState(FEED_EPISODE));
        assertTrue(optionsMenu(screen).findItem(R.id.cancel_download).isVisible());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.cancel_download));
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // The cancel reaches FileDownloader as the last started service intent, carrying the feed
        // uri in the FROM_URI extra.
        Intent cancel = started.get(started.size() - 1);
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        assertEquals(FEED_EPISODE, cancel.getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void sharesAnEpisode() throws Exception {
        Podcast34502 list = openList("PLAYLIST_SAVED");
        select(openEpisode(list, 1), R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The share text starts with the title, puts the date in parentheses and ends with the
        // uri.
        assertTrue(text, text.startsWith("Listening to Feed episode (") && text.endsWith(FEED_EPISODE));
        // From the list's context menu, a date that cannot be read is shown as given.
        ((AudioItem) ((EpisodeListAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter()).getItem(0)).pubDate = "last spring";
        assertTrue(selectContextItem(list, 0, R.string.audio_context_menu_share));
        text = shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("(last spring)"));
    }

    @Test
    public void optionsMenuRefreshesGoesToTheCurrentTrackRepeatsStopsAndOpensPreferences() throws Exception {
        Podcast34502 list = openList("PLAYLIST_SAVED");
        answers.clear();
        select(list, R.id.refresh);
        Host.runUntil(() -> answers.contains("PLAYLIST_SAVED"));
        // A refresh expands and saves the playlist again, with no load answer before it.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", answers.toString());
        assertTrue(selectContextItem(list, 1, R.string.audio_context_menu_stream));
        select(list, R.id.goto_current_track);
        Intent current = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast34502_Episode.class.getName(), current.getComponent().getClassName());
        // Goes to the track being played, row 1, passed as TRACK_INDEX.
        assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));
        select(list, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        select(list, R.id.stop);
        assertFalse(audio.isPlaying());
        select(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theRepeatButtonCyclesThroughTheModes() throws Exception {
        Podcast34502 list = openList("PLAYLIST_SAVED");
        assertTrue(selectContextItem(list, 0, R.string.audio_context_menu_stream));
        int[] messages = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (int i = 0; i < 3; i++) {
            list.findViewById(R.id.indicator_repeat).performClick();
            // After press i the mode is values()[(i + 1) % 3]: the first press moves from the
            // first mode to the second and the third press wraps back to the first; each press
            // shows the matching toast.
            assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], audio.getPlaylist().repeatMode);
            assertEquals(list.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void thePreferencesScreenSetsThePlayModeThatPlayFollows() throws Exception {
        Podcast34502 list = openList("PLAYLIST_SAVED");
        // Opened with a null intent while the list stays open, so the episode screen can be
        // reached from the list afterwards.
        PodcastPreferences preferences = start(PodcastPreferences.class, null);
        ListPreference playMode = (ListPreference) ((PodcastPreferencesFragment) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content)).findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        playMode.setValue("DOWNLOAD");
        // The summary follows the stored value: "Stream" before, "Download, then play" after.
        assertEquals("Download, then play", playMode.getSummary().toString());
        // Play on a remote episode now downloads it first, and plays it once downloaded.
        Podcast34502_Episode screen = openEpisode(list, 1);
        screen.findViewById(R.id.play).performClick();
        // Play now queues a download instead of streaming; the service plays once the file is
        // cached.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getState(FEED_EPISODE));
        Host.runUntil(() -> audio.isPlaying());
        assertTrue(cache.isCached(FEED_EPISODE));
    }

    @Test
    public void thePlaylistManagerAnswersLoadExpandSaveAndCancel() throws Exception {
        openList("PLAYLIST_SAVED");
        // The first open finds no saved playlist (NOT_FOUND), so the manager expands the playlist
        // and then saves it.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", answers.toString());
        // A CANCEL stops the manager: the request it works on, or has queued, ends cancelled.
        answers.clear();
        app.startService(new Intent(P + "Podcast34502.PlaylistManager.action.CANCEL", null, app, Podcast34502_PlaylistManager.class));
        app.startService(Podcast34502_PlaylistManager.createLoadIntent(app, "Podcast34502_playlist.json"));
        // Waits for the first answer only; the single-entry list then shows that no other answer
        // came first.
        Host.runUntil(() -> !answers.isEmpty());
        assertEquals("[ERROR CANCELLED_LOADING]", answers.toString());
    }
}
