package com.mivorio.dev542811.app500881;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Podcast34466Test {
    private static final String P = "com.mivorio.dev542811.app500881.";
    private static final String M = P + "Podcast34466.PlaylistManager.";
    private static final String EPISODE1 = "http://127.0.0.1:8089/files/audio/podcast34466/episode1.mp3";
    private static final String FEED_EPISODE = "http://127.0.0.1:8089/files/audio/podcast34466/episode2.mp3";

    private Application app;
    private final List<ServiceController<? extends Service>> controllers = new ArrayList<>();
    private AudioService audio;
    private AudioCacheService cache;
    private final Map<String, Service> others = new HashMap<>();
    private final List<String> managerBroadcasts = new ArrayList<>();
    private final List<String> managerActions = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        Podcast34466_PlaylistManager.setLoadedPlaylist(null);
        cache = bind(AudioCacheService.class, "AudioCache.action.START");
        audio = bind(AudioService.class, "audio.action.START");
        for (String uri : new String[]{EPISODE1, FEED_EPISODE})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> controller : controllers)
            controller.destroy();
    }

    private <T extends Service> T bind(Class<T> cls, String action) {
        ServiceController<T> controller = Robolectric.buildService(cls).create();
        controllers.add(controller);
        Intent intent = new Intent(P + action, null, app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), controller.get().onBind(intent));
        return controller.get();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Hands the services the requests that the screens have started, as the system would. */
    private int runServices() {
        int managerRequests = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists bindService's intents too: the player and the cache are bound without an action.
            String service = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            if (intent.getAction() == null && (service.endsWith(".AudioService") || service.endsWith(".AudioCacheService"))) {
                continue;
            } else if (service.endsWith("Podcast34466_PlaylistManager")) {
                Podcast34466_PlaylistManager manager = Robolectric.buildService(Podcast34466_PlaylistManager.class, intent).create().get();
                if (intent.getAction().endsWith("CANCEL"))
                    manager.onStartCommand(intent, 0, 1);
                manager.onHandleIntent(intent);
                managerRequests++;
                managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            } else if (service.endsWith(".AudioService")) {
                audio.onStartCommand(intent, 0, 1);
            } else if (service.endsWith(".AudioCacheService")) {
                cache.onStartCommand(intent, 0, 1);
            } else if (service.length() > 0) {
                if (!others.containsKey(service)) {
                    try {
                        ServiceController<? extends Service> controller = Robolectric.buildService(Class.forName(service).asSubclass(Service.class)).create();
                        controllers.add(controller);
                        others.put(service, controller.get());
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                }
                others.get(service).onStartCommand(intent, 0, 1);
            }
            idle();
        }
        return managerRequests;
    }

    private void runUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            runServices();
            Thread.sleep(10);
            idle();
        }
    }

    /** The list screen as the home screen starts it, its playlist loaded or expanded by the manager. */
    private Podcast34466 openList() {
        Podcast34466 list = Robolectric.buildActivity(Podcast34466.class, Home.sectionIntent("Podcast34466")).setup().get();
        android.support.v4.content.LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                managerBroadcasts.add(intent.getAction().substring(M.length() + "broadcast.".length()));
            }
        }, filter());
        idle();
        while (runServices() > 0) {
            // LOAD, then EXPAND and SAVE when there is no fresh saved playlist
        }
        return list;
    }

    private static android.content.IntentFilter filter() {
        android.content.IntentFilter filter = new android.content.IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(M + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private View row(Podcast34466 list, int position) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and selects the context entry with that title; false when it is not offered. */
    private boolean selectContextItem(Podcast34466 list, int position, int titleRes) throws Exception {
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

    private String status(Podcast34466 list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.status_text)).getText().toString();
    }

    private Podcast34466_Episode openEpisode(Podcast34466 list, int position) {
        row(list, position).performClick();
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast34466_Episode.class.getName(), episode.getComponent().getClassName());
        Podcast34466_Episode screen = Robolectric.buildActivity(Podcast34466_Episode.class, episode).setup().get();
        idle();
        runServices();
        return screen;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheArrayEpisodeAndTheFeedEpisodeThenTheFreshSavedPlaylist() {
        Podcast34466 list = openList();
        assertEquals("[LOAD, EXPAND]", managerActions.toString());
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerBroadcasts.toString());
        EpisodeListAdapter adapter = (EpisodeListAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
        assertEquals(2, adapter.getItemCount());
        assertEquals(FEED_EPISODE, ((AudioItem) adapter.getItem(1)).uri);
        assertEquals("First talk", ((TextView) row(list, 0).findViewById(R.id.title_text)).getText().toString());
        // Opened again, the list takes the saved playlist while it is fresh: one LOAD, no EXPAND.
        managerActions.clear();
        managerBroadcasts.clear();
        Podcast34466 again = openList();
        assertEquals("LOAD", managerActions.get(0));
        assertFalse(managerActions.contains("EXPAND"));
        assertEquals("PLAYLIST_LOADED", managerBroadcasts.get(0));
        assertEquals(2, ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void aTapOpensTheEpisodeScreenOnThatEpisode() {
        Podcast34466_Episode screen = openEpisode(openList(), 1);
        assertEquals("Feed episode", text(screen, R.id.title_text));
        assertEquals("2 of 2", text(screen, R.id.track_text));
        assertTrue(text(screen, R.id.date_text).length() > 0);
        assertEquals("The episode of the section's feed.", text(screen, R.id.description_text));
        assertEquals(screen.getString(R.string.status_none), text(screen, R.id.status_text));
    }

    @Test
    public void playsPausesRewindsStopsAndSeeksFromTheListAndTheEpisodeScreen() throws Exception {
        Podcast34466 list = openList();
        assertTrue(selectContextItem(list, 1, R.string.audio_context_menu_stream));
        assertTrue(audio.isPlaying());
        assertEquals(FEED_EPISODE, audio.getCurrentItem().uri);
        list.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(audio.isPaused());
        assertTrue(selectContextItem(list, 1, R.string.audio_context_menu_rewind));
        assertEquals(0, audio.getCurrentPosition());
        list.findViewById(R.id.stop).performClick();
        runServices();
        assertTrue(audio.isStopped());
        Podcast34466_Episode screen = openEpisode(list, 1);
        screen.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(audio.isPlaying());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, audio.getCurrentPosition(), 600);
        screen.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(audio.isPaused());
    }

    @Test
    public void theListShowsThePlayersPositionInMinutesAndSeconds() throws Exception {
        Podcast34466 list = openList();
        list.findViewById(R.id.play).performClick();
        runUntil(() -> audio.isPlaying());
        audio.seekTo(45000);
        idle();
        assertEquals("0:45", text(list, R.id.time_current));
    }

    @Test
    public void downloadsAndDeletesFromTheListAndTheEpisodeScreen() throws Exception {
        Podcast34466 list = openList();
        assertTrue(selectContextItem(list, 0, R.string.audio_context_menu_download));
        runUntil(() -> cache.isCached(EPISODE1));
        assertEquals(app.getString(R.string.status_downloaded), status(list, 0));
        assertTrue(selectContextItem(list, 0, R.string.audio_context_menu_delete));
        runUntil(() -> !cache.isCached(EPISODE1));
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        // The episode screen: download, its options menu then offers Delete, which deletes it.
        Podcast34466_Episode screen = openEpisode(list, 1);
        shadowOf(screen).clickMenuItem(R.id.download);
        runUntil(() -> cache.isCached(FEED_EPISODE));
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.delete).isVisible());
        shadowOf(screen).clickMenuItem(R.id.delete);
        runUntil(() -> !cache.isCached(FEED_EPISODE));
    }

    @Test
    public void downloadAndPlayPlaysThatTrackWhenTheDownloadEnds() throws Exception {
        Podcast34466 list = openList();
        assertTrue(selectContextItem(list, 1, R.string.audio_context_menu_download_and_play));
        runUntil(() -> audio.isPlaying() && FEED_EPISODE.equals(audio.getCurrentItem().uri));
        assertTrue(cache.isCached(FEED_EPISODE));
        assertEquals(FEED_EPISODE, audio.getCurrentItem().uri);
    }

    @Test
    public void playFollowsTheDefaultPlayModeSetInThePreferences() throws Exception {
        Podcast34466 list = openList();
        shadowOf(list).clickMenuItem(R.id.preferences);
        Intent intent = shadowOf(list).getNextStartedActivity();
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.getSupportFragmentManager().getFragments().get(0);
        ((ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE")).setValue("DOWNLOAD");
        Podcast34466_Episode screen = openEpisode(list, 1);
        screen.findViewById(R.id.play).performClick();
        runUntil(() -> audio.isPlaying() && FEED_EPISODE.equals(audio.getCurrentItem().uri));
        assertTrue(cache.isCached(FEED_EPISODE));
        assertEquals(FEED_EPISODE, audio.getCurrentItem().uri);
    }

    @Test
    public void sharesAnEpisode() throws Exception {
        Podcast34466 list = openList();
        assertTrue(selectContextItem(list, 0, R.string.audio_context_menu_share));
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("First talk"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(EPISODE1));
    }

    @Test
    public void optionsMenuRefreshesGoesToTheCurrentTrackRepeatsAndStops() throws Exception {
        Podcast34466 list = openList();
        managerActions.clear();
        managerBroadcasts.clear();
        shadowOf(list).clickMenuItem(R.id.refresh);
        runServices();
        assertEquals("[EXPAND]", managerActions.toString());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerBroadcasts.toString());
        assertTrue(selectContextItem(list, 1, R.string.audio_context_menu_stream));
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        // The repeat indicator moves on from that mode.
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        shadowOf(list).clickMenuItem(R.id.stop);
        runServices();
        assertTrue(audio.isStopped());
    }

    @Test
    public void aCancelledExpansionKeepsTheSavedPlaylistAndIsReportedOnce() {
        openList();
        Playlist expanded = Podcast34466_PlaylistManager.getLoadedPlaylist();
        assertEquals("Podcast34466/podcast_playlist_500881_542811_34466", expanded.id);
        managerBroadcasts.clear();
        // A CANCEL makes the expansion that follows it end as cancelled, reported once.
        Intent cancel = new Intent(M + "action.CANCEL", null, app, Podcast34466_PlaylistManager.class);
        Intent expand = new Intent(M + "action.EXPAND", null, app, Podcast34466_PlaylistManager.class);
        Podcast34466_PlaylistManager manager = Robolectric.buildService(Podcast34466_PlaylistManager.class).create().get();
        manager.onStartCommand(cancel, 0, 1);
        manager.onHandleIntent(expand);
        idle();
        assertEquals("[ERROR]", managerBroadcasts.toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast34466_PlaylistManager.readStatus(app));
        assertTrue(expanded == Podcast34466_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void aStreamWhoseStatusPageCannotBeReadIsNotAskedAgain() {
        Podcast34466 list = openList();
        AudioItem stream = new AudioItem("http://127.0.0.1:8089/files/audio/podcast34466/live", "Live", "", AudioItem.TrackType.LIVE_STREAM);
        new Podcast34466$15(list, stream).onError("", -3);
        assertEquals(stream.uri, list.lastBadHtml);
        list.pendingTrackItem = stream;
        list.showDialog(3);
        idle();
        // The page is skipped: the track info shows at once, with the item's own title.
        assertNull(list.trackInfoTask);
        assertEquals("Live", list.trackInfoTitle);
        assertTrue(list.showingTrackInfo);
    }
}
