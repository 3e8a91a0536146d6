package com.mivorio.dev542811.app500881;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.ListPreference;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Podcast34502Test {
    private static final String P = "com.mivorio.dev542811.app500881.";
    private static final String FEED_EPISODE = "http://127.0.0.1:8089/files/audio/podcast34502/feed-episode.mp3";

    private Application app;
    private ServiceController<AudioService> audioController;
    private AudioService audio;
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;
    private Intent audioStart;
    private Intent cacheStart;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // The screens' background tasks (cache sync, file deletion) run at once, in order.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // The cache maps and the manager's playlist are static: each test starts without them.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Podcast34502_cache.dat", null);
        Podcast34502_PlaylistManager.setCurrentPlaylist(null);
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        cacheStart = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheStart,
                new ComponentName(app, AudioCacheService.class), cache.onBind(cacheStart));
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        audioStart = new Intent(P + "audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audioStart,
                new ComponentName(app, AudioService.class), audio.onBind(audioStart));
        String[] files = app.getResources().getStringArray(R.array.Podcast34502_track_files);
        for (String uri : new String[]{files[0], FEED_EPISODE})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> screen : screens)
            screen.pause().stop().destroy();
        audioController.destroy();
        cacheController.destroy();
        for (ServiceController<? extends Service> controller : others.values())
            controller.destroy();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /** Starts a screen; tearDown ends it, so that its receivers do not outlive the test. */
    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Hands the services the requests that the screens have started, as the system would. */
    private int runServices() {
        int managerRequests = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String service = intent.getComponent().getClassName();
            // Robolectric lists bindService's intents too (the screens' START ones, the player's
            // binding of the cache without an action); the system starts nothing for them.
            Intent.FilterComparison request = new Intent.FilterComparison(intent);
            if (request.equals(new Intent.FilterComparison(audioStart)) || request.equals(new Intent.FilterComparison(cacheStart))
                    || intent.getAction() == null && (service.endsWith(".AudioService") || service.endsWith(".AudioCacheService"))) {
                continue;
            }
            if (service.endsWith(".Podcast34502_PlaylistManager")) {
                Podcast34502_PlaylistManager manager = Robolectric.buildService(Podcast34502_PlaylistManager.class, intent).create().get();
                // CANCEL is handled as it arrives; the other requests on the manager's worker.
                if (intent.getAction().endsWith("CANCEL"))
                    manager.onStartCommand(intent, 0, 1);
                else
                    manager.onHandleIntent(intent);
                managerRequests++;
                managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            } else if (service.endsWith(".AudioService")) {
                audio.onStartCommand(intent, 0, 1);
            } else if (service.endsWith(".AudioCacheService")) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                other(service).onStartCommand(intent, 0, 1);
            }
            idle();
        }
        idle();
        return managerRequests;
    }

    private final Map<String, ServiceController<? extends Service>> others = new HashMap<>();
    private final List<String> managerActions = new ArrayList<>();

    private Service other(String className) {
        if (!others.containsKey(className)) {
            try {
                others.put(className, Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return others.get(className).get();
    }

    /** Lets the services and their threads run until done holds. */
    private void runUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            runServices();
            Thread.sleep(10);
        }
    }

    private View row(Podcast34502 list, int position) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        recycler.requestLayout();
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    /** Long-presses a row, as the list builds its context menu, and selects the entry with that title. */
    private boolean selectContextItem(Podcast34502 list, int position, int titleRes) throws Exception {
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(list);
        row(list, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (list.getString(titleRes).equals(menu.getItem(i).getTitle().toString())) {
                list.onContextItemSelected(menu.getItem(i));
                idle();
                runServices();
                return true;
            }
        }
        return false;
    }

    /** Selects an options-menu entry. */
    private void select(Activity screen, int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        runServices();
    }

    /** The options menu as the screen builds and prepares it. */
    private Menu optionsMenu(Activity screen) throws Exception {
        Menu menu = (Menu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private String status(Podcast34502 list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.status_text)).getText().toString();
    }

    /** Taps a row and opens the episode screen that the list starts. */
    private Podcast34502_Episode openEpisode(Podcast34502 list, int position) {
        row(list, position).performClick();
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast34502_Episode.class.getName(), episode.getComponent().getClassName());
        Podcast34502_Episode screen = start(Podcast34502_Episode.class, episode);
        idle();
        return screen;
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The list screen as the home screen starts it, with its playlist expanded from the arrays and the feed. */
    private Podcast34502 openList() {
        Podcast34502 list = start(Podcast34502.class, Home.sectionIntent("Podcast34502"));
        idle();
        while (runServices() > 0) {
            // LOAD, then EXPAND and SAVE when there is no fresh saved playlist
        }
        return list;
    }

    @Test
    public void listShowsTheEpisodesOfTheArraysAndTheFeed() {
        Podcast34502 list = openList();
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        AudioItem feedEpisode = (AudioItem) ((EpisodeListAdapter) recycler.getAdapter()).getItem(1);
        assertEquals(FEED_EPISODE, feedEpisode.uri);
        // Opened again, the list takes the saved playlist while it is fresh: one LOAD, no EXPAND.
        Podcast34502 again = start(Podcast34502.class, Home.sectionIntent("Podcast34502"));
        idle();
        managerActions.clear();
        runServices();
        assertEquals("LOAD", managerActions.get(0));
        assertFalse(managerActions.contains("EXPAND"));
        assertEquals(3, ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void aTapOpensTheEpisodeScreenOnThatEpisode() {
        Podcast34502_Episode screen = openEpisode(openList(), 1);
        assertEquals("Feed episode", text(screen, R.id.title_text));
        assertEquals("2 of 3", text(screen, R.id.track_text));
        assertTrue(text(screen, R.id.date_text).length() > 0);
        assertEquals("The episode of the section's feed.", text(screen, R.id.description_text));
        assertEquals(screen.getString(R.string.status_none), text(screen, R.id.status_text));
    }

    @Test
    public void playsPausesStopsAndRewindsFromTheListAndTheEpisodeScreen() throws Exception {
        Podcast34502 list = openList();
        assertTrue(selectContextItem(list, 0, R.string.audio_context_menu_stream));
        assertTrue(audio.isPlaying());
        list.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(audio.isPaused());
        assertTrue(selectContextItem(list, 0, R.string.audio_context_menu_rewind));
        assertEquals(0, audio.getCurrentPosition());
        list.findViewById(R.id.stop).performClick();
        runServices();
        assertFalse(audio.isPlaying() || audio.isPaused());
        // The episode screen: play, seek by dragging, pause.
        Podcast34502_Episode screen = openEpisode(list, 0);
        screen.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(audio.isPlaying());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        runServices();
        assertTrue(audio.getCurrentPosition() >= 30000);
        screen.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(audio.isPaused());
    }

    @Test
    public void downloadsCancelsAndDeletesAnEpisode() throws Exception {
        final Podcast34502 list = openList();
        String first = app.getResources().getStringArray(R.array.Podcast34502_track_files)[0];
        assertTrue(selectContextItem(list, 0, R.string.audio_context_menu_download));
        runUntil(() -> cache.isCached(first));
        assertEquals(app.getString(R.string.status_downloaded), status(list, 0));
        assertTrue(selectContextItem(list, 0, R.string.audio_context_menu_delete));
        runUntil(() -> !cache.isCached(first));
        // Download and play from the episode screen's context entries, then cancel and delete there.
        Podcast34502_Episode screen = openEpisode(list, 1);
        screen.onContextItemSelected(new RoboMenuItem(11));
        runUntil(() -> audio.isPlaying());
        assertTrue(cache.isCached(FEED_EPISODE));
        assertEquals(FEED_EPISODE, audio.getCurrentItem().uri);
        select(screen, R.id.stop);
        assertTrue(optionsMenu(screen).findItem(R.id.delete).isVisible());
        select(screen, R.id.delete);
        runUntil(() -> !cache.isCached(FEED_EPISODE));
        // Download from the options menu, cancelled while queued.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(FEED_EPISODE));
        assertTrue(optionsMenu(screen).findItem(R.id.cancel_download).isVisible());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.cancel_download));
        List<Intent> started = shadowOf(app).getAllStartedServices();
        Intent cancel = started.get(started.size() - 1);
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        assertEquals(FEED_EPISODE, cancel.getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void sharesAnEpisode() throws Exception {
        Podcast34502 list = openList();
        Podcast34502_Episode screen = openEpisode(list, 1);
        select(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to Feed episode (") && text.endsWith(FEED_EPISODE));
        // From the list's context menu, a date that cannot be read is shown as given.
        ((AudioItem) ((EpisodeListAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter()).getItem(0)).pubDate = "last spring";
        assertTrue(selectContextItem(list, 0, R.string.audio_context_menu_share));
        text = shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("(last spring)"));
    }

    @Test
    public void optionsMenuRefreshesGoesToTheCurrentTrackRepeatsStopsAndOpensPreferences() throws Exception {
        Podcast34502 list = openList();
        managerActions.clear();
        select(list, R.id.refresh);
        assertEquals("[EXPAND]", managerActions.toString());
        assertEquals(PlaylistStatus.SAVED, Podcast34502_PlaylistManager.getStoredStatus(app));
        assertTrue(selectContextItem(list, 1, R.string.audio_context_menu_stream));
        select(list, R.id.goto_current_track);
        Intent current = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast34502_Episode.class.getName(), current.getComponent().getClassName());
        assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));
        select(list, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        select(list, R.id.stop);
        assertFalse(audio.isPlaying());
        select(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePreferencesScreenSetsThePlayModeThatPlayFollows() throws Exception {
        Podcast34502 list = openList();
        PodcastPreferences preferences = start(PodcastPreferences.class, null);
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        playMode.setValue("DOWNLOAD");
        assertEquals("Download, then play", playMode.getSummary().toString());
        // Play on a remote episode now downloads it first, and plays it once downloaded.
        Podcast34502_Episode screen = openEpisode(list, 1);
        screen.findViewById(R.id.play).performClick();
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(FEED_EPISODE));
        runUntil(() -> audio.isPlaying());
        assertTrue(cache.isCached(FEED_EPISODE));
    }

    @Test
    public void thePlaylistManagerAnswersLoadExpandSaveAndCancel() {
        final List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(P + "Podcast34502.PlaylistManager.broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(P + "PlaylistManager.extra.STATUS");
                answers.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
        Podcast34502 list = start(Podcast34502.class, Home.sectionIntent("Podcast34502"));
        idle();
        runServices();
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", answers.toString());
        answers.clear();
        start(Podcast34502.class, Home.sectionIntent("Podcast34502"));
        runServices();
        assertEquals("PLAYLIST_LOADED", answers.get(0));
        // A CANCEL stops the manager: the request it was working on ends cancelled.
        answers.clear();
        Podcast34502_PlaylistManager manager = Robolectric.buildService(Podcast34502_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(P + "Podcast34502.PlaylistManager.action.CANCEL", null, app, Podcast34502_PlaylistManager.class), 0, 1);
        manager.onHandleIntent(Podcast34502_PlaylistManager.createLoadIntent(app, "Podcast34502_playlist.json"));
        idle();
        assertEquals("[ERROR CANCELLED_LOADING]", answers.toString());
    }
}
