/*
 * Shows a fixed set of podcast episodes as a list. It binds to an audio playback service and an
 * audio cache service, and turns list taps, context menu choices and options menu choices into
 * calls or intents for those services. On create, the playlist is either built at once from four
 * resource arrays or requested from the playlist manager service, whose local broadcasts later
 * install it. onStart binds both services and registers four local receivers, and onStop saves the
 * playlist, cancels work, unbinds the services and unregisters the receivers. The playlist field
 * is shared with the audio service: most play paths hand it over and set the service's player type
 * to 2 first, and a background CacheStatusTask brings cache records in line with files on disk and
 * the current playback state.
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
import java.net.URL;
import java.util.Date;

/**
 * The screen passes itself as all three listeners when it creates EpisodeListAdapter, so row taps
 * arrive in onEpisodeClick and context menus are built in onCreateEpisodeContextMenu.
 */
public class Podcast34466 extends MivorioActivity implements View.OnClickListener, EpisodeListAdapter.EpisodeClickListener, EpisodeListAdapter.EpisodeContextMenuListener {
    /**
     * A static gate for the download entries in the episode context menu; because it is static,
     * every instance of this screen reads the same value.
     */
    private static boolean canDownload = true;
    /**
     * Stays -1 until onCreate asks AppInfo for the id; the share fallback text uses it to look up
     * the screen title.
     */
    int activityId = -1;
    /**
     * The one file name passed to the playlist manager for load, expand and save, so all three act
     * on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Podcast34466_playlist.json";
	/**
	 * Set as detailActivityClassName on every playlist this screen builds, both in onCreate and in
	 * expandPlaylist.
	 */
	private static final String EPISODE_CLASS_NAME = "com.mivorio.dev542811.app500881.Podcast34466_Episode";
	/**
	 * Preloaded after the shared audio_cache.dat is selected; a LOADED broadcast that names either
	 * file starts a new cache status pass.
	 */
	private static final String CACHE_FILENAME = "Podcast34466_cache.dat";

    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog cycle; the track info dialog is
     * filled from the trackInfo fields each time it is prepared.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAITING_FOR_METADATA = 3;
    /**
     * The request code for the system write-settings screen, matched in onActivityResult to resume
     * a pending set-sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    // Sound types; also used as permission request codes.
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;

    // Context menu groups.
    private static final int MENU_SET_RINGTONE = 1;
    /**
     * Each context menu entry uses one of these as its group id and the episode index as its item
     * id, so onContextItemSelected reads the action from the group and the track from the item id.
     */
    private static final int MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_SHOW_INFO = 6;
    private static final int MENU_PLAY_AND_DOWNLOAD = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;
	
    /**
     * The bound audio service, or null before connection and after onDestroy; several paths check
     * it for null before use.
     */
    private AudioService playerService;
    /**
     * The "requested" flag is set when bindService is called and before the connection arrives, so
     * onStart does not bind twice; onStop unbinds when either flag is set.
     */
    private boolean audioServiceBound, audioServiceBindRequested;
    private AudioCacheService cacheService;
    private boolean cacheBound, cacheBindRequested;
    /**
     * Both hold -1 when no set-sound request waits on a permission. startSetSound and
     * requestWriteSettingsPermission fill them, and each result path resets them to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Read and flipped by the blink runnable; the current value decides whether the time label is
     * shown on the next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so the runnables it posts run on that thread;
     * track info callbacks use it to reach the dialogs.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * The track to auto-play, or -1. It comes from the launch intent or the saved state and is
     * consumed once, either when the service connects or in refreshEpisodeList.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Gates for the three set-sound context actions; onContextItemSelected acts on a set-sound
     * group only when its flag is true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * Gates the Share entry in the episode context menu and its handling in onContextItemSelected.
     */
    private boolean canShare = true;
    /**
     * When true, the options menu keeps the share item as an always-shown action with an icon;
     * when false, the item is removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Shared across instances and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Created on first use and then reused, so a new repeat-mode message replaces the text of the
     * same Toast.
     */
    private Toast toast = null;
    private int unsetPosition = -536870913;
    private int unsetPositionBackup = -536870913;
    /**
     * Each receiver is non-null only while registered: onStart registers a receiver only when its
     * field is null, and onStop unregisters it and nulls the field.
     */
    private AudioServiceReceiver playerReceiver;
    private AudioCacheServiceReceiver cacheReceiver; 
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds only the most recently started status task. Each start replaces the field, and onStop
     * cancels whichever task the field holds at that point.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Inflated in onCreateDialog and kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Text for the track info dialog. These fields are set before showDialog, written to the saved
     * state, and restored in onCreate so a recreated dialog shows the same content.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched, or null. It is saved as a Parcelable, so a recreated
     * screen sees a fetch in progress and loads the playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task; the waiting dialog's cancel handler and onDestroy cancel it and clear
     * the field.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The uri whose status page read last failed. It is volatile because the load callback may
     * write it off the main thread while isNewBadHtml reads it on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager rather than being built in onCreate.
     * It gates the save in onStop and the reload in onRestart, and is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It makes the first ready
     * moment auto-play track 0 once, then it is cleared.
     */
    private boolean initialLoadPending;
    /**
     * Set true when a configuration change retains an instance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView episodeList;
    protected LinearLayoutManager episodeLayoutManager;

    /**
     * refreshMenuItem exists only after the options menu is created. refreshSpinning records a
     * spinner request made before that, so onCreateOptionsMenu can start the spinner later.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;

    /**
     * Decides whether the options menu keeps the refresh item. It is set when the playlist can be
     * expanded and is kept in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up. The dialog's OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * May be replaced by the service's own instance when the service connects, so the list and the
     * service then share one object and its current index.
     */
    private Playlist playlist;
    private CacheLookup cacheLookup;

