/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stream,
 * download or delete it. onStart takes the playlist from Podcast15331_PlaylistManager and shows
 * the track given by the kept index or by the intent's TRACK_INDEX. It then binds AudioService for
 * playback, starts and binds AudioCacheService for download state and saved seek positions, and
 * registers three local broadcast receivers; onStop saves the cache, unbinds both services and
 * unregisters the receivers. Commands reach the services either by direct calls on the bound
 * instances or by intents sent with startService, and the services report back through the
 * receivers, which refresh the status text, seek bar, play and pause buttons and menu items.
 * trackIndex names the shown episode and getCurrentFile derives its uri, so every receiver filters
 * broadcasts by that uri or index.
 */
package com.mivorio.dev542811.app500881;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast15331_Episode extends MivorioActivity {

	/**
	 * Shared by every instance and never changed in this class; when false, onPrepareOptionsMenu
	 * hides the download, cancel and delete items and the context menu leaves out both download
	 * entries.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * One checker shared by all instances, asked by isParentReachable with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	// Context menu item ids
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	/**
	 * These ids identify the items that onCreateContextMenu adds and onContextItemSelected
	 * matches; addMenuItem relies on each being distinct.
	 */
	private static final int CONTEXT_DOWNLOAD_ONLY = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD_ONLY = 13;
	private static final int CONTEXT_PLAY_STREAMING_ONLY = 14;
	private static final int CONTEXT_PLAY = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_REWIND = 18;
	private static final int CONTEXT_DELETE = 19;

	// Analytics
	int analyticsId = -1;

	// Playlist
	private Playlist playlist = null;
	/**
	 * Index into playlist of the episode on screen, with -1 meaning none yet. showTrack sets it
	 * only after getItem returns an item, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;

	// Blinking timer: shows the current time every other tick
	private boolean blinkOn;
	/**
	 * Flips the elapsed-time view on each timer tick while playback is paused. blinkOn starts
	 * false, so the first tick hides the time, the second shows it, and so on; stopBlinking forces
	 * it visible because the timer may stop on a hidden tick.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// timeCurrentView is looked up lazily by setCurrentTime, so ticks before the first
			// time update change nothing.
			if (timeCurrentView != null) {

				// Show counter or set it to invisible every other second.
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	// Handler for posting delayed status updates
	private final Handler handler = new Handler();

	// Theme colors
	private int swatchColor;
	/**
	 * Tint for icons and header text; applyToolbarColor replaces it with the given swatch, or with
	 * a color contrasting the toolbar theme when given -1. If the theme attribute is missing, the
	 * initial value stays.
	 */
	private int toolbarColor = 0xDFFFFFFF;

	// Event listeners
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	// Options menu items
	private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;
	/**
	 * Read only in onCreateOptionsMenu: true pins the share item to the toolbar with its icon,
	 * false removes the item.
	 */
	private boolean showShareItem = true;

	// Views
	private ProgressBar downloadProgress;
	/**
	 * onStop clears this cached view and syncSeekBar looks it up again, so code that uses the
	 * field directly should go through getSeekBar first.
	 */
	private SeekBar seekBar;

	private ImageButton playButton, pauseButton;
	private View buttonsView;

	/**
	 * Each view is found on first use; only statusView is reset in onStop.
	 */
	private TextView timeCurrentView, timeTotalView, statusView;

	// Playback mode
	private PlayerType playbackMode = PlayerType.STREAM;	// Set by preferences if they exist

	// Audio service
	private AudioService audioService;

	// Audio service state
	private boolean serviceBound;
	/**
	 * True from the bindService call until onStop. It keeps onStart from binding a second time
	 * while the connection is pending and lets onStop unbind a connection that never completed.
	 */
	private boolean serviceBinding;

	// Broadcast manager
	private LocalBroadcastManager broadcastManager;

	// Broadcast receivers
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	// Audio cache
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * cacheStarted marks that startService and bindService were issued for the cache, and
	 * cacheBound is set when the connection arrives; onStart uses the pair to choose between
	 * binding and reloading the index files of a service it already holds.
	 */
	private boolean cacheStarted;

	/**
	 * Finds the seek bar again after onStop has cleared the field; still returns null if the
	 * layout has none.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Prefers the cache's own state for the file over the given default, so for example a
	 * downloaded episode keeps its label while playing. With no cache service, or a NONE state,
	 * the default wins. Example: state DOWNLOADING with default PLAYING gives DOWNLOADING.
	 */
	private CacheItem.CacheState getCacheStateOrDefault(String filename, CacheItem.CacheState defaultState) {
		CacheItem.CacheState state;

		if (cacheService != null) {
			state = cacheService.getState(filename);
		} else {
			state = CacheItem.CacheState.NONE;
		}

		return state != CacheItem.CacheState.NONE ? state : defaultState;
	}

	/**
	 * Tints the play and pause images and the five time, status, track and date text views.
	 * Passing -1 derives the color from the toolbar_theme attribute; any other value is stored and
	 * used as is.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int themeResourceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeResourceId != 0) {
				color = ThemeUtils.getContrastingColor(ThemeUtils.getThemeColor(this, themeResourceId));
				toolbarColor = color;
			}
		} else {
			toolbarColor = color;
		}

		// Apply color filter to play, pause images
		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		// Recolor time and status text
		TextView textView;
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}

		// Recolor track and date text
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
	}

	/**
	 * The intent always goes out through startService so the command runs. Binding is requested
	 * only when no connection exists; an already bound service would not call onServiceConnected
	 * again, so the seek bar is synced here instead.
	 */
	private void startAndBind(Intent serviceIntent) {
		startService(serviceIntent);

		if (!serviceBound) {
			serviceBinding = true;
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		} else {
			syncSeekBar();
		}
	}

	/**
	 * Adds an item only when its id is not already in the menu, so no id appears twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, titleResId);
		}
	}

	/**
	 * STOPPED and READY clear the text; every other state shows its label, resolved through this
	 * context.
	 */
	private void setStatus(CacheItem.CacheState state) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				statusView.setText("");
			} else {
				statusView.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * Starts the shown track. Local files and assets play at once; remote non-live items need the
	 * cache service and play if already cached or if the mode is STREAM, otherwise a download
	 * starts that plays the track when finished. Before that the playlist is handed to the audio
	 * service if bound, and each playing path saves the slider position for the file. An item that
	 * is neither local, an asset nor a remote non-live one starts nothing here.
	 */
	private void playEpisode(PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// Player type 2 is the value this activity sends in every PLAYER_TYPE extra and
				// requires in STATE_CHANGED broadcasts.
				audioService.playerType = 2;
				audioService.setPlaylistModified(true);
			}
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				if (audioItem.isLocalFile() || audioItem.isAsset()) {
					// Local item: play it directly.
					Intent intent = new Intent("com.mivorio.dev542811.app500881.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev542811.app500881.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYER_TYPE", 2);

					// Get and save seek position
					int seekToPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev542811.app500881.extra.SEEK_TO", seekToPosition);
					if (cacheService != null) {
						cacheService.setPosition(audioItem.uri, seekToPosition);
					}

					// Update status to PLAYING
					setStatus(CacheItem.CacheState.PLAYING);
					startAndBind(intent);
				} else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
					// The cache service must be available.
					if (cacheService == null) {
						// Every remote branch below calls isCached and setPosition, so without a
						// bound cache service the user is told and nothing starts.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						return;
					}

					// Already cached: play with the same PLAY intent, then pick the label by what
					// the service is doing with the current file.
					if (cacheService.isCached(audioItem.uri)) {
						Intent intent = new Intent("com.mivorio.dev542811.app500881.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev542811.app500881.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYER_TYPE", 2);

						int seekToPosition = getSeekPosition();
						intent.putExtra("com.mivorio.dev542811.app500881.extra.SEEK_TO", seekToPosition);
						cacheService.setPosition(audioItem.uri, seekToPosition);

						// If the current item is playing but not cached, set state to STREAM
						// otherwise set it to PLAY.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
							setStatus(CacheItem.CacheState.STREAMING);
						} else {
							setStatus(CacheItem.CacheState.PLAYING);
						}
						startAndBind(intent);
					} else if (playerType == PlayerType.STREAM) {
						Intent intent = new Intent("com.mivorio.dev542811.app500881.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev542811.app500881.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYER_TYPE", 2);

						int seekToPosition = getSeekPosition();
						intent.putExtra("com.mivorio.dev542811.app500881.extra.SEEK_TO", seekToPosition);
						cacheService.setPosition(audioItem.uri, seekToPosition);

						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
							setStatus(CacheItem.CacheState.PLAYING);
						} else {
							setStatus(CacheItem.CacheState.STREAMING);
						}
						startAndBind(intent);
					} else {
						// Only do downloads if canDownload is true
						if (canDownload(audioItem.uri)) {
							// Reached only when canDownload allowed it, so a file already queued,
							// downloading, downloaded or playing is not requested again; an empty
							// uri starts nothing and shows no message.
							String filename = audioItem.uri;

							if (filename != null && filename.length() > 0) {
								// Make sure external storage is available.
								if (StorageUtils.isExternalStorageAvailable()) {
									// Save the seek position and start downloading.
									int seekToPosition = getSeekPosition();
									cacheService.setPosition(audioItem.uri, seekToPosition);
									// The autoplay intent plays the track once it is downloaded, while the
									// download-only menu paths pass AUTOPLAY false.
									if (!cacheService.startDownload(filename, false, true, Podcast15331.createAutoPlayIntent(this, playlist, trackIndex, audioItem.title, RequestCodeGenerator.next()))) {
										// startDownload returned false, meaning the request was
										// not accepted; the user is told by a toast.
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Swaps which button is visible and which listener the surrounding buttons view uses, so a tap
	 * anywhere on it pauses while playing and plays otherwise.
	 */
	private void updatePlayButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		// Change buttons click listener
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseListener : playListener);
		}

		// Show the pause button while playing, the play button otherwise.
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True when a cache service is bound and the file is not queued, downloading, downloaded or
	 * playing; NONE, STREAMING, PAUSED and the remaining states allow a download. False with no
	 * cache service.
	 */
	private boolean canDownload(String filename) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheState state = cacheService.getState(filename);

		return state != CacheItem.CacheState.QUEUED &&
				state != CacheItem.CacheState.DOWNLOADING &&
				state != CacheItem.CacheState.DOWNLOADED &&
				state != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Shows the episode at index and makes it the activity's current track; a null item from
	 * getItem leaves trackIndex and the screen untouched. Fills the text views, takes status,
	 * saved position and total time from the cache and playlist, refreshes menu items and, if the
	 * audio service is bound, applies its playback state the way AudioServiceReceiver does.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				trackIndex = index;

				String title = audioItem.title;
				String description = audioItem.description;
				// A missing artist becomes empty so the artist heading, line and text are hidden
				// below.
				String artist = audioItem.artist != null ? audioItem.artist : "";

				String formattedTrackPubDate = "";
				if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
					Date date = DateParser.parseDate(audioItem.pubDate);
					Date today = new Date();
					if (date != null) {
						// Relative to now at minute resolution with abbreviated units and months,
						// so a date two hours back reads as a short hours-ago string; a pubDate
						// that DateParser cannot parse is shown as written.
						CharSequence formattedDate = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						formattedTrackPubDate = formattedDate.toString();
					} else {
						formattedTrackPubDate = audioItem.pubDate;
					}
				}

				// Title
				TextView view = (TextView) findViewById(R.id.title_text);
				if (view != null) {
					view.setText(title);
				}

				// Track / Date
				view = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Shown one-based: index 0 in a 12-item playlist passes 1 and 12 to x_of_y.
					String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (view != null) {
						view.setText(trackString);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				view = (TextView) findViewById(R.id.date_text);
				if (formattedTrackPubDate != null && formattedTrackPubDate.length() > 0) {
					if (view != null) {
						view.setText(formattedTrackPubDate);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				// Description
				view = (TextView) findViewById(R.id.description_text);
				if (view != null) {
					view.setText(description != null ? description : getString(R.string.no_description));
				}

				// Hide or show artist
				TextView artistHeader = (TextView) findViewById(R.id.artist_heading);
				View artistSeparator = findViewById(R.id.artist_line);
				TextView artistView = (TextView) findViewById(R.id.artist_text);

				if (artist.length() > 0) {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.VISIBLE);
					}
					if (artistSeparator != null) {
						artistSeparator.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(artist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.GONE);
					}
					if (artistSeparator != null) {
						artistSeparator.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				// Set status based on state in cacheService for current file
				updateCacheStatus(audioItem.uri);

				// Default state is NONE, but use the state for the target file in cacheService if defined.

				CacheItem.CacheState state = CacheItem.CacheState.NONE;
				// Without a cache the state stays NONE, which counts as not downloading, so the
				// bar is hidden; a running download keeps its bar for FileDownloaderReceiver to
				// update.
				if (cacheService != null) {
					state = cacheService.getState(audioItem.uri);
				}

				// Hide download progress if we're not currently downloading.
				if (state != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// Restore the saved seek position
				restoreProgress(audioItem.uri);

				// Use the duration from the playlist if it is defined
				if (audioItem.duration > 0) {
					// Playlist durations are seconds while the seek bar uses the service's
					// position units, hence the factor: 90 s gives a max of 90000. syncSeekBar
					// replaces this max with the service's duration when this track is the active
					// one.
					setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(audioItem.duration * 1000);
					}
				}

				// Optionally enable or disable go to current track item
				updateGotoItem();

				// Enable and disable download buttons in menu and show status
				updateCacheMenuItems();

				if (audioService != null) {
					updatePlayButtons(audioService.isPlaying());

					// Show correct status for current play state
					AudioService.PlaybackState playState = audioService.getPlaybackState();

					// Playing: sync the slider and keep any label the cache has for the file, such
					// as DOWNLOADED, instead of PLAYING.
					if (playState == AudioService.PlaybackState.Playing) {
						syncSeekBar();
						stopBlinking();
						CacheItem.CacheState newState =
								getCacheStateOrDefault(getCurrentFile(), CacheItem.CacheState.PLAYING);
						setStatus(newState);
					} else if (playState == AudioService.PlaybackState.Paused) {
						startBlinking();
						setStatus(CacheItem.CacheState.PAUSED);
					} else if (playState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						CacheItem.CacheState newState =
								getCacheStateOrDefault(getCurrentFile(), CacheItem.CacheState.STOPPED);
						setStatus(newState);
					} else if (playState == AudioService.PlaybackState.Preparing) {
						// Remote file that isn't cached needs to be buffered, so show buffering message.
						stopBlinking();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								// Only an uncached remote item needs buffering; local and cached
								// items show no message while preparing.
								if (item.isRemote() && (cacheService == null || !cacheService.isCached(item.uri))) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}

				getActivityTitleForAnalytics();
				// The screen name wraps the activity title AppInfo gives for analyticsId, and the
				// track title is the event label.
				String screenName = "Podcast (" + AppInfo.getActivityTitle(this, analyticsId) + ")";
				Analytics.trackEvent(screenName, "Show Track", title);
			}
		}
	}

	/**
	 * True when the bound service holds this activity's playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Queued and downloading both count as pending; this drives the cancel entries. False with no
	 * cache service.
	 */
	private boolean isQueued(String filename) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheState state = cacheService.getState(filename);

		return state == CacheItem.CacheState.QUEUED ||
				state == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Stricter than isPlaylistActive: the service must also be on the shown track.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Null and empty uris never match, so broadcasts without a uri, and the empty string
	 * getCurrentFile returns for a missing item, are ignored.
	 */
	private boolean isCurrentFile(String fileUri) {
		return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile());
	}

	/**
	 * Acts only when the bound service is on this playlist at the shown track, so a pause tap on
	 * any other track does nothing. The command is sent with startService rather than called on
	 * the service.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null &&
				(playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)) {
			// Mark the cache item as paused before pausing playback.
			if (cacheService != null) {
				cacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}
			startService(new Intent("com.mivorio.dev542811.app500881.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
		}
	}

	/**
	 * Free text status, used where the message is not a CacheState label: buffering, deleted,
	 * download progress and error messages.
	 */
	private void setStatusMessage(String message) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(message);
		}
	}

	/**
	 * Slider position, or 0 when there is no seek bar, which then makes SEEK_TO 0.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? getSeekBar().getProgress() : 0;
	}

	/**
	 * Does nothing without a cache service, leaving the earlier status text.
	 */
	private void updateCacheStatus(String filename) {
		if (cacheService != null) {
			CacheItem.CacheState state = cacheService.getState(filename);
			setStatus(state);
		}
	}

	/**
	 * Uri of the shown item, or empty when there is no playlist or no item at trackIndex; callers
	 * compare broadcast uris against this.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				return audioItem.uri;
			}
		}

		return "";
	}

	/**
	 * Moves the slider to the position saved for the file; 0 and negative values are ignored,
	 * leaving the slider where it was.
	 */
	private void restoreProgress(String filename) {
		if (cacheService != null) {
			int index = cacheService.getPosition(filename);
			if (index > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(index);
					setCurrentTime(TimeFormatter.formatMillis(index));
				}
			}
		}
	}

	/**
	 * The bar is looked up once and cached; nothing happens if the layout has none.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void setTotalTime(String formattedTime) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(formattedTime);
		}
	}

	/**
	 * Shows the go-to-current-track item when the service plays this playlist but the playlist's
	 * current index is not the shown track; the menu is invalidated only when visibility actually
	 * changes.
	 */
	private void updateGotoItem() {
		if (gotoTrackItem != null) {
			boolean needInvalidating = false;

			boolean menuItemVisible = gotoTrackItem.isVisible();
			boolean display = audioService != null && trackIndex != -1 &&
					isPlaylistActive() &&
					(playlist == null || playlist.getCurrentIndex() != trackIndex);

			if (menuItemVisible != display) {
				gotoTrackItem.setVisible(display);
				needInvalidating = true;
			}

			if (needInvalidating) {
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * The text is dropped if the layout has no time_current view; the blink timer reads the same
	 * field.
	 */
	private void setCurrentTime(String formattedTime) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(formattedTime);
		}
	}

	/**
	 * Keeps the download, cancel and delete items in step with the cache: download when the file
	 * is remote, uncached and canDownload allows it; cancel while the state is DOWNLOADING; delete
	 * when remote and cached. Without a cache service or playlist all three hide. The menu is
	 * invalidated only when a visibility changed, so progress broadcasts that call this do not
	 * rebuild it each time.
	 */
	private void updateCacheMenuItems() {
		boolean needInvalidating = false;

		if (cacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;

			boolean isRemoteFile = (item != null && item.isRemote() && !cacheService.isCached(currentFile));

			if (downloadItem != null) {
				boolean menuItemVisible = downloadItem.isVisible();
				boolean display = isRemoteFile && canDownload(currentFile);

				if (menuItemVisible != display) {
					downloadItem.setVisible(display);
					needInvalidating = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean menuItemVisible = cancelDownloadItem.isVisible();
				boolean display = isRemoteFile && cacheService != null &&
						(cacheService.getState(currentFile) == CacheItem.CacheState.DOWNLOADING);

				if (menuItemVisible != display) {
					cancelDownloadItem.setVisible(display);
					needInvalidating = true;
				}
			}

			if (deleteItem != null) {
				boolean menuItemVisible = deleteItem.isVisible();
				boolean display = item != null && item.isRemote() && cacheService.isCached(getCurrentFile());

				if (menuItemVisible != display) {
					deleteItem.setVisible(display);
					needInvalidating = true;
				}
			}
		} else {
			if (downloadItem != null) {
				boolean menuItemVisible = downloadItem.isVisible();
				boolean display = false;

				if (menuItemVisible != display) {
					downloadItem.setVisible(display);
					needInvalidating = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean menuItemVisible = cancelDownloadItem.isVisible();
				boolean display = false;

				if (menuItemVisible != display) {
					cancelDownloadItem.setVisible(display);
					needInvalidating = true;
				}
			}
			if (deleteItem != null) {
				boolean menuItemVisible = deleteItem.isVisible();
				boolean display = false;

				if (menuItemVisible != display) {
					deleteItem.setVisible(display);
					needInvalidating = true;
				}
			}
		}

		if (needInvalidating) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Slider to 0 and elapsed time to 0:00; used when the service stops or reports a state for
	 * another track.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Self-reposting tick: while the service plays it reposts itself on the seek bar every 1000 ms
	 * and, when the service is on the shown track, moves the slider and elapsed time. Once the
	 * service pauses or stops it no longer reposts, so playback must be resynced through
	 * syncSeekBar to restart it.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			// The field, not getSeekBar, is checked, so after onStop clears it the next tick ends
			// the chain.
			if (seekBar != null && audioService != null &&
					(audioService.isPlaying() || audioService.isPaused())) {
				boolean isPlaying = false;
				if (playlist != null &&
						playlist.isSameAs(audioService.getPlaylist())) {
					isPlaying = (audioService.currentTrackIndex == trackIndex);
				}
				if (isPlaying) {
					int pos = audioService.getCurrentPosition();
					if (pos > 0) {
						seekBar.setProgress(pos);

						String formattedTime = TimeFormatter.formatMillis(pos);
						setCurrentTime(formattedTime);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Brings the slider in line with the service. For the active track, max, position and both
	 * time labels come from the service and the ticker starts; for any other track the position
	 * saved in the cache is shown. It also installs the drag listener and sets the buttons, and
	 * stops early when no service is bound.
	 */
	private void syncSeekBar() {
		// Always looked up again, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isPlaying = false;

			if (playlist != null &&
					playlist.isSameAs(audioService.getPlaylist())) {
				isPlaying = (audioService.currentTrackIndex == trackIndex);
			}

			if (audioService.isPrepared() && isPlaying) {
				int max = audioService.getDuration();
				seekBar.setMax(max);

				int pos = audioService.getCurrentPosition();
				String formattedTime;
				if (pos > 0) {
					seekBar.setProgress(pos);
					formattedTime = TimeFormatter.formatMillis(pos);
				} else {
					seekBar.setProgress(0);
					formattedTime = "0:00";
				}
				setCurrentTime(formattedTime);

				int duration = audioService.getDuration();
				// A zero or negative duration shows 0:00.
				formattedTime = duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00";
				setTotalTime(formattedTime);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000);       // 1s = 1000ms
				}
			} else {
				// Not playing this track: show the saved position
				AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
				if (cacheService != null && item != null) {
					int index = cacheService.getPosition(item.uri);
					String formattedTime;
					if (index > 0) {
						seekBar.setProgress(index);
						formattedTime = TimeFormatter.formatMillis(index);
					} else {
						seekBar.setProgress(0);
						formattedTime = "0:00";
					}
					setCurrentTime(formattedTime);
				} else {
					seekBar.setProgress(0);
				}
			}

			// Update the player if the user moves the seekbar's progress indicator
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seek) {
				}

				@Override
				public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
					// Only user drags count: a drag on the active track seeks the service, and for
					// any track the new position is saved in the cache, so the next play, which
					// reads getSeekPosition, starts there.
					if (fromUser && audioService != null) {
						boolean isPlaying = false;
						if (playlist != null &&
								playlist.isSameAs(audioService.getPlaylist())) {
							isPlaying = (audioService.currentTrackIndex == trackIndex);
						}

						if (isPlaying) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMillis(progress));

						if (cacheService != null) {
							cacheService.setPosition(getCurrentFile(), progress);
						}
					}
				}
			});

			// Pause button only when the service is playing and this is its track.
			updatePlayButtons(audioService.isPlaying() && isPlaying);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Does nothing until timeCurrentView has been found; the blink runnable needs the same view,
	 * so nothing can have been hidden before.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();

			// Make sure the current time is left visible.
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast15331_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Inflates the controls, wires the play, pause and buttons views to the click listeners and to
	 * long-press context menus, and fixes the analytics id. Services and receivers are left to
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast15331_activity_title);

		// Inflate the player controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the id the inflated layout gives its root rather than overwriting it.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play/Pause buttons, containing layout
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			// Set listeners
			playButton.setOnClickListener(playListener);

			// Register context menu for buttons
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			// Set listeners
			pauseButton.setOnClickListener(pauseListener);

			// Register context menu for buttons
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Create analytics ID based on class name
		if (analyticsId == -1) {
			analyticsId = AppInfo.getActivityId(this, "com.mivorio.dev542811.app500881.Podcast15331");
		}

		// Restore state
		if (savedInstanceState != null) {
			// The saved index is kept in trackIndex, so onStart shows that track instead of the
			// intent's TRACK_INDEX.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null) {
			boolean openTrack = (trackIndex == -1);
			if (openTrack) {
				// Get starting track index
				Intent intent = getIntent();
				if (intent != null) {
					int startTrack = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast15331_PlaylistManager.getCurrentPlaylist();
					showTrack(startTrack);
				}
			}
		}

		AdLoader.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyToolbarColor(-1);
	}

	/**
	 * Keeps references to the four items that showTrack, the receivers and onPrepareOptionsMenu
	 * toggle later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareItem) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						showTrack(currentTrack);
					} else {
						String message = getString(R.string.no_current_track);
						Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					String message = getString(R.string.error_no_playlist);
					Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
					toast.show();
				}
				return true;

			case R.id.stop:
				// Stop applies when the service holds this playlist, whichever track it is on.
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev542811.app500881.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.rewind:
				// Rewind seeks the service to 0 and zeroes the saved position of the playlist's
				// current item, which may be another track than the shown one; the slider resets
				// only when the shown track is the active one.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setPosition(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.download:
				// Bound: ask the cache directly. Otherwise the DOWNLOAD intent starts the cache
				// service with the uri and AUTOPLAY false, so the file is stored without playing.
				if (cacheService != null) {
					cacheService.downloadFile(getCurrentFile(), false);
				} else {
					// Cache service is not bound; start it with a download request.
					intent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev542811.app500881.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev542811.app500881.extra.AUTOPLAY", false);

					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				// Cancel needs the bound service; without it nothing happens.
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case R.id.delete:
				// Delete works bound or not, through the DELETE intent when unbound.
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFile());
				} else {
					intent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev542811.app500881.extra.FROM_URI", getCurrentFile());

					startService(intent);
				}
				return true;
			// Builds "title (author, album, date) uri" from whichever parts exist; e.g. title Ep 5
			// with album Season 1, a parsable date and no author gives "Ep 5 (Season 1, date)
			// uri". With no playlist the activity title is shared; with no item at trackIndex the
			// text is empty.
			case R.id.share:
				String shareText = "";
				String track = getTitle().toString();

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String title = audioItem.title;
						String author = audioItem.artist;
						String album = audioItem.album;
						String pubDate = audioItem.pubDate;

						boolean hasAuthor = (author != null && author.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasPubDate = (pubDate != null && pubDate.length() > 0);

						if (hasAuthor || hasAlbum || hasPubDate) {
							title += " (";
							if (hasAuthor) {
								title += author;
								if (hasAlbum) {
									title += ", " + album;
								}
								if (hasPubDate) {
									Date date = DateParser.parseDate(pubDate);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE |
														DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								title += album;
								if (hasPubDate) {
									Date date = DateParser.parseDate(pubDate);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE |
														DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasPubDate) {
								Date date = DateParser.parseDate(pubDate);
								if (date != null) {
									title += DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
													DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}
						shareText += title + " ";
						shareText += audioItem.uri;
					}
					track = shareText;
				}

				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				// listening_to receives the built text as its format argument.
				sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, track));
				startActivity(sharingIntent);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs on each invalidation and applies the same rules as updateGotoItem and
	 * updateCacheMenuItems, except that cancel uses isQueued, so a QUEUED file also offers it, and
	 * all three cache items stay hidden when downloadEnabled is false.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isAnyTrackPlaying = playlist.isSameAs(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();

				gotoTrackItem.setVisible(isAnyTrackPlaying && current != -1 && current != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		if (downloadEnabled && cacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemoteFile = (item != null && item.isRemote() && !cacheService.isCached(currentFile));

			if (downloadItem != null) {
				downloadItem.setVisible(isRemoteFile && canDownload(currentFile));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isRemoteFile && isQueued(currentFile));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(getCurrentFile()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Builds the long-press menu for the play, pause and buttons views from cache and playback
	 * state; nothing is added without both a cache service and a playlist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			super.onCreateContextMenu(menu, v, menuInfo);

			if (menu == null) {
				return;
			}

			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (cacheService != null && playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				// Uncached remote file: offer download entries, cancel while pending, streaming
				// unless the cache already reports streaming, downloading, downloaded, playing or
				// paused, and pause or stop when the service is on this track.
				if (audioItem != null && audioItem.isRemote() && !cacheService.isCached(getCurrentFile())) {
					// Remote file that isn't cached yet
					if (downloadEnabled && canDownload(getCurrentFile())) {
						addMenuItem(menu, CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, CONTEXT_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
					}
					if (isQueued(getCurrentFile())) {
						addMenuItem(menu, CONTEXT_CANCEL_DOWNLOAD_ONLY, R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheState cacheItemState = (cacheService != null) ? cacheService.getState(getCurrentFile()) : CacheItem.CacheState.NONE;
					if (cacheItemState != CacheItem.CacheState.STREAMING &&
							cacheItemState != CacheItem.CacheState.DOWNLOADING &&
							cacheItemState != CacheItem.CacheState.DOWNLOADED &&
							cacheItemState != CacheItem.CacheState.PLAYING &&
							cacheItemState != CacheItem.CacheState.PAUSED) {
						addMenuItem(menu, CONTEXT_PLAY_STREAMING_ONLY, R.string.audio_context_menu_stream);
					}

					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
					}
				} else if (audioService == null) {
					// Not an uncached remote file and no bound service: isCurrentTrackActive is
					// false, so Play is always offered and audioService is never dereferenced.
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
					}

					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
					}
				}

				// Rewind is offered once the slider has moved past 0, for remote and local files
				// alike.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, CONTEXT_REWIND, R.string.audio_context_menu_rewind);
				}

				if (cacheService.isCached(getCurrentFile())) {
					addMenuItem(menu, CONTEXT_DELETE, R.string.audio_context_menu_delete);
				}
			}
	}

	/**
	 * Handles the ids from onCreateContextMenu; any other id falls through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
			switch (item.getItemId()) {
				case CONTEXT_PLAY:
					// Play uses the mode read from preferences in onStart, while
					// CONTEXT_PLAY_STREAMING_ONLY below forces STREAM.
					playEpisode(playbackMode);
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast Episode", "Play", "Podcast15331");
					return true;
				case CONTEXT_STOP:
					if (isPlaylistActive()) {
						Intent stopIntent = new Intent("com.mivorio.dev542811.app500881.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
						startService(stopIntent);
					}
					return true;
				case CONTEXT_PAUSE:
					// pausePlayback repeats this same check, so this guard only skips the call.
					if (isCurrentTrackActive()) {
						pausePlayback();
					}
					return true;
				case CONTEXT_REWIND:
					if (isPlaylistActive()) {
						audioService.seekTo(0);
						if (cacheService != null && playlist != null) {
							AudioItem audioItem = playlist.getCurrentItem();
							if (audioItem != null) {
								cacheService.setPosition(audioItem.uri, 0);
							}
						}
						if (getSeekBar() != null && isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					return true;
				case CONTEXT_DOWNLOAD_ONLY:
					if (cacheService != null) {
						cacheService.downloadFile(getCurrentFile(), false);
					} else {
						// Cache service is not bound; start it with a download request.
						Intent intent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev542811.app500881.extra.FROM_URI", getCurrentFile());
						intent.putExtra("com.mivorio.dev542811.app500881.extra.AUTOPLAY", false);

						startService(intent);
					}
					return true;
				case CONTEXT_CANCEL_DOWNLOAD_ONLY:
					if (cacheService != null) {
						cacheService.cancelDownload(getCurrentFile());
					}
					return true;
				case CONTEXT_PLAY_STREAMING_ONLY:
					playEpisode(PlayerType.STREAM);
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast Episode", "Play", "Podcast15331");
					return true;
				case CONTEXT_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// Each tap takes a new code from RequestCodeGenerator for the autoplay
							// intent, which is passed to the cache whether it is bound or not.
							int requestCode = RequestCodeGenerator.next();
							PendingIntent autoPlayIntent = Podcast15331.createAutoPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);

							if (cacheService != null) {
								cacheService.startDownload(getCurrentFile(), false, true, autoPlayIntent);
							} else {
								// Cache service is not bound; start it with a download request that autoplays when finished.
								Intent intent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev542811.app500881.extra.FROM_URI", getCurrentFile());
								// Unbound path: AUTOPLAY true plus the PendingIntent let the
								// started cache service play the track once the download finishes.
								intent.putExtra("com.mivorio.dev542811.app500881.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev542811.app500881.extra.AUTOPLAY_INTENT", autoPlayIntent);

								startService(intent);
							}
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Podcast Episode", "Play", "Podcast15331");
						}
					}
					return true;
				case CONTEXT_DELETE:
					if (cacheService != null) {
						cacheService.deleteCachedFile(getCurrentFile());
					} else {
						Intent intent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev542811.app500881.extra.FROM_URI", getCurrentFile());

						startService(intent);
					}
					return true;
				default:
					break;
			}

			return super.onContextItemSelected(item);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * A reused instance takes the manager's current playlist if there is one and shows
	 * TRACK_INDEX, while -1 keeps the shown track. setIntent stores the new intent so later
	 * getIntent calls see it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist playlist = Podcast15331_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read back in onCreate to restore the shown track.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Runs each time the activity becomes visible and undoes what onStop released: playlist, shown
	 * track, play mode, service bindings and receivers, then the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (playlist == null) {
			// Use the playlist manager's current playlist if there is one.
			playlist = Podcast15331_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			int startTrack = -1;

			// An index already held by the instance, restored or shown before a stop, wins over
			// the intent's TRACK_INDEX.
			if (this.trackIndex != -1) {
				startTrack = this.trackIndex;
				showTrack(startTrack);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					startTrack = intent.getIntExtra("TRACK_INDEX", -1);
					if (startTrack != -1) {
						showTrack(startTrack);
					}
				}
			}
		}

		// Read on every start, so a change made in PodcastPreferences applies when the user
		// returns here.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		
        // The audio service is only bound here, not started; playEpisode starts it through
        // startAndBind. serviceBinding blocks a second bind before onServiceConnected arrives.
        if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			// Bind to the service
			Intent intent = new Intent("com.mivorio.dev542811.app500881.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev542811.app500881.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running after onStop unbinds;
		// BIND_IMPORTANT raises its priority to that of this client.
		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;

			// Bind to the service
			Intent intent = new Intent("com.mivorio.dev542811.app500881.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			// If the service is already running simulate the behavior of the onServiceConnected
			// handler.
	
			// Reload cache index
			cacheService.selectFile("audio_cache.dat");

			// Preload episode cache index
			cacheService.preloadFile("Podcast15331_cache.dat");
		}

		// Register broadcast receivers.
		if (audioReceiver == null) {
			// Each receiver is created and registered only when null; onStop unregisters and nulls
			// them, so every start registers a fresh set with the local broadcast manager.
			IntentFilter localFilter = new IntentFilter("com.mivorio.dev542811.app500881.broadcast.STATE_CHANGED");
			localFilter.addAction("com.mivorio.dev542811.app500881.broadcast.NOW_PLAYING_TEXT_CHANGED");
			localFilter.addAction("com.mivorio.dev542811.app500881.broadcast.POSITION_CHANGED");
			localFilter.addAction("com.mivorio.dev542811.app500881.broadcast.TRACK_CHANGED");
			localFilter.addAction("com.mivorio.dev542811.app500881.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, localFilter);
			}
		}

		if (downloaderReceiver == null) {
			IntentFilter localFilter = new IntentFilter("com.mivorio.dev542811.app500881.FileDownloader.broadcast.DOWNLOADED");
			localFilter.addAction("com.mivorio.dev542811.app500881.FileDownloader.broadcast.PROGRESS");
			localFilter.addAction("com.mivorio.dev542811.app500881.FileDownloader.broadcast.CANCELLED");
			localFilter.addAction("com.mivorio.dev542811.app500881.FileDownloader.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, localFilter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter localFilter = new IntentFilter("com.mivorio.dev542811.app500881.AudioCache.broadcast.DOWNLOADED");
			localFilter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.STATUS_CHANGE");
			localFilter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.ALREADY_IN_CACHE");
			localFilter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.DELETED");
			localFilter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.CANCELLED");
			localFilter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.ERROR");
			localFilter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.LOADED");
			localFilter.addAction("com.mivorio.dev542811.app500881.AudioCache.broadcast.DOWNLOADING");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, localFilter);
			}
		}

		// audioService is still null here because onServiceConnected runs later, so this only
		// looks the seek bar up again; the full sync happens when the connection arrives.
		syncSeekBar();
	}

	/**
	 * Releases everything onStart acquired, saving the cache first while cacheService is still
	 * set; the flags are cleared so the next onStart binds again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the cache state
		AudioCacheService.requestSaveCache(this, cacheService);

		// The test includes serviceBinding so that a bind still pending is also undone.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = serviceBinding = false;
			audioService = null;
		}
		if (cacheBound || cacheStarted) {
			unbindService(cacheConnection);
			cacheBound = cacheStarted = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// View references are dropped so later code finds them again, as getSeekBar and
		// syncSeekBar do for the seek bar.
		statusView = null;
		seekBar = null;
	}

	// Use this to set the color of custom items if needed
	@Override
	protected void onToolbarSwatchReady(int windowColor, int swatch) {
		// -1 means no window color, so backgrounds stay as they are, but the swatch is still
		// applied to text and icons, where -1 in turn falls back to the theme.
		if (windowColor != -1) {
			swatchColor = windowColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}

			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarColor(swatch);
	}

	/**
	 * Carries AudioService broadcasts onto this screen: playback state, position, track changes
	 * and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev542811.app500881.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev542811.app500881.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev542811.app500881.extra.CURRENT_ITEM");

				// The state change only applies here if it is for this playlist's current track.
				if (playerType == 2 &&
						playlist != null && currentItem != null &&
						playlist.getCurrentIndex() == trackIndex &&
						currentItem.isSameAs(playlist.getCurrentItem())) {
					// The STATE extra must name a PlaybackState constant for valueOf.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
					updatePlayButtons(state == AudioService.PlaybackState.Playing);

					// Sync seekbar and update description
					if (state == AudioService.PlaybackState.Playing) {
						syncSeekBar();
						stopBlinking();

						// Set current status
						CacheItem.CacheState newState =
								getCacheStateOrDefault(getCurrentFile(), CacheItem.CacheState.PLAYING);
						setStatus(newState);
					} else if (state == AudioService.PlaybackState.Paused) {
						startBlinking();
						setStatus(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						CacheItem.CacheState newState =
								getCacheStateOrDefault(getCurrentFile(), CacheItem.CacheState.STOPPED);
						setStatus(newState);
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						// Update current status if file is not cached
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								if (item.isRemote() && (cacheService == null || !cacheService.isCached(item.uri))) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					// Display go to current track menu item if the current track state
					// was changed to a playing state.
					if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					// Any state change that fails the check above, such as one for another track
					// or player, resets the slider, shows the play button and stops blinking.
					resetProgress();
					updatePlayButtons(false);
					stopBlinking();
				}
			} else if ("com.mivorio.dev542811.app500881.broadcast.POSITION_CHANGED".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FILE");

				// Position updates for the shown file are both displayed and saved, so the cache
				// keeps the latest position after the activity stops.
				if (isCurrentFile(fileUri)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev542811.app500881.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);

						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}

					if (cacheService != null) {
						cacheService.setPosition(fileUri, seekPosition);
					}
				}
			} else if ("com.mivorio.dev542811.app500881.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Not handled here.
			} else if ("com.mivorio.dev542811.app500881.broadcast.TRACK_CHANGED".equals(action)) {
				// The screen follows the service to its new track only while the service holds
				// this playlist.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev542811.app500881.extra.TRACK_INDEX", -1);

				// Show the new track if it differs from the one shown and is of this playlist.
				if (newTrackIndex != trackIndex && isPlaylistActive()) {
					showTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev542811.app500881.broadcast.ERROR".equals(action)) {
				// Errors are shown only while bound to the audio service.
				if (audioService != null) {
					setStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Set on the play button and, while not playing, on the buttons view.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			// Play using the preferred playback mode.
			playEpisode(playbackMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast15331");
		}
	}

	/**
	 * Set on the pause button and, while playing, on the buttons view.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Reacts to cache broadcasts for the shown file only, refreshing status and menu items; LOADED
	 * instead matches the two index file names that onStart and cacheConnection load.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast15331_cache.dat"))) {
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.DOWNLOADING".equals(action))  {
				String filename = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");

				// Make sure this file is the file we're targeting.
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev542811.app500881.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String remoteFile = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");

				// If remoteFile is null then this isn't the file we're looking for
				if (remoteFile != null && remoteFile.length() > 0 && remoteFile.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateCacheMenuItems();

					setStatus(CacheItem.CacheState.DOWNLOADED);
					// Save the state, along with the playback position if known
					if (remoteFile != null && cacheService != null && playlist != null) {
						// position is -1 when no audio service is bound; then only the DOWNLOADED
						// state is stored and the saved position is left as it was.
						int position;
						if (audioService != null) {
							position = audioService.getCurrentPosition();
						} else {
							position = -1;
						}
						if (position != -1) {
							cacheService.setPositionAndState(remoteFile, position, CacheItem.CacheState.DOWNLOADED);
						} else {
							cacheService.setState(remoteFile, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.DELETED".equals(action)) {
				String remoteFile = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
				// If remoteFile is null then this isn't the file we're looking for
				if (remoteFile != null && remoteFile.length() > 0 &&
						remoteFile.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// After 4500 ms the deleted message gives way to the real status: the
						// service's playing or paused state if bound, otherwise the cache's state
						// for the file.
						Runnable resetStatus = new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatus(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatus(CacheItem.CacheState.PAUSED);
									} else {
										if (cacheService != null) {
											setStatus(cacheService.getState(getCurrentFile()));
										}
									}
								} else {
									if (cacheService != null) {
										setStatus(cacheService.getState(getCurrentFile()));
									}
								}
								updateCacheMenuItems();
							}
						};
						handler.postDelayed(resetStatus, 4500);         // 4.5s = 4500ms
					}
					Toast.makeText(Podcast15331_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.CANCELLED".equals(action)) {
				String remoteFile = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
				// If remoteFile is null then this isn't the file we're looking for
				if (remoteFile != null && remoteFile.length() > 0 && remoteFile.equals(getCurrentFile())) {
					setStatus(CacheItem.CacheState.CANCELLED);
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.ERROR".equals(action)) {
				String remoteFile = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
				// If remoteFile is null then this isn't the file we're looking for
				if (remoteFile != null && remoteFile.length() > 0 && remoteFile.equals(getCurrentFile())) {
					// A non-empty ERROR_MESSAGE is shown through error_message; otherwise the
					// generic ERROR label appears.
					String message = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						setStatus(CacheItem.CacheState.ERROR);
					}
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev542811.app500881.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FILE");
				// If filename is null then this isn't the file we're looking for
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					String statusString = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.STATUS");
					if (statusString != null) {
						// The STATUS extra must name a CacheState constant for valueOf.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusString);
						setStatus(state);
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Follows the download of the shown file: progress text and bar, cancellation and errors.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev542811.app500881.FileDownloader.broadcast.PROGRESS".equals(action))  {
				String remoteFile = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
				// If remoteFile is null then this isn't the file we're looking for
				if (remoteFile != null && remoteFile.length() > 0 && remoteFile.equals(getCurrentFile())) {
					long progress = intent.getLongExtra("com.mivorio.dev542811.app500881.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev542811.app500881.extra.TOTAL_BYTES", 0);
					// With a known total the bar runs in TimeFormatter.toProgressUnits of both
					// counts and hides itself once the current value reaches the max; with total 0
					// only the byte count is shown and the bar is left alone.
					if (total > 0) {
						setStatusMessage(TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						int currentKb = TimeFormatter.toProgressUnits(progress);
						int maxKb = TimeFormatter.toProgressUnits(total);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(maxKb);
							downloadProgress.setProgress(currentKb);
							downloadProgress.setVisibility(currentKb < maxKb ? View.VISIBLE : View.GONE);
						}
					} else {
						// Total size is unknown; show the downloaded size only.
						setStatusMessage(TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev542811.app500881.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String remoteFile = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
				// If remoteFile is null then this isn't the file we're looking for
				if (remoteFile != null && remoteFile.length() > 0 && remoteFile.equals(getCurrentFile())) {
					setStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev542811.app500881.FileDownloader.broadcast.ERROR".equals(action)) {
				String remoteFile = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.FROM_URI");
				// If remoteFile is null then this isn't the file we're looking for
				if (remoteFile != null && remoteFile.length() > 0 && remoteFile.equals(getCurrentFile())) {
					String message = intent.getStringExtra("com.mivorio.dev542811.app500881.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						setStatus(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
		}
	}

	/**
	 * Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// If the binder's reference yields null the connection is ignored and serviceBound
			// stays false, while serviceBinding stays true, so onStart does not bind again before
			// onStop.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) { return; }

			serviceBound = true;

	        // Sync the state of UI components with the state of the audio service.
	        syncSeekBar();

			if (playlist != null) {
				// If the audio service's playlist matches keep the service's playlist. Otherwise,
				// hand the activity's playlist to the service unless the service is busy with its own.
				Playlist audioPlaylist = audioService.getPlaylist();

				// A non-empty service playlist is adopted when it matches, so both sides share one
				// object, and is replaced only when the service is not preparing, playing or
				// paused; an empty or missing one is simply replaced.
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (playlist.isSameAs(audioPlaylist)) {
						playlist = audioPlaylist;
					} else if (audioPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
							audioPlaylist.playbackState != AudioService.PlaybackState.Playing &&
							audioPlaylist.playbackState != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Call onPrepareOptionsMenu to show/hide download and play buttons
				supportInvalidateOptionsMenu();

				// Restarts the blink for a pause that happened before this connection, when the
				// playlist's current item is the shown track and matches the service's current
				// item.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
						audioService.playbackState == AudioService.PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null) {
						if (item.isSameAs(audioService.getCurrentItem())) {
							startBlinking();
						}
					}
				}
			} else {
				// Take the playlist from the audio service if it belongs to this activity.
				Playlist audioPlaylist = audioService.getPlaylist();
				// No playlist of its own: take the service's playlist when it uses player type 2
				// and names this class as owner, by full class name or by ownerName contained in
				// it, then show its current track.
				if (audioPlaylist != null && audioPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String ownerName = Podcast15331_Episode.this.getClass().getName();
					if (ownerName.equals(audioPlaylist.ownerClassName) || ownerName.contains(audioPlaylist.ownerName)) {
						playlist = audioPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// serviceBinding is left true, so onStart does not bind again before onStop clears it.
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// cacheBound is set even when the reference yields null, so onStart then neither binds
			// again nor reloads the index files.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			if (cacheService != null) {
				// Reload cache index
				cacheService.selectFile("audio_cache.dat");

				// Preload episode cache index
				cacheService.preloadFile("Podcast15331_cache.dat");

				// Only now can the shown track's cache status, saved position and menu items be
				// computed; before this they were blank or hidden.
				if (playlist != null) {
					// Show the cached state of the current file.
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);

						// Restore the saved position unless this track is the one the audio service is on.
						if (audioService == null || (!(playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex))) {
							restoreProgress(item.uri);
						}
					}

					updateCacheMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}

	};

}
