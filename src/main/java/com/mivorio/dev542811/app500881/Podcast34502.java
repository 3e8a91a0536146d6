package com.mivorio.dev542811.app500881;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click listener for the player buttons and its own row-click and
 * context-menu listener for EpisodeListAdapter, which is constructed with this instance in three
 * roles, so every row interaction ends up in the methods below.
 */
public class Podcast34502 extends MivorioActivity implements View.OnClickListener, EpisodeListAdapter.EpisodeClickListener, EpisodeListAdapter.EpisodeContextMenuListener {
    /**
     * Set by onToolbarSwatchReady whenever the reported muted color is not -1; a value of -1
     * leaves the previous color in place.
     */
    private int toolbarColor;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable passes it
     * this activity and the string "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Static flag read only when building a row's context menu; while true, a remote episode that
     * is not cached can be offered "download" and "download and play".
     */
    private static boolean cacheEnabled = true;
    /**
     * Last text put into the track title view, either restored from saved state or an error
     * message from the audio service; it is saved again in onSaveInstanceState so the message
     * survives recreation.
     */
    private String statusText;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress was asked for before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is known, and showing or hiding the
     * progress clears it.
     */
    private boolean refreshProgress;
    /**
     * Decides whether the refresh item stays in the options menu; it is set only for expandable
     * playlists and is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * While true the share item is pinned to the toolbar with an icon; when false
     * onCreateOptionsMenu removes it from the menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Gates both the share entry in each row's context menu and the share action when that entry
     * is chosen.
     */
    private boolean shareEnabled = true;
    /**
     * The list on screen. It is replaced by the service's own instance when the service already
     * holds the same list, and by the manager's list on LOADED and EXPANDED broadcasts.
     */
    private Playlist playlist;
    private CacheLookup cacheLookup;
    private boolean retainingInstance;
    /**
     * Request code of a ringtone action waiting for a permission answer, or -1 when none is
     * waiting; it must outlive the dialog, the system permission callback and the settings screen.
     */
    private int pendingRequestCode = -1;
    /**
     * Row index that goes with pendingRequestCode; both are set together and reset to -1 together
     * on every path that finishes or abandons the request.
     */
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart with the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Player obtained from the binder; it is null until the connection callback runs and set to
     * null again in onDestroy.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    /**
     * Marks a bind request already sent, so a second onStart before the connection arrives does
     * not bind twice; onStop clears it together with audioServiceBound.
     */
    private boolean audioServiceStarted = false;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Same role as audioServiceStarted, for the cache service.
     */
    private boolean cacheServiceStarted;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * These three flags gate the ringtone, notification and alarm groups in onContextItemSelected;
     * while a flag is false, choosing its entry does nothing.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * One Toast kept for the repeat-mode messages, so a new message replaces the text of the one
     * on screen instead of queueing another toast behind it.
     */
    private Toast toast = null;
    private int pendingSeekMarker = -536870913;
    private int pendingTrackMarker = -536870913;
    /**
     * Completes the audio binding started in onStart or playTrack: it stores the player,
     * reconciles its playlist with ours, starts a cache sync and serves any pending auto-play
     * request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service through a reference whose get() can return null, so
            // everything below checks audioService before use.
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                // A player with no list, or an empty one, is simply given this screen's list.
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheUpdatesEnabled(true);
                } else if (playlist.isSameAs(current)) {
                    playlist = current;
                    audioService.playerType = 2;
                    audioService.setCacheUpdatesEnabled(true);
                    EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(current);
                    }
                }
                // A sync runs on every connection, because row cache states depend on which item
                // the player is on.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // Auto-play runs here when the service connects after the playlist was built;
                // updateAdapter covers the other order. Both paths start it only when the service
                // is stopped, or paused on a different list, and reset the request, so it fires
                // only once.
                boolean mayAutoPlay = audioService.mayAutoPlay(playlist);
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The goto-current-track item depends on audioService, so the menu is rebuilt once the
            // player is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy, so
            // later calls still go through the null checks on it rather than this flag.
            audioServiceBound = false;
        }
    };
    /**
     * Each run toggles the elapsed-time label: it applies blinkVisible and then flips it, so
     * successive runs alternate between shown and hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible
                        ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Completes the cache binding: it selects and preloads the cache files, resumes cache updates
     * in the player, gives the adapter a lookup for row states and starts a sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            // cacheServiceBound is set even if the service reference is null, so onStop still
            // unbinds; the rest of the screen checks cacheService for null.
            cacheServiceBound = true;
            if (cacheService != null) {
                // The shared cache file is selected and this podcast's own file is preloaded; the
                // LOADED broadcast for either name starts another CacheSyncTask in
                // AudioCacheServiceReceiver.
                cacheService.selectFile(AUDIO_CACHE_FILENAME);
                cacheService.preloadFile("Podcast34502_cache.dat");
            }
            // Cache updates in the player are switched on only when it plays this same list.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setCacheUpdatesEnabled(true);
            }
            // recyclerView is set in onCreate, before onStart binds, so it is present here; the
            // adapter may still be null if no playlist has arrived yet.
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheLookup(cacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Both lookups are dropped so rows stop reading cache state from a service that is
            // gone.
            cacheLookup = null;
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheLookup(null);
            }
        }
    };
    private boolean blinkVisible = false;
    /**
     * Copies the player's position into the seek bar and the elapsed-time label, then re-posts
     * itself after 1000 ms only while the player reports playing, so the updates stop by
     * themselves once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 shows "0:00"; the value is still passed to the seek bar, which
                // clamps progress below zero to its minimum.
                if (position != -1) {
                    seekBar.setProgress(position);
                    // The label is looked up lazily and cached in the field, so later runs skip
                    // findViewById.
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatMillis(position));
                    }
                } else {
                    seekBar.setProgress(position);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Created when the activity is constructed on the main thread, so runnables posted here from
     * background callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Key for the first fully visible row, written by savePlaybackPrefs and read back by
     * updateAdapter to restore the scroll position.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    static final String KEY_PLAYER_STATE = "playerState";
    static final String KEY_CURRENT_TRACK = "currentTrack";
    static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Name of the shared preferences file where setRepeatMode stores the chosen repeat mode by
     * enum name.
     */
    private static final String PREFS_NAME_MAIN_ACTIVITY = "com.mivorio.dev542811.app500881.SoundBoardActivity";
    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Codes 1 to 3 double as the permission request codes and as the selector between ringtone,
     * notification and alarm in setRingtoneWithPermission and onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
    /**
     * Activity-result code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Saved-state key for pendingAudioItem; a non-null value on restore means a track-info lookup
     * was running when the state was saved.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_TRACK_INDEX = "TRACK_INDEX";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * True when the podcast's track arrays describe a list that must be loaded or expanded through
     * the playlist manager rather than built directly.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Row to auto-play once both the list and the player exist, or -1 when there is none; served
     * by the audio connection or by updateAdapter, whichever comes second.
     */
    private int autoPlayTrack = -1;
    /**
     * The running track-info lookup; the progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask currentTask;
    /**
     * Item whose details are being fetched. onContextItemSelected sets it before showing the
     * progress dialog, onPrepareDialog reads it, and it is saved so a recreated screen can tell a
     * lookup was running.
     */
    AudioItem pendingAudioItem;
    /**
     * Holds the URL of the last live-stream status page that returned no metadata. It is written
     * in the track-info callback and read by isNewBadHtml and the saved state.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is open; both the OK button and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The dialog's content view, inflated once in onCreateDialog and searched by id in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The five text sections of the track-info dialog; setTrackInfo writes them and
     * onPrepareDialog hides a section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description text, captured in onSaveInstanceState and reapplied when
     * the dialog is prepared.
     */
    int trackInfoScrollY;
    private static final String ANALYTICS_CATEGORY_PODCAST = "Podcast";
    private static final String ANALYTICS_ACTION_PLAY = "Play";
    private static final String ANALYTICS_ACTION_REFRESH = "Refresh";
    private static final String ANALYTICS_ACTION_SHOW_TRACK_INFO = "Show Track Info";
    private static final String ANALYTICS_EXTRA_VALID_HTML = "Valid 7.html";
    private static final String ANALYTICS_EXTRA_INVALID_HTML = "Invalid 7.html";
    private static final String ANALYTICS_EXTRA_ERROR_NULL_AUDIO_ITEM = "Error (AudioItem null)";
    /**
     * The shared cache file selected in the cache service; this name and the podcast's own cache
     * file name are the two that trigger a sync on LOADED.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * These receivers are non-null exactly while registered: onStart creates and registers them,
     * and onStop unregisters and nulls them.
     */
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * -1 until onCreate asks AppInfo for this activity's id; the id is used to fetch the activity
     * title for share text.
     */
    int activityId = -1;
    /**
     * Intent extra keys: the player type, the cache file name in a LOADED broadcast, and the seek
     * target sent with a play request.
     */
    private static final String KEY_PLAYER_TYPE = "com.mivorio.dev542811.app500881.extra.PLAYER_TYPE";
    private static final String KEY_FILENAME = "com.mivorio.dev542811.app500881.extra.FILENAME";
    private static final String KEY_SEEK_TO = "com.mivorio.dev542811.app500881.extra.SEEK_TO";

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returning false leaves window coloring to the base class's default handling.
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Type and title reported to the base class for analytics.
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast34502_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The base class receives the possible parent activities as a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the fixed string "material".
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The layout must contain the recycler, seek bar, time and title views looked up by id
        // elsewhere in this class.
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the list view, restores dialog and menu state, reads the auto-play request, then
     * chooses how the playlist arrives: built directly, requested from the manager, or left to a
     * load or expansion already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast34502_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list uses a fixed-size RecyclerView with a vertical LinearLayoutManager, which
        // savePlaybackPrefs and updateAdapter also use for the scroll position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (activityId == -1) {
            activityId = AppInfo.getActivityId(this);
        }
        // Becomes true when a lookup was running at save time, and then forces the manager load
        // below to take no cached copy.
        boolean wasShowingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            // getParcelable returns null when the key was never put, which happens whenever no
            // lookup was running at save time.
            pendingAudioItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            wasShowingTrackInfo = pendingAudioItem != null;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Only a saved non-null text is pushed back into the title view; otherwise the
            // layout's own text stays.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgress = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Process the intent, in case we were called from inside the app
        // or from a notification.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no track to auto-play. A recreated screen takes the request
            // from its saved state, where it is -1 once served, so it is not served again.
            autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt(KEY_AUTO_PLAY_TRACK, -1)
                    : intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // No auto-play of the first track is requested at creation; autoPlayPending is only
        // consumed by the connection callback and updateAdapter.
        autoPlayPending = false;
        // While the manager is still loading or expanding, its broadcast will deliver the list, so
        // no second request is sent.
        boolean isLoadingOrExpanding = Podcast34502_PlaylistManager.isLoadingOrExpanding(this);

        if (!isLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast34502_track_types, R.array.Podcast34502_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While a track-info dialog is or was open the age limit is 0; otherwise a saved
                // copy up to 86400000 ms old is accepted, that is 24 × 60 × 60 × 1000, one day.
                long maxAgeMillis = showingTrackInfo || wasShowingTrackInfo ? 0L : 86400000L;
                // Asynchronous load
                loadPlaylistWithin(maxAgeMillis);
            } else {
                // Non-expandable lists are built synchronously from four parallel resource arrays.
                // In a new instance playlist and audioService are still null, so getShuffleMode
                // yields SEQUENTIAL here.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast34502/podcast_playlist_500881_542811_34502";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Podcast34502_track_files,
                        R.array.Podcast34502_track_titles,
                        R.array.Podcast34502_track_descriptions, R.array.Podcast34502_track_types);
                tracksBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.detailActivityClassName = "com.mivorio.dev542811.app500881.Podcast34502_Episode";
                playlist = tracksBuilder.build();
                // The adapter is created now without a cache lookup, because cacheService is only
                // set once the cache binding connects in onStart.
                updateAdapter();
            }
        } else {
            // On a fresh start the expandable flags are computed here; after recreation the
            // restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast34502_track_types, R.array.Podcast34502_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows progress; when the menu does not exist yet,
            // showRefreshProgress records the request for onCreateOptionsMenu.
            if (Podcast34502_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display's rotation at creation is stored in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    private int lastRotation = -1;

    /**
     * Entry point for setting a ringtone, notification or alarm sound after the settings check. It
     * records the request first because the rationale dialog, the system permission prompt and
     * onRequestPermissionsResult all read it later; with the storage permission already granted it
     * acts at once and clears the request.
     */
    private void setRingtoneWithPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                ) {
            // When a rationale is due, the explanation dialog comes first and its OK button makes
            // the system request with the stored code; any other button or cancelling the dialog
            // drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showOkCancelDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast34502.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }

        } else {
            // The request code picks the RingtoneManager type: 1 ringtone, 2 notification, 3
            // alarm; any other code does nothing but still clears the pending fields.
            switch (requestCode) {
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The request code echoes the one passed to requestPermissions, so it again picks the sound
     * type, and the row comes from pendingTrackIndex. An empty grantResults array, which the
     * system returns for an interrupted request, counts as not granted. The pending fields are
     * cleared on every path, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds each managed dialog once per id; onPrepareDialog fills or starts its work every time
     * it is shown. Unknown ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK and on cancel keeps onSaveInstanceState
                                // from recording an open dialog that a recreated screen would
                                // reopen.
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                        );
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog, so the next showDialog builds a fresh one instead of reusing
                        // this instance.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                );
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on each showDialog. For the progress dialog it starts the lookup that fits the item:
     * live streams read the stream server's status page, assets are read through a file
     * descriptor, and everything else goes to RemoteTrackInfoTask by URI. For the info dialog it
     * fills the five sections from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = pendingAudioItem;
            // With no item there is nothing to look up; the dialog is removed by a post because
            // removing it during its own prepare call is avoided, and the failure is logged to
            // analytics.
            if (audioItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                                     @Override
                                     public void run() {
                                         removeDialog(DIALOG_GETTING_TRACK_INFO);
                                     }
                                 }
                    );
                }
                Analytics.logCustomEvent(ANALYTICS_CATEGORY_PODCAST, ANALYTICS_ACTION_SHOW_TRACK_INFO,
                        ANALYTICS_EXTRA_ERROR_NULL_AUDIO_ITEM);
                return;
            }
            if (audioItem.trackType.isLiveStream()) {
                // Live stream: read the server's 7.html status page unless it failed before
                if (isNewBadHtml(audioItem.uri)) {
                    pendingAudioItem = audioItem;
                    // A failed read records the URL in lastBadHtml, so the page is skipped next
                    // time and an empty result is shown at once instead.
                    ShoutcastStatusTask.Listener streamListener = new TrackInfoLoadCallback(this, audioItem);
                    ShoutcastStatusTask streamTask = new ShoutcastStatusTask(streamListener);
                    currentTask = streamTask;
                    streamTask.execute(new String[]{audioItem.uri});
                    return;
                }
                // A URL that already failed skips the network and shows the dialog with empty
                // metadata straight away.
                showTrackInfo(audioItem, TrackMetadata.empty());
                return;
            }
            // Set again so that the item survives in saved state until showTrackInfo clears it
            // when the lookup returns.
            pendingAudioItem = audioItem;
            MetadataListener listener = new TrackInfoMetadataListener(this, audioItem);
            if (audioItem.isAsset()) {
                MetadataLoadTask assetTask = new MetadataLoadTask(listener);
                currentTask = assetTask;
                try {
                    // Asset paths are relative to the playlist folder when one is set: folder
                    // "audio" and uri "ep1.mp3" open "audio/ep1.mp3"; a null or empty folder opens
                    // the uri as is.
                    String filename = audioItem.uri;
                    String folder = playlist.folder;
                    if (folder != null && !"".equals(folder)) {
                        filename = folder + "/" + filename;
                    }
                    AssetFileDescriptor afd = getAssets().openFd(filename);
                    assetTask.execute(new AssetFileDescriptor[]{afd});
                } catch (IOException e) {
                    e.printStackTrace();
                    currentTask = null;
                    pendingAudioItem = null;
                    if (handler != null) {
                        handler.post(new TrackInfoFallbackRunnable(this, audioItem));
                    }
                }
                return;
            }
            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
            currentTask = remoteTask;
            remoteTask.execute(new String[]{audioItem.uri});
        } else if (id == DIALOG_TRACK_INFO) {
            // Runs only while the dialog is meant to be open and its view exists; the title always
            // shows, falling back to a "no title" string when empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text;
                View heading;
                View line;
                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each optional section has a heading, a divider line and a text view; a null or
                // empty value hides all three with GONE so no blank section remains.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text is laid out; before
                        // layout the view has no content height, so the saved offset could not be
                        // reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
    /**
     * Looks up the seek bar again, since onStop drops it, binds both services once per start and
     * registers the four local receivers. The audio service is only bound, while the cache service
     * is also started, so it keeps running after onStop unbinds it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioServiceBound && !audioServiceStarted) {
            audioServiceStarted = true;
            Intent intent = new Intent("com.mivorio.dev542811.app500881.audio.action.START", null, this,
                    AudioService.class);
            // Player type 2 is the value every play and attach path in this class sets on the
            // service.
            intent.putExtra(KEY_PLAYER_TYPE, 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // A cache service that is already bound only has its files selected and preloaded again.
        if (!cacheServiceBound && !cacheServiceStarted) {
            // Start cache service
            cacheServiceStarted = true;
            Intent intent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.selectFile(AUDIO_CACHE_FILENAME);
            cacheService.preloadFile("Podcast34502_cache.dat");
        }

        // Each receiver is created and registered only when its field is null, which onStop
        // restores, so repeated starts never register the same receiver twice.
        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542811.app500881.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.ERROR");
            // Each filter also lists the default category; LocalBroadcastManager matches it
            // against the broadcast intents' categories.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542811.app500881.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev542811.app500881.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev542811.app500881.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev542811.app500881.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev542811.app500881.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542811.app500881.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev542811.app500881.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542811.app500881.Podcast34502.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev542811.app500881.Podcast34502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev542811.app500881.Podcast34502.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev542811.app500881.Podcast34502.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev542811.app500881.Podcast34502.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Tears down in a fixed order: save the playlist, cancel the sync, unbind the player, detach
     * the adapter's cache lookup, ask the cache to save while its reference still exists, unbind
     * the cache, unregister the receivers, then drop view references and clear refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A save is skipped while the manager is already saving or expanding, since that work
        // still holds the list being written.
        if (playlistExpandable) {
            if (!Podcast34502_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // audioServiceStarted is reset too, so the next onStart binds again. A binding still
        // pending is unbound too, so it does not leak.
        if (audioServiceBound || audioServiceStarted) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }

        // The adapter drops its lookup before the cache service is unbound, so rows never read a
        // service this screen no longer holds.
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheLookup(null);
        }

        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            cacheService = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are dropped so the next start and the lazy lookups fetch them again;
        // progressUpdater and the position receiver stop updating while seekBar is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded into the same container used in onCreate.
        AdLoader.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running track-info lookup and drops the item and player references before the base
     * class finishes destruction.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingAudioItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Share is pinned to the toolbar as an always-visible action with its icon, or removed. The
     * refresh item is kept, and remembered for the progress calls, only when needRefreshAction is
     * set, and a progress request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Items not handled here fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat items need a playlist; without one they count as unhandled and fall to the
        // superclass.
        boolean handled = true;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                // Shuffle items pass the playlist even when it is null, and leave the null case to
                // setShuffleMode.
                setShuffleMode(playlist, Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(playlist, Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.share:
                // Share current track
                String shareTitle = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingTitle();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            shareTitle = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (shareTitle.length() > 0) {
                            shareTitle += " ";
                        }
                        shareTitle += audioItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            shareTitle = buildTrackLabel(playlist.getCurrentItem());
                        }
                    }
                }

                if (shareTitle.length() == 0) {
                    shareTitle = getString(R.string.listening_to, AppInfo.getActivityTitle(this, activityId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                // The detail screen opens only when the player holds this list and it has a
                // current index; otherwise, and also when either is missing, a toast says there is
                // no current track.
                if (playlist != null && audioService != null) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (sameList && index != -1) {
                        intent = new Intent(this, Podcast34502_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra(KEY_TRACK_INDEX, index);
                        // The detail activity receives only the index in the intent; the list
                        // itself is passed through the manager's static current playlist.
                        Podcast34502_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll and playback state are saved before the list is rebuilt from
                // resources and the refresh is reported to analytics.
                savePlaybackPrefs();
                refreshPlaylistFromResources();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(ANALYTICS_CATEGORY_PODCAST, ANALYTICS_ACTION_REFRESH, "Podcast34502");
                Analytics.logCustomEvent(ANALYTICS_CATEGORY_PODCAST, ANALYTICS_ACTION_REFRESH, null);
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return handled;
    }

    /**
     * Handles the player buttons. Prev and next command the player only when it holds this list;
     * otherwise they just move this list's cursor and redraw the rows without starting playback.
     */
    @Override
    public void onClick(View v) {
        Playlist.RepeatMode repeatMode;
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // The play request carries this list's current index, or 0 when there is
                        // no list; the list is handed to the service first so the index refers to
                        // it.
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev542811.app500881.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra(KEY_PLAYER_TYPE, 2);
                        startService(intent);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent(ANALYTICS_CATEGORY_PODCAST, ANALYTICS_ACTION_PLAY, "Podcast34502");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Shuffle toggles from the current mode, and any mode other than SEQUENTIAL
                // switches to SEQUENTIAL.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(playlist, Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(playlist, Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
                    // a toast; without a list the cycle starts from OFF.
                    Playlist.RepeatMode currentRepeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (currentRepeat) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns "podcast_event", the category in lower case plus "_event".
     */
    private static String getAnalyticsEvent() {
        return ANALYTICS_CATEGORY_PODCAST.toLowerCase() + "_event";
    }

    // Returns true if the item has been handled
    private boolean handleListClick(int index) {
        // A row index of 0 or more opens the episode detail behind an interstitial ad; a negative
        // index returns false and opens nothing.
        boolean handled = true;
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast34502_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(KEY_TRACK_INDEX, index);
            // The intent carries only the index, so the list is published through the manager's
            // static current playlist before the detail screen starts.
            Podcast34502_PlaylistManager.setCurrentPlaylist(playlist);
            InterstitialIntent interstitialIntent = new InterstitialIntent(this, intent);
            AdLoader.showInterstitial(this, interstitialIntent);
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Precedence is the playlist's mode, then the player's, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the player and to this list, then stores its enum name in the shared
     * preferences file with commit, which writes synchronously. A null or empty message shows no
     * toast, which is how the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String flashMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getSharedPreferences(PREFS_NAME_MAIN_ACTIVITY, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (flashMessage != null && flashMessage.length() > 0) {
            if (flashMessage != null && flashMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(flashMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * The item id holds the row index and the group id selects the action, both as written by
     * onCreateEpisodeContextMenu. An id of -1, or an unknown group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            Intent intent;
            String shareTitle;
            // Menu groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info,
            // 11 download and play, 12 download, 13 cancel download, 14 stream, 15 play,
            // 16 pause, 17 stop, 18 rewind, 19 delete download
            switch (item.getGroupId()) {
                case 1:
                    // Each sound action also needs its can-set flag. With write-settings access it
                    // continues to the storage-permission step, and otherwise it asks for
                    // write-settings first; onActivityResult then resumes at the storage step.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                    PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                    PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                    PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;
                case 4:
                    // Sharing a row uses buildTrackLabel; a missing item or missing list shows a
                    // toast and shares nothing.
                    if (shareEnabled) {
                        shareTitle = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                shareTitle = buildTrackLabel(audioItem);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                break;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            break;
                        }
                        if (shareTitle.length() == 0) {
                            shareTitle = getString(R.string.listening_to, AppInfo.getActivityTitle(this, activityId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                        startActivity(intent);
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            // The item is stored before showDialog because onPrepareDialog reads
                            // it to choose the lookup.
                            pendingAudioItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                case 12:
                    // Group 11 downloads and then plays, 12 only downloads, and both apply only to
                    // remote items that are not live streams. The play variant builds a
                    // PendingIntent for the cache service to fire when the download finishes; if
                    // none can be made, a toast explains and nothing is downloaded.
                    boolean play = item.getGroupId() == 11;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            PendingIntent playIntent = null;
                            if (play) {
                                int requestCode = RequestCodeGenerator.next();
                                playIntent = createPlayPendingIntent(this, playlist, trackIndex,
                                        audioItem.title, requestCode);
                                if (playIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    break;
                                }
                            }
                            if (cacheService != null) {
                                if (play) {
                                    cacheService.startDownload(audioItem.uri, false, true, playIntent);
                                } else {
                                    cacheService.downloadFile(audioItem.uri, false);
                                }
                            } else {
                                intent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev542811.app500881.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev542811.app500881.extra.AUTOPLAY", play);
                                if (playIntent != null) {
                                    intent.putExtra("com.mivorio.dev542811.app500881.extra.AUTOPLAY_INTENT", playIntent);
                                }
                                startService(intent);
                            }
                            if (play) {
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent(ANALYTICS_CATEGORY_PODCAST, ANALYTICS_ACTION_PLAY, "Podcast34502");
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Stream and play both go through playTrack, which resumes from the cache's
                    // remembered position when there is one.
                    playTrack(trackIndex);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(ANALYTICS_CATEGORY_PODCAST, ANALYTICS_ACTION_PLAY, "Podcast34502");
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when this row is the player's current track in
                        // this same list, and turn cache updates back on first.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setCacheUpdatesEnabled(true);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setCacheUpdatesEnabled(true);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Rewinding the player's current row seeks it to 0 and also resets the cache's
                    // remembered position. Any other row has only its remembered position reset,
                    // which needs the cache service. playTrack sends that position as the seek
                    // target, so the next play starts at 0. Rows are redrawn only if something was
                    // reset.
                    boolean rewound = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setCacheUpdatesEnabled(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String url = playlist.getUri(trackIndex);
                                cacheService.setPosition(url, 0);
                            }
                            rewound = true;
                        } else {
                            if (cacheService != null) {
                                String url = playlist.getUri(trackIndex);
                                cacheService.setPosition(url, 0);
                                rewound = true;
                            }
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev542811.app500881.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Goto-current-track is visible only when the player holds this list and the list has a
     * current index, the same test the item's handler applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (sameList && index != -1) {
                    visible = true;
                }
            }
            gotoCurrentItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable lists react. A stored EXPANDED status triggers a new expansion from
     * resources, SAVED reloads a saved copy up to a day old, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus storedStatus = Podcast34502_PlaylistManager.getStoredStatus(this);
            if (storedStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylistFromResources();
            } else {
                if (storedStatus == PlaylistStatus.SAVED) {
                    loadPlaylistWithin(86400000L);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the dialog and menu state read back in onCreate. The description scroll is taken from
     * the live view only while the info dialog is open. autoPlayTrack is saved so a request
     * already served, which is then -1, is not served again after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingAudioItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingAudioItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View trackInfoView = this.trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoView != null) {
                trackInfoScrollY = trackInfoView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE,trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS, refreshProgress);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
        outState.putInt(KEY_AUTO_PLAY_TRACK, autoPlayTrack);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position, playback state and current index are written on every pause.
        savePlaybackPrefs();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onEpisodeClick(int position) {
        handleListClick(position);
    }

    /**
     * Builds a row's context menu: the group id names the action and the item id is the row
     * position, both decoded in onContextItemSelected. Without a bound cache service only the
     * share entry can appear. Remote episodes not yet cached get download and stream choices; all
     * others get play controls and delete. Player controls appear only when this row is the
     * player's current track in this list.
     */
    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                        && !cacheService.isCached(audioItem.uri)) {
                    // Remote episode that is not downloaded yet
                    String url = audioItem.uri;
                    if (cacheEnabled) {
                        CacheItem.CacheState state = cacheService.getState(url);
                        // Download entries are offered unless the item is queued, downloading,
                        // downloaded or playing; "download and play" is also left out while it
                        // streams.
                        boolean canDownload = state != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (cacheService.getState(url) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService.getState(url) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState = cacheService.getState(url);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
                    }
                    boolean enableControls = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    // Pause needs the player to be playing this row; stop needs it playing or
                    // paused, and rewind under stop needs a position above 0.
                    if (enableControls && audioService.isPlaying()) {
                        menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (enableControls && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getPosition(audioItem.uri) > 0) {
                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean enableControls = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    // For these rows the state comes from the list's playbackState, which
                    // attachPlaylistToService copies from the player, not from the player
                    // directly.
                    AudioService.PlaybackState currentState = playlist.playbackState;
                    // Play is hidden only while this row is the player's current one and the
                    // list's state is Playing.
                    boolean enablePlay = !enableControls
                            || currentState != AudioService.PlaybackState.Playing;
                    if (enablePlay) {
                        menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
                    }

                    if (enableControls) {
                        // Pause is offered while playing or preparing, stop in any state but
                        // Stopped.
                        if (currentState == AudioService.PlaybackState.Playing
                                || currentState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (currentState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getPosition(audioItem.uri) > 0) {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only for items the cache holds a file for.
                    if (audioItem != null && cacheService.isCached(audioItem.uri)) {
                        menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }

            }
            // Share is added last for every valid row, whatever the cache state.
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A background pass over the visible list that repairs cache entries against the files on
     * storage and the player state. Every execute creates a new task, and cancel(true) in onStop
     * ends the loops early through their isCancelled checks. onPostExecute redraws the rows only
     * when the pass changed something and was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The main thread nulls or replaces these fields (onStop, onDestroy, a new playlist);
            // the pass works on the instances it started with.
            Playlist currentList = playlist;
            AudioCacheService cacheService = Podcast34502.this.cacheService;
            AudioService audioService = Podcast34502.this.audioService;
            boolean changed = false;
            if (currentList != null && cacheService != null) {

                // Check external storage status
                boolean isMounted = StorageUtils.isExternalStorageAvailable();
                boolean hasWiFiOrEthernet = StorageUtils.canDownloadNow();
                if (audioService != null) {
                    // Get currently playing item
                    boolean currentPlaylist = currentList.isSameAs(audioService.getPlaylist());
                    // When the player is on another list, an empty item stands in for the playing
                    // one; the player-state step after the cache checks also requires
                    // currentPlaylist.
                    AudioItem playingItem = currentPlaylist ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = currentList.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentList.getItem(i);
                        if (audioItem != null) {
                            String localUri = audioItem.uri;
                            boolean isPlaying = audioItem.isSameAs(playingItem);
                            // Check last-known status, if it exists
                            if (cacheService.isInCache(localUri)) {
                                CacheItem cacheItem = cacheService.getItem(localUri);
                                // A pinned entry whose file is missing loses its pin. An unpinned
                                // DOWNLOADED entry is pinned when its file exists and reset to
                                // NONE when it does not; both outcomes count as a change.
                                if (cacheItem.pinned) {
                                    boolean isFileAvailable = isMounted && isCachedFileAvailable(cacheService, cacheItem.localFileName);
                                    if (!isFileAvailable) {
                                        cacheService.setPinned(localUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFileAvailable = isMounted && isCachedFileAvailable(cacheService, cacheItem.localFileName);
                                    if (isFileAvailable) {
                                        cacheService.setPinned(localUri, true);
                                    } else {
                                        // File has been deleted, reset cache item
                                        cacheService.setState(localUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry starts downloading when downloads are currently
                                // allowed and the item is remote and not a live stream; this start
                                // does not count as a change.
                                if (hasWiFiOrEthernet && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                                        cacheService.downloadFile(audioItem.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !isPlaying)) {
                                    // Play or streaming status but this item is not played
                                    cacheService.setState(localUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current item gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; a stopped player leaves its entry unchanged.
                            if (currentPlaylist && isPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(localUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(localUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(localUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No AudioService
                    int count = currentList.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentList.getItem(i);
                        if (audioItem != null) {
                            String localUri = audioItem.uri;
                            // Check last-known status, if it exists
                            if (cacheService.isInCache(localUri)) {
                                CacheItem cacheItem = cacheService.getItem(localUri);
                                if (cacheItem.pinned) {
                                    boolean isFileAvailable = isMounted && isCachedFileAvailable(cacheService, cacheItem.localFileName);
                                    if (!isFileAvailable) {
                                        cacheService.setPinned(localUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFileAvailable = isMounted && isCachedFileAvailable(cacheService, cacheItem.localFileName);
                                    if (isFileAvailable) {
                                        cacheService.setPinned(localUri, true);
                                    } else {
                                        // File has been deleted, reset cache item
                                        cacheService.setState(localUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            // The result is a boxed Boolean, which onPostExecute casts back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after a pass completes; a pass cancelled from onStop never
         * refreshes the list.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False for a null service or a null or empty file name; otherwise true only if a file exists
     * at the path the cache service builds from the name.
     */
    private boolean isCachedFileAvailable(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Builds the PendingIntent the cache service fires after a "download and play" finishes. It
     * carries the track index, player type 2, the playlist id when a list is given, the manager's
     * action prefix and a non-empty title, plus a nested PendingIntent that loads the saved
     * playlist JSON for the player.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist
            , int trackIndex, String title, int requestCode) {
        Intent playIntent = new Intent("com.mivorio.dev542811.app500881.audio.action.PLAY", null,
                context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev542811.app500881.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra(KEY_PLAYER_TYPE, 2);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast34502_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev542811.app500881.extra.TITLE", title);
        }
        // Pending intent that loads the saved playlist
        Intent loadPlaylistIntent = Podcast34502_PlaylistManager.createLoadIntent(context,
                "Podcast34502_playlist.json");
        // The nested intent gets its own request code from RequestCodeGenerator, because
        // PendingIntents that differ only in extras are otherwise matched as the same one; the
        // caller passes a separate code for the play intent.
        PendingIntent pendingLoadIntent = PendingIntent.getService(context,
                RequestCodeGenerator.next(), loadPlaylistIntent, 0);
        playIntent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Formats share text as the title, a parenthesised detail list, a space and the URI, wrapped
     * in the listening_to string. Title "Ep 5", no artist, album "S1" and an unparseable pubDate
     * "x" give "Ep 5 (S1, x) ep5.mp3". An item with no title shares just its URI, or an empty
     * label for no URI, and a null item also gives an empty label.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            String filename = audioItem.title;
            if (filename == null || filename.length() <= 0) {
                filename = audioItem.uri;
                if (filename != null && filename.length() > 0) {
                    title = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.pubDate;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                title = filename;
                if (hasArtist || hasAlbum || hasYear) {
                    title = filename + " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            // A pubDate that DateParser can read is shown as an abbreviated date;
                            // one it cannot read, which gives null, is shown as the raw text.
                            Date date = DateParser.parseDate(year);
                            title += date == null ? ", " + year : ", " + DateUtils.formatDateTime(this,
                                    date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            Date date = DateParser.parseDate(year);
                            title += date == null ? ", " + year : ", " + DateUtils.formatDateTime(this,
                                    date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parseDate(year);
                        title += date == null ? year : DateUtils.formatDateTime(this,
                                date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                title += audioItem.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Hands a newly loaded list to the player while keeping its current track. A player with no
     * list gets the new one without any state carried over. A player holding a different list is
     * left alone and keeps it. For the same list, the player's index is kept if it still points at
     * the player's current item; otherwise that item is searched in the new list by item, then by
     * URI.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // isDebugEnabled() is called immediately before isIdentical(); keep the two calls
                // together.
                Playlist.isDebugEnabled();
                // A list identical to this screen's skips the index search, but still receives the
                // player's playback state.
                if (!audioPlaylist.isIdentical(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Try to preserve the current track
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list, such as -1 when the item is
                    // gone, leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * list with repeat OFF and the current shuffle mode, attach it to the player, refresh the rows
     * and rebuild the menu; LOADED also saves the list, and EXPANDED hides the refresh progress.
     * NOT_LOADED starts an expansion from resources, and SAVED needs nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean needRestartAudio = false;
            if ("com.mivorio.dev542811.app500881.Podcast34502.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced: true when the player has no list or
                // holds the same list as the old one, and then the player is handed the new
                // instance as well.
                needRestartAudio = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast34502_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    updateAdapter();
                    savePlaylist();
                    if (needRestartAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev542811.app500881.Podcast34502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist or playlist has expired, so expand embedded resource
                refreshPlaylistFromResources();
            } else if ("com.mivorio.dev542811.app500881.Podcast34502.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                needRestartAudio = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast34502_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    updateAdapter();
                    if (needRestartAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev542811.app500881.Podcast34502.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.mivorio.dev542811.app500881.Podcast34502.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum name, and valueOf throws IllegalArgumentException
                // for any name PlaylistStatus lacks; only an expansion error needs handling,
                // because it must end the progress display.
                String status = intent.getStringExtra("com.mivorio.dev542811.app500881.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev542811.app500881.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev542811.app500881.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int textColor) {
        // A color of -1 is ignored and the previous color kept.
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
        }
    }

    /**
     * Asks the manager service to load the saved playlist JSON if it is no older than
     * maxAgeMillis; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistWithin(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev542811.app500881.Podcast34502.PlaylistManager.action.LOAD", null,
                this, Podcast34502_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542811.app500881.PlaylistManager.extra.FILENAME", "Podcast34502_playlist.json");
        intent.putExtra("com.mivorio.dev542811.app500881.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called by the lookup callbacks with their result. It clears the task and item at once, then
     * posts the dialog work to the main-thread handler, which replaces the progress dialog with
     * the info dialog scrolled to the top. Analytics records "valid" when the URL differs from the
     * last bad one.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        currentTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);
                                 setTrackInfo(audioItem, trackMetadata);
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 Podcast34502.this.showDialog(DIALOG_TRACK_INFO);
                                 Analytics.logCustomEvent(ANALYTICS_CATEGORY_PODCAST, ANALYTICS_ACTION_SHOW_TRACK_INFO,
                                         isNewBadHtml(audioItem.uri) ? ANALYTICS_EXTRA_VALID_HTML : ANALYTICS_EXTRA_INVALID_HTML);
                            }
                         }
            );
        }
    }

    /**
     * Real metadata gives a title of the item title, two line separators and the song title, or
     * just the item title when the song title is empty, plus a five-line status block: online when
     * streamStatus is nonzero, otherwise offline, then listeners, peak, maximum and bitrate. Null
     * metadata, or the instance TrackMetadata.empty() returns, compared by reference, keeps only
     * the item title. Artist, album and year are always cleared, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata) {
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            String lf = System.getProperty("line.separator");
            trackInfoTitle = trackMetadata.getSongTitle().length() > 0 ? audioItem.title
                    + lf + lf + trackMetadata.getSongTitle() : audioItem.title;
            int statusId = trackMetadata.streamStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline;
            String shoutcast = getString(statusId) + lf +
                    getString(R.string.metadata_current_listeners, trackMetadata.currentListeners,
                            trackMetadata.uniqueListeners) + lf
                    + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lf
                    + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lf
                    + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
            trackInfoShoutcast = shoutcast;
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml; the volatile field is read once
     * into a local so both checks use the same value.
     */
    private boolean isNewBadHtml(String url) {
        boolean retval = url != null;
        if (retval) {
            String lastBad = lastBadHtml;
            retval = !url.equals(lastBad);
        }
        return retval;
    }

    /**
     * Stores the first completely visible row, or 0 when none is fully visible as in an empty
     * list, in this activity's private preferences, and with a playlist also its playback state
     * name and current index. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackPrefs() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        index = playlist.getCurrentIndex();
                        editor.putInt(KEY_CURRENT_TRACK, index);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * One click listener serves both buttons, which is why each caller switches on the button id
     * it receives; backing out of the dialog reaches only the cancel listener.
     */
    private void showOkCancelDialog(String message,
                                    DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }

    /**
     * Below API 23 there is no runtime write-settings check, so access is assumed; from API 23 the
     * system answers through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean retval = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(this);
        }
        return retval;
    }

    /**
     * Records the request, then explains the need in a dialog. OK opens the system write-settings
     * screen for this package and its result comes to onActivityResult with code 50; any other
     * button or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showOkCancelDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:com.mivorio.dev542811.app500881"));
                                startActivityForResult(i, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * True when the bound player holds the same list as this screen, whatever its playback state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * After the write-settings screen, access is checked again: when granted and a request is
     * pending it continues to the storage-permission step, otherwise the request is dropped. Other
     * codes go only to the superclass, which this one also reaches.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Keeps the text in statusText for saved state and shows it, looking up and caching the view
     * on first use; with no such view only the field changes.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Creates the adapter on first use or points it at the current list and cache service, scrolls
     * back to the saved row, then serves a pending auto-play once the list and the player both
     * exist. With autoPlayTrack 3 and mayAutoPlay true, track 3 plays and the request resets to
     * -1; with mayAutoPlay false it resets without playing.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Create the adapter
            recyclerView.setAdapter(
                    new EpisodeListAdapter(this, this, this, playlist,
                            cacheService, R.layout.podcast_list_row_podcast34502));
        } else {
            // Update the adapter
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheLookup(cacheService);
                }
            }
        }
        // Restore list position
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                if (audioService.mayAutoPlay(playlist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                if (audioService.mayAutoPlay(playlist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Makes trackIndex current, reads the item through the adapter and sends a play request. The
     * request carries the cache's remembered position as the seek target when it is 0 or more, so
     * a rewound item starts at 0. With no adapter or no player, the list's index still moves but
     * nothing plays.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheUpdatesEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev542811.app500881.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                int pos = cacheService.getPosition(audioItem.uri);
                if (pos >= 0) {
                    intent.putExtra(KEY_SEEK_TO, pos);
                }
            }
            startService(intent);

            // The title view is looked up again on next use; the player is bound here too when no
            // binding exists yet, using the same play intent.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceStarted = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Asks SetRingtoneService to install the row's audio as the given sound type. Each failed
     * check gives a toast and stops: storage not mounted, no list, an invalid row or missing item,
     * a live stream, or a ringtone on a device without a phone radio.
     */
    private void setRingtoneOrSound(int trackIndex, final int soundType) {

        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
        if (externalStorageAvailable) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        boolean isGsm;
                        final TelephonyManager telephonyManager =
                                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A device counts as having a phone when its TelephonyManager is null or
                        // reports any phone type other than NONE; only the ringtone type depends
                        // on it.
                        if (telephonyManager == null ||
                                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                            isGsm = true;
                        } else {
                            isGsm = false;
                        }
                        boolean canSetRingtone = isGsm || soundType != RingtoneManager.TYPE_RINGTONE;

                        if (canSetRingtone) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev542811.app500881.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev542811.app500881.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev542811.app500881.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings and throws for any other
     * value; the callers only pass those three.
     */
    private String getSoundTypeName(int soundType) {
        int nameResId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameResId);
    }

    /**
     * Expands the refresh item's action view when the menu exists; before that it only sets
     * refreshProgress, which onCreateOptionsMenu turns into the same call.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgress = false;
        } else {
            // Menu not created yet; show the progress once it is
            refreshProgress = true;
        }
    }

    /**
     * Collapses the action view if the item exists and always clears the deferred request, so a
     * later menu build does not show stale progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgress = false;
    }

    /**
     * Publishes an empty playlist with this podcast's id, MANUAL origin, current shuffle mode and
     * repeat OFF as the manager's current list, then sends EXPAND with the four resource array ids
     * and the JSON file name. SAVE_AFTER_EXPANDING asks the manager to save the result, which is
     * why the EXPANDED handler does not save again.
     */
    private void refreshPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.dev542811.app500881.Podcast34502.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Podcast34502_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast34502/podcast_playlist_500881_542811_34502";
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev542811.app500881.Podcast34502_Episode";
        Podcast34502_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev542811.app500881.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast34502_track_files);
        intent.putExtra("com.mivorio.dev542811.app500881.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast34502_track_titles);
        intent.putExtra("com.mivorio.dev542811.app500881.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast34502_track_descriptions);
        intent.putExtra("com.mivorio.dev542811.app500881.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast34502_track_types);
        intent.putExtra("com.mivorio.dev542811.app500881.PlaylistManager.extra.FILENAME",
                "Podcast34502_playlist.json");
        intent.putExtra("com.mivorio.dev542811.app500881.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The manager receives the list through its static current playlist, set before the SAVE
     * request goes out.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev542811.app500881.Podcast34502.PlaylistManager.action.SAVE", null,
                this, Podcast34502_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542811.app500881.PlaylistManager.extra.FILENAME", "Podcast34502_playlist.json");
        Podcast34502_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Ignores every broadcast unless the player holds this screen's list. State changes redraw the
     * rows, position changes move the seek bar and time label, and errors show their message in
     * the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev542811.app500881.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev542811.app500881.extra.STATE");
                intent.getIntExtra(KEY_PLAYER_TYPE, 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev542811.app500881.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while seekBar is null, which is the case between
                // onStop and the next lookup, or the player is unbound; the bar spans the track.
                if (seekBar != null && audioService != null) {
                    int position = intent.getIntExtra("com.mivorio.dev542811.app500881.extra.SEEK_POSITION", 0);
                    // The bar's maximum is reset to the player's duration on each update, so it
                    // follows a change of track.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatMillis(position));
                    }
                }
            } else if ("com.mivorio.dev542811.app500881.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if ("com.mivorio.dev542811.app500881.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.mivorio.dev542811.app500881.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev542811.app500881.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Keeps the rows in step with the cache service. Status changes redraw them, a deleted file
     * toasts when its URI belongs to this list, a LOADED broadcast for either cache file name
     * starts a sync and redraws, and errors with a non-empty message are toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev542811.app500881.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String localUri = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
                if (localUri != null && localUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(localUri);
                }
            } else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.DELETED".equals(action)) {
                String localUri = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
                if (localUri != null && localUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(localUri) != -1) {
                        Toast.makeText(Podcast34502.this, R.string.downloaded_file_deleted
                                , Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(KEY_FILENAME);
                if (filename != null) {
                    boolean syncWithAudioService = false;
                    // Only the two names this screen selects and preloads trigger a sync; other
                    // cache files loaded by the service are ignored.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast34502_cache.dat")) {
                        syncWithAudioService = true;
                    }
                    if (syncWithAudioService) {
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast34502.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