    /**
     * The views are looked up lazily; onStop drops seekBar and trackTitleView so the next use
     * finds them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;

    /**
     * Connects to the audio service and makes the screen's playlist and the service's playlist
     * agree, then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The service comes out of the binder through a reference whose get() result may be
            // null, which is why the block below checks playerService again.
            ServiceBinder binder = (ServiceBinder)service;
            playerService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;

            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();

                // A service already holding a non-empty playlist keeps it. This screen adopts the
                // service's instance only when it is the same playlist, so the list shows the
                // service's live index and state; a different playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        playerService.playerType = 2;
                        playerService.setCacheUpdatesEnabled(true);

                        EpisodeListAdapter adapter = (EpisodeListAdapter)(episodeList.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it gets this screen's
                    // playlist instead.
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 2;
                    playerService.setCacheUpdatesEnabled(true);
                }

                // A status pass runs now that the service's current item and playing state can be
                // read.
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute();
                }

                // On this path the pending track starts with the stopped/paused test that
                // refreshEpisodeList applies. It runs only when the playlist already existed as
                // the service connected. Otherwise refreshEpisodeList handles auto-play after the
                // load.
                boolean autoStart = playerService.mayAutoPlay(playlist);
                if (pendingAutoPlayTrack >= 0) {
                    if (autoStart) {
                        playEpisode(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    initialLoadPending = false;
                } else if (initialLoadPending) {
                    if (autoStart) {
                        playEpisode(0);
                    }
                    initialLoadPending = false;
                }
            }

			// The options menu is rebuilt because goto_current_track is visible only when a bound
			// service plays this playlist.
			supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; playerService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
	};

    /**
     * Connects to the cache service, selects its files, and gives its lookup to the list adapter
     * so rows can show download state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected before this screen's file is preloaded. A LOADED
            // broadcast for either file triggers a further status pass in the cache receiver.
            cacheService.selectFile("audio_cache.dat");
            cacheService.preloadFile(CACHE_FILENAME);

            // If the audio service is already playing this playlist, cache updates are turned back
            // on now that the cache is reachable.
            if (playerService != null && playlist != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                if (playlist.isSameAs(servicePlaylist)) {
                    playerService.setCacheUpdatesEnabled(true);
                }
            }

            EpisodeListAdapter adapter = (EpisodeListAdapter)episodeList.getAdapter();
            if (adapter != null) {
                adapter.setCacheLookup(cacheService);
            }

            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Detaches the lookup from the adapter so rows stop reading from a service that has
            // gone.
            cacheBound = false;
            cacheLookup = null;

            EpisodeListAdapter adapter = (EpisodeListAdapter)episodeList.getAdapter();
            if (adapter != null) {
                adapter.setCacheLookup((CacheLookup)null);
            }
        }
    };

    /**
     * Each run flips the time label: starting from false, the first run hides the label and sets
     * the flag to true, and the next run shows it again.
     */
    private BlinkTimer blinkScheduler = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and time label, then schedules itself again
     * while the service plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Nothing happens until both the service and the seek bar exist; the seek bar is found
            // in onStart and dropped in onStop.
            if (playerService != null && seekBar != null) {
                int secs = playerService.getCurrentPosition();
                // A position of -1 means the service has no position; in that case the label shows
                // 0:00 and the bar gets the raw value.
                if (secs != -1) {
                    seekBar.setProgress(secs);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) Podcast34466.this.findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(secs));
                    }
                } else {
                    seekBar.setProgress(secs);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) Podcast34466.this.findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                // Rescheduling stops as soon as the service is not playing, so the updater must be
                // posted again to resume.
                if (playerService.isPlaying()) {
                    // 1 second in the future.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds share text of the form title (album, artist, date) uri and wraps it in the
     * listening_to string. For example, title "Ep 1", artist "Host", no album, no valid date and
     * uri "ep1.mp3" give "Ep 1 (Host) ep1.mp3". An item with no title gives just its uri, and a
     * null item gives an empty argument.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlaying = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            String track = item.title;
            String album = item.album;
            String artist = item.artist;
            String date = item.pubDate;

            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveArtist = artist != null && artist.length() > 0;
            // A date counts only when DateParser can parse it; it is parsed again below when
            // formatted with an abbreviated month.
            boolean haveDate = date != null && date.length() > 0 && DateParser.parseDate(date) != null;

            nowPlaying = track;
            // The parentheses appear only when at least one of album, artist or date is present;
            // the parts are joined with ", " in that order.
            if (haveAlbum || haveArtist || haveDate) {
                nowPlaying = track + " (";
                if (haveAlbum) {
                    nowPlaying += album;
                    if (haveArtist) {
                        nowPlaying += ", " + artist;
                    }
                    if (haveDate) {
                        Date dateObj = DateParser.parseDate(date);
                        nowPlaying += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                } else if (haveArtist) {
                    nowPlaying += artist;
                    if (haveDate) {
                        Date dateObj = DateParser.parseDate(date);
                        nowPlaying += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                } else if (haveDate) {
                    Date dateObj = DateParser.parseDate(date);
                    nowPlaying += DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                }

                nowPlaying += ")";
            }
            if (nowPlaying.length() > 0) {
                nowPlaying += " ";
            }
            nowPlaying += item.uri;
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            nowPlaying = item.uri;
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Records the request first, so a permission dialog or result callback can finish it. It then
     * checks external storage write permission and either asks for it or applies the sound at
     * once.
     */
    private void startSetSound(final int type, final int track) {
		pendingPermissionType = type;
		pendingPermissionTrack = track;

		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Without the permission, the request continues in onRequestPermissionsResult, with the
		// sound type as the request code.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the request waits on a dialog; a negative answer or a
			// cancel drops the pending type and track.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String saveMsg = getString(R.string.file_save_permission_request);
				showPermissionRationale(saveMsg, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingPermissionType is used as the request code, so the result
								// callback knows which sound type was asked for.
								ActivityCompat.requestPermissions(Podcast34466.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
			} else {
				// No explanation needed, simply request the permission.
				ActivityCompat.requestPermissions(this,
												  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												  type);
			}
		} else {
			// Maps the screen's sound types to RingtoneManager types: 1 to ringtone, 2 to
			// notification and 3 to alarm. The pending values are then cleared because the request
			// is done.
			switch (type) {
				case SET_RINGTONE:
					setAsRingtoneOrSound(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_SOUND:
					setAsRingtoneOrSound(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_SOUND:
					setAsRingtoneOrSound(track, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

    /**
     * Asks the playlist manager to load the stored playlist. The answer arrives as a
     * PLAYLIST_LOADED broadcast, which installs the playlist, or a PLAYLIST_NOT_LOADED broadcast,
     * which starts an expand. onCreate passes 86,400,000 ms (24 × 3600 × 1000, one day) or 0, and
     * onRestart passes the same one-day value.
     */
    private void loadPlaylistFromManager(final long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev542811.app500881.Podcast34466.PlaylistManager.action.LOAD", null, Podcast34466.this, Podcast34466_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev542811.app500881.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev542811.app500881.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Builds a PendingIntent that starts AudioService with PLAY for a given track, with player
     * type 2, the playlist id when there is a playlist, the manager's action prefix, a non-empty
     * title, and a nested PendingIntent that starts the manager's load of the playlist file. It is
     * static and takes a Context, so it does not depend on this activity's fields.
     */
    static PendingIntent createPlayIntent(final Context context, final Playlist playlist, final int track, final String title, final int requestCode) {
        PendingIntent pendingPlayIntent = null;

        Intent playIntent = new Intent("com.mivorio.dev542811.app500881.audio.action.PLAY",
                                       null,
                                       context,
                                       AudioService.class);
        playIntent.putExtra("com.mivorio.dev542811.app500881.extra.TRACK_INDEX", track);
        playIntent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYLIST_ID", playlist.id);
        }
        String prefix = Podcast34466_PlaylistManager.getActionPrefix();
        playIntent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYLIST_MANAGER_PREFIX", prefix);
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev542811.app500881.extra.TITLE", title);
        }
        // The nested load intent gets a fresh request code. With flags 0, an equal intent under an
        // equal code would return an existing PendingIntent rather than a new one.
        Intent loadIntent = Podcast34466_PlaylistManager.buildLoadIntent(context, PLAYLIST_FILENAME);
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodeGenerator.next(),
                                                                   loadIntent, 0);
        playIntent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        // The caller supplies requestCode, from RequestCodeGenerator.next() in the shown caller,
        // so each play-after-download request stays distinct.
        pendingPlayIntent = PendingIntent.getService(context, requestCode, playIntent, 0);

        return pendingPlayIntent;
    }

	/**
	 * Clears the task and the pending item at once, then does all dialog work through uiHandler so
	 * it runs on the handler's thread whatever thread the callback comes from.
	 */
	void onTrackInfoReady(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_WAITING_FOR_METADATA);
                    String shoutcast = "";
                    // A null or empty metadata result leaves the title as the item's own title and
                    // the summary empty, so the dialog hides that section.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String title;
                        String eol = System.getProperty("line.separator");
                        // When the stream reports a song title, it follows the item title after
                        // two line separators.
                        if (metadata.getSongTitle().length() > 0) {
                            title = item.title + eol + eol + metadata.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;
                        // A non-zero streamStatus selects the online text; the lines after it add
                        // listeners, peak, maximum and bitrate, each on its own line.
                        shoutcast += getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
                        shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are cleared, so their sections in the dialog are
                    // hidden.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which reads the fields set above, so
                    // they must be assigned first.
                    showDialog(DIALOG_TRACK_INFO);

                    // The event label depends on whether the uri differs from the last failed
                    // status read.
                    String label = isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logCustomEvent(getActivityTypeForAnalytics(), "Show Track Info", label);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist and stores its name under
     * REPEAT_MODE with a synchronous commit. A null or empty message, as the options menu passes,
     * shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String message) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev542811.app500881.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showPermissionRationale(final String message,
                                         final DialogInterface.OnClickListener onClickListener,
                                         final DialogInterface.OnCancelListener onCancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Returns true when the uri is non-null and differs from lastBadHtml. With lastBadHtml "a",
     * uri "b" gives true and uri "a" gives false; a null uri gives false.
     */
    private boolean isNewBadHtml(final String contentUri) {
        boolean notSeen = false;
        if (contentUri != null) {
            if (!contentUri.equals(lastBadHtml)) {
                notSeen = true;
            }
        }

        return notSeen;
    }

    /**
     * Stores the request, then explains and opens the system screen for changing system settings.
     * onActivityResult checks the grant and resumes through startSetSound with the stored type and
     * track.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        String saveMsg = getString(R.string.write_settings_permission_request);
        showPermissionRationale(saveMsg, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package uri limits the settings screen to this app's entry.
                        Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.dev542811.app500881");
                        permIntent.setData(uri);
                        startActivityForResult(permIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Keeps the text in statusText so onSaveInstanceState can save it, and looks up the title view
     * only when it is not yet cached.
     */
    private void setStatusText(final String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Marks the index as current, then starts the service on that track, resuming from the cache's
     * saved position. Nothing is started unless the adapter yields an item and the service is
     * bound; the index change on the playlist remains either way.
     */
    private void playEpisode(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem episode = null;
        // The item is read from the adapter, so the adapter must already hold the playlist;
        // refreshEpisodeList sets it before any auto-play.
        EpisodeListAdapter adapter = (EpisodeListAdapter) episodeList.getAdapter();
        if (adapter != null) {
            episode = (AudioItem) adapter.getItem(index);
        }

        if (episode != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.playerType = 2;
            playerService.setCacheUpdatesEnabled(true);

            // The play action and class come from the service itself, so the intent matches
            // whatever service instance is bound.
            Intent start = new Intent(playerService.getPlayAction(), null, Podcast34466.this, playerService.getClass());
            start.putExtra("com.mivorio.dev542811.app500881.extra.TRACK_INDEX", index);
            // A saved position of 0 or more is sent as SEEK_TO. For example, 30000 is sent so the
            // track resumes there, and a negative value means no resume.
            if (cacheService != null) {
                int position = cacheService.getPosition(episode.uri);
                if (position >= 0) {
                    start.putExtra("com.mivorio.dev542811.app500881.extra.SEEK_TO", position);
                }
            }
            // Starting the service as well as binding to it lets playback continue after onStop
            // unbinds.
            startService(start);

            // The cached title view is dropped so the next status update looks it up again.
            trackTitleView = null;

            // If the connection is not yet bound, the same intent is used to bind, and the flag is
            // set first so onStart does not bind a second time.
            if (!audioServiceBound) {
                audioServiceBindRequested = true;
                bindService(start, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Hands a track to SetRingtoneService as a ringtone, notification or alarm sound. It first
     * checks mounted external storage, that a playlist exists, that the index is valid, that the
     * track is not a live stream, and the phone-radio rule for ringtones; each failed check shows
     * a toast and stops.
     */
    private void setAsRingtoneOrSound(final int podcastTrack, final int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				// An invalid index leaves item null, which leads to the could-not-get-item toast
				// below.
				if (playlist.isValidIndex(podcastTrack)) {
					item = playlist.getItem(podcastTrack);
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			if (item != null) {
				if (item.trackType.isLiveStream()) {
					// Can't set a live stream as the ringtone.
					String soundTypeName = getSoundTypeName(soundType);
					String cantSet = getString(R.string.unable_to_set_live_stream, soundTypeName);
					Toast.makeText(this, cantSet, Toast.LENGTH_LONG).show();
					return;
				}

				// Check if we are using WiFi.
				boolean onWifi = false;
				TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				if (phone != null) {
					int phoneType = phone.getPhoneType();
					// onWifi is true when the device reports no phone radio (PHONE_TYPE_NONE); the
					// network connection itself is not examined.
					if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
						onWifi = true;
					}
				}
				// Only a ringtone is refused in that case; notification and alarm sounds continue.
				if (onWifi && soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// The service receives the item, the playlist folder and the RingtoneManager type;
				// its RINGTONE_SET and ERROR broadcasts go to SetRingtoneReceiver.
				Intent setIntent = new Intent(this, SetRingtoneService.class);
				setIntent.putExtra("com.mivorio.dev542811.app500881.SetRingtoneService.AUDIO_ITEM", item);
				setIntent.putExtra("com.mivorio.dev542811.app500881.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setIntent.putExtra("com.mivorio.dev542811.app500881.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(setIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			String soundTypeName = getSoundTypeName(soundType);
			String cantSet = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
				Toast.makeText(this, cantSet, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Names a RingtoneManager sound type for messages. Any value other than the three types throws
	 * IllegalArgumentException; the callers in this class pass only those three.
	 */
	private String getSoundTypeName(int soundType) {
		String soundTypeName;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return soundTypeName;
	}

	/**
	 * Registered in onStart for the two SetRingtoneService actions; it matches both but takes no
	 * action on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542811.app500881.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev542811.app500881.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Installs playlists sent by the playlist manager. LOADED and EXPANDED replace the playlist,
     * sync it with the service and redraw the list; NOT_LOADED starts an expand; ERROR stops the
     * spinner only for an expand failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542811.app500881.Podcast34466.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the loaded playlist goes to the service
                // only when the service has none or its playlist matches the playlist this screen
                // showed until now.
                boolean adoptPlaylist = playerService != null
                        && (playerService.getPlaylist() == null || playerService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read while the field still holds the previous playlist, so the shuffle mode
                // carries over from it, then from the service, and otherwise defaults to
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Podcast34466_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync first so the new playlist takes the service's current index and
                    // playback state before the list is drawn from it.
                    syncPlaylistWithService(playlist);
                    refreshEpisodeList();
                    savePlaylist();
                    // When adopted, the service is given the playlist again and the type is set to
                    // 2 after the save is requested.
                    if (adoptPlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev542811.app500881.Podcast34466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so one is built from the resource arrays
                // through the manager.
                expandPlaylist();
            } else if ("com.mivorio.dev542811.app500881.Podcast34466.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps as a load, except no save is requested here; expandPlaylist asks
                // the manager to save after expanding.
                boolean adoptPlaylist = playerService != null
                        && (playerService.getPlaylist() == null || playerService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Podcast34466_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshEpisodeList();
                    if (adoptPlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The expand that started the spinner is finished, so the spinner stops whether or
                // not a playlist was returned.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev542811.app500881.Podcast34466.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev542811.app500881.Podcast34466.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is turned into a PlaylistStatus with valueOf, which throws for
                // a name the enum does not have.
                String status = intent.getStringExtra("com.mivorio.dev542811.app500881.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the list, seek bar and status line from audio service broadcasts, but only while the
     * service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist, or arriving before the service is bound, are
            // dropped here.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev542811.app500881.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.STATE");
                int playerMode = intent.getIntExtra("com.mivorio.dev542811.app500881.extra.PLAYER_TYPE", 0);
                EpisodeListAdapter adapter = (EpisodeListAdapter) episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev542811.app500881.broadcast.POSITION_CHANGED".equals(action)) {
                // The bar's maximum is reset from the service's duration on each position update,
                // so a track change resizes the bar.
                if (seekBar != null && playerService != null) {
                    // The position is in milliseconds, the same unit as the seek bar progress and
                    // formatMillis; the bar spans the track.
                    int secs = intent.getIntExtra("com.mivorio.dev542811.app500881.extra.SEEK_POSITION", 0);
                    seekBar.setMax(playerService.getDuration());
                    seekBar.setProgress(secs);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(secs));
                    }
                }
            } else if ("com.mivorio.dev542811.app500881.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev542811.app500881.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev542811.app500881.broadcast.ERROR".equals(action)) {
                // A service error message replaces the status text, and onSaveInstanceState keeps
                // it.
                String message = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Redraws rows and shows messages for cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                EpisodeListAdapter adapter = (EpisodeListAdapter) episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev542811.app500881.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.DELETED".equals(action)) {
                // A deletion is reported only when the deleted uri belongs to this playlist;
                // indexOfUri returns -1 otherwise.
                String uri = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUri(uri);
                    if (index != -1) {
                        String message = getString(R.string.downloaded_file_deleted);
                        Toast.makeText(Podcast34466.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.LOADED".equals(action)) {
                // A LOADED broadcast for either cache file starts a new status pass and redraws
                // the rows.
                String filename = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat")
                            || filename.equals(CACHE_FILENAME)) {
                        cacheStatusTask = new CacheStatusTask();
                        if (cacheStatusTask != null) {
                            cacheStatusTask.execute();
                        }

                        EpisodeListAdapter adapter = (EpisodeListAdapter) (episodeList.getAdapter());
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.ERROR".equals(action)) {
                String toastMessage = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.ERROR_MESSAGE");
                if (toastMessage != null && toastMessage.length() > 0) {
                    Toast.makeText(Podcast34466.this, toastMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Publishes an empty playlist shell with this screen's id, origin, modes and detail class. It
     * then asks the manager to fill it from four resource arrays and save it, and starts the
     * refresh spinner. The spinner stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev542811.app500881.Podcast34466.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast34466_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // The same id as the playlist built in onCreate, so both kinds of playlist carry one
        // identity.
        String id = "Podcast34466/" + "podcast_playlist_500881_542811_34466";
        playlistBuilder.id = id;
        playlistBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        String className = EPISODE_CLASS_NAME;
        playlistBuilder.detailActivityClassName = className;
        Playlist playlist = playlistBuilder.build();
        // The shell is handed over through the manager's static slot rather than in the intent.
        Podcast34466_PlaylistManager.setLoadedPlaylist(playlist);
        expandIntent.putExtra("com.mivorio.dev542811.app500881.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast34466_track_files);
        expandIntent.putExtra("com.mivorio.dev542811.app500881.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast34466_track_titles);
        expandIntent.putExtra("com.mivorio.dev542811.app500881.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast34466_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev542811.app500881.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast34466_track_types);
        expandIntent.putExtra("com.mivorio.dev542811.app500881.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev542811.app500881.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The intent carries resource ids, not the arrays, so the manager reads the arrays itself.
        startService(expandIntent);

        // If the options menu does not exist yet, this only records the request; the spinner
        // starts when the menu is created.
        startRefreshSpinner();
    }

    /**
     * Opens the episode detail screen for a tapped row. A negative index does nothing; otherwise
     * the playlist is published through the manager, and the launch goes through the interstitial
     * ad loader wrapped in an InterstitialIntent.
     */
    @Override
    public final void onEpisodeClick(int index) {
        if (index < 0) {
            return;
        }
        // FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already in the back stack and drops the
        // screens above it.
        Intent episodeIntent = new Intent(this, Podcast34466_Episode.class);
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", index);
        Podcast34466_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.showInterstitial(this, new InterstitialIntent(this, episodeIntent));
    }

    /**
     * Attaches the playlist to the list, restores the saved scroll position, and then serves a
     * pending auto-play once both playlist and service exist. The adapter is set before the
     * auto-play step because playEpisode reads the item from the adapter.
     */
    private void refreshEpisodeList() {
        if (episodeList == null) {
            return;
        }

        // The first call creates the adapter, with a cache lookup that may still be null; later
        // calls swap in the playlist and attach the cache when it is bound.
        if (episodeList.getAdapter() == null) {
            episodeList.setAdapter(new EpisodeListAdapter(this, this, this,
                    playlist, cacheService, R.layout.podcast_list_row_podcast34466));
        } else {
            EpisodeListAdapter adapter = (EpisodeListAdapter)(episodeList.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheLookup(cacheService);
                }
            }
        }

        // listIndex is written by saveListPosition, so a refresh or restart returns to the first
        // fully visible row; it defaults to 0.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (episodeLayoutManager != null) {
                episodeLayoutManager.scrollToPosition(index);
            }
        }
        
        // A specific pending track takes priority over the initial play of track 0. Either request
        // is dropped even when mayAutoPlay refuses, so it is tried only once.
        if (playlist != null && playerService != null) {
        	if (pendingAutoPlayTrack >= 0) {
        		if (playerService.mayAutoPlay(playlist)) {
        			playEpisode(pendingAutoPlayTrack);
        		}
        		pendingAutoPlayTrack = -1;
        		initialLoadPending = false;
        	} else if (initialLoadPending) {
        		if (playerService.mayAutoPlay(playlist)) {
        			playEpisode(0);
        		}
        		initialLoadPending = false;
        	}
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping its current track where possible.
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        // With a service playlist present, the hand-over is skipped when the service plays an
        // unrelated playlist. Otherwise the new playlist's current index is matched to the
        // service's track and it receives the service's playback state. With no service playlist,
        // the new one is handed over directly.
        if (playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // Callers pass the field itself, so this compares the service's playlist with the
                // newly installed one; when they are identical no index matching is needed.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A service playing a different playlist keeps it, and nothing is handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when its item is the service's current
                    // item. For example, if the service says index 3 but is playing an item that
                    // moved to index 5 in the new list, the item is searched for, first by object
                    // and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A search that found nothing gives -1, which isValidIndex rejects, so the new
                    // playlist keeps its own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied, so context menu logic that reads
                // playlist.playbackState sees live state.
                newPlaylist.playbackState = playerService.getPlaybackState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.playerType = 2;
        }
    }

    /**
     * Builds the per-episode context menu. Remote items not yet cached get download and stream
     * choices, while local or cached items get play and delete choices. Both kinds get pause, stop
     * and rewind by playback state, and Share is added when allowed. Without a bound cache
     * service, only the header and Share appear.
     */
    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int index) {
        // An invalid index adds nothing at all, not even Share.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Every choice except Share needs the cache service, because each one reads cache
            // state or saved positions.
            if (cacheService != null) {
                // Cacheable means remote, not a local file, and not yet cached.
                boolean canCache = item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri);
                if (canCache) {
                    // The two download entries are offered only while no download, queue, finished
                    // copy or playback is under way for the item.
                    if (canDownload) {
                        String itemUri = item.uri;

                        boolean isDownloadable = false;
                        if (cacheService != null) {
                            CacheItem.CacheState itemState = cacheService.getState(itemUri);
                            // Example: a QUEUED item offers neither download entry, while a
                            // STOPPED item offers both.
                            isDownloadable = itemState != CacheItem.CacheState.QUEUED &&
                                    itemState != CacheItem.CacheState.DOWNLOADING &&
                                    itemState != CacheItem.CacheState.DOWNLOADED &&
                                    itemState != CacheItem.CacheState.PLAYING;
                        }

                        if (isDownloadable) {
                            // Play-and-download is hidden while the item streams; plain download
                            // stays.
                            if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(MENU_PLAY_AND_DOWNLOAD, index, 0, getString(R.string.audio_context_menu_download_and_play));
                            }
                            menu.add(MENU_DOWNLOAD, index, 0, getString(R.string.audio_context_menu_download));
                        }
                    }

                    String itemUri = item.uri;

                    // Cancel appears only during an active download, not for a queued one.
                    boolean canCancelDownload = false;
                    if (cacheService != null) {
                        CacheItem.CacheState state = cacheService.getState(itemUri);
                        canCancelDownload = state == CacheItem.CacheState.DOWNLOADING;
                    }

                    if (canCancelDownload) {
                        menu.add(MENU_CANCEL_DOWNLOAD, index, 0, getString(R.string.audio_context_menu_cancel_download));
                    }

                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = false;
                    if (cacheService != null) {
                        CacheItem.CacheState state = cacheService.getState(itemUri);
                        canStream = state != CacheItem.CacheState.STREAMING
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                    }

                    if (canStream) {
                        menu.add(MENU_STREAM, index, 0, getString(R.string.audio_context_menu_stream));
                    }

                    // Control entries need the service to play this playlist with this row as its
                    // current track.
                    boolean isCurrentPlaylistPlaying = playerService != null && playlist.isSameAs(playerService.getPlaylist());
                    boolean isCurrentTrackInPlaylist = isCurrentPlaylistPlaying && playlist.isCurrentIndex(index);
                    boolean canControl = isCurrentPlaylistPlaying && isCurrentTrackInPlaylist;

                    // Pause needs the service to be playing; Stop and player-based Rewind need it
                    // to be playing or paused.
                    if (canControl && playerService.isPlaying()) {
                        menu.add(MENU_PAUSE, index, 0, getString(R.string.audio_context_menu_pause));
                    }
                    if (canControl && (playerService.isPlaying() || playerService.isPaused())) {
                        menu.add(MENU_STOP, index, 0, getString(R.string.audio_context_menu_stop));

                        // Rewind appears only when there is a position to go back from, either in
                        // the player or saved in the cache for this uri.
                        if (playerService != null && playerService.getCurrentPosition() > 0) {
                            menu.add(MENU_REWIND, index, 0, getString(R.string.audio_context_menu_rewind));
                        }
                    } else if (cacheService.getPosition(item.uri) > 0) {
                        menu.add(MENU_REWIND, index, 0, getString(R.string.audio_context_menu_rewind));
                    }
                } else {
                    // Local or cached items use the same control test as the branch above.
                    boolean isCurrentPlaylistPlaying = playerService != null && playlist.isSameAs(playerService.getPlaylist());
                    boolean isCurrentTrackInPlaylist = isCurrentPlaylistPlaying && playlist.isCurrentIndex(index);
                    boolean canControl = isCurrentPlaylistPlaying && isCurrentTrackInPlaylist;

                    // The state comes from the playlist, which syncPlaylistWithService updates
                    // from the service, rather than from the service directly.
                    AudioService.PlaybackState audioState = playlist.playbackState;

                    // Play is offered unless this row is the one currently playing, so a paused
                    // current track shows both Play and Stop.
                    if (!canControl || audioState != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_PLAY, index, 0, getString(R.string.audio_context_menu_play));
                    }
                    // Pause appears while playing or preparing; Stop appears in any state other
                    // than Stopped.
                    if (canControl) {
                        if (audioState == AudioService.PlaybackState.Playing || audioState == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_PAUSE, index, 0, getString(R.string.audio_context_menu_pause));
                        }

                        if (audioState != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_STOP, index, 0, getString(R.string.audio_context_menu_stop));
                        }

                        if (playerService != null && playerService.getCurrentPosition() > 0) {
                            menu.add(MENU_REWIND, index, 0, getString(R.string.audio_context_menu_rewind));
                        }
                    } else if (cacheService.getPosition(item.uri) > 0) {
                        menu.add(MENU_REWIND, index, 0, getString(R.string.audio_context_menu_rewind));
                    }

                    // Delete appears only when a cached copy exists for the uri.
                    if (item != null && cacheService.isCached(item.uri)) {
                        menu.add(MENU_DELETE_DOWNLOAD, index, 0, getString(R.string.audio_context_menu_delete));
                    }
                }
            }
            // Share does not depend on the cache service.
            if (canShare) {
                menu.add(MENU_SHARE, index, 0, getString(R.string.audio_context_menu_share));
            }
        }
    }

    /**
     * Returns the playlist's shuffle mode, then the service's, and otherwise SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (playerService != null) {
                result = playerService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row, the playlist's state name and its current index with a
     * synchronous commit; refreshEpisodeList reads listIndex back.
     */
    private void saveListPosition() {
        if (episodeLayoutManager != null) {
            int index = episodeLayoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, for example during a fling, so 0 is stored.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        String playStateName = playlist.playbackState.name();
                        editor.putString("playerState", playStateName);
                        int pos = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", pos);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the bound service holds this playlist; "playing" here means loaded in the service,
     * not audibly playing.
     */
    private boolean isPlaylistPlaying() {
        return playerService != null && playlist != null && playlist.isSameAs(playerService.getPlaylist());
    }

    /**
     * Handles the player bar buttons. Play, pause and stop go to the service as intents. Previous
     * and next go to the service when it holds this playlist, and otherwise only move the
     * playlist's own index and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            String activityTitle;
            String activityEvent;
            int id = view.getId();
            // Play hands over the playlist first, so the track index refers to this playlist.
            if (id == R.id.play) {
                if (playerService != null) {
					playerService.setPlaylist(playlist);
					playerService.playerType = 2;
                    Intent intent = new Intent(playerService.getPlayAction(), null, Podcast34466.this, playerService.getClass());
                    // Falls back to track 0 only when there is no playlist; otherwise the
                    // playlist's current index is used.
                    int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev542811.app500881.extra.TRACK_INDEX", track);
                    intent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    activityEvent = getAnalyticsEvent();
                    activityTitle = getActivityTitleForAnalytics();
                    Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast34466");
                }
            } else if (id == R.id.pause) {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getPauseAction(), null, Podcast34466.this, playerService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null, Podcast34466.this, playerService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // The service is asked to change track only when it plays this playlist; otherwise
                // the screen's own playlist moves its index and the rows are redrawn.
                boolean playlistPlaying  = isPlaylistPlaying();
                if (playlistPlaying) {
                    Intent intent = new Intent(playerService.getPreviousAction(), null, Podcast34466.this, playerService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // The playlist moves its own index back here, and the list is redrawn from it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast34466.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                boolean playlistPlaying = isPlaylistPlaying();
                if (playlistPlaying) {
                    Intent intent = new Intent(playerService.getNextAction(), null, Podcast34466.this, playerService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // A MANUAL advance reason is passed so the playlist treats this as a user
                    // step.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast34466.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The new shuffle mode goes to the playlist, the one the service plays, and its
                // message is shown.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    activityTitle = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    activityTitle = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(playlist, mode, activityTitle);
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves on from the playlist's mode: OFF, ONE_TRACK, ALL_TRACKS, and back
                // to OFF, and shows the new mode's message.
                Playlist.RepeatMode audioRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (audioRepeatMode) {
                    case OFF:
                        audioRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        activityTitle = getString(R.string.repeating_current_song);
                        setRepeatMode(audioRepeatMode, activityTitle);
                        break;
                    case ONE_TRACK:
                        audioRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        activityTitle = getString(R.string.repeating_all_songs);
                        setRepeatMode(audioRepeatMode, activityTitle);
                        break;
                    case ALL_TRACKS:
                        audioRepeatMode = Playlist.RepeatMode.OFF;
                        activityTitle = getString(R.string.repeat_is_off);
                        setRepeatMode(audioRepeatMode, activityTitle);
                        break;
                }
            }
        }
    }

    /**
     * Runs the action picked from an episode context menu, with the group as the action and the
     * item id as the track index. An id of -1 or an unknown group goes to the superclass, and
     * every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the episode index, because onCreateEpisodeContextMenu passes the index as
        // each entry's item id.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        // Stores the item before showDialog, because preparing the waiting dialog starts the
        // metadata fetch for pendingTrackItem.
        if (group == MENU_SHOW_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    boolean needMetadata = audioItem.trackType.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_WAITING_FOR_METADATA);
                }
            }
        } else if (group == MENU_SHARE) {
            if (canShare) {
                Intent shareIntent = null;
                boolean showToast = false;
                int errorMsg = -1;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String nowPlaying = buildNowPlayingText(audioItem);
                        // When the built text is empty, the share text names the screen title
                        // instead.
                        if (nowPlaying.length() == 0) {

                            nowPlaying = getString(R.string.listening_to, AppInfo.getActivityTitle(this, activityId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        showToast = true;
                        errorMsg = R.string.error_could_not_get_selected_item;
                    }
                } else {
                    showToast = true;
                    errorMsg = R.string.error_no_playlist;
                }

                if (showToast) {
                    Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
        } else if (group == MENU_SET_RINGTONE) {
            // Writing a system sound needs the write-settings grant first; with it, startSetSound
            // goes on to the storage permission.
            if (canSetRingtone) {
				if (canWriteSettings()) {
					startSetSound(SET_RINGTONE, index);
				} else {
					requestWriteSettingsPermission(SET_RINGTONE, index);
				}
            }
        } else if (group == MENU_SET_NOTIFICATION_SOUND) {
            if (canSetNotificationSound) {
				if (canWriteSettings()) {
					startSetSound(SET_NOTIFICATION_SOUND, index);
				} else {
					requestWriteSettingsPermission(SET_NOTIFICATION_SOUND, index);
				}
            }
        } else if (group == MENU_SET_ALARM_SOUND) {
            if (canSetAlarmSound) {
				if (canWriteSettings()) {
					startSetSound(SET_ALARM_SOUND, index);
				} else {
					requestWriteSettingsPermission(SET_ALARM_SOUND, index);
				}
            }
        } else if (group == MENU_PLAY_AND_DOWNLOAD) {
            // Only remote items that are not live streams are downloaded; other items fall through
            // to return true with no action.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                    // A fresh request code keeps this play intent from matching an earlier
                    // PendingIntent and reusing its extras.
                    int requestCode = RequestCodeGenerator.next();
                    PendingIntent pendingPlayIntent = createPlayIntent(this, playlist, index, audioItem.title, requestCode);
                    if (pendingPlayIntent != null) {
                        // A bound cache service is called directly; otherwise the same request
                        // goes to AudioCacheService as a DOWNLOAD intent carrying AUTOPLAY and the
                        // pending play intent.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev542811.app500881.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev542811.app500881.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev542811.app500881.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            startService(downloadIntent);
                        }
                        String activityEvent = getAnalyticsEvent();
                        String activityTitle = getActivityTitleForAnalytics();
                        Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast34466");
                    } else {
                        String errorMsg = getString(R.string.error_unable_to_start_audio_service);
                        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                        // The failure returns early after the toast, skipping the analytics event
                        // below.
                        return true;
                    }
                }
            }
        } else if (group == MENU_DOWNLOAD) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                    // As above, a direct call when bound, and otherwise a DOWNLOAD intent with
                    // AUTOPLAY set to false.
                    if (cacheService != null) {
                        cacheService.downloadFile(audioItem.uri, false);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev542811.app500881.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev542811.app500881.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
        } else if (group == MENU_CANCEL_DOWNLOAD) {
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
        } else if (group == MENU_STREAM || group == MENU_PLAY) {
            playEpisode(index);
            String activityEvent = getAnalyticsEvent();
            String activityTitle = getActivityTitleForAnalytics();
            Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast34466");
        } else if (group == MENU_PAUSE) {
            // Pause and Stop act only when this row is the service's current track in this
            // playlist, and cache updates are turned back on before the intent.
            boolean isCurrentPlaylistPlaying = playerService != null && playlist != null && (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(index));
            if (isCurrentPlaylistPlaying) {
                playerService.playerType = 2;
                playerService.setCacheUpdatesEnabled(true);
                Intent intent = new Intent(playerService.getPauseAction(), null, Podcast34466.this, playerService.getClass());
                startService(intent);
            }
        } else if (group == MENU_STOP) {
            boolean isCurrentPlaylistPlaying = playerService != null && playlist != null && (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(index));
            if (isCurrentPlaylistPlaying) {
                playerService.playerType = 2;
                playerService.setCacheUpdatesEnabled(true);
                Intent intent = new Intent(playerService.getStopAction(), null, Podcast34466.this, playerService.getClass());
                startService(intent);
            }
        } else if (group == MENU_REWIND) {
            // For the playing track, the player seeks to 0 and the cache position is cleared. For
            // any other track, only the cache position is cleared, which is what playEpisode would
            // resume from. Rows redraw only when something was reset.
            boolean rewound = false;
            if (playerService != null && playlist != null) {
                boolean isCurrentPlaylistPlaying = playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (isCurrentPlaylistPlaying) {
                    playerService.playerType = 2;
                    playerService.setCacheUpdatesEnabled(true);
                    playerService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(index), 0);
                    }
                    rewound = true;
                } else if (cacheService != null) {
                    // Without the player, the saved resume position alone is reset to 0.
                    cacheService.setPosition(playlist.getUri(index), 0);
                    rewound = true;
                }
            }
            if (rewound) {
                EpisodeListAdapter adapter = (EpisodeListAdapter) episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (group == MENU_DELETE_DOWNLOAD) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(audioItem.uri);
                    } else {
                        Intent deleteIntent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev542811.app500881.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Title and type reported with analytics events from this screen.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast34466_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Returns "podcast_event".
     */
    private static String getAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The class names checked when deciding whether a parent screen can be reached.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper, with "material" as its second argument.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Finishes a set-sound request after the write-settings screen closes. The grant is read again
     * with canWriteSettings rather than from resultCode; when granted, the stored request resumes
     * at the storage permission step, and otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				// Both pending values must be set, so a result with no stored request does
				// nothing.
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					startSetSound(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the list, restores the dialog and refresh state from a saved bundle, decides
     * auto-play, and either builds the playlist at once or asks the manager for it. It then sets
     * the volume stream, loads the banner ad and records the display rotation.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Taken before any receiver is registered; onStart and onStop use it for all four
        // receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast34466_activity_title);
        episodeList = (RecyclerView) findViewById(R.id.recycler);
        episodeList.setHasFixedSize(true);
        episodeLayoutManager = new LinearLayoutManager(this);
        episodeList.setLayoutManager(episodeLayoutManager);

        // The id is fetched only while it still holds its initial -1.
        if (activityId == -1) {
            activityId = AppInfo.getActivityId(this);
        }

        boolean hasPendingTrackInfo = false;

        // Restores the dialog text, fetch state, status text and refresh flags written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                hasPendingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The stored status is shown again at once, not only kept in the field.
                setStatusText(statusText);
            }

            // A spinner that was requested before recreation is restarted when the options menu is
            // built.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        boolean activateUi = false;
        if (intent != null) {
            // A recreated screen takes the request from its saved state, where it is -1 once
            // served, so it is not served again.
            pendingAutoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1);
            // A launch from the notification does not auto-play track 0.
            activateUi = intent.getBooleanExtra("fromNotification", false);
        }

        // For example, a fresh tap from the launcher gives true, while recreation after rotation
        // or a launch from the notification gives false.
        initialLoadPending = savedInstanceState == null && !activateUi;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will carry the playlist.
        boolean expanding = Podcast34466_PlaylistManager.isLoadingOrExpanding(this);

        if (!expanding) {
            // Decided from the track type and file resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast34466_track_types,
                    R.array.Podcast34466_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A showing or pending info dialog loads with a max age of 0 instead of one day.
                boolean ignoreMaxAge = showingTrackInfo || hasPendingTrackInfo;
                long maxAge = (!ignoreMaxAge) ? (24 * 3600 * 1000) : 0;
                loadPlaylistFromManager(maxAge);
            } else {
                // The playlist is built directly from the four resource arrays and shown at once,
                // with no manager involved.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                String id = "Podcast34466/" + "podcast_playlist_500881_542811_34466";
                playlistBuilder.id = id;
                // addTracks returns the builder, which is assigned back before the remaining
                // fields are set.
                Playlist.PlaylistBuilder builder = playlistBuilder.addTracks(this,
                        R.array.Podcast34466_track_files,
                        R.array.Podcast34466_track_titles,
                        R.array.Podcast34466_track_descriptions,
                        R.array.Podcast34466_track_types);
                playlistBuilder = (builder);
                playlistBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.detailActivityClassName = EPISODE_CLASS_NAME;
                playlist = (playlistBuilder.build());
                refreshEpisodeList();
            }
        } else {
            // On recreation the flags come from the saved state; on a fresh start they are
            // computed here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast34466_track_types,
                        R.array.Podcast34466_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only an expand shows the spinner; a plain load does not.
            if (Podcast34466_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBannerAd(this, layout);

        // The current rotation is recorded in displayRotation.
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
	}

	/**
	 * Creates the two dialogs. The track info dialog inflates a view kept for onPrepareDialog, and
	 * the waiting dialog is an indeterminate progress dialog whose cancel aborts the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder trackInfoBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                android.support.v7.app.AlertDialog.Builder builder = trackInfoBuilder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on OK or cancel keeps a recreated screen from showing
                        // the dialog again.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            case DIALOG_WAITING_FOR_METADATA:
                ProgressDialog dialog = new ProgressDialog(this);
                String waitingMessage = getString(R.string.getting_track_info);
                dialog.setMessage(waitingMessage);
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel aborts only a fetch that is still running, clears its item, and
                        // removes the dialog so it is created fresh next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WAITING_FOR_METADATA);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
	}

	/**
	 * Inflates the options menu, pins or removes Share, and keeps the refresh item only when the
	 * playlist can be refreshed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

        // When the item exists, a spinner requested earlier is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBannerAd(this, adLayout);
    }

    /**
     * Cancels any running info fetch and drops the service reference; unbinding has already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        playerService = null;
        super.onDestroy();
    }

	/**
	 * Handles the options menu: shuffle and repeat modes, jump to the current track, preferences,
	 * share, refresh and stop.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        // Any intent a case sets is started after the superclass check and counts as handled.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                handled = true;
                setShuffleMode(playlist, Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                handled = true;
                setShuffleMode(playlist, Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The three repeat items count as handled only when a playlist exists; without one
                // they fall through to the superclass.
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            // The detail screen opens only when the bound service plays this playlist and it has a
            // current index; otherwise a toast shows and the item still counts as handled.
            case R.id.goto_current_track: {
                boolean hasCurrentTrack = false;
                if (playlist != null && playerService != null) {
                    boolean playlistPlaying = playlist.isSameAs(playerService.getPlaylist());
                    int track = playlist.getCurrentIndex();
                    if (playlistPlaying && track != -1) {
                        hasCurrentTrack = true;
                        intent = new Intent(this, Podcast34466_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", track);
                        Podcast34466_PlaylistManager.setLoadedPlaylist(playlist);
                    }
                }
                if (!hasCurrentTrack) {
                    String noTrack = getString(R.string.no_current_track);
                    Toast.makeText(this, noTrack, Toast.LENGTH_LONG).show();
                }
                handled = true;
            }
            break;
            case R.id.preferences: {
                Class preferencesActivity = PodcastPreferences.class;
                intent = new Intent(this, preferencesActivity);
                handled = true;
            }
            break;
            case R.id.share:
                handled = true;
                String nowPlaying = "";
                // With a current track in the service, the share text uses the service's title,
                // unless it equals the no_track placeholder, followed by the item's uri. Otherwise
                // it is built from the playlist's current item.
                if (playerService != null && playerService.hasCurrentTrack()) {
                    String trackTitle = playerService.getNowPlayingTitle();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem audioItem = playerService.getCurrentItem();
                    if (audioItem != null) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                } else {
                    // Used when the service has no current track; the playlist's current index
                    // must not be -1.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(audioItem);
                    }
                }
                if (nowPlaying.length() == 0) {

                    nowPlaying = getString(R.string.listening_to, AppInfo.getActivityTitle(this, activityId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                break;
            // Saving the list position first lets refreshEpisodeList return to the same row after
            // the expand finishes.
            case R.id.refresh:
                handled = true;
                saveListPosition();
                expandPlaylist();
                String activityEvent = getAnalyticsEvent();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.trackEvent(getActivityTypeForAnalytics(), "Refresh", "Podcast34466");
                Analytics.logCustomEvent(getActivityTypeForAnalytics(), "Refresh", null);
                break;
            // Stop sends the service's stop action when the service is bound.
            case R.id.stop:
                handled = true;
                if (playerService != null) {
                    Intent stopCallsIntent = new Intent(playerService.getStopAction(), null, Podcast34466.this, playerService.getClass());
                    startService(stopCallsIntent);
                }
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        if (intent != null) {
            startActivity(intent);
            handled = true;
        }

        return handled;
	}

	/**
	 * The list position is saved here, and the retained-instance flag is reset.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		saveListPosition();
        retainingInstance = false;
	}

	/**
	 * Fills the track info dialog from the trackInfo fields, or starts the info fetch when the
	 * waiting dialog appears. The fetch depends on the kind of item: the status page for live
	 * streams, asset metadata, or remote metadata.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The fields are copied into the view only while the dialog is marked as showing and
            // its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a line and a text, shown together when its text is
                // non-empty and hidden together otherwise. The same pattern repeats for album,
                // year, shoutcast and description.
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

                // The shoutcast section shows the listener and bitrate summary built in
                // onTrackInfoReady, and is empty for non-stream items.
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

                        // The scroll is posted so it runs after the new description is laid out;
                        // the restored offset comes from the saved state.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
        } else if (id == DIALOG_WAITING_FOR_METADATA) {
            // The item is read once, so the task and callback below use the same object even if
            // the field changes.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                boolean isLive = item.trackType.isLiveStream();
                // Live streams read their server's status page, unless a read for this uri has
                // already failed.
                if (isLive) {
                    boolean notSeen = isNewBadHtml(item.uri);
                    if (notSeen) {
                        pendingTrackItem = item;
                        // A failed read of the status page records the stream's uri in lastBadHtml
                        // (Podcast34466_TrackInfoLoadCallback), so the page is not read again.
                        ShoutcastStatusTask.Listener callback = new Podcast34466_TrackInfoLoadCallback(this, item);
                        ShoutcastStatusTask task = new ShoutcastStatusTask(callback);
                        trackInfoTask = task;

                        task.execute(item.uri);
                    } else {
                        // A uri whose read has already failed goes straight to empty metadata, so
                        // the dialog shows the title and description only.
                        onTrackInfoReady(item, TrackMetadata.empty());
                    }
                } else {
                    // Non-stream items read tag metadata: assets from the app's assets through a
                    // file descriptor, and other items from their uri.
                    pendingTrackItem = item;
                    MetadataListener callback = new Podcast34466_TrackInfoMetadataListener(this, item);
                    if (item.isAsset()) {
                        MetadataLoadTask task = new MetadataLoadTask(callback);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist.folder;
                            // Asset items are opened relative to the playlist folder when one is
                            // set. For example, folder "a" and uri "x.mp3" open "a/x.mp3". On an
                            // IOException the info shows only the item's title and description.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            // openFd throws IOException for an asset that cannot be opened, which
                            // leads to the fallback below.
                            final AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Podcast34466_TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        // Remote items hand the uri to RemoteTrackInfoTask, which reports through
                        // the same metadata listener.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no item, for example after restoration without a saved one, the failure
                // message is posted and logged.
                if (uiHandler != null) {
                    uiHandler.post(new Podcast34466_UnableToGetInfoRunnable(this));
                }
                Analytics.logCustomEvent(getActivityTypeForAnalytics(), "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

	/**
	 * Shows goto_current_track only under the same test its handler uses: the bound service plays
	 * this playlist and it has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean hasCurrentTrack = false;
            if (playlist != null && playerService != null) {
                boolean playlistPlaying = playlist.isSameAs(playerService.getPlaylist());
                int track = playlist.getCurrentIndex();
                if (playlistPlaying && track != -1) {
                    hasCurrentTrack = true;
                }
            }
            item.setVisible(hasCurrentTrack);
        }

        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * The request codes 1 to 3 are the sound types passed by startSetSound. A granted first result
	 * applies the sound to the stored track; for example, code 2 sets a notification sound.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		// Other request codes go to the superclass.
		switch (requestCode) {
			case SET_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SET_NOTIFICATION_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SET_ALARM_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Both pending values are cleared after every result, whether granted or denied, and also
		// for codes passed to the superclass.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * For a manager-built playlist, this reloads whatever the manager last left. An EXPANDED
	 * status expands again, a SAVED status loads with a one-day max age, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast34466_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromManager(86400000);
            }
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Marks that an instance is being retained before passing to the superclass.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the info dialog's content and scroll, the last failed status uri, the refresh and
	 * spinner flags, the status text and the auto-play track. The scroll is read from the live
	 * view only while the dialog shows; otherwise no scroll is written and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);

        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
        // A served auto-play request has been reset to -1, so saving it stops a recreated screen
        // from playing it again.
        outState.putInt("AutoPlayTrack", pendingAutoPlayTrack);
	}

	/**
	 * Binds both services, reselects the cache files when the cache is already bound, and
	 * registers the four local receivers, each only once.
	 */
	@Override
	protected void onStart() {
		super.onStart();
        // Looked up again here because onStop drops it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound but not started; bindService reaches onBind, not
        // onStartCommand, so the START action and extra travel only in the bind intent.
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev542811.app500881.audio.action.START", null, Podcast34466.this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_ADJUST_WITH_ACTIVITY ties its priority to this activity's visibility.
            Intent startIntent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            // Bind to the service.
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        } else if (cacheBound && cacheService != null) {
            // The files are selected again on each start, and the resulting LOADED broadcast
            // triggers a new status pass.
            cacheService.selectFile("audio_cache.dat");
            cacheService.preloadFile(CACHE_FILENAME);
        }

        // Each receiver is registered only while its field is null, matching the
        // unregister-and-null in onStop.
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
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (playerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542811.app500881.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev542811.app500881.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev542811.app500881.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev542811.app500881.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev542811.app500881.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null) {
                localBroadcastManager.registerReceiver(playerReceiver, filter);
            }
        }
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev542811.app500881.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev542811.app500881.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev542811.app500881.Podcast34466.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev542811.app500881.Podcast34466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev542811.app500881.Podcast34466.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev542811.app500881.Podcast34466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev542811.app500881.Podcast34466.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Tears down in a set order: save the playlist, cancel the status task, unbind audio, detach
	 * the cache lookup before unbinding the cache service, unregister every receiver, drop cached
	 * views and stop the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

        if (playlistExpandable) {
            // The save is skipped while the manager is saving or expanding.
            boolean noIntentWithRef = !Podcast34466_PlaylistManager.isSavingOrExpanding(this);
            if (noIntentWithRef) {
                savePlaylist();
            }
        }

        // Only the latest status task is cancelled; its loop checks isCancelled for each track.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinding also covers a bind that was requested but not yet connected.
        if (audioServiceBound || audioServiceBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }

        // The adapter is detached before the cache service is unbound, so rows stop querying it.
        EpisodeListAdapter adapter = (EpisodeListAdapter) episodeList.getAdapter();
        if (adapter != null) {
            adapter.setCacheLookup((CacheLookup) null);
        }
        // Asks for the cache to be saved, passing the service reference, which is null if it never
        // connected.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (playerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

        // The views are dropped and looked up again on the next start.
        trackTitleView = null;
        seekBar = null;

		// The spinner is stopped, and any deferred start request is cleared.
		stopRefreshSpinner();
	}

	/**
	 * A color of -1 is ignored and the previous toolbar color is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(final int color, final int mainColor) {
        if (color != -1) {
            this.toolbarColor = color;
        }
	}

	@Override
	protected void onUserLeaveHint() {
	}

    /**
     * Below API 23 (M) this returns true; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it records the request
     * in refreshSpinning, which onCreateOptionsMenu acts on and onSaveInstanceState keeps.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if the item exists and always clears the deferred request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Publishes the current playlist through the manager's static slot, then asks the manager to
     * save it under PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev542811.app500881.Podcast34466.PlaylistManager.action.SAVE", null,
                Podcast34466.this, Podcast34466_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev542811.app500881.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast34466_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The layout hook that supplies audio_main as this screen's content.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * This task reconciles the cache service's records with the files on disk and with what the
     * service is playing. It runs doInBackground off the main thread on its own copies of the
     * service fields, which onStop and onDestroy null on the main thread. It is cancelled in
     * onStop, and the loop checks isCancelled for each track. The list is redrawn only when a
     * record changed and the task was not cancelled.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        public CacheStatusTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... unused) {
            // Set when any cache record changes, so onPostExecute redraws only then.
            boolean needUpdate = false;
            AudioCacheService cacheService = Podcast34466.this.cacheService;
            AudioService playerService = Podcast34466.this.playerService;

            if (playlist != null && cacheService != null) {
                // Storage availability and download permission are read once per pass, not once
                // per track.
                boolean haveExternalStorage = StorageUtils.isExternalStorageAvailable();
                boolean isWifi = StorageUtils.canDownloadNow();

                // With the audio service bound, stale playing states are also reset and the
                // current track's live state is written.
                if (playerService != null) {
                    boolean isPlaylistPlaying = playlist.isSameAs(playerService.getPlaylist());
                    AudioItem currentItem;
                    if (isPlaylistPlaying) {
                        currentItem = playerService.getCurrentItem();
                    } else {
                        // When another playlist plays, the empty item matches no track, so every
                        // PLAYING or STREAMING record here is reset.
                        currentItem = AudioItem.empty();
                    }
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only tracks with a cache record are checked against the disk.
                            if (cacheService.isInCache(uri)) {
                                CacheItem cached = cacheService.getItem(uri);

                                // A pinned record whose file is absent, or whose storage is
                                // unavailable, is unpinned.
                                if (cached.pinned) {
                                    boolean fileExists = false;
                                    if (haveExternalStorage && cacheService != null) {
                                        if (cached.localFileName != null && cached.localFileName.length() > 0) {
                                            String localCacheFilename = cacheService.getCacheFilePath(cached.localFileName);
                                            File cacheFile = new File(localCacheFilename);
                                            fileExists = cacheFile.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        cacheService.setPinned(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (haveExternalStorage && cacheService != null) {
                                        if (cached.localFileName != null && cached.localFileName.length() > 0) {
                                            String localCacheFilename = cacheService.getCacheFilePath(cached.localFileName);
                                            File cacheFile = new File(localCacheFilename);
                                            fileExists = cacheFile.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        cacheService.setPinned(uri, true);
                                    }
                                    needUpdate = true;
                                }
                                // The state is read from the record fetched before the changes
                                // above, so a record just set to NONE can still match the checks
                                // below.
                                CacheItem.CacheState cacheState = cached.state;

                                // Queued remote tracks that are not live streams start downloading
                                // when downloading is allowed now.
                                if (isWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        cacheService.downloadFile(item.uri, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current track of this playlist is reset to STOPPED.
                                    if (!isPlaylistPlaying || !isCurrentItem) {
                                        cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }
                            // The current track's record shows STREAMING or PLAYING while audio
                            // plays, and PAUSED while paused.
                            if (isPlaylistPlaying && isCurrentItem) {
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needUpdate = true;
                                } else if (playerService.isPaused()) {
                                    // Paused is written only when the service reports paused, so a
                                    // stopped current track keeps its record.
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file checks run; playback states are
                    // left as they are.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isInCache(uri)) {
                                CacheItem cached = cacheService.getItem(uri);

                                if (cached.pinned) {
                                    boolean fileExists = false;
                                    if (haveExternalStorage && cacheService != null) {
                                        if (cached.localFileName != null && cached.localFileName.length() > 0) {
                                            String localCacheFilename = cacheService.getCacheFilePath(cached.localFileName);
                                            File cacheFile = new File(localCacheFilename);
                                            fileExists = cacheFile.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        cacheService.setPinned(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (haveExternalStorage && cacheService != null) {
                                        if (cached.localFileName != null && cached.localFileName.length() > 0) {
                                            String localCacheFilename = cacheService.getCacheFilePath(cached.localFileName);
                                            File cacheFile = new File(localCacheFilename);
                                            fileExists = cacheFile.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        cacheService.setPinned(uri, true);
                                    }
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                // With a playlist but no cache service, nothing is checked and the pass reports no
                // update.
                AudioCacheService savedCacheService = cacheService;
            }
            // The boxed result goes to onPostExecute on the main thread.
            return new Boolean(needUpdate);
        }

        @Override
        protected final void onPostExecute(Boolean needUpdate) {
            // A cancelled task does not redraw, even if it changed records before stopping.
            if (!isCancelled() && needUpdate && episodeList != null) {
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
