/*
 * A list screen asks Podcast15331_PlaylistManager to load the saved playlist, unless a load or
 * expansion is already running. It hears the answer as a local broadcast, and only between onStart
 * and onStop. A NOT_LOADED answer starts an expansion, which sends its own answer. Any other
 * answer shows the manager's current playlist in a fresh adapter. createAutoPlayIntent builds the
 * service intents that later play a downloaded track, reloading the saved playlist if needed.
 */
package com.mivorio.dev542811.app500881;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;

/**
 * The section's episode list. The playlist comes from Podcast15331_PlaylistManager: a saved copy
 * younger than a day is loaded, otherwise it is expanded from the section's resource arrays and
 * saved. A tap hands the playlist to the manager and opens Podcast15331_Episode on that episode.
 */
public class Podcast15331 extends MivorioActivity implements EpisodeListAdapter.EpisodeClickListener,
        EpisodeListAdapter.EpisodeContextMenuListener {

    /**
     * The one file name used for loading, for saving after expansion, and for the reload intent
     * inside auto-play intents, which keeps all three in step.
     */
    private static final String PLAYLIST_FILENAME = "Podcast15331_playlist.json";

    /**
     * Static, so one checker serves every instance of this screen.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private Playlist playlist;
    private RecyclerView recyclerView;
    private LocalBroadcastManager localBroadcastManager;
    private final PlaylistManagerReceiver playlistManagerReceiver = new PlaylistManagerReceiver();

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast15331_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast15331_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast15331_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A load or expansion already running answers through PlaylistManagerReceiver.
        if (!Podcast15331_PlaylistManager.isLoadingOrExpanding(this)) {
            // The max age is 86400000 ms, which is 24 × 60 × 60 × 1000, or one day.
            Intent intent = new Intent(Podcast15331_PlaylistManager.ACTION_LOAD, null, this, Podcast15331_PlaylistManager.class);
            intent.putExtra(Podcast15331_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
            intent.putExtra(Podcast15331_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
            startService(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter(Podcast15331_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        intentFilter.addAction(Podcast15331_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intentFilter.addAction(Podcast15331_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered only while the screen is started, because the receiver touches the
        // RecyclerView. Answers sent while the screen is stopped are not received here.
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
    }

    @Override
    public void onEpisodeClick(int position) {
        // The episode screen gets only the index; the playlist goes through the manager.
        Intent intent = new Intent(this, Podcast15331_Episode.class);
        // If an episode screen is already in the task, the screens above it are closed and it is
        // brought back rather than stacked again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // Published before the intent goes out, so the episode screen can find it. Clicks come
        // only from an adapter built over a non-null playlist.
        Podcast15331_PlaylistManager.setCurrentPlaylist(playlist);
        // The episode screen is not started here: the intent is handed to AdLoader, wrapped in an
        // InterstitialIntent.
        AdLoader.showInterstitial(this, new InterstitialIntent(this, intent));
    }

    /** The rows offer no entries of their own here: the episode screen has them. */
    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
    }

    /**
     * The pending intent that plays a track once its download ends. If AudioService no longer
     * holds the playlist, it first fires the enclosed intent that loads the saved playlist.
     */
    static PendingIntent createAutoPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // The outer pending intent is matched by requestCode with flags 0, so callers give each
        // track its own code to keep these intents apart.
        Intent playIntent = new Intent("com.mivorio.dev542811.app500881.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev542811.app500881.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYER_TYPE", 2);
        // Without a playlist, the intent carries no PLAYLIST_ID.
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYLIST_MANAGER_PREFIX", Podcast15331_PlaylistManager.getActionPrefix());
        // A null or empty title is left out rather than sent blank.
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev542811.app500881.extra.TITLE", title);
        }
        Intent loadPlaylistIntent = Podcast15331_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // A fresh request code keeps each load intent apart, as flags 0 would reuse a matching one.
        playIntent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodeGenerator.next(), loadPlaylistIntent, 0));
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Publishes an empty playlist with this section's id and episode screen; the manager fills it
     * from the resource arrays and saves it.
     */
    private void expandPlaylist() {
        // build() runs with no tracks added, so failed is false. The result is a non-null, empty
        // playlist whose ownerName is "Podcast15331", taken from the id.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast15331/podcast_playlist_500881_542811_15331";
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.detailActivityClassName = "com.mivorio.dev542811.app500881.Podcast15331_Episode";
        Podcast15331_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager receives resource ids rather than the arrays, and reads the arrays itself.
        Intent intent = new Intent(Podcast15331_PlaylistManager.ACTION_EXPAND, null, this, Podcast15331_PlaylistManager.class);
        intent.putExtra(Podcast15331_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Podcast15331_track_files);
        intent.putExtra(Podcast15331_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Podcast15331_track_titles);
        intent.putExtra(Podcast15331_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast15331_track_descriptions);
        intent.putExtra(Podcast15331_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast15331_track_types);
        intent.putExtra(Podcast15331_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        // Saving lets the next open within a day load the file instead of expanding again.
        intent.putExtra(Podcast15331_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Podcast15331_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved playlist, or it is too old: build it again from the resources.
                expandPlaylist();
            } else if (Podcast15331_PlaylistManager.getCurrentPlaylist() != null) {
                // Both LOADED and EXPANDED land here. Each answer replaces the adapter with one
                // built over the manager's current playlist; when there is no current playlist,
                // nothing changes.
                playlist = Podcast15331_PlaylistManager.getCurrentPlaylist();
                recyclerView.setAdapter(new EpisodeListAdapter(Podcast15331.this, Podcast15331.this,
                        Podcast15331.this, playlist, null, R.layout.podcast_list_row_podcast34502));
            }
        }
    }
}
