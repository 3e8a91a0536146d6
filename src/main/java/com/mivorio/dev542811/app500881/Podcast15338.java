/*
 * Shows the episode list of one podcast in a RecyclerView and drives playback through two bound
 * services: AudioService plays tracks and AudioCacheService tracks downloads, cache states and
 * saved positions. The playlist is either built directly from resource arrays in onCreate, or
 * obtained through Podcast15338_PlaylistManager, which loads, expands and saves it as a JSON file
 * and answers with local broadcasts. Bindings and the four local receivers are set up in onStart
 * and torn down in onStop, so service-dependent actions only work between those calls.
 * CacheSyncTask runs in the background each time a prerequisite arrives, reconciling cache entries
 * with files on disk and the service's playback state. A track requested through the launching
 * intent is played once, when the playlist and the service are both available.
 */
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

public class Podcast15338 extends MivorioActivity implements View.OnClickListener,
        EpisodeListAdapter.EpisodeClickListener, EpisodeListAdapter.EpisodeContextMenuListener {
    /**
     * Builds a PendingIntent that starts AudioService with the PLAY action for trackIndex, player
     * type 2, the playlist id when there is a playlist, the playlist manager's action prefix and
     * the title when it is non-empty. It also nests a second PendingIntent that asks the playlist
     * manager to load Podcast15338_playlist.json, so whoever fires the play intent can have the
     * playlist reloaded. Because PendingIntents match while ignoring extras and flags 0 returns an
     * existing match unchanged, the caller must pass a fresh requestCode, as group 11 in
     * onContextItemSelected does through RequestCodeGenerator.next().
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent playIntent = new Intent("com.mivorio.dev542811.app500881.audio.action.PLAY", null, context,
                AudioService.class);
        playIntent.putExtra("com.mivorio.dev542811.app500881.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYER_TYPE", 2);
        // With no playlist the PLAYLIST_ID extra is left out and the receiver gets only the index
        // and the load intent.
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast15338_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev542811.app500881.extra.TITLE", title);
        }

        Intent loadIntent = Podcast15338_PlaylistManager.createLoadIntent(context, "Podcast15338_playlist.json");
        // The nested load intent takes its own fresh request code so it cannot be matched to, and
        // reuse the extras of, an earlier load PendingIntent.
        PendingIntent playlistLoadIntent = PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, 0);
        playIntent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Gates the download entries in the episode context menu; static, so the value is shared by
     * every instance of this screen.
     */
    private static boolean downloadOptionsEnabled = true;

    /**
     * Obtained in onCreate; every receiver below is registered on it, so they only hear broadcasts
     * sent inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is null while unregistered: onStart registers only when the field is null and
     * onStop unregisters and nulls it, which keeps a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Holds the most recently started sync pass; a new pass replaces the reference, and onStop
     * cancels whichever pass it holds at that moment.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated by onCreateDialog for dialog 2 and filled in by onPrepareDialog; it is null until
     * that dialog has been created once.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the contents of the track info dialog; onSaveInstanceState stores
     * them and onCreate restores them so the dialog can be rebuilt after the screen is recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched; set before showDialog(3), cleared when the result
     * arrives in showTrackInfo, when the progress dialog is cancelled or when opening an asset
     * fails. It is saved as GettingTrackInfo so a recreated screen knows a fetch was under way.
     */
    AudioItem pendingAudioItem;
    /**
     * The running fetch task for the track info dialog; the progress dialog's cancel listener and
     * onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isNewBadHtml; when they are equal the status fetch is
     * skipped and empty metadata is shown. It is restored from and saved to the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * The playlist this screen shows; it can be replaced by the service's instance in
     * onServiceConnected or by the manager's instance in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private CacheLookup cacheLookup;

    /**
     * True when the playlist comes through the playlist manager rather than being built in
     * onCreate; it decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistView or onServiceConnected starts track 0 once both the playlist
     * and the service are available, and then clears it.
     */
    private boolean pendingAutoPlay;
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem is the toolbar refresh item or null when the menu has none yet;
     * refreshProgressActive records a progress start requested before the item existed, so
     * onCreateOptionsMenu can start it; needRefreshAction decides whether the refresh item is kept
     * at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressActive;
    private boolean needRefreshAction;

    /**
     * Overwritten in onStart with the play mode stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * seekBar is looked up in onStart and nulled in onStop; currentTimeView and trackTitleView are
     * looked up lazily at first use and again after being nulled.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Last status line shown in the track title view; saved and restored so an error message
     * survives recreation.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; many handlers test it for
     * null before sending service intents.
     */
    private AudioService audioService;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Reconciles playlists when the audio service connects. If the service has no playlist or
        // an empty one, it gets this screen's playlist; if it already holds the same playlist,
        // this screen adopts the service's instance so the current index and playback state shown
        // match what is playing. Then a cache sync pass starts and any pending autoplay request is
        // served.
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            boolean isCurrentPlaylist = false;
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // In the empty-service case isCurrentPlaylist stays false, so the adapter keeps
                // the playlist it already shows, which is the one just handed over.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheUpdatesEnabled(true);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    isCurrentPlaylist = true;
                }
                if (isCurrentPlaylist) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setCacheUpdatesEnabled(true);
                    EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A sync pass returns early until the playlist and cache service are both present,
                // so it is started here as well as from the cache connection and the LOADED
                // broadcast.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute(new Void[0]);
                }

                // An explicit track from the launching intent wins over the generic autoplay of
                // track 0. Either starts only when the service is stopped, or paused on a different
                // playlist, as in updateAdapter. Both markers are cleared so a later reconnect does
                // not start playback again.
                boolean mayAutoPlay = audioService.mayAutoPlay(playlist);
                if (autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }

            // Rebuilds the menu so onPrepareOptionsMenu re-evaluates whether the current-track
            // entry is visible now that the service is known.
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared; the audioService reference stays until onDestroy.
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };
    /**
     * audioServiceBindRequested is set as soon as bindService is called, before the connection
     * arrives, so onStart and playTrack do not bind twice; onStop unbinds when either flag is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBindRequested = false;

    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // When the cache service connects it selects the shared cache file and preloads this
        // podcast's cache file, re-enables cache updates if the audio service is playing this
        // playlist, gives the adapter the service as its cache lookup and starts a sync pass.
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast15338_cache.dat");

            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setCacheUpdatesEnabled(true);
            }
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheLookup(audioCacheService);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute(new Void[0]);
            }
        }

        // Detaches the lookup from the adapter so rows stop querying a service that has gone away.
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLookup = null;

            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheLookup((CacheLookup) null);
            }
        }
    };
    /**
     * Same bound and requested pair as for the audio service, cleared together in onStop.
     */
    private boolean cacheBound, cacheBindRequested;

    /**
     * -1 until onCreate resolves it; used to build the fallback share text from the activity
     * title.
     */
    int activityId = -1;
    /**
     * Kept from onToolbarSwatchReady, which ignores a background of -1.
     */
    private int toolbarColor;

    /**
     * The pending ringtone request: a menu type code 1, 2 or 3 and a row index, both -1 when
     * nothing is pending. They survive the permission dialog and the settings screen round trip
     * and are reset on every final outcome.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestTrack = -1;

    /**
     * One Toast is reused so repeated repeat-mode presses replace the visible text instead of
     * queueing new toasts.
     */
    private Toast toast = null;

    private int unsetPosition = -536870913;
    private int unsetDuration = -536870913;

    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false;
    /**
     * shareEnabled controls the Share entry in the episode context menu and its handler;
     * shareMenuEnabled controls the Share item in the toolbar.
     */
    private boolean shareEnabled = true, shareMenuEnabled = true;

    private boolean blinkVisible = false;
    /**
     * Each tick shows or hides the current time label according to blinkVisible and then flips the
     * flag, so successive ticks alternate visible and invisible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the constructing thread's looper, the main thread for an activity, so runnables
     * posted to it touch views safely.
     */
    private final Handler handler = new Handler();

    /**
     * Copies the service position into the seek bar and time label, then reposts itself one second
     * later only while the service is playing, so the updates stop on their own after a pause or
     * stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(position));
                    }
                } else {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    // Posted on the seek bar itself, so it runs on the main thread.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The display rotation read at the end of onCreate, -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track requested by the launching intent, -1 when none; restored from saved state on
     * recreation and reset to -1 once served.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Takes the shuffle mode from the playlist first, then from the audio service, and falls back
     * to SEQUENTIAL. In onCreate the service is not bound yet, so a playlist built there starts as
     * SEQUENTIAL.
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
     * Used by PlaylistManagerReceiver, so every playlist delivered by the manager starts with
     * repeat turned off.
     */
    private static Playlist.RepeatMode repeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Gives podcast_event.
     */
    private static String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for an item: the title, then a parenthesised list of whichever of
     * album, artist and a parseable publication date exist, then the uri. For title Ep 1, album
     * Show and a parseable date with no artist the text is Ep 1 (Show, formatted date) followed by
     * a space and the uri. Without a title only the uri is used. The result always passes through
     * the listening_to format string.
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                description = title;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String pubDate = audioItem.pubDate;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                // A date counts only if DateParser returns non-null, so an unparseable pubDate is
                // dropped rather than shown raw; the date is parsed again below to format it.
                boolean haveDate = pubDate != null && pubDate.length() > 0 && DateParser.parseDate(pubDate) != null;
                if (haveAlbum || haveArtist || haveDate) {
                    description = description + " (";
                    if (haveAlbum) {
                        description = description + album;
                        if (haveArtist) {
                            description = description + ", " + artist;
                        }
                        if (haveDate) {
                            Date dt = DateParser.parseDate(pubDate);
                            description = description + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (haveArtist) {
                        description = description + artist;
                        if (haveDate) {
                            Date dt = DateParser.parseDate(pubDate);
                            description = description + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (haveDate) {
                        Date dt = DateParser.parseDate(pubDate);
                        description = description + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }

                    description = description + ")";
                }

                // When a title exists the description is already non-empty here, so one space
                // always separates the text from the uri.
                if (description.length() > 0) {
                    description = description + " ";
                }
                description = description + audioItem.uri;
            } else {
                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, the menu type
     * code itself becomes the permission request code, either after a rationale dialog or
     * directly, so onRequestPermissionsResult can tell ringtone, notification and alarm apart. If
     * it is granted, menu code 3 is mapped to ringtone type 4, which ringtoneTypeName names as the
     * alarm sound, and the request state is cleared.
     */
    private void checkStoragePermissionAndSetRingtone(int ringtoneType, int track) {
        permissionRequestCode = ringtoneType;
        permissionRequestTrack = track;

        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Only the positive button asks for the permission;
                                                // the negative button and any other choice drop the
                                                // pending request, as does cancelling the dialog.
                                                switch (which) {
                                                    case DialogInterface.BUTTON_POSITIVE:
                                                        ActivityCompat.requestPermissions(Podcast15338.this,
                                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                permissionRequestCode);
                                                        break;
                                                    case DialogInterface.BUTTON_NEGATIVE:
                                                    default:
                                                        permissionRequestCode = -1;
                                                        permissionRequestTrack = -1;
                                                        break;
                                                }
                                            }
                                        },
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                permissionRequestCode = -1;
                                                permissionRequestTrack = -1;
                                            }
                                        });
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  permissionRequestCode);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setRingtone(track, 1);
                    break;

                case 2:
                    setRingtone(track, 2);
                    break;

                case 3:
                    setRingtone(track, 4);
                    break;

                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; cancelling
     * goes to cancelListener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing a maximum age in
     * milliseconds. Callers pass 86400000, which is 24 hours, or 0 from onCreate while the track
     * info dialog is showing or being fetched. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, the latter triggering expandPlaylist.
     */
    private void loadPlaylistFromFile(long millisecs) {
        Intent intent = new Intent("com.mivorio.dev542811.app500881.Podcast15338.PlaylistManager.action.LOAD",
                                                        null, this, Podcast15338_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542811.app500881.PlaylistManager.extra.FILENAME",
                        "Podcast15338_playlist.json");
        intent.putExtra("com.mivorio.dev542811.app500881.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
        startService(intent);
    }

    /**
     * Before API 23 the permission to change system settings is granted at install time, so only
     * newer versions ask Settings.System.canWrite.
     */
    private boolean canWriteSystemSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Records the request, then shows a rationale whose positive button opens the system screen
     * for changing this package's settings with request code 50; onActivityResult resumes the
     * request from there.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int track) {
        permissionRequestCode = ringtoneType;
        permissionRequestTrack = track;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                            {
                                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                intent.setData(Uri.parse("package:com.mivorio.dev542811.app500881"));
                                                startActivityForResult(intent, 50);
                                            }
                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                            default:
                                                permissionRequestCode = -1;
                                                permissionRequestTrack = -1;
                                                break;
                                        }
                                    }
                                },
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        permissionRequestCode = -1;
                                        permissionRequestTrack = -1;
                                    }
                                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen the permission is checked again; if it is now granted
        // and a request is still pending, the flow continues with the storage check, otherwise the
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                    checkStoragePermissionAndSetRingtone(permissionRequestCode, permissionRequestTrack);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the text for onSaveInstanceState and shows it, looking the view up again when it was
     * reset.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The intent carries only the file name; the playlist itself is published through
     * setCurrentPlaylist before the service is started.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev542811.app500881.Podcast15338.PlaylistManager.action.SAVE",
                                    null, this, Podcast15338_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542811.app500881.PlaylistManager.extra.FILENAME",
                "Podcast15338_playlist.json");
        Podcast15338_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True when the service holds a playlist that isSameAs this screen's, whether or not it is
     * playing or paused; false while either is null.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isCurrent = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isCurrent = playlist.isSameAs(servicePlaylist);
        }

        return isCurrent;
    }

    @Override
    public void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast15338_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast15338_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new InterstitialIntent(this, intent));
    }

    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            boolean isCurrentPlaylist = isPlayingCurrentPlaylist();

            if (audioCacheService != null) {
                boolean isDownloaded = (audioItem != null && audioCacheService.isCached(audioItem.uri));
                if (audioItem != null
                        && audioItem.isRemote()
                        && !audioItem.isLocalFile()
                        && !isDownloaded) {
                    // Download is offered only when the cache state is none of queued,
                    // downloading, downloaded or playing; download and play is further withheld
                    // while the item is streaming.
                    if (downloadOptionsEnabled) {
                        String uri = audioItem.uri;
                        boolean isDownloadable = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState cacheState = audioCacheService.getState(uri);
                            isDownloadable = cacheState != CacheItem.CacheState.QUEUED
                                            && cacheState != CacheItem.CacheState.DOWNLOADING
                                            && cacheState != CacheItem.CacheState.DOWNLOADED
                                            && cacheState != CacheItem.CacheState.PLAYING;
                        }

                        if (isDownloadable) {
                            boolean isStreamingOnly = audioCacheService.getState(audioItem.uri) == CacheItem.CacheState.STREAMING;
                            if (!isStreamingOnly) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String uri = audioItem.uri;
                    // Cancel download appears only while the item's state is DOWNLOADING.
                    boolean isDownloading = (audioCacheService != null && audioCacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING);
                    if (isDownloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is offered only when the item is not already streaming, downloading,
                    // downloaded or playing.
                    boolean isStreamable = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState cacheState = audioCacheService.getState(uri);
                        isStreamable = (cacheState != CacheItem.CacheState.STREAMING)
                                && (cacheState != CacheItem.CacheState.DOWNLOADING)
                                && (cacheState != CacheItem.CacheState.DOWNLOADED)
                                && (cacheState != CacheItem.CacheState.PLAYING);
                    }
                    if (isStreamable) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause, stop and rewind act on the player only when the service holds this
                    // playlist and this row is its current track; rewind then also needs a
                    // position past 0.
                    boolean canControl = isCurrentPlaylist && playlist.isCurrentIndex(position);
                    if (canControl && (audioService.isPlaying())) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (canControl && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // Not playing or paused. Are we mid-file?
                        if (audioCacheService.getPosition(audioItem.uri) > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // This branch reads the playlist's own playbackState rather than asking the
                    // service. Play is offered unless this row is the service's current track and
                    // is playing.
                    boolean canControl = isCurrentPlaylist && playlist.isCurrentIndex(position);

                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    if (!canControl || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (canControl) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // Not playing. Are we mid-file?
                        if (audioCacheService.getPosition(audioItem.uri) > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete is offered only when the file is cached.
                    boolean isCached = audioItem != null && audioCacheService.isCached(audioItem.uri);
                    if (isCached) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Saves the first completely visible row, or 0 when none is, such as for an empty list, plus
     * the playback state name and current index into the activity's private preferences. commit
     * writes synchronously, so the values are stored before onPause returns.
     */
    private void savePosition() {
        if (layoutManager == null) {
            return;
        }

        int trackIndex = 0;
        trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (trackIndex == RecyclerView.NO_POSITION) {
            trackIndex = 0;
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", trackIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist and cache
     * service, then scrolls to the row saved by savePosition. Afterwards it serves one autoplay
     * request: the explicit index from the intent first, otherwise the pending request for track
     * 0. Without the service the requests stay pending for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist,
                                                            audioCacheService,
                                                            R.layout.podcast_list_row_podcast15338));
        } else {
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheLookup(audioCacheService);
                }
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int savedListIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedListIndex);
            }
        }

        // Do we want to play or resume a track
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                // mayAutoPlay decides whether starting playback is allowed now; the request is
                // cleared either way, so it is served at most once.
                if (audioService.mayAutoPlay(playlist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (pendingAutoPlay) {
                if (audioService.mayAutoPlay(playlist)) {
                    playTrack(0);
                }
            } else {
                // With no request pending there is nothing to clear, so the method ends here.
                return;
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * refreshProgressActive, which onCreateOptionsMenu reads to start the progress once the item
     * exists, and which is saved across recreation.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressActive = false;
        } else {
            refreshProgressActive = true;
        }
    }

    /**
     * Collapses the refresh action view if there is one and always clears the deferred start flag.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshProgressActive = false;
    }

    /**
     * Plays a row through the audio service. The playlist's current index is moved first, even if
     * playback then cannot start. It needs the row's item from the adapter and a connected
     * service, hands the playlist to the service, and sends a play intent. When the cache service
     * has a saved position of 0 or more it is sent as SEEK_TO, so a track saved at 90000 ms
     * resumes there while a rewound one starts at 0.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setCacheUpdatesEnabled(true);

        Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        intent.putExtra("com.mivorio.dev542811.app500881.extra.TRACK_INDEX", trackIndex);
        if (audioCacheService != null) {
            int seekPosition = audioCacheService.getPosition(item.uri);
            if (seekPosition >= 0) {
                intent.putExtra("com.mivorio.dev542811.app500881.extra.SEEK_TO", seekPosition);
            }
        }
        startService(intent);
        // Cleared so setStatusText looks the view up again.
        trackTitleView = null;
        // The same play intent is used to bind when the service is not bound yet, and the
        // requested flag keeps onStart from binding again.
        if (!audioServiceBound) {
            audioServiceBindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, stores its name under REPEAT_MODE in
     * a shared preferences file, and shows a toast only when displayString is non-empty. The
     * options menu passes null, so its changes are silent, while the repeat indicator shows text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String displayString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev542811.app500881.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (displayString != null && displayString.length() > 0) {
            if (displayString != null && displayString.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(displayString);
                    toast.show();
                }
            }
        }
    }

    /**
     * Receives the results of SetRingtoneService, registered in onStart for the RINGTONE_SET and
     * ERROR actions.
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

    /**
     * Checks, in order, that external storage is mounted, that the index gives an item, that the
     * item is not a live stream and, for type 1, that the device has a phone radio; each failure
     * shows a toast naming the type and stops. Otherwise the item, the playlist folder and the
     * type go to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) == false) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                            ringtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem source = null;
            if (playlist.isValidIndex(trackIndex)) {
                source = playlist.getItem(trackIndex);
            }
            if (source != null) {
                if (source.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                boolean isPhone = true;
                // Without a TelephonyManager the device is treated as a phone; PHONE_TYPE_NONE
                // marks devices with no telephony radio.
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    isPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                }
                if (!isPhone && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev542811.app500881.SetRingtoneService.AUDIO_ITEM", source);
                intent.putExtra("com.mivorio.dev542811.app500881.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev542811.app500881.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names and throws on any other value, so
     * callers must map menu code 3 to 4 first, as checkStoragePermissionAndSetRingtone and
     * onRequestPermissionsResult do.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case 1:
                nameId = R.string.ringtone;
                break;

            case 2:
                nameId = R.string.notification_sound;
                break;

            case 4:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameId);
    }

    /**
     * Fills the track info fields from fetched metadata and shows dialog 2. The fetch state is
     * cleared first so a recreated screen does not start the fetch again. The dialog work is
     * posted to the main-thread handler, and the progress dialog 3 is removed before the info
     * dialog is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingAudioItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    int status;

                    removeDialog(3);

                    // Metadata counts only when non-null and not the TrackMetadata.empty()
                    // instance, compared by reference; then the song title follows the item title
                    // after a blank line and the stream status section lists online or offline,
                    // current and unique listeners, peak listeners, maximum listeners and bitrate
                    // on separate lines.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        status = metadata.streamStatus;
                        String description = getString(status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        description += lineSeparator + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners);
                        description += lineSeparator + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        description += lineSeparator + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        description += lineSeparator + getString(R.string.metadata_bitrate,
                                metadata.bitrate);

                        trackInfoShoutcast = description;
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // A new result always starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label depends on whether isNewBadHtml is true for this uri.
                    String htmlStatus = isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logCustomEvent("Podcast", "Show Track Info", htmlStatus);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast15338_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The activity id is resolved once and kept for this instance.
        if (activityId == -1) {
            activityId = AppInfo.getActivityId(this);
        }

        boolean gettingTrackInfo;
        // gettingTrackInfo becomes true when the info dialog was showing or a fetch was under way,
        // which later makes the playlist load use a maximum age of 0.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Re-shows a restored status message in the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A recreated screen takes the request from its saved state, where it is -1 once
            // served, so it is not served again.
            autoPlayTrackIndex = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // When the manager is not loading already, the resource arrays decide whether the playlist
        // can expand. A fixed playlist is built here from the files, titles, descriptions and
        // track types arrays with a fixed id, MANUAL origin, repeat OFF and the episode screen as
        // its detail activity.
        if (!Podcast15338_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast15338_track_types,
                    R.array.Podcast15338_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast15338/podcast_playlist_500881_542811_15338";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                                            R.array.Podcast15338_track_files,
                                            R.array.Podcast15338_track_titles,
                                            R.array.Podcast15338_track_descriptions,
                                            R.array.Podcast15338_track_types);
                trackBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.detailActivityClassName = "com.mivorio.dev542811.app500881.Podcast15338_Episode";
                playlist = trackBuilder.build();

                refreshPlaylistView();
            } else {
                // An expandable playlist needs the refresh action and is loaded from the saved
                // file, accepting a copy up to 24 hours old unless the info dialog was showing or
                // being fetched.
                needRefreshAction = true;
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                loadPlaylistFromFile(maxAge);
            }
        } else {
            // A load is already running; on a fresh start only the flags are recomputed, and the
            // progress indicator starts if the manager is expanding. The result arrives through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast15338_track_types,
                        R.array.Podcast15338_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast15338_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout advertLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBannerAd(this, advertLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (!playlistExpandable) {
            return;
        }

        AdLoader.onActivityRestart();
        PlaylistStatus status = Podcast15338_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylistFromFile(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        String description;
        switch (id) {
            case 2:
                // Without trackInfoView the dialog has not been created with its layout, so
                // nothing is filled in.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            description = trackInfoTitle;
                        } else {
                            description = getString(R.string.track_has_no_title);
                        }
                        title.setText(description);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it is applied after the new description has
                            // been laid out.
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                final AudioItem audioItem = pendingAudioItem;
                if (audioItem != null) {
                    // Live streams ask the stream for its status unless the uri equals
                    // lastBadHtml, in which case empty metadata is shown at once.
                    if (audioItem.trackType.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingAudioItem = audioItem;
                            Podcast15338_TrackInfoLoadCallback callback = new Podcast15338_TrackInfoLoadCallback(this, audioItem);
                            ShoutcastStatusTask streamTask = new ShoutcastStatusTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingAudioItem = audioItem;
                        Podcast15338_TrackInfoMetadataListener callback = new Podcast15338_TrackInfoMetadataListener(this, audioItem);
                        // Assets are opened through the AssetManager, with the playlist folder
                        // prefixed when it is non-empty: folder audio and uri ep1.mp3 open
                        // audio/ep1.mp3. An IOException clears the fetch state, removes the
                        // progress dialog and shows a toast naming the track.
                        if (audioItem.isAsset()) {
                            MetadataLoadTask assetTask = new MetadataLoadTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String filename = audioItem.uri;
                                String sourcePath = playlist.folder;
                                if (sourcePath != null && !"".equals(sourcePath)) {
                                    filename = sourcePath + "/" + filename;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingAudioItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(3);
                                            Toast.makeText(Podcast15338.this,
                                                    getString(R.string.unable_to_get_track_info, audioItem.title),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other items are fetched from their uri by RemoteTrackInfoTask.
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed, an error toast is
                    // shown and the case is logged.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public final void run() {
                                removeDialog(3);
                                Toast.makeText(Podcast15338.this,
                                        R.string.unable_to_get_track_info_no_track,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.logCustomEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("AutoPlayTrack", autoPlayTrackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev542811.app500881.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent startIntent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else {
            // An existing binding gets the same file selection the connection callback makes.
            if (cacheBound && audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast15338_cache.dat");
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542811.app500881.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542811.app500881.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev542811.app500881.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev542811.app500881.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev542811.app500881.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev542811.app500881.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542811.app500881.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542811.app500881.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542811.app500881.Podcast15338.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542811.app500881.Podcast15338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542811.app500881.Podcast15338.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542811.app500881.Podcast15338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542811.app500881.Podcast15338.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast15338_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound || audioServiceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheLookup((CacheLookup) null);
        }

        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on next use, the seek bar in onStart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means no color, so the previous toolbar color is kept.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                                                this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev542811.app500881.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    String eventName = eventName();
                    String activity = getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast15338");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                                                this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                                this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                                                this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
                    if (viewAdapter != null) {
                        viewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                                                this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
                    if (viewAdapter != null) {
                        viewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(playlist, Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(playlist, Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; without a playlist the mode
                // counts as OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        String displayString = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, displayString);
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int menuGroup = item.getGroupId();
        switch (menuGroup) {
            // Group 6 stores the item and shows the progress dialog 3; its onPrepareDialog starts
            // the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();

                        pendingAudioItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Groups 1, 2 and 3 run only when the matching allowed flag is set; the permission to
            // change system settings is requested first, and the storage permission second.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSystemSettings()) {
                        checkStoragePermissionAndSetRingtone(1, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(1, menuItemIndex);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSystemSettings()) {
                        checkStoragePermissionAndSetRingtone(2, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(2, menuItemIndex);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSystemSettings()) {
                        checkStoragePermissionAndSetRingtone(3, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(3, menuItemIndex);
                    }
                }
                break;

            // Shares describeItem's text as plain text, falling back to the activity title when
            // the text is empty, or shows an error toast when there is no playlist or item.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            String description = describeItem(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                                        AppInfo.getActivityTitle(this, activityId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download and play: only for remote, non-live items. The cache service receives the
            // play PendingIntent along with the download request; without a bound cache service
            // the same request goes as a DOWNLOAD intent with the AUTOPLAY extras.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        PendingIntent playIntent = null;

                        int requestCode = RequestCodeGenerator.next();
                        playIntent = createPlayIntent(this, playlist, menuItemIndex,
                                                      audioItem.title, requestCode);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri,
                                        false, true, playIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev542811.app500881.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev542811.app500881.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev542811.app500881.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }

                            String eventName = eventName();
                            String activity = getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast15338");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, directly or through a DOWNLOAD intent with AUTOPLAY set to false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542811.app500881.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev542811.app500881.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Stream and play both go through playTrack, which resumes from any saved position.
            case 14:
            case 15:
                {
                    playTrack(menuItemIndex);

                    String eventName = eventName();
                    String activity = getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast15338");
                }
                break;

            // Pause acts only when the service holds this playlist and the row is its current
            // track.
            case 16:
                if (audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.playerType = 2;
                    audioService.setCacheUpdatesEnabled(true);

                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Stop has the same condition as pause.
            case 17:
                if (audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.playerType = 2;
                    audioService.setCacheUpdatesEnabled(true);

                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 18:
                if (audioService != null
                        && playlist != null) {
                    boolean rewound = false;
                    // Rewinding the current track seeks the player to 0. In every case the saved
                    // position for the uri is reset to 0, so the next play starts from the
                    // beginning. The list is redrawn only if something was reset.
                    boolean current = playlist.isSameAs(audioService.getPlaylist());
                    boolean canControl = current
                            && playlist.isCurrentIndex(menuItemIndex);
                    if (canControl) {
                        audioService.playerType = 2;
                        audioService.setCacheUpdatesEnabled(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(menuItemIndex), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(menuItemIndex), 0);
                        rewound = true;
                    }

                    if (rewound) {
                        RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
                        if (viewAdapter != null) {
                            viewAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542811.app500881.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingAudioItem = null;
                                removeDialog(3);
                            }
                        }
                    });

                    return dialog;
                }

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean hasCurrentTrack = false;
            if (playlist != null && audioService != null) {
                boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (isPlaylist && trackIndex != -1) {
                    hasCurrentTrack = true;
                }
            }
            item.setVisible(hasCurrentTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean match = true;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Under the same condition as onPrepareOptionsMenu, opens the episode screen on
                // the current track; otherwise execution reaches the toast below.
                if (playlist != null && audioService != null) {
                    boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (isPlaylist && trackIndex != -1) {
                        intent = new Intent(this, Podcast15338_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);

                        Podcast15338_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(intent);
                        match = true;
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                match = true;
                break;

            // Saves the scroll position before expanding, so refreshPlaylistView can restore it
            // when the expanded playlist arrives.
            case R.id.refresh:
                savePosition();

                expandPlaylist();

                String eventName = eventName();
                String activity = getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast15338");
                Analytics.logCustomEvent("Podcast", "Refresh", null);
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                match = true;
                break;

            // Shuffle changes from the menu pass null, so no toast is shown.
            case R.id.shuffle_mode_off:
                setShuffleMode(playlist, Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(playlist, Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    match = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    match = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    match = false;
                }
                break;

            // Prefers the service's now-playing title, skipping the no_track placeholder, followed
            // by the current item's uri; otherwise describes this playlist's current item; and
            // falls back to the activity title when both give nothing.
            case R.id.share:
                {
                    String description = "";
                    if (audioService != null && audioService.hasCurrentTrack()) {
                        String title = audioService.getNowPlayingTitle();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            description = getString(R.string.listening_to, title);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            if (description.length() > 0) {
                                description += " ";
                            }
                            description += audioItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        description = describeItem(playlist.getCurrentItem());
                    }
                    if (description.length() == 0) {
                        description = getString(R.string.listening_to,
                                                AppInfo.getActivityTitle(this, activityId));
                    }
                    intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                    startActivity(intent);
                    match = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                                        audioService.getClass());
                    startService(serviceIntent);
                }
                match = true;
                break;

            default:
                match = false;
                break;
        }

        if (match) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast15338_activity_title);
    }

    /**
     * Publishes a playlist built with only the fixed id, MANUAL origin, the current shuffle mode,
     * repeat OFF and the detail screen, then asks the manager to fill it from the four resource
     * arrays and save it to the JSON file afterwards. The answer arrives as PLAYLIST_EXPANDED or
     * as ERROR with ERROR_EXPANDING, both of which stop the progress started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev542811.app500881.Podcast15338.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast15338_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast15338/podcast_playlist_500881_542811_15338";
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev542811.app500881.Podcast15338_Episode";
        Podcast15338_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev542811.app500881.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast15338_track_files);
        intent.putExtra("com.mivorio.dev542811.app500881.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast15338_track_titles);
        intent.putExtra("com.mivorio.dev542811.app500881.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast15338_track_descriptions);
        intent.putExtra("com.mivorio.dev542811.app500881.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast15338_track_types);
        intent.putExtra("com.mivorio.dev542811.app500881.PlaylistManager.extra.FILENAME",
                "Podcast15338_playlist.json");
        intent.putExtra("com.mivorio.dev542811.app500881.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Reacts to cache service broadcasts: a status change redraws the list, a deletion of a file
     * in this playlist shows a toast, a reload of either cache file this screen uses restarts the
     * sync pass and redraws, and an error shows its message when it has one.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
                if (viewAdapter != null) {
                    viewAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.DOWNLOADED".equals(action)
                            || "com.mivorio.dev542811.app500881.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast15338.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FILENAME");
                // Other cache files belong to other screens and are ignored.
                if (filename != null
                        && (filename.equals("audio_cache.dat")
                                        || filename.equals("Podcast15338_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute(new Void[0]);
                    }

                    RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
                    if (viewAdapter != null) {
                        viewAdapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.mivorio.dev542811.app500881.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev542811.app500881.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast15338.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void applyPlaylistToService(Playlist newPlaylist) {
        // When the service already holds a different instance from the new one, the handover
        // happens only if the two are the same playlist; otherwise the service keeps its own. The
        // service's index is kept if it still points at the playing item; else the playing item is
        // looked up in the new playlist by item and then by uri, so a stale index of -1 with a
        // playing item at row 4 gives 4. The service's playback state is copied over before the
        // handover.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new playlist leaves its current index
                    // unchanged.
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
     * Handles the playlist manager's answers. LOADED and EXPANDED adopt the manager's playlist
     * with repeat off and the previous shuffle mode, hand it to the service, refresh the list,
     * which may autoplay, and rebuild the menu. NOT_LOADED falls back to expanding, and an
     * expansion error stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean shouldPlay = false;

            if ("com.mivorio.dev542811.app500881.Podcast15338.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so it compares the service's
                // playlist with the one shown until now.
                if (audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist))) {
                    shouldPlay = true;
                }

                Playlist.RepeatMode repeat = repeatModeOff();
                // Read while the old playlist is still in place, so its shuffle mode carries over
                // to the new one.
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist newPlaylist = Podcast15338_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    applyPlaylistToService(playlist);

                    refreshPlaylistView();
                    // A loaded playlist is written back to the file; the EXPANDED case does not do
                    // this because expandPlaylist asked the manager to save after expanding.
                    savePlaylistToFile();

                    if (audioService != null && shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev542811.app500881.Podcast15338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev542811.app500881.Podcast15338.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist))) {
                    shouldPlay = true;
                }

                Playlist.RepeatMode repeat = repeatModeOff();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist newPlaylist = Podcast15338_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    applyPlaylistToService(playlist);

                    refreshPlaylistView();

                    if (audioService != null && shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                stopRefreshProgress();
            } else if (!"com.mivorio.dev542811.app500881.Podcast15338.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev542811.app500881.Podcast15338.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev542811.app500881.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED redraws the
     * rows, POSITION_CHANGED sets the seek bar maximum from the service duration and the progress
     * and time label from the broadcast position, and ERROR shows its message as status text.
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
                intent.getIntExtra("com.mivorio.dev542811.app500881.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
                if (viewAdapter != null) {
                    viewAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev542811.app500881.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null && audioService != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev542811.app500881.extra.SEEK_POSITION", 0);
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                    }
                }
            } else if ("com.mivorio.dev542811.app500881.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if (!"com.mivorio.dev542811.app500881.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev542811.app500881.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Reconciles cache entries for every playlist item in the background. A pinned entry whose
     * file is missing is unpinned; a DOWNLOADED entry is pinned if its file exists, otherwise
     * reset to NONE; a QUEUED remote non-live item is downloaded when downloads are possible now;
     * a PLAYING or STREAMING entry that is not the service's current item becomes STOPPED. Returns
     * whether anything changed so onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void[] params) {
            boolean changed = false;
            // This runs on a background thread, so it works on its own copies of the service
            // fields: onStop and onDestroy null them on the main thread while a pass may still run.
            AudioService audioService = Podcast15338.this.audioService;
            AudioCacheService audioCacheService = Podcast15338.this.audioCacheService;

            // Without a playlist and a cache service the pass does nothing and reports no change.
            if (playlist == null || audioCacheService == null) {
                // It returns early with false until the playlist and the cache service are both
                // set, so it is started from each service connection and from the LOADED
                // broadcast, and whichever comes last does the work.
                return new Boolean(changed);
            }

            // When external storage is unavailable every file counts as missing, so pinned entries
            // are unpinned and downloaded ones reset to NONE.
            boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
            boolean downloadQueued = StorageUtils.canDownloadNow();

            if (audioService != null) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // When another playlist is playing, a placeholder empty item stands in for the
                // current item.
                AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                int total = playlist.size();
                for (int index = 0; index < total; ++index) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null) {
                        continue;
                    }

                    String uri = audioItem.uri;
                    boolean isCurrentItem = audioItem.isSameAs(currentItem);

                    if (audioCacheService.isInCache(uri)) {
                        CacheItem cacheItem = audioCacheService.getItem(uri);
                        if (cacheItem.pinned) {
                            boolean exists = false;
                            if (storageAvailable) {
                                if (audioCacheService != null
                                        && cacheItem.localFileName != null
                                        && cacheItem.localFileName.length() > 0) {
                                    exists = new File(audioCacheService.getCacheFilePath(cacheItem.localFileName)).exists();
                                }
                            }
                            if (!exists) {
                                audioCacheService.setPinned(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean exists = false;
                            if (storageAvailable) {
                                if (audioCacheService != null
                                        && cacheItem.localFileName != null
                                        && cacheItem.localFileName.length() > 0) {
                                    exists = new File(audioCacheService.getCacheFilePath(cacheItem.localFileName)).exists();
                                }
                            }
                            if (exists) {
                                audioCacheService.setPinned(uri, true);
                            } else {
                                audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                            if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                                audioCacheService.downloadFile(audioItem.uri, false);
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) {
                            if (!isCurrentPlaylist
                                || !isCurrentItem) {
                                audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The service's current item mirrors the player: STREAMING or PLAYING while
                    // playing, PAUSED while paused; a stopped player leaves its state as it was.
                    if (isCurrentPlaylist && isCurrentItem) {
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (audioService.isPaused()) {
                            audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without the audio service only the pinning rules apply; the continue statements
                // skip items whose entries need no change, so only an unpin, a pin or a reset
                // counts as a change.
                int total = playlist.size();
                for (int index = 0; index < total; ++index) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null) {
                        continue;
                    }

                    String uri = audioItem.uri;
                    if (audioCacheService.isInCache(uri)) {
                        CacheItem cacheItem = audioCacheService.getItem(uri);
                        if (cacheItem.pinned) {
                            boolean exists = false;
                            if (storageAvailable) {
                                if (audioCacheService != null
                                        && cacheItem.localFileName != null
                                        && cacheItem.localFileName.length() > 0) {
                                    exists = new File(audioCacheService.getCacheFilePath(cacheItem.localFileName)).exists();
                                }
                            }
                            if (!exists) {
                                audioCacheService.setPinned(uri, false);
                            } else {
                                continue;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean exists = false;
                            if (storageAvailable) {
                                if (audioCacheService != null
                                        && cacheItem.localFileName != null
                                        && cacheItem.localFileName.length() > 0) {
                                    exists = new File(audioCacheService.getCacheFilePath(cacheItem.localFileName)).exists();
                                }
                            }
                            if (exists) {
                                audioCacheService.setPinned(uri, true);
                            } else {
                                audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                        } else {
                            continue;
                        }
                        changed = true;
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
                if (viewAdapter != null) {
                    viewAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
