/*
 * Tests AudioService under Robolectric, with ShadowMediaPlayer playing a section's playlist whose
 * tracks are each registered as 60 seconds long with a 100 ms preparation. The audio cache and the
 * player are bound through Host, and the player's local broadcasts are collected in seen. Tests
 * pass commands straight to onStartCommand and move main-looper time forward with idle, which also
 * moves the playback position. They then check the state broadcasts, the positions and the cache
 * states.
 */
package com.mivorio.dev542811.app500881;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev542811.app500881.";
    /**
     * The length of every registered track in ms, which tests idle past to make a track end.
     */
    private static final int LENGTH = 60000;

    private Application app;
    private AudioService service;
    private AudioCacheService cache;
    private Playlist playlist;
    private final List<Intent> seen = new ArrayList<>();
    private final BroadcastReceiver screen = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            seen.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(screen, filter);
        // The audio cache, bound by the player as by the screens; a fresh map each test.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        cache = Host.bind(AudioCacheService.class, AudioCacheService.ACTION_START);
        cache.selectFile("audio_cache.dat");
        // A section's playlist, built from its resource arrays as the list screens build it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Podcast15331/podcast_playlist_500881_542811_15331";
        playlist = builder.addTracks(app, R.array.Podcast15331_track_files, R.array.Podcast15331_track_titles,
                R.array.Podcast15331_track_descriptions, R.array.Podcast15331_track_types).build();
        // MediaInfo(LENGTH, 100) means each track is 60 s long and is prepared 100 ms after
        // preparation starts.
        for (int i = 0; i < playlist.size(); i++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getUri(i)), new ShadowMediaPlayer.MediaInfo(LENGTH, 100));
        // Bound as a screen binds it; the screen hands it the playlist.
        service = Host.bind(AudioService.class, "com.mivorio.dev542811.app500881.audio.action.START");
        // Runs the tasks already posted to the main looper before the playlist is handed over.
        idle(0);
        service.setPlaylist(playlist);
        service.setCacheUpdatesEnabled(true);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(screen);
        Host.reset();
    }

    private void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void send(String action, int trackIndex) {
        // An explicit intent to AudioService, passed to onStartCommand directly instead of through
        // startService.
        Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
        // A negative index sends the action with no track extras.
        if (trackIndex >= 0)
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex).putExtra(P + "extra.PLAYER_TYPE", 2);
        service.onStartCommand(intent, 0, 1);
        // 200 ms covers the 100 ms preparation, so a PLAY is already playing when send returns.
        idle(200);
    }

    /**
     * The STATE_CHANGED values, in the order they arrived.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : seen) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction()))
                states.add(intent.getStringExtra(P + "extra.STATE"));
        }
        return states;
    }

    /**
     * Unlike seen in AudioCacheTest, this returns the latest match.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : seen) {
            if ((P + "broadcast." + broadcast).equals(intent.getAction()))
                found = intent;
        }
        return found;
    }

    @Test
    public void playsTheDownloadedCopyOfATrack() throws IOException {
        String uri = playlist.getUri(0);
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        // Gives the first track a local path, pins it, and then creates an empty file at that
        // path.
        map.setPath(uri, map.getNewPath(uri));
        map.setPinned(uri, true);
        File file = new File(map.getFilePath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // The local file gets its own media info, so playing from the cache can succeed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(LENGTH, 100));
        send("PLAY", 0);
        assertTrue(service.isPlaying() && service.isPlayingFromCache() && !service.isStreaming());
        assertEquals(CacheItem.CacheState.PLAYING, cache.getState(uri));
    }

    @Test
    public void pausesSeeksResumesAndStopsKeepingTheResumePosition() {
        send("PLAY", 0);
        idle(3000);
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        assertEquals(CacheItem.CacheState.PAUSED, cache.getState(playlist.getUri(0)));
        // The seek happens while paused, and the position broadcast reports the target.
        service.seekTo(20000);
        idle(100);
        assertEquals(20000, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", 0));
        send("PLAY", 0);
        assertTrue(service.isPlaying());
        // 20000 plus the 200 ms that send idles after resuming gives 20200.
        assertEquals(20200, service.getCurrentPosition());
        idle(2000);
        send("STOP", -1);
        assertTrue(service.isStopped());
        // Preparing appears only once, because the resume needs no second preparation.
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states().toString());
        assertEquals(CacheItem.CacheState.STOPPED, cache.getState(playlist.getUri(0)));
        // Resumed at 20200, played 2000 ms more and stopped at about 22200, which is inside the
        // 300 ms tolerance.
        assertEquals(22000, cache.getPosition(playlist.getUri(0)), 300);
        // Stopping releases the player and leaves the field null.
        assertNull(service.mediaPlayer);
    }

    @Test
    public void aPlayOfAnotherPlaylistsTrackDoesNotResumeThePausedOne() {
        send("PLAY", 0);
        send("PAUSE", -1);
        // The new playlist's only track is the old playlist's track 1, so index 0 now points to a
        // different URI from the paused one.
        service.setPlaylist(new Playlist.PlaylistBuilder("Podcast34502/other", null).addTracks(new String[]{playlist.getUri(1)},
                new String[]{"Other"}, new String[]{""}, new String[]{""}).build());
        send("PLAY", 0);
        assertTrue(service.isPlaying());
        assertEquals(playlist.getUri(1), service.getCurrentItem().uri);
    }

    @Test
    public void resumesAtTheSeekPositionOfThePlayIntent() {
        // This intent has no PLAYER_TYPE; SEEK_TO alone sets where playback starts.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 0).putExtra(P + "extra.SEEK_TO", 30000);
        service.onStartCommand(play, 0, 1);
        idle(200);
        assertTrue(service.isPlaying());
        assertEquals(30000, service.getCurrentPosition(), 300);
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        send("PLAY", 0);
        send("NEXT", -1);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertTrue(service.isPlaying());
        // Index 1 is the last track, so this playlist holds two tracks.
        send("NEXT", -1); // at the end, repeat off: stays
        assertEquals(1, service.currentTrackIndex);
        send("PREVIOUS", -1);
        assertEquals(0, service.currentTrackIndex);
        assertEquals(playlist.getUri(0), service.getCurrentItem().uri);
        // Leaving a track marks it STOPPED in the cache.
        assertEquals(CacheItem.CacheState.STOPPED, cache.getState(playlist.getUri(1)));
    }

    @Test
    public void theEndOfATrackPlaysOnUnderTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        // LENGTH + 200 runs past the end of the track, so its completion takes effect.
        idle(LENGTH + 200);
        assertEquals(1, service.currentTrackIndex);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(LENGTH + 200);
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Two lengths: track 0 plays to its end and moves on to track 1, which then ends and stops
        // because nothing follows it.
        idle(2 * (LENGTH + 200));
        assertTrue(service.isStopped());
        assertEquals(1, service.currentTrackIndex);
        // A track that played to its end keeps a resume position of 0.
        assertEquals(0, cache.getPosition(playlist.getUri(1)));
    }

    @Test
    public void playlistRulesAtItsEnds() {
        playlist.setCurrentIndex(0);
        // Under OFF there is no track before the first one.
        assertFalse(playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        // ALL_TRACKS wraps around to the last track, index 1.
        assertEquals(1, playlist.getCurrentIndex());
        // A user's next leaves the last track under ONE_TRACK as under OFF.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void losingAudioFocusPausesOrDucksAndRegainingResumes() {
        send("PLAY", 0);
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.isPlaying());
        // Ducking lowers the volume to 0.2 but keeps the track playing.
        assertEquals(0.2f, shadowOf(service.mediaPlayer).getLeftVolume(), 0.01f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        assertEquals(1f, shadowOf(service.mediaPlayer).getLeftVolume(), 0.01f);
        // Paused by the user, the track stays paused when focus returns.
        send("PAUSE", -1);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    /** A PLAY of track 1 as a finished download sends it: the playlist is loaded by its manager. */
    private void playFromAFinishedDownload() {
        // With no playlist set, the service has to fetch one through the PendingIntent in the PLAY
        // intent.
        service.setPlaylist(null);
        Intent load = Podcast15331_PlaylistManager.createLoadIntent(app, "Podcast15331_playlist.json");
        service.onStartCommand(new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYER_TYPE", 2)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id).putExtra(P + "extra.TITLE", "Second episode")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Podcast15331_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)), 0, 1);
        // The playlist is not set right away; the load intent is sent out instead.
        assertNull(service.getPlaylist());
        List<Intent> started = shadowOf(app).getAllStartedServices();
        Intent sent = started.get(started.size() - 1);
        // The last started service carries the load intent's action, which shows the PendingIntent
        // was fired.
        assertEquals(load.getAction(), sent.getAction());
        ServiceController<Podcast15331_PlaylistManager> manager = Robolectric.buildService(Podcast15331_PlaylistManager.class).create();
        // The manager's handler is run by hand on the intent that was sent.
        manager.get().onHandleIntent(sent);
        manager.destroy();
        idle(200);
    }

    @Test
    public void aPlaylistThatCannotBeLoadedIsReported() {
        playFromAFinishedDownload();
        // In this setup, the manager's load ends in the not-available error.
        assertEquals("The playlist of this track is not available", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // A playlist delivered after that failure does not start playback.
        AudioService.onPlaylistLoaded(playlist);
        idle(200);
        assertTrue(service.isStopped());
    }

    @Test
    public void aMediaErrorIsBroadcast() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(LENGTH, 100);
        // Schedules an I/O error 1000 ms into playback, and idling 1500 ms passes that point.
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getUri(0)), info);
        send("PLAY", 0);
        idle(1500);
        // The message uses the track's title from the playlist resources.
        assertEquals("Unable to play First episode", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        assertEquals(CacheItem.CacheState.STOPPED, cache.getState(playlist.getUri(0)));
    }

    @Test
    public void theLoaderReportsABrokenFile() throws IOException {
        try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // An array left open, which gives truncated JSON the loader cannot parse.
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(app, "broken.json");
            fail();
        } catch (IOException expected) {
            // After a failed load, the loader reports the failure and gives no playlist.
            assertTrue(loader.hasFailed());
            assertNull(loader.getPlaylist(app));
        }
    }
}
