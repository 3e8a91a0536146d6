/*
 * Tests the Podcast34466 section through its list and episode screens under Robolectric. Its list
 * holds two episodes, the second one at the URI the tests call FEED_EPISODE. setUp starts the stub
 * server, installs Host, clears the cache map and the manager's loaded playlist, binds both
 * services and records each manager broadcast by its trailing name, so a test can compare the
 * order as a list string. openList waits until the manager has either loaded or saved, so every
 * test starts from a filled list. The tests cover playback, seeking, downloads and cancels,
 * sharing, the options menu and a cancelled expansion.
 */
package com.mivorio.dev542811.app500881;

import android.app.Activity;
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

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Podcast34466Test {
    private static final String P = "com.mivorio.dev542811.app500881.";
    /**
     * Stripped from each received action, together with "broadcast.", to leave the short name kept
     * in managerBroadcasts.
     */
    private static final String M = P + "Podcast34466.PlaylistManager.";
    private static final String EPISODE1 = "http://127.0.0.1:8089/files/audio/podcast34466/episode1.mp3";
    private static final String FEED_EPISODE = "http://127.0.0.1:8089/files/audio/podcast34466/episode2.mp3";

    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    /** The manager's broadcasts, by the last part of their action. */
    private final List<String> managerBroadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Host.install();
        app = RuntimeEnvironment.getApplication();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Static state is cleared here as well; only the shared audio cache map is reset in this
        // class.
        Podcast34466_PlaylistManager.setLoadedPlaylist(null);
        cache = Host.bind(AudioCacheService.class, P + "AudioCache.action.START");
        audio = Host.bind(AudioService.class, P + "audio.action.START");
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(M + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, M + "broadcast.ERROR" is stored as "ERROR". Only actions in the
                // filter arrive, so each one is longer than the prefix being cut.
                managerBroadcasts.add(intent.getAction().substring(M.length() + "broadcast.".length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    /**
     * The list screen as the home screen starts it, once the manager has loaded or expanded and saved its playlist
     * and the list has started its first track.
     */
    private Podcast34466 openList() throws Exception {
        Podcast34466 list = Host.open(Podcast34466.class, Home.sectionIntent("Podcast34466"));
        // Either broadcast ends the wait: an open with nothing saved expands and saves, while a
        // later open loads the saved file.
        Host.runUntil(() -> managerBroadcasts.contains("PLAYLIST_LOADED") || managerBroadcasts.contains("PLAYLIST_SAVED"));
        Host.runStartedServices();
        return list;
    }

    /** Long-presses a row and selects the context entry with that title; fails when it is not offered. */
    private static void pick(Podcast34466 list, int position, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        Host.row(list, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by their shown title, so they are found by string resource
            // whatever their group or id; the first match wins.
            if (list.getString(titleRes).equals(menu.getItem(i).getTitle().toString())) {
                list.onContextItemSelected(menu.getItem(i));
                Host.runStartedServices();
                return;
            }
        }
        throw new AssertionError("no context entry " + list.getString(titleRes));
    }

    private Podcast34466_Episode openEpisode(Podcast34466 list, int position) {
        Host.row(list, position).performClick();
        Podcast34466_Episode screen = Host.open(Podcast34466_Episode.class, shadowOf(list).getNextStartedActivity());
        Host.runStartedServices();
        return screen;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheArrayEpisodeAndTheFeedEpisodeThenTheFreshSavedPlaylist() throws Exception {
        Podcast34466 list = openList();
        // On the first open nothing can be loaded, so the manager expands and then saves, in that
        // order.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerBroadcasts.toString());
        EpisodeListAdapter adapter = (EpisodeListAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
        assertEquals(2, adapter.getItemCount());
        assertEquals(FEED_EPISODE, ((AudioItem) adapter.getItem(1)).uri);
        assertEquals("First talk", ((TextView) Host.row(list, 0).findViewById(R.id.title_text)).getText().toString());
        // Opened again, the list takes the saved playlist while it is fresh: no expansion.
        managerBroadcasts.clear();
        Podcast34466 again = openList();
        // A second open gives only PLAYLIST_LOADED, with the same two rows.
        assertEquals("[PLAYLIST_LOADED]", managerBroadcasts.toString());
        assertEquals(2, ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void aTapOpensTheEpisodeScreenOnThatEpisode() throws Exception {
        Podcast34466_Episode screen = openEpisode(openList(), 1);
        assertEquals("Feed episode", text(screen, R.id.title_text));
        // The position text is compared as a literal, counted from one: index 1 shows as 2 of 2.
        assertEquals("2 of 2", text(screen, R.id.track_text));
        // Only a non-empty date is required, with no particular format.
        assertTrue(text(screen, R.id.date_text).length() > 0);
        assertEquals("The episode of the section's feed.", text(screen, R.id.description_text));
        assertEquals(screen.getString(R.string.status_none), text(screen, R.id.status_text));
    }

    @Test
    public void theEpisodeScreenShowsTheArtist() throws Exception {
        Podcast34466 list = openList();
        ((AudioItem) ((EpisodeListAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter()).getItem(1)).artist = "The host";
        Podcast34466_Episode screen = openEpisode(list, 1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.artist_text).getVisibility());
        assertEquals("The host", text(screen, R.id.artist_text));
    }

    @Test
    public void screensLeftBeforeTheServicesAnswerUnbindFromThem() throws Exception {
        Host.assertStoppedEarlyUnbind(Home.sectionIntent("Podcast34466"), new Intent(app, Podcast34466_Episode.class).putExtra("TRACK_INDEX", 0));
    }

    @Test
    public void playsPausesRewindsStopsAndSeeksFromTheListAndTheEpisodeScreen() throws Exception {
        Podcast34466 list = openList();
        // Streaming starts from the context menu, while pause and stop below use the list's own
        // buttons.
        pick(list, 1, R.string.audio_context_menu_stream);
        assertTrue(audio.isPlaying());
        assertEquals(FEED_EPISODE, audio.getCurrentItem().uri);
        list.findViewById(R.id.pause).performClick();
        Host.runStartedServices();
        assertTrue(audio.isPaused());
        pick(list, 1, R.string.audio_context_menu_rewind);
        assertEquals(0, audio.getCurrentPosition());
        list.findViewById(R.id.stop).performClick();
        Host.runStartedServices();
        assertTrue(audio.isStopped());
        Podcast34466_Episode screen = openEpisode(list, 1);
        screen.findViewById(R.id.play).performClick();
        Host.runStartedServices();
        assertTrue(audio.isPlaying());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The player is playing when the seek lands, so the check allows 600 either way around
        // 30000.
        assertEquals(30000, audio.getCurrentPosition(), 600);
        screen.findViewById(R.id.pause).performClick();
        Host.runStartedServices();
        assertTrue(audio.isPaused());
    }

    @Test
    public void theEpisodeScreenStaysOnItsEpisodeWhileAnotherPlaylistPlays() throws Exception {
        Podcast34466_Episode screen = openEpisode(openList(), 0);
        Host.playSecondTrackOf(audio, "Podcast15331");
        assertEquals("Second episode", audio.getCurrentItem().title);
        assertEquals("First talk", text(screen, R.id.title_text));
    }

    @Test
    public void theAutoPlayTrackPlaysOnceAndNotAgainWhenTheScreenIsRecreated() throws Exception {
        Podcast34466 list = Host.open(Podcast34466.class, Home.sectionIntent("Podcast34466").putExtra("AutoPlayTrack", 1));
        // No runStartedServices here; runUntil advances time until auto play has started the
        // player.
        Host.runUntil(() -> audio.isPlaying());
        list.findViewById(R.id.stop).performClick();
        Host.runStartedServices();
        // Turned, the screen is recreated with the same intent; playback stays stopped.
        managerBroadcasts.clear();
        list.recreate();
        Host.runUntil(() -> managerBroadcasts.contains("PLAYLIST_LOADED"));
        Host.run(500);
        assertTrue(audio.isStopped());
    }

    @Test
    public void theListShowsThePlayersPositionInMinutesAndSeconds() throws Exception {
        Podcast34466 list = openList();
        list.findViewById(R.id.play).performClick();
        Host.runUntil(() -> audio.isPlaying());
        // 45000 ms shows as 0:45, that is zero minutes and 45 seconds.
        audio.seekTo(45000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0:45", text(list, R.id.time_current));
    }

    @Test
    public void downloadsAndDeletesFromTheListAndTheEpisodeScreen() throws Exception {
        Podcast34466 list = openList();
        pick(list, 0, R.string.audio_context_menu_download);
        // The download is started from the row and deleted from the row; the delete is confirmed
        // by a toast.
        Host.runUntil(() -> cache.isCached(EPISODE1));
        assertEquals(app.getString(R.string.status_downloaded), ((TextView) Host.row(list, 0).findViewById(R.id.status_text)).getText().toString());
        pick(list, 0, R.string.audio_context_menu_delete);
        Host.runUntil(() -> !cache.isCached(EPISODE1));
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        // The episode screen: download, its options menu then offers Delete, which deletes it.
        Podcast34466_Episode screen = openEpisode(list, 1);
        // clickMenuItem goes through the shadow's options menu. Once the file is cached, that same
        // menu must show Delete as visible.
        shadowOf(screen).clickMenuItem(R.id.download);
        Host.runUntil(() -> cache.isCached(FEED_EPISODE));
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.delete).isVisible());
        shadowOf(screen).clickMenuItem(R.id.delete);
        Host.runUntil(() -> !cache.isCached(FEED_EPISODE));
    }

    @Test
    public void theEpisodeScreenCancelsAQueuedDownload() throws Exception {
        Podcast34466_Episode screen = openEpisode(openList(), 1);
        // Holds the downloader so the download stays QUEUED until the cancel has been sent.
        Looper downloader = Host.holdDownloader();
        shadowOf(screen).clickMenuItem(R.id.download);
        Host.runStartedServices();
        assertEquals(CacheItem.CacheState.QUEUED, cache.getState(FEED_EPISODE));
        shadowOf(screen).clickMenuItem(R.id.cancel_download);
        Host.runStartedServices();
        ShadowLooper.unPauseLooper(downloader);
        Host.runUntil(() -> cache.getState(FEED_EPISODE) == CacheItem.CacheState.CANCELLED);
        assertEquals(CacheItem.CacheState.CANCELLED.getLabel(screen), text(screen, R.id.status_text));
    }

    @Test
    public void downloadAndPlayPlaysThatTrackWhenTheDownloadEnds() throws Exception {
        pick(openList(), 1, R.string.audio_context_menu_download_and_play);
        // Waits until the player is playing and is on that URI, then expects the played track to
        // be in the cache.
        Host.runUntil(() -> audio.isPlaying() && FEED_EPISODE.equals(audio.getCurrentItem().uri));
        assertTrue(cache.isCached(FEED_EPISODE));
    }

    @Test
    public void sharesAnEpisode() throws Exception {
        Podcast34466 list = openList();
        pick(list, 0, R.string.audio_context_menu_share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is checked only for containing the title and the URI.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("First talk"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(EPISODE1));
    }

    @Test
    public void optionsMenuRefreshesGoesToTheCurrentTrackRepeatsAndStops() throws Exception {
        Podcast34466 list = openList();
        managerBroadcasts.clear();
        // Refresh expands and saves even though a fresh saved playlist exists, so no LOADED
        // appears between them.
        shadowOf(list).clickMenuItem(R.id.refresh);
        Host.runUntil(() -> managerBroadcasts.contains("PLAYLIST_SAVED"));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerBroadcasts.toString());
        pick(list, 1, R.string.audio_context_menu_stream);
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        // The current track is index 1, the episode streamed just before.
        assertEquals(1, shadowOf(list).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        // The repeat indicator moves on from that mode.
        list.findViewById(R.id.indicator_repeat).performClick();
        // From ONE_TRACK the indicator's next mode is ALL_TRACKS.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        shadowOf(list).clickMenuItem(R.id.stop);
        Host.runStartedServices();
        assertTrue(audio.isStopped());
    }

    @Test
    public void aCancelledExpansionKeepsTheSavedPlaylistAndIsReportedOnce() throws Exception {
        openList();
        // Keeps a reference to the playlist, so it can be compared by identity after the cancelled
        // expansion.
        Playlist expanded = Podcast34466_PlaylistManager.getLoadedPlaylist();
        assertEquals("Podcast34466/podcast_playlist_500881_542811_34466", expanded.id);
        managerBroadcasts.clear();
        // A CANCEL makes the expansion that follows it end as cancelled, reported once.
        app.startService(new Intent(M + "action.CANCEL", null, app, Podcast34466_PlaylistManager.class));
        app.startService(new Intent(M + "action.EXPAND", null, app, Podcast34466_PlaylistManager.class));
        Host.runUntil(() -> managerBroadcasts.contains("ERROR"));
        // Host.run(100) after ERROR gives any later broadcast time to arrive, so [ERROR] shows
        // that it was sent only once.
        Host.run(100);
        assertEquals("[ERROR]", managerBroadcasts.toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast34466_PlaylistManager.readStatus(app));
        // Reference equality: the manager must still hold the same playlist object, not one that
        // was replaced or reloaded.
        assertTrue(expanded == Podcast34466_PlaylistManager.getLoadedPlaylist());
    }
}
