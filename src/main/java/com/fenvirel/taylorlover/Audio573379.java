/*
 * Runs a screen that lists one playlist of audio tracks, with player controls, and keeps it in
 * step with a bound playback service and a bound cache service. onCreate either builds the
 * playlist at once from four string-array resources or asks the playlist-manager service to load
 * or expand it. The answer comes back as a local broadcast to PlaylistManagerReceiver, which
 * installs the list, merges it into the service's copy and redraws the adapter. onStart binds both
 * services and registers the receivers, and onStop undoes all of it. Player broadcasts drive the
 * seek bar, title and play/pause buttons, while CacheSyncTask reconciles cache entries off the UI
 * thread. A long press on a track opens a menu for ringtone setting behind permission prompts,
 * sharing and a track-info dialog.
 */
package com.fenvirel.taylorlover;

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
import android.content.res.Resources;
import android.graphics.PorterDuff;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio573379 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {

  /**
   * Ids for the managed dialogs, built in onCreateDialog and filled in onPrepareDialog. Showing
   * dialog 3 is what starts a metadata fetch, and the fetch's callback later removes 3 and shows
   * 2.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GET_TRACK_INFO = 3;

  /**
   * Codes 1 to 3 do two jobs: they are the storage-permission request codes, and as
   * pendingRequestCode they pick the ringtone type in saveRingtoneWithPermission and
   * onRequestPermissionsResult. 50 stays apart from them so onActivityResult can tell the system
   * write-settings screen returning.
   */
  private static final int REQUEST_CODE_SAVE_RINGTONE = 1;
  private static final int REQUEST_CODE_SAVE_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_CODE_SAVE_ALARM_SOUND = 3;
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

  /**
   * Context-menu group ids. Each entry's item id is the track index, and onContextItemSelected
   * switches on the group to choose the action. onCreateTrackMenu adds groups 6, 1, 2, 3 and 4;
   * groups 11 to 19 are handled in onContextItemSelected as well.
   */
  private static final int MENU_GROUP_SET_RINGTONE = 1;
  private static final int MENU_GROUP_SET_NOTIFICATION = 2;
  private static final int MENU_GROUP_SET_ALARM = 3;
  private static final int MENU_GROUP_SHARE_TRACK = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  private static final int MENU_GROUP_PLAY_NOW = 11;
  private static final int MENU_GROUP_DOWNLOAD_FILE = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MENU_GROUP_PLAY = 14;
  private static final int MENU_GROUP_STREAM = 15;
  private static final int MENU_GROUP_PAUSE_PLAYBACK = 16;
  private static final int MENU_GROUP_STOP_PLAYBACK = 17;
  private static final int MENU_GROUP_RESET_PROGRESS = 18;
  private static final int MENU_GROUP_DELETE_FILE = 19;

  private static boolean enabledFlag = true;
  /**
   * Static, so every instance of this activity shares one checker; isParentReachable asks it with
   * the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Container colour from the toolbar swatch, painted behind the music-controls bar in
   * onToolbarSwatchReady.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. refreshPlayerUi
   * and the state receiver compare it with the no_track string to decide whether to overwrite or
   * blank the title, and it is saved in instance state.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * At most one sync runs at a time: syncCache cancels the previous task before it starts a new
   * one.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * The fields from here to trackInfoDescription hold the track-info dialog's content. They live
   * here rather than in the dialog so that onPrepareDialog can fill the views and
   * onSaveInstanceState can carry them across recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose metadata is being fetched. It is non-null while the progress dialog is up, it is
   * saved as a parcelable, and when onCreate restores it the fetch starts again.
   */
  AudioItem pendingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Url of the last live stream whose info query returned null. isNewHtml checks it so the same
   * stream is not queried again, and it survives recreation under the "LastBad7Html" key.
   */
  volatile String lastBadHtml;
  /**
   * True when Playlist.isExpandable reports an expandable playlist. It switches on loading at
   * startup, re-expansion in onRestart and saving in onStop.
   */
  private boolean playlistExpandable;
  /**
   * Request to play track 0 once both the playlist and the service exist. onServiceConnected or
   * refreshPlaylistAdapter consumes it, whichever sees both first.
   */
  private boolean autoPlayPending;
  private boolean activityPaused;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action from the options menu. It is null until onCreateOptionsMenu runs, and it is
   * null when that method removed the item.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when refresh progress was asked for before the menu item existed; onCreateOptionsMenu
   * applies it later. It is saved across recreation.
   */
  private boolean refreshProgressPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item at all.
   */
  private boolean refreshNeeded;
  /**
   * True from the moment the track-info dialog is shown until its OK or cancel.
   * onSaveInstanceState saves it so a recreated activity can show the dialog again.
   */
  boolean trackInfoShowing;
  /**
   * The activity's own playlist. onServiceConnected replaces it with the service's instance when
   * the two match, so both then share one object.
   */
  private Playlist playlist;
  private CacheObserver cacheObserver;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 until onCreate resolves it; the share actions use it to fetch a label when no track text is
   * available.
   */
  int activityIndex = -1;
  /**
   * The pending ringtone request is carried across the rationale dialog, the system settings
   * screen and the permission callback. -1 in either field means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Accent colour for the play, pause, prev and next buttons and the time and title text, and for
   * shuffle and repeat when they are on. Tint colours shuffle and repeat when off. Both stay at
   * this default until setToolbarColors runs.
   */
  private int accentColor = 0xDFFFFFFF;
  private int tintColor = 0xDFFFFFFF;
  /**
   * serviceBound is set only by onServiceConnected. bindRequested is set as soon as bindService is
   * called, so onStart does not bind a second time before the connection arrives; onStop clears
   * both.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Flag flipped by the blink runnable on each run, so the current-time text alternates between
   * hidden and shown.
   */
  private boolean progressBlinkOn = false;
  /**
   * The no-argument Handler attaches to the looper of the thread that builds the activity, which
   * is the main thread, so the runnables posted from fetch callbacks touch views on the UI thread.
   */
  private final Handler uiHandler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is consumed
   * once, and it takes priority over autoPlayPending.
   */
  private int autoPlayTrack = -1;

  /**
   * On connect, the service's playlist and this activity's are reconciled. A non-empty service
   * list that matches is adopted, so the list shows the service's live state. An empty or missing
   * one is replaced with this playlist. Any pending auto-play then starts.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected (ComponentName name, IBinder binder) {
      // The binder hands over a reference holder; the later null checks on audioService cover the
      // case where it yields nothing.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      refreshPlayerUi();
      // If the service is paused on this playlist, the current time blinks to show it.
      if (audioService != null && isPlayingCurrentPlaylist()
          && audioService.getState() == AudioService.PlayerState.Paused) {
        startProgressBlink();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // Adopting the service's instance shares its current index and player state. The adapter
          // is repointed too, or it would keep drawing the old object.
          if (playlist.matches(servicePlaylist)) {
            playlist = servicePlaylist;
            // Every hand-off of a playlist in this class resets startIndex to 0; here auto-play is
            // also switched off.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(servicePlaylist);
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // Both requests are cleared once used, so a later reconnect does not replay the track.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      updateModeIcons();
    }

    @Override
    public void onServiceDisconnected (ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * On connect, the cache service is pointed at the shared "audio_cache.dat" file. If another
   * non-empty file was current, it is saved and closed first. If no map is loaded, the file is
   * just set. The activity's own cache file is then handed to the loader to merge, and a cache
   * sync starts.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      AudioCacheService cacheService = audioCacheService;
      if ("audio_cache.dat".length() > 0) {
        if (cacheService.cacheMap != null) {
          // Nothing changes when the shared file is already the current one.
          if (!"audio_cache.dat".equals(cacheService.currentFileName)) {
            // A map exists but no file name is recorded, so the shared name is set with the true
            // flag and nothing is saved or closed.
            if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
              cacheService.setCurrentFile("audio_cache.dat", true);
            } else {
              cacheService.save(cacheService.currentFileName);
              cacheService.closeCache(cacheService.currentFileName);
              cacheService.setCurrentFile("audio_cache.dat", false);
            }
          }
        } else {
          cacheService.setCurrentFile("audio_cache.dat", false);
        }
      }
      AudioCacheService loaderService = audioCacheService;
      // The loader starts only when the activity file is neither loaded nor current. It receives
      // the file name and the MERGE_AND_DELETE extra set to true.
      if ("Audio573379_cache.dat".length() > 0 && !AudioCacheService.isCacheLoaded(loaderService, "Audio573379_cache.dat")
          && !"Audio573379_cache.dat".equals(loaderService.currentFileName)) {
        Intent intent = new Intent(loaderService, AudioCacheLoader.class);
        intent.putExtra("com.example.audioapp.extra.FILENAME", "Audio573379_cache.dat");
        intent.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE", true);
        loaderService.startService(intent);
      }
      // CacheSyncTask does nothing while audioCacheService is null, so the first sync has to wait
      // until this point.
      syncCache();
      return;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // The cache observer is dropped along with the connection.
      cacheBound = false;
      cacheObserver = null;
      return;
    }
  };

  /**
   * Blinker for the current-time text while paused. startProgressBlink posts this runnable through
   * the blinker's own handler after its interval, and each run flips visibility using
   * progressBlinkOn.
   */
  private ProgressBlinker progressBlinker = new ProgressBlinker(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(progressBlinkOn ? View.VISIBLE : View.INVISIBLE);
        progressBlinkOn = !progressBlinkOn;
      }
      return;
    }
  });

  /**
   * Updates the seek bar and time text from the service, then reposts itself every 1000 ms while
   * the service reports playing. After a pause or stop the next run does not repost, so the loop
   * ends.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int progress = audioService.getProgress();
          // -1 means the service has no position; the text then shows 0:00.
          if (progress != -1) {
            seekBar.setProgress(progress);
            setCurrentTimeText(TimeUtils.formatTime(progress));
          } else {
            seekBar.setProgress(progress);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
      return;
    }
  };

  /**
   * Builds the share text for one item. With a title it gives "title (album, artist, year)" using
   * only the parts present, plus a space and the url when the item shows it. Without a title it
   * gives the url alone; a null item gives an empty description. Either way the result is wrapped
   * in the listening_to string.
   */
  private String describeItem(AudioItem item) {
    String description = "";
    if (item != null && item.title != null && item.title.length() > 0) {
      description = item.title;
      String album = item.album;
      String artist = item.artist;
      String year = item.year;
      boolean hasAlbum = album != null && album.length() > 0;
      boolean hasArtist = artist != null && artist.length() > 0;
      boolean hasYear = year != null && year.length() > 0;
      // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)";
      // with album "LP" as well it gives "Song (LP, Band, 1999)".
      if (hasAlbum || hasArtist || hasYear) {
        description += " (";
        if (hasAlbum) {
          description += album;
          if (hasArtist) description += (", " + artist);
          if (hasYear) description += (", " + year);
        } else if (hasArtist) {
          description += artist;
          if (hasYear) description += (", " + year);
        } else if (hasYear) {
          description += year;
        }
        description += ")";
      }
      if (item.showsUrl()) {
        if (description.length() > 0) description += " ";
        description += item.url;
      }
    } else if (item != null) {
      if (item.url != null && item.url.length() > 0) description = item.url;
    }
    return getString(R.string.listening_to, description);
  }

  /**
   * Storage-permission step of setting a ringtone. The pending code and index are stored first,
   * because the rationale dialog and the asynchronous permission callback both read them later.
   * When already granted, the ringtone is set at once; otherwise a rationale dialog or a direct
   * request follows, and the answer arrives in onRequestPermissionsResult under the same code.
   */
  private void saveRingtoneWithPermission(int requestCode, int itemIndex) {
    pendingRequestCode = requestCode;
    pendingItemIndex = itemIndex;
    if (ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // The system says a rationale is due, so a confirm dialog comes first. OK sends the real
        // request; Cancel, the negative button or back drops the pending request.
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int button) {
                switch (button) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // pendingRequestCode is read when OK is pressed, so the result comes back
                    // under the code that was stored.
                    ActivityCompat.requestPermissions(Audio573379.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel (DialogInterface dlg) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // Maps request code 1, 2 or 3 to the RingtoneManager type; any other code sets nothing but
      // still clears the pending values.
      switch (requestCode) {
        case REQUEST_CODE_SAVE_RINGTONE:
          setRingtoneForItem(itemIndex, android.media.RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_CODE_SAVE_NOTIFICATION_SOUND:
          setRingtoneForItem(itemIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_CODE_SAVE_ALARM_SOUND:
          setRingtoneForItem(itemIndex, android.media.RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingItemIndex = -1;
    }
    return;
  }

  /**
   * Asks the playlist manager to read the saved JSON playlist, giving it the maximum age the copy
   * may have. The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers a
   * fresh expansion.
   */
  private void loadPlaylist(final long maxAgeInMillisecs) {
    Intent intent = new Intent(
      "com.fenvirel.taylorlover.Audio573379.PlaylistManager.action.LOAD", null, this, Audio573379_PlaylistManager.class);
    intent.putExtra("com.fenvirel.taylorlover.PlaylistManager.extra.FILENAME", "Audio573379_playlist.json");
    intent.putExtra("com.fenvirel.taylorlover.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
    startService(intent);
    return;
  }

  /**
   * Fills the dialog fields from an item and optional stream info. Artist, album and year are
   * always cleared here; the file-metadata path sets them afterwards, so it must call this first.
   */
  private void updateTrackInfo(AudioItem item, ShoutcastInfo info) {
    String metadata;
    // This is a reference comparison: only null or the very object empty() returns skips the
    // stream block.
    if (info != null && info != ShoutcastInfo.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      // With a stream description the title becomes the track title, a blank line, then the
      // description.
      trackInfoTitle = info.description().length() > 0
          ? item.title + lineSeparator + lineSeparator + info.description()
          : item.title;
      // The stream block has five lines: online status, current/unique listeners, peak, maximum,
      // and bitrate.
      metadata = getString(info.online != 0 ? R.string.metadata_status_online
              : R.string.metadata_status_offline);
      metadata += lineSeparator;
      metadata += getString(R.string.metadata_current_listeners,
          info.currentListeners, info.uniqueListeners);
      metadata += lineSeparator;
      metadata += getString(R.string.metadata_peak_listeners, info.peakListeners);
      metadata += lineSeparator;
      metadata += getString(R.string.metadata_max_listeners, info.maxListeners);
      metadata += lineSeparator;
      metadata += getString(R.string.metadata_bitrate, info.bitrate);
    } else {
      // No stream info, so the title is used alone and the stream section stays empty, which hides
      // it in onPrepareDialog.
      trackInfoTitle = item.title;
      metadata = "";
    }
    trackInfoShoutcast = metadata;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
    return;
  }

  /**
   * Finishes a fetch. The task and pending item are cleared at once, so a save taken in between
   * will not restart the fetch; the dialog swap is posted to the UI thread.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    this.trackInfoTask = null;
    this.pendingTrackInfoItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed rather than dismissed, so the next showDialog(3) builds
          // a new one and onPrepareDialog runs again.
          removeDialog(DIALOG_GET_TRACK_INFO);
          updateTrackInfo(item, info);
          trackInfoScrollY = 0;
          trackInfoShowing = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.url);
        }
      });
    }
    return;
  }

  /**
   * SEQUENTIAL and unknown modes restore the shuffle drawable in the off tint. SHUFFLE keeps
   * whatever drawable is set and paints it in the accent colour.
   */
  private void updateShuffleIcon(Playlist.PlaylistOrder mode) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (mode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
    return;
  }

  /**
   * Applies a play order to both this playlist and the service's, updates the icon, saves the mode
   * under PLAYLIST_MODE and shows an optional toast. commit writes synchronously, so the next
   * getShuffleMode read sees the new value.
   */
  private void setShuffleMode(Playlist.PlaylistOrder mode, String toastMessage) {
    if (playlist != null) {
      playlist.playOrder = mode;
      if (mode == Playlist.PlaylistOrder.SHUFFLE) playlist.shuffle();
    }
    Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
    if (servicePlaylist != null) {
      servicePlaylist.playOrder = mode;
      if (mode == Playlist.PlaylistOrder.SHUFFLE) {
        // The service list copies this list's shuffled order when the sizes agree, so both show
        // the same sequence; otherwise it shuffles on its own. Example: 10 service tracks and 10
        // shuffled entries here lead to a copy, while 9 entries make the service reshuffle.
        boolean copiedShuffleOrder = false;
        if (playlist != null) {
          Playlist thisPlaylist = playlist;
          if (thisPlaylist.shuffledTracks != null
              && (servicePlaylist.tracks == null || servicePlaylist.tracks.size() == 0
              || thisPlaylist.shuffledTracks.size() == servicePlaylist.tracks.size())) {
            servicePlaylist.shuffledTracks = new ArrayList<>(thisPlaylist.shuffledTracks);
            copiedShuffleOrder = true;
          }
        }
        if (!copiedShuffleOrder) servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(mode);
    // This preference outranks the playlist's field in getShuffleMode, so skipping the save would
    // undo the toggle on the next click.
    SharedPreferences preferences = getModePreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    return;
  }

  /**
   * OFF shows the plain repeat icon in the off tint. ONE_TRACK shows the repeat-one icon in the
   * accent, ALL_TRACKS shows the plain icon in the accent, and unknown modes are treated like OFF.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      switch (mode) {
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
    return;
  }

  /**
   * Pushes a repeat mode to the service and this playlist, updates the icon, then saves it under
   * REPEAT_MODE, which getRepeatMode reads first.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    if (audioService != null) audioService.setRepeatMode(mode);
    if (playlist != null) playlist.repeatMode = mode;
    updateRepeatIcon(mode);
    SharedPreferences preferences = getModePreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    return;
  }

  /**
   * One listener serves both OK and Cancel, so callers switch on the button argument. Dismissing
   * the dialog any other way goes to the separate cancel listener.
   */
  private void showConfirmDialog(String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancel) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancel)
        .create().show();
    return;
  }

  /**
   * The pause button shows, and play hides, only when the caller says playing and the service
   * holds this playlist; any other case shows play. Both views are looked up lazily and then
   * cached.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean isCurrentPlaylist = playing && isPlayingCurrentPlaylist();
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (isCurrentPlaylist) playButton.setVisibility(View.GONE);
      else playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (isCurrentPlaylist) pauseButton.setVisibility(View.VISIBLE);
      else pauseButton.setVisibility(View.GONE);
    }
    return;
  }

  /**
   * Checks the cache entries of the playlist's tracks against storage and the player anew; a check
   * still running is cancelled first.
   */
  private void syncCache() {
    // cancel(true) may interrupt the running background work. The loop in CacheSyncTask also
    // checks isCancelled between items.
    if (cacheSyncTask != null) cacheSyncTask.cancel(true);
    // A fresh task is needed because an AsyncTask can be executed only once. owner must be set
    // before execute, since the background code reads everything through it.
    cacheSyncTask = new CacheSyncTask();
    cacheSyncTask.owner = Audio573379.this;
    cacheSyncTask.execute();
  }

  /**
   * A file counts as cached only while the cache service is bound and the path exists; null or
   * empty names are false. CacheSyncTask calls this from its background thread.
   */
  private boolean isCachedFile(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(fileName).exists();
  }

  /**
   * Returns false for a null url or for the stream that last failed. onPrepareDialog then skips
   * the network query and shows the basic info at once.
   */
  private boolean isNewHtml(String html) {
    boolean weHaveHtml = true;
    if (html == null || html.equals(lastBadHtml)) {
      weHaveHtml = false;
    }
    return weHaveHtml;
  }

  /**
   * Used when canWriteSettings is false. After a confirm, the system write-settings screen opens
   * for this package with code 50. onActivityResult then rechecks the access and resumes the
   * pending request through the storage step.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
    pendingRequestCode = requestCode;
    pendingItemIndex = itemIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int button) {
          switch (button) {
            case DialogInterface.BUTTON_POSITIVE:
              // The settings screen returns no permission result, so onActivityResult re-tests
              // canWriteSettings rather than reading resultCode.
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.fenvirel.taylorlover"));
              startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingItemIndex = -1;
              break;
          }
        }
      }, new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dlg) {
          pendingRequestCode = -1;
          pendingItemIndex = -1;
        }
      });
    return;
  }

  /**
   * Hands a newly loaded playlist to the service while keeping its place. If the service's list
   * differs from this activity's, the new list must match the service's or nothing is handed over.
   * The service's current item is then found in the new list and made current there, and the
   * service's player state is copied.
   */
  private void mergePlaylist (Playlist newPlaylist) {
    // Without a bound service or a new list there is nothing to merge.
    if (audioService == null || newPlaylist == null) return;
    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      Playlist.ensureInitialized();
      Playlist currentPlaylist = playlist;
      boolean samePlaylist = true;
      // The same object needs no field comparison. Otherwise all ten fields must be equal for the
      // lists to count as the same.
      if (currentPlaylist != servicePlaylist) {
        // This test is false only when the activity has no playlist, which counts as different.
        if (currentPlaylist instanceof Playlist) {
          Playlist listToCompare = currentPlaylist;
          if (!ObjectUtils.equal(servicePlaylist.defaultOrder, listToCompare.defaultOrder)
            || !ObjectUtils.equal(servicePlaylist.playlistId, listToCompare.playlistId)
            || !ObjectUtils.equal(servicePlaylist.expandMode, listToCompare.expandMode)
            || !ObjectUtils.equal(servicePlaylist.folder, listToCompare.folder)
            || !ObjectUtils.equal(servicePlaylist.playOrder, listToCompare.playOrder)
            || !ObjectUtils.equal(servicePlaylist.defaultRepeat, listToCompare.defaultRepeat)
            || !ObjectUtils.equal(servicePlaylist.repeatMode, listToCompare.repeatMode)
            || !ObjectUtils.equal(servicePlaylist.expanderState, listToCompare.expanderState)
            || !ObjectUtils.equal(servicePlaylist.tracks, listToCompare.tracks)
            || !ObjectUtils.equal(servicePlaylist.shuffledTracks, listToCompare.shuffledTracks)) {
            samePlaylist = false;
          }
        } else {
          samePlaylist = false;
        }
      }
      if (!samePlaylist) {
        // The service's list is something else, so it keeps playing its own playlist and the new
        // one is not handed over.
        if (!servicePlaylist.matches(newPlaylist)) return;
        // Find the item the service is playing in the new playlist.
        int index = servicePlaylist.getCurrentIndex();
        // The service's index is kept when the item there is still the one playing. Otherwise the
        // item is searched, first by equals and then by case-insensitive url. Example: the playing
        // track was at 4, a new track was added earlier, and the search finds it at 5.
        if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
          AudioItem currentItem = audioService.getCurrentItem();
          index = -1;
          if (currentItem != null) {
            if (newPlaylist.tracks != null) {
              for (int i = 0, n = newPlaylist.tracks.size(); i < n; ++i) {
                if (currentItem.equals(newPlaylist.tracks.get(i))) {
                  index = i;
                  break;
                }
              }
            }
            if (index == -1) {
              String url = currentItem.url;
              if (newPlaylist.tracks != null && url != null) {
                for (int i = 0, n = newPlaylist.tracks.size(); i < n; ++i) {
                  if (url.equalsIgnoreCase(newPlaylist.tracks.get(i).url)) {
                    index = i;
                    break;
                  }
                }
              }
            }
          }
        }
        // An index of -1 fails isValidIndex, so a track that was not found leaves the new list's
        // current index as it was.
        if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
      }
      // The new list takes the service's playing or paused state so the rows draw correctly.
      newPlaylist.playerState = audioService.getState();
    }
    audioService.setPlaylist(newPlaylist);
    audioService.startIndex = 0;
    return;
  }

  /**
   * A single Toast is reused, so a new message replaces the text of the one on screen instead of
   * queuing another.
   */
  private void showToast(String toastMessage) {
    if (toastMessage != null && toastMessage.length() > 0) {
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(toastMessage);
        toast.show();
      }
    }
    return;
  }

  /**
   * -1 means no colour was given. The accent then comes from the toolbar theme, and stays as
   * before if there is no theme. The tint is derived from the same theme and the accent. The
   * accent goes to transport buttons and text, the tint to the shuffle and repeat indicators.
   */
  private void setToolbarColors(int color) {
    if (color == -1) {
      int toolbarTheme = ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        color = ThemeUtils.getColorFromTheme(ThemeUtils.getThemeFromRes(this, toolbarTheme));
        accentColor = color;
      }
    } else {
      accentColor = color;
    }
    tintColor = accentColor;
    int toolbarTheme = ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      tintColor = ThemeUtils.getTintFromTheme(ThemeUtils.getThemeFromRes(this, toolbarTheme), accentColor);
    }
    // The icon methods later repaint shuffle and repeat by mode, so the plain tint set here is
    // only their starting colour.
    ImageView button = (ImageView) findViewById(R.id.play);
    if (button != null) {
      button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView button2 = (ImageView) findViewById(R.id.pause);
    if (button2 != null) {
      button2.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    button = (ImageView) findViewById(R.id.prev);
    if (button != null) {
      button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    button2 = (ImageView) findViewById(R.id.next);
    if (button2 != null) {
      button2.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    button2 = (ImageView) findViewById(R.id.indicator_repeat);
    if (button2 != null) {
      button2.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    return;
  }

  /**
   * Checks run in this order: external storage is mounted, there is a playlist, the index is
   * valid, the track is not live, and a ringtone needs a phone radio. Only then is
   * SetRingtoneService started with the item, the folder and the type, and its outcome comes back
   * to SetRingtoneReceiver.
   */
  private void setRingtoneForItem(int itemIndex, int ringtoneType) {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    } else if (playlist != null) {
      AudioItem item;
      // pendingItemIndex may be -1 here when called from a permission result, and that ends in the
      // could-not-get-item toast.
      if (!playlist.isValidIndex(itemIndex)) {
        item = null;
      } else {
        item = playlist.getItem(itemIndex);
      }
      if (item != null) {
        // Live streams have no file to save, so they are refused for every type; the phone-radio
        // check after this one applies only to TYPE_RINGTONE.
        if (item.type.isLive()) {
          Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream,
              getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (!hasPhoneRadio()
            && ringtoneType == android.media.RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this,
              R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.fenvirel.taylorlover.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.fenvirel.taylorlover.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.fenvirel.taylorlover.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    return;
  }

  /**
   * The view is looked up once and cached; onStop does not clear this one.
   */
  private void setTotalTimeText(String timeText) {
    if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) totalTimeView.setText(timeText);
    return;
  }

  /**
   * Plays one row. The index is set on this playlist, and the item is read from the adapter's
   * playlist; without an adapter item or a service nothing happens. The service gets the playlist
   * and a play command for that index.
   */
  private void playTrack(int index) {
    if (playlist != null) playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      // The play action comes from the service and the index goes in as an extra; startService
      // delivers it even while a bind is still pending.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.fenvirel.taylorlover.extra.TRACK_INDEX", index);
      startService(intent);
      // Cleared so the next setTrackTitle looks the title view up again.
      titleView = null;
      // Not yet bound: the same intent is used to bind, and refreshPlayerUi then runs from
      // onServiceConnected instead of here.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playerConnection, BIND_AUTO_CREATE);
        return;
      }
      refreshPlayerUi();
    }
    return;
  }

  private void setCurrentTimeText(String timeText) {
    if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) currentTimeView.setText(timeText);
    return;
  }

  /**
   * Builds "audio_event": "Audio" lower-cased, followed by "_event".
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps the three RingtoneManager types to labels for error toasts; any other value throws
   * IllegalArgumentException. The callers in this class pass only those three.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int id;
    switch (ringtoneType) {
      case android.media.RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;
      case android.media.RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;
      case android.media.RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(id);
  }

  /**
   * statusText is stored before the view is looked up, so it stays accurate even while the view is
   * missing.
   */
  private void setTrackTitle(String nowPlayingText) {
    statusText = nowPlayingText;
    if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) titleView.setText(nowPlayingText);
    return;
  }

  /**
   * Starts a full rebuild of the playlist. An expander carrying the path, automatic mode, the
   * saved modes and this class name as listener becomes the manager's current playlist. An EXPAND
   * request then sends the four resource array ids, and saving afterwards is asked for.
   */
  private void expandPlaylist() {
    Intent intent
      = new Intent("com.fenvirel.taylorlover.Audio573379.PlaylistManager.action.EXPAND",
          null, getApplicationContext(), Audio573379_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio573379/playlist_1013405_864152_573379";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.defaultOrder = getShuffleMode();
    expander.defaultRepeat = getRepeatMode();
    expander.listener = getClass().getName();
    // The current playlist is stored before startService.
    Audio573379_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.fenvirel.taylorlover.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573379_track_files);
    intent.putExtra("com.fenvirel.taylorlover.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573379_track_titles);
    intent.putExtra("com.fenvirel.taylorlover.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio573379_track_descriptions);
    intent.putExtra("com.fenvirel.taylorlover.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573379_track_types);
    intent.putExtra("com.fenvirel.taylorlover.PlaylistManager.extra.FILENAME", "Audio573379_playlist.json");
    intent.putExtra("com.fenvirel.taylorlover.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
    // hideRefreshProgress.
    showRefreshProgress();
    return;
  }

  /**
   * Shows the playlist, creating the adapter on first use, and scrolls to the row
   * savePlaybackState stored. It then consumes any pending auto-play.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null) {
      // This activity is passed as context and as both the selection and the menu listener.
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }
    // getPreferences is private to this activity class, unlike the shared mode preferences.
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int index = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(index);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
        // Auto-play starts only if the service is loading, or is paused on another playlist.
        // Example: autoPlayTrack 3 while the service plays another list leaves it alone, but the
        // request is still cleared.
        if (audioService.isLoading() || (audioService.isPaused() && !playlistsMatch)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // Without a pending request the method ends here, before autoPlayPending is cleared.
        if (!autoPlayPending) return;
        boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
        if (audioService.isLoading() || (audioService.isPaused() && !playlistsMatch)) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
    return;
  }

  /**
   * A fixed file name, so shuffle and repeat choices are shared by every activity that opens this
   * name, unlike getPreferences.
   */
  private SharedPreferences getModePreferences() {
    return getSharedPreferences("com.fenvirel.taylorlover.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The stored name wins and defaults to OFF; valueOf throws for a name that is not a RepeatMode.
   * The playlist and service fallbacks apply only when preferences is null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences preferences = getModePreferences();
    Playlist.RepeatMode repeatMode
        = (preferences != null
          ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
          : null);
    if (repeatMode == null) {
      if (playlist != null) return playlist.repeatMode;
      if (audioService != null) return audioService.getRepeatMode();
      repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Same order as getRepeatMode: the stored PLAYLIST_MODE with a SEQUENTIAL default, then
   * playlist, then service.
   */
  private Playlist.PlaylistOrder getShuffleMode() {
    SharedPreferences preferences = getModePreferences();
    Playlist.PlaylistOrder shuffleMode = (preferences != null
        ? Playlist.PlaylistOrder.valueOf(preferences.getString("PLAYLIST_MODE",
            Playlist.PlaylistOrder.SEQUENTIAL.name()))
        : null);
    if (shuffleMode == null) {
      if (playlist != null) return playlist.playOrder;
      if (audioService != null) return audioService.getPlayOrder();
      shuffleMode = Playlist.PlaylistOrder.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Saves the first fully visible row, or 0 when none is fully visible, for refreshPlaylistAdapter
   * to scroll back to. With a playlist it also saves the player state name and current index.
   */
  private void savePlaybackState() {
    if (layoutManager == null) return;
    int position = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (position == RecyclerView.NO_POSITION) position = 0;
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences == null) return;
    SharedPreferences.Editor editor = preferences.edit();
    if (editor != null) {
      editor.putInt("listIndex", position);
      if (playlist != null) {
        editor.putString("playerState", playlist.playerState.name());
        editor.putInt("currentTrack", playlist.getCurrentIndex());
      }
      editor.commit();
    }
    return;
  }

  /**
   * Gate for every control that talks to the service: it is true only when the service's playlist
   * matches this one.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (audioService != null && playlist != null
        && playlist.matches(audioService.getPlaylist()));
  }

  /**
   * Before Android M there is no special write-settings access to ask for, so it is treated as
   * granted.
   */
  private boolean canWriteSettings() {
    boolean canWriteSystemSettings = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSystemSettings = Settings.System.canWrite(this);
    }
    return canWriteSystemSettings;
  }

  /**
   * Only an explicit PHONE_TYPE_NONE counts as having no radio; a missing TelephonyManager counts
   * as having one.
   */
  private boolean hasPhoneRadio() {
    boolean weHaveRingtones = true;
    TelephonyManager tm
      = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      weHaveRingtones = false;
    }
    return weHaveRingtones;
  }

  /**
   * Swaps the refresh action for a progress layout. Before the menu exists, the request is
   * deferred through refreshProgressPending.
   */
  private void showRefreshProgress () {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_item_progress);
      refreshProgressPending = false;
    } else {
      refreshProgressPending = true;
    }
    return;
  }

  /**
   * Looks the seek bar up again if onStop cleared it.
   */
  private void resetProgressDisplay() {
    if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) seekBar.setProgress(0);
    setCurrentTimeText("0:00");
    return;
  }

  /**
   * A null action view brings back the normal refresh icon; the pending flag is cleared either
   * way.
   */
  private void hideRefreshProgress () {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    refreshProgressPending = false;
    return;
  }

  /**
   * Redraws the player area from the service. The seek bar is looked up again each time because
   * onStop clears it. Without this playlist in the service, everything is zeroed and disabled and
   * the list is redrawn; otherwise max, progress, times and title come from the service.
   */
  private void refreshPlayerUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // A null service or another playlist gives the same idle state.
      if (audioService == null || !isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopProgressBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
        return;
      }
      seekBar.setEnabled(true);
      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());
        // An existing title is replaced only when nothing real is shown yet, so now-playing or
        // error text from broadcasts stays.
        if (titleView == null || statusText == null
          || statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getTitle());
        }
        int progress = audioService.getProgress();
        if (progress != -1) {
          seekBar.setProgress(progress);
          setCurrentTimeText(TimeUtils.formatTime(progress));
        } else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
        int duration = audioService.getDuration();
        setTotalTimeText(duration != -1 ? TimeUtils.formatTime(duration) : "0:00");
        // Starts the once-a-second updater.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      } else {
        seekBar.setProgress(0);
      }
      // A new listener is set on every refresh. Only drags by the user seek, and only when the
      // service holds this playlist; otherwise just the time text follows the thumb.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
          if (fromUser && Audio573379.this.audioService != null) {
            if (Audio573379.this.isPlayingCurrentPlaylist()) {
              Audio573379.this.audioService.seek(progress);
            }
            setCurrentTimeText(TimeUtils.formatTime(progress));
          }
          return;
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
        }
      });
      updatePlayPauseButtons(audioService.isPlaying());
    }
    return;
  }

  /**
   * The playlist is stored as the manager's current one and then saved to the same JSON file that
   * loadPlaylist reads. The PLAYLIST_SAVED broadcast that answers it is ignored.
   */
  private void savePlaylist() {
    Intent intent
      = new Intent("com.fenvirel.taylorlover.Audio573379.PlaylistManager.action.SAVE",
          null, this, Audio573379_PlaylistManager.class);
    intent.putExtra("com.fenvirel.taylorlover.PlaylistManager.extra.FILENAME", "Audio573379_playlist.json");
    Audio573379_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
    return;
  }

  /**
   * The scheduled flag keeps repeated calls from posting the blink runnable twice.
   */
  private void startProgressBlink() {
    if (progressBlinker != null) {
      ProgressBlinker blinker = progressBlinker;
      if (!blinker.scheduled) {
        blinker.handler.postDelayed(blinker.task, blinker.intervalMs);
        blinker.scheduled = true;
      }
    }
    return;
  }

  /**
   * Does nothing until currentTimeView has been looked up. Otherwise it unschedules the blink and
   * forces the text visible, so the text is never left hidden mid-blink.
   */
  private void stopProgressBlink() {
    if (progressBlinker == null || currentTimeView == null) return;
    ProgressBlinker blinker = progressBlinker;
    blinker.handler.removeCallbacks(blinker.task);
    blinker.scheduled = false;
    currentTimeView.setVisibility(View.VISIBLE);
    return;
  }

  /**
   * Both icons follow the persisted modes, not the playlist fields.
   */
  private void updateModeIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
    return;
  }

  /**
   * Called by the adapter for a row tap.
   */
  @Override
  public void onTrackSelected (int index) {
    // We are here because the user selected an item in the playlist list.
    if (index < 0) return;
    this.playTrack(index);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
    return;
  }

  /**
   * Builds the long-press menu for one row. Each entry's item id is the row index, so
   * onContextItemSelected knows the track. An invalid index or missing playlist adds nothing, and
   * the ringtone entry also needs a phone radio.
   */
  @Override
  public void onCreateTrackMenu (ContextMenu menu, int index) {
    if (playlist == null || !playlist.isValidIndex(index)) return;
    AudioItem item = playlist.getItem(index);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneMenuEnabled && hasPhoneRadio()) {
      menu.add(MENU_GROUP_SET_RINGTONE, index, Menu.NONE,
          R.string.audio_context_menu_ringtone);
    }
    if (notificationMenuEnabled) {
      menu.add(MENU_GROUP_SET_NOTIFICATION, index, Menu.NONE,
          R.string.audio_context_menu_notification_sound);
    }
    if (alarmMenuEnabled) {
      menu.add(MENU_GROUP_SET_ALARM, index, Menu.NONE,
          R.string.audio_context_menu_alarm_sound);
    }
    if (shareMenuEnabled) {
      menu.add(MENU_GROUP_SHARE_TRACK, index, Menu.NONE,
          R.string.audio_context_menu_share);
    }
    return;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    // Title resource used by the toolbar in onCreate and for analytics.
    return getString(R.string.Audio573379_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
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
  protected boolean isDetailActivity() { return false; }

  @Override
  protected boolean isParentReachable() {
    // The shared static checker answers for the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * For code 50, the request that was waiting resumes with the storage step only if write access
   * is now granted and both pending values are set. A refusal drops it. Every result also reaches
   * super.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingItemIndex != -1) {
          saveRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
    return;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    return;
  }

  /**
   * Handles the transport bar. Play, pause and stop need a bound service. Prev and next use the
   * service when it holds this playlist, and otherwise move the index locally. Shuffle toggles,
   * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each time.
   */
  @Override
  public void onClick (View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
          // Resumes at this playlist's current index, or 0 without a playlist, with player type 0.
          intent.putExtra("com.fenvirel.taylorlover.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.fenvirel.taylorlover.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // Not playing this list: the local index moves and the rows redraw to show the new current
        // track.
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.playPrevious();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.playNext(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // The toggle reads the persisted mode, the same value the icon shows.
        if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
          setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
            getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
            getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF,
            getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
    return;
  }

  /**
   * Dispatches context-menu picks by group. The item id is the row index, and -1 marks an entry
   * this class did not add, so it goes to super. Every handled group returns true, even when its
   * checks stop the action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      // Only records the item and shows the progress dialog; onPrepareDialog starts the fetch.
      case MENU_GROUP_TRACK_INFO:
        if (playlist != null) {
          AudioItem listItem = playlist.getItem(index);
          if (listItem != null) {
            listItem.type.isLive();
            pendingTrackInfoItem = listItem;
            showDialog(DIALOG_GET_TRACK_INFO);
          }
        }
        break;
      // Write-settings access is checked first, then storage permission. The ringtone,
      // notification and alarm groups follow the same two steps.
      case MENU_GROUP_SET_RINGTONE:
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            saveRingtoneWithPermission(REQUEST_CODE_SAVE_RINGTONE, index);
          } else {
            requestWriteSettingsPermission(REQUEST_CODE_SAVE_RINGTONE, index);
          }
        }
        break;
      case MENU_GROUP_SET_NOTIFICATION:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            saveRingtoneWithPermission(REQUEST_CODE_SAVE_NOTIFICATION_SOUND, index);
          } else {
            requestWriteSettingsPermission(REQUEST_CODE_SAVE_NOTIFICATION_SOUND, index);
          }
        }
        break;
      case MENU_GROUP_SET_ALARM:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            saveRingtoneWithPermission(REQUEST_CODE_SAVE_ALARM_SOUND, index);
          } else {
            requestWriteSettingsPermission(REQUEST_CODE_SAVE_ALARM_SOUND, index);
          }
        }
        break;
      // Sends plain text through ACTION_SEND. An item-less or playlist-less pick shows a toast and
      // sends nothing.
      case MENU_GROUP_SHARE_TRACK:
        if (shareMenuEnabled) {
          Intent share = null;
          if (playlist != null) {
            AudioItem listItem = playlist.getItem(index);
            if (listItem != null) {
              String message = describeItem(listItem);
              if (message.length() == 0) {
                message = getString(R.string.listening_to,
                    ActivityThemeResolver.resolveLabel(this, activityIndex));
              }
              share = new Intent(Intent.ACTION_SEND);
              share.setType("text/plain");
              share.putExtra(Intent.EXTRA_TEXT, message);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (share != null) startActivity(share);
        }
        break;
      // Download-then-play for a non-live downloadable item. A play intent for this index,
      // playlist id, manager prefix and optional title is wrapped in a PendingIntent, with a
      // nested PendingIntent that reloads the JSON playlist. The cache service downloads the url
      // and fires it.
      case MENU_GROUP_PLAY_NOW:
        if (playlist != null) {
          AudioItem listItem = playlist.getItem(index);
          if (listItem != null && listItem.isDownloadable() && !listItem.type.isLive()) {
            // Fresh request codes keep PendingIntents apart, since the system treats two with the
            // same code and equal intents as one, with extras left out of the comparison.
            int requestID = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = listItem.title;
            Intent intent
                = new Intent("com.fenvirel.taylorlover.audio.action.PLAY", null,
                this, AudioService.class);
            intent.putExtra("com.fenvirel.taylorlover.extra.TRACK_INDEX", index);
            intent.putExtra("com.fenvirel.taylorlover.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              intent.putExtra("com.fenvirel.taylorlover.extra.PLAYLIST_ID", currentPlaylist.playlistId);
            }
            intent.putExtra("com.fenvirel.taylorlover.extra.PLAYLIST_MANAGER_PREFIX",
                Audio573379_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              intent.putExtra("com.fenvirel.taylorlover.extra.TITLE", title);
            }
            Intent reloadIntent
                = Audio573379_PlaylistManager.createLoadIntent(this, "Audio573379_playlist.json");
            intent.putExtra("com.fenvirel.taylorlover.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0));
            PendingIntent pendingIntent
                = PendingIntent.getService(this, requestID, intent, 0);
            if (pendingIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // Unbound, the same download is asked for by intent, with AUTOPLAY set and the
            // PendingIntent attached.
            if (audioCacheService != null) {
              audioCacheService.download(listItem.url, false, true, pendingIntent);
            } else {
              Intent serviceIntent = new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.example.audioapp.extra.FROM_URI", listItem.url);
              serviceIntent.putExtra("com.example.audioapp.extra.AUTOPLAY", true);
              serviceIntent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(serviceIntent);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
      // Download without auto-play, direct when bound, otherwise by intent.
      case MENU_GROUP_DOWNLOAD_FILE:
        if (playlist != null) {
          AudioItem listItem = playlist.getItem(index);
          if (listItem != null && listItem.isDownloadable() && !listItem.type.isLive()) {
            if (audioCacheService != null) {
              audioCacheService.downloadFile(listItem.url);
            } else {
              Intent intent = new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.example.audioapp.extra.FROM_URI", listItem.url);
              intent.putExtra("com.example.audioapp.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      // Only a queued or downloading url is cancelled, through FileDownloader with the url, the
      // current time and the cache file name.
      case MENU_GROUP_CANCEL_DOWNLOAD:
        if (playlist != null && audioCacheService != null) {
          AudioItem listItem = playlist.getItem(index);
          if (listItem != null) {
            AudioCacheService cacheService = audioCacheService;
            String url = listItem.url;
            if (cacheService.cacheMap != null && url != null && url.length() > 0) {
              CacheItem.CacheStatus status = cacheService.cacheMap.getStatus(url);
              if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.example.audioapp.FileDownloader.action.CANCEL", null,
                    cacheService.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.audioapp.extra.FROM_URI", url);
                intent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
                cacheService.startService(intent);
              }
            }
          }
        }
        break;
      case MENU_GROUP_PLAY:
      case MENU_GROUP_STREAM:
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      // Pause and stop act only when the service holds this playlist and the row is playable.
      case MENU_GROUP_PAUSE_PLAYBACK:
        if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()) && playlist.canPlayItem(index)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case MENU_GROUP_STOP_PLAYBACK:
        if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()) && playlist.canPlayItem(index)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      // Stores progress 0 for the row's url in the cache, and also seeks the service to 0 when it
      // holds this playlist. Rows redraw only if something was reset.
      case MENU_GROUP_RESET_PROGRESS:
        if (audioService != null && playlist != null) {
          boolean resetProgress = false;
          if (playlist.matches(audioService.getPlaylist()) && playlist.canPlayItem(index)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seek(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.urlAt(index), 0);
            }
            resetProgress = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.urlAt(index), 0);
            resetProgress = true;
          }
          if (resetProgress) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
        }
        break;
      // Deletes the cached file, direct when bound, otherwise by a DELETE intent.
      case MENU_GROUP_DELETE_FILE:
        if (playlist != null) {
          AudioItem listItem = playlist.getItem(index);
          if (listItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(listItem.url);
            } else {
              Intent intent
                  = new Intent("com.example.audioapp.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.example.audioapp.extra.FROM_URI", listItem.url);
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

  /**
   * Sets up views, restores saved state and reads the auto-play extra, then decides the playlist
   * source. If the manager is already busy, its broadcast will deliver the list. An expandable
   * list is loaded from JSON. Otherwise the list is built right here from four resource arrays.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio573379_activity_title);
    // The controls stub must be inflated before the buttons below are looked up.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) repeatButton.setOnClickListener(this);
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(this.layoutManager);
    // Resolved only once per instance.
    if (activityIndex == -1) {
      activityIndex = ActivityThemeResolver.getActivityIndex(this);
    }
    boolean trackInfoPending;
    // Keys read here match those written in onSaveInstanceState.
    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoShowing = trackInfoPending;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // A saved item means a fetch was running, and showing dialog 3 again will restart it.
      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        trackInfoPending = true;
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
        setTrackTitle(statusText);
      }
      refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the extra is absent.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // Acting on this while the manager is already loading or expanding would start a second
    // request.
    if (!Audio573379_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this);
      if (playlistExpandable) {
        refreshNeeded = true;
        // One day is passed as the maximum playlist age. It drops to 0 while a track-info dialog is
        // being restored.
        loadPlaylist(!trackInfoShowing && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio573379/playlist_1013405_864152_573379";
        expander.state = Playlist.PlaylistExpander.State.STARTED;
        Resources resources = getResources();
        String[] files = resources.getStringArray(R.array.Audio573379_track_files);
        String[] titles = resources.getStringArray(R.array.Audio573379_track_titles);
        String[] descriptions = resources.getStringArray(R.array.Audio573379_track_descriptions);
        String[] types = resources.getStringArray(R.array.Audio573379_track_types);
        expander.tracks = null;
        expander.state = Playlist.PlaylistExpander.State.STARTED;
        boolean cancelled = false;
        // All four arrays must have the same length, or tracks stays null and the playlist is
        // built with no tracks. Example: 12 files and 11 titles yield no tracks.
        if (files != null && titles != null && descriptions != null && types != null
            && files.length == titles.length && files.length == descriptions.length
            && files.length == types.length) {
          expander.tracks = new ArrayList<>(files.length);
          for (int i = 0; i < files.length; i++) {
            if (expander.state == Playlist.PlaylistExpander.State.CANCELLED) {
              cancelled = true;
              break;
            }
            // valueOf throws IllegalArgumentException for a type string that is not a TrackType
            // name.
            AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.url = files[i];
            builder.title = titles[i];
            builder.description = descriptions[i];
            builder.type = type;
            expander.tracks.add(builder.build());
          }
        }
        if (!cancelled) {
          expander.timestamp = System.currentTimeMillis();
          expander.state = Playlist.PlaylistExpander.State.FINISHED;
        }
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.defaultOrder = getShuffleMode();
        expander.defaultRepeat = getRepeatMode();
        expander.listener = getClass().getName();
        playlist = expander.build();
        // The service may not be bound yet; in that case auto-play waits for onServiceConnected.
        refreshPlaylistAdapter();
      }
    } else {
      // On a fresh start expandability is read now; after recreation the restored flags stand.
      if (savedInstanceState == null) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this);
      }
      // The spinner shows only for expansion, not for loading.
      if (Audio573379_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    // Volume keys control media volume while this screen is in front.
    setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
    ContentAds.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      displayRotation = defaultDisplay.getRotation();
    }
    // -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies real ones.
    setToolbarColors(-1);
    return;
  }

  /**
   * Runs once per id until removeDialog. The info view is kept in a field because onPrepareDialog
   * fills it and onSaveInstanceState reads its scroll position. OK or cancel clears
   * trackInfoShowing.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_TRACK_INFO: {
          this.trackInfoView
              = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
          android.support.v7.app.AlertDialog.Builder builder
              = new android.support.v7.app.AlertDialog.Builder(this);
          builder.setTitle(R.string.track_info_dialog_title);
          return builder.setView(this.trackInfoView)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int button) {
                      trackInfoShowing = false;
                  }
              }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dlg) {
                      trackInfoShowing = false;
                  }
              }).create();
      }
      case DIALOG_GET_TRACK_INFO: {
          ProgressDialog dialog = new ProgressDialog(this);
          dialog.setMessage(getString(R.string.getting_track_info));
          dialog.setIndeterminate(true);
          // Cancelling stops the fetch and removes the dialog, so the next request builds a new
          // one. It acts only while a task is recorded.
          dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface v) {
                  if (trackInfoTask != null) {
                      trackInfoTask.cancel(true);
                      trackInfoTask = null;
                      pendingTrackInfoItem = null;
                      removeDialog(DIALOG_GET_TRACK_INFO);
                  }
              }
          });
          return dialog;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * The share item is forced into the bar with an icon, or removed when disabled. Refresh is kept
   * only when refreshNeeded, and a progress request made earlier is applied now that the item
   * exists.
   */
  @Override
  public boolean onCreateOptionsMenu (Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshProgressPending) showRefreshProgress();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    ContentAds.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any running info fetch and drops the pending item and the service reference before the
   * base class tears down.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    this.pendingTrackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
    return;
  }

  /**
   * Handles the options menu. Refresh saves the scroll position and rebuilds the playlist by
   * expansion. Share prefers the service's now-playing title and url, then the current playlist
   * item, then the screen's label.
   */
  @Override
  public boolean onOptionsItemSelected (MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.share: {
        String message = "";
        // Uses the service's title unless it is empty or the no_track text; a url follows when the
        // item shows one.
        if (audioService != null && audioService.hasTrack()) {
          String nowPlaying = audioService.getTitle();
          if (nowPlaying != null && nowPlaying.length() > 0
            && !nowPlaying.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.showsUrl()) {
            if (message.length() > 0) message += " ";
            message += currentItem.url;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          message = describeItem(playlist.currentItem());
        }
        // Last resort: "listening to" plus the label resolved from activityIndex.
        if (message.length() == 0) {
          message = getString(R.string.listening_to,
              ActivityThemeResolver.resolveLabel(this, activityIndex));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        break;
    }
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  /**
   * Each pause records the scroll position and state that refreshPlaylistAdapter and the next
   * launch read.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    activityPaused = false;
    return;
  }

  /**
   * Runs each time a managed dialog is shown. For the info dialog, each section's heading, line
   * and text are shown when its field is non-empty and hidden otherwise. For the progress dialog,
   * this is where the fetch for pendingTrackInfoItem starts.
   */
  @Override
  protected void onPrepareDialog (int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (this.trackInfoShowing && this.trackInfoView != null) {
        // Track title
        TextView textTitle = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (textTitle != null) {
          textTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
            ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        // Track artist
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView textArtist = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
          if (textArtist != null) {
            textArtist.setText(trackInfoArtist);
            textArtist.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) artistHeading.setVisibility(View.GONE);
          if (artistLine != null) artistLine.setVisibility(View.GONE);
          if (textArtist != null) textArtist.setVisibility(View.GONE);
        }
        // Track album
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView textAlbum = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
          if (textAlbum != null) {
            textAlbum.setText(trackInfoAlbum);
            textAlbum.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) albumHeading.setVisibility(View.GONE);
          if (albumLine != null) albumLine.setVisibility(View.GONE);
          if (textAlbum != null) textAlbum.setVisibility(View.GONE);
        }
        // Track year
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView textYear = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
          if (textYear != null) {
            textYear.setText(trackInfoYear);
            textYear.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) yearHeading.setVisibility(View.GONE);
          if (yearLine != null) yearLine.setVisibility(View.GONE);
          if (textYear != null) textYear.setVisibility(View.GONE);
        }
        // SHOUTcast Metadata
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView textShoutcast = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
          if (textShoutcast != null) {
            textShoutcast.setText(trackInfoShoutcast);
            textShoutcast.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
          if (textShoutcast != null) textShoutcast.setVisibility(View.GONE);
        }
        // Track description
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView textDescription = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
          if (textDescription != null) {
            textDescription.setText(trackInfoDescription);
            textDescription.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            // Posted so the scroll runs after the dialog lays out its content; earlier it would
            // have no height to scroll.
            if (scrollView != null) scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        } else {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
          if (textDescription != null) textDescription.setVisibility(View.GONE);
        }
      }
    } else if (id == DIALOG_GET_TRACK_INFO) {
      final AudioItem item = this.pendingTrackInfoItem;
      if (item == null) {
        // Nothing to fetch, as after a restore without a pending item, so the progress dialog is
        // removed right after it appears.
        if (uiHandler != null) {
          uiHandler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GET_TRACK_INFO);
            }
          });
        }
        return;
      }
      // Live streams get stream info instead of file metadata; a stream that failed before shows
      // the basic info at once.
      if (item.type.isLive()) {
        if (!isNewHtml(item.url)) {
          showTrackInfo(item, ShoutcastInfo.empty());
          return;
        }
        this.pendingTrackInfoItem = item;
        StreamTrackInfoTask.Callback callback = new StreamTrackInfoTask.Callback() {
          @Override
          public void onQueryComplete (ShoutcastInfo result) {
            if (result != null) {
              showTrackInfo(item, result);
            } else {
              // A null result marks the url as bad, so reopening the info for that stream skips
              // the query.
              lastBadHtml = item.url;
              showTrackInfo(item, ShoutcastInfo.empty());
            }
          }
        };
        StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
        this.trackInfoTask = task;
        task.execute(new String[]{item.url});
        return;
      }
      this.pendingTrackInfoItem = item;
      // The callback clears the task and pending item first, then posts the UI work. There, the
      // basic info is filled in, and the metadata title, album, artist and year are laid over it;
      // a null metadata leaves just the basics.
      TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
        @Override
        public void onQueryComplete (final TrackMetadata metadata) {
          trackInfoTask = null;
          pendingTrackInfoItem = null;
          if (uiHandler != null) {
            uiHandler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GET_TRACK_INFO);
                updateTrackInfo(item, ShoutcastInfo.empty());
                if (metadata != null) {
                  if (metadata.title != null && metadata.title.length() > 0) trackInfoTitle = metadata.title;
                  trackInfoAlbum = metadata.album;
                  trackInfoArtist = metadata.artist;
                  trackInfoYear = metadata.year;
                }
                trackInfoScrollY = 0;
                trackInfoShowing = true;
                showDialog(DIALOG_TRACK_INFO);
              }
            });
          }
        }
      };
      if (item.isAssetFile()) {
        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
        this.trackInfoTask = assetTask;
        try {
          String fileName = item.url;
          String folder = playlist.folder;
          // The asset path is the folder plus the file name. Example: folder "music" and url
          // "a.mp3" open "music/a.mp3"; an empty folder opens "a.mp3".
          String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
          assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
          return;
        } catch (IOException e) {
          e.printStackTrace();
          this.trackInfoTask = null;
          this.pendingTrackInfoItem = null;
          if (uiHandler != null) {
            uiHandler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GET_TRACK_INFO);
                updateTrackInfo(item, ShoutcastInfo.empty());
                trackInfoScrollY = 0;
                trackInfoShowing = true;
                showDialog(DIALOG_TRACK_INFO);
              }
            });
          }
          return;
        }
      }
      // Everything else is read remotely by url.
      RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
      this.trackInfoTask = remoteTask;
      remoteTask.execute(new String[]{item.url});
    }
    return;
  }

  /**
   * Each time the menu opens, the radio items are checked to match the persisted shuffle and
   * repeat modes.
   */
  @Override
  public boolean onPrepareOptionsMenu (Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        int itemId = (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL
          ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        MenuItem modeItem = subMenu.findItem(itemId);
        if (modeItem != null) modeItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem modeItem = subMenu.findItem(itemId);
        if (modeItem != null) modeItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * A grant for code 1, 2 or 3 sets that ringtone type for pendingItemIndex; a denial or an empty
   * result array does nothing. The pending values are cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CODE_SAVE_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForItem(pendingItemIndex, android.media.RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_CODE_SAVE_NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForItem(pendingItemIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_CODE_SAVE_ALARM_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForItem(pendingItemIndex, android.media.RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingItemIndex = -1;
  }

  /**
   * For expandable playlists, the manager's last status chooses the step. EXPANDED re-expands, and
   * SAVED reloads the JSON with a one-day maximum age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      ContentAds.refresh();
      PlaylistStatus status = Audio573379_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState (Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    return;
  }

  @Override
  protected void onResume() {
    super.onResume();
    return;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // The framework calls this only while recreating the activity for a configuration change.
    this.activityPaused = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves what onCreate restores under the same keys. The dialog scroll position is read from the
   * live view only while the info dialog shows; otherwise the last stored value is saved.
   */
  @Override
  public void onSaveInstanceState (Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
    if (trackInfoShowing && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
    return;
  }

  /**
   * The guard binds both services only once per start, giving the player a START action with
   * player type 0. Each receiver is registered only if it is not already there. The player UI is
   * then redrawn with whatever service reference is available.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.fenvirel.taylorlover.audio.action.START", null,
          this, AudioService.class);
      intent.putExtra("com.fenvirel.taylorlover.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
      // The cache bind shares the bindRequested guard with the player bind.
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null) {
      // LocalBroadcastManager delivers only broadcasts sent inside this process.
      IntentFilter playerFilter = new IntentFilter("com.fenvirel.taylorlover.broadcast.STATE_CHANGED");
      playerFilter.addAction("com.fenvirel.taylorlover.broadcast.NOW_PLAYING_TEXT_CHANGED");
      playerFilter.addAction("com.fenvirel.taylorlover.broadcast.POSITION_CHANGED");
      playerFilter.addAction("com.fenvirel.taylorlover.broadcast.TRACK_CHANGED");
      playerFilter.addAction("com.fenvirel.taylorlover.broadcast.ERROR");
      playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, playerFilter);
      }
    }
    if (this.ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.fenvirel.taylorlover.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.fenvirel.taylorlover.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }
    if (this.audioCacheServiceReceiver == null) {
      IntentFilter cacheFilter = new IntentFilter("com.example.audioapp.AudioCache.broadcast.LOADED");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
    }
    if (this.playlistManagerReceiver == null) {
      IntentFilter managerFilter
        = new IntentFilter("com.fenvirel.taylorlover.Audio573379.PlaylistManager.broadcast.PLAYLIST_LOADED");
      managerFilter.addAction("com.fenvirel.taylorlover.Audio573379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      managerFilter.addAction("com.fenvirel.taylorlover.Audio573379.PlaylistManager.broadcast.PLAYLIST_SAVED");
      managerFilter.addAction("com.fenvirel.taylorlover.Audio573379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      managerFilter.addAction("com.fenvirel.taylorlover.Audio573379.PlaylistManager.broadcast.ERROR");
      managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
      }
    }
    refreshPlayerUi();
    return;
  }

  @Override
  protected void onStop() {
    super.onStop();
    // If we loaded an expandable playlist, save the playlist.
    if (this.playlistExpandable && (!Audio573379_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    // A sync that outlived the screen would redraw the list after the screen has stopped.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // A bind still waiting for its connection is undone too, so it does not connect while stopped.
    if (serviceBound || bindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
    }
    // bindRequested is also cleared here, so the next onStart binds both services again.
    if (cacheBound || bindRequested) {
      unbindService(cacheConnection);
      cacheBound = false;
      bindRequested = false;
    }
    // Each receiver is unregistered and nulled, so onStart's null checks register it again.
    if (this.audioServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    if (this.audioCacheServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
      this.audioCacheServiceReceiver = null;
    }
    // Cleared so the next start looks the views up again.
    titleView = null;
    seekBar = null;
    hideRefreshProgress();
    return;
  }

  /**
   * A real container colour paints the controls bar. The background colour becomes the accent, and
   * -1 falls back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int containerColor, int backgroundColor) {
    if (containerColor != -1) {
      toolbarColor = containerColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    setToolbarColors(backgroundColor);
    return;
  }

  @Override
  protected void onUserLeaveHint () {
  }

  @Override
  protected void setContentView() {
    // Every findViewById in this class looks inside this layout.
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for the two SetRingtoneService outcomes.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive (Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.fenvirel.taylorlover.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing to do when the ringtone was set.
      } else if ("com.fenvirel.taylorlover.SetRingtoneService.ERROR".equals(action)) {
        // Nothing to do when setting the ringtone failed.
      }
      return;
    }
  }

  /**
   * Reacts to the manager's answers. LOADED and EXPANDED install the new list with the persisted
   * modes, merge it into the service and redraw. NOT_LOADED triggers expansion, and an expansion
   * error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive (Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.fenvirel.taylorlover.Audio573379.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before this playlist is replaced, so the match is tested against the list the
        // service was playing.
        boolean autoPlayAndUpdate
            = Audio573379.this.audioService != null
            && (Audio573379.this.audioService.getPlaylist() == null
            || Audio573379.this.audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistOrder shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio573379_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          // Persisted modes override whatever the loaded file carried.
          playlist.repeatMode = repeatMode;
          playlist.playOrder = shuffleMode;
          mergePlaylist(playlist);
          refreshPlaylistAdapter();
          updateModeIcons();
          // Only the load path saves here; the expand request already asked the manager to save
          // once it finished.
          savePlaylist();
          if (autoPlayAndUpdate) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          if (cacheBound) syncCache();
          refreshPlayerUi();
          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getState() == AudioService.PlayerState.Paused) {
            startProgressBlink();
          }
        }
      } else if ("com.fenvirel.taylorlover.Audio573379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved copy, so the list is rebuilt by expansion.
        Audio573379.this.expandPlaylist();
      } else if ("com.fenvirel.taylorlover.Audio573379.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean autoPlayAndUpdate
            = Audio573379.this.audioService != null
            && (Audio573379.this.audioService.getPlaylist() == null
            || Audio573379.this.audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistOrder shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio573379_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playOrder = shuffleMode;
          mergePlaylist(playlist);
          refreshPlaylistAdapter();
          updateModeIcons();
          if (autoPlayAndUpdate) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          if (cacheBound) syncCache();
        }
        // Runs even when no playlist came back, so the spinner always stops.
        hideRefreshProgress();
      } else if ("com.fenvirel.taylorlover.Audio573379.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // No action here.
      } else if ("com.fenvirel.taylorlover.Audio573379.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName
            = intent.getStringExtra("com.fenvirel.taylorlover.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws for a status name that is not a PlaylistStatus constant.
          switch (PlaylistStatus.valueOf(statusName)) {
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
      return;
    }
  }

  /**
   * Receives LOADED broadcasts from the cache service.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive (Context context, Intent intent) {
      // The cache file has been read into the cache service: its entries are checked.
      if ("audio_cache.dat".equals(intent.getStringExtra("com.example.audioapp.extra.FILENAME"))) {
        syncCache();
      }
    }
  }

  /**
   * Drives the transport bar from service broadcasts. Everything is ignored unless the service
   * holds this playlist, so playback of another list leaves these controls untouched.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive (Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) return;
      if ("com.fenvirel.taylorlover.broadcast.STATE_CHANGED".equals(action)) {
        String stateName
            = intent.getStringExtra("com.fenvirel.taylorlover.extra.STATE");
        intent.getIntExtra("com.fenvirel.taylorlover.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlayerState.valueOf(stateName)) {
          // Preparing shows pause, stops the blink and zeroes position. Stopped shows play and
          // blanks a real title. Playing redraws and restarts the updater. Paused starts the
          // blink.
          case Preparing:
            if (audioService != null) setTrackTitle(audioService.getTitle());
            updatePlayPauseButtons(true);
            stopProgressBlink();
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetProgressDisplay();
            updatePlayPauseButtons(false);
            stopProgressBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            refreshPlayerUi();
            updatePlayPauseButtons(true);
            stopProgressBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startProgressBlink();
            break;
          default:
            break;
        }
        // Rows redraw after every state change so their status icons follow.
        RecyclerView.Adapter adapter = Audio573379.this.recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("com.fenvirel.taylorlover.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.fenvirel.taylorlover.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeUtils.formatTime(position));
        }
      } else if ("com.fenvirel.taylorlover.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText
            = intent.getStringExtra("com.fenvirel.taylorlover.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. Non-empty text is blanked while stopped with a real title
        // shown. Example: stopped with "Song" shown turns new text into "".
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null
            && audioService.getState() == AudioService.PlayerState.Stopped
            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.fenvirel.taylorlover.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do when the track changes.
      } else if ("com.fenvirel.taylorlover.broadcast.ERROR".equals(action)) {
        String errorMessage
            = intent.getStringExtra("com.fenvirel.taylorlover.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          // The error text is shown in place of the track title.
          setTrackTitle(errorMessage);
        }
      }
      return;
    }
  }

  /**
   * Reconciles each playlist item's cache entry in the background. Entries are checked against
   * files on storage, queued downloads start when allowed, and stale playing statuses are stopped.
   * With a service, the current item's status is set from the player. The result says whether
   * anything changed.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * All reads go through owner, from the background thread.
     */
    Audio573379 owner;

    @Override
    protected final Object doInBackground (Object[] params) {
      Playlist currentPlaylist = owner.playlist;
      boolean updated = false;
      if (currentPlaylist != null && owner.audioCacheService != null) {
        String state = Environment.getExternalStorageState();
        // A read-only mount still counts, because only the file's existence is checked.
        boolean haveStorage
            = (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
        boolean canDownload = NetworkUtils.canDownload();
        if (owner.audioService != null) {
          boolean playing = owner.playlist.matches(owner.audioService.getPlaylist());
          AudioItem current
            = playing ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int n = owner.playlist.size();
          for (int i = 0; i < n && !isCancelled(); ++i) {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              // Urls are normalized and compared case-insensitively, so spellings that differ only
              // that way count as the same track.
              boolean isCurrentItem
                  = current != null
                  && item.url != null && current.url != null
                  && AudioItem.normalize(item.url).equalsIgnoreCase(AudioItem.normalize(current.url));
              if (owner.audioCacheService.hasEntry(url)) {
                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                // Stream-only entries lose their downloaded mark unless the file is present.
                if (cacheItem.streamOnly) {
                  if (!(haveStorage && owner.isCachedFile(cacheItem.fileName))) {
                    owner.audioCacheService.setDownloaded(url, false);
                    updated = true;
                  }
                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  if (haveStorage && owner.isCachedFile(cacheItem.fileName)) {
                    owner.audioCacheService.setDownloaded(url, true);
                  } else {
                    owner.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                  }
                  updated = true;
                }
                CacheItem.CacheStatus status = cacheItem.status;
                // Queued items start downloading only when NetworkUtils allows it, and never for
                // live or non-downloadable items.
                if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLive()) {
                    owner.audioCacheService.downloadFile(item.url);
                  }
                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                    && (!playing || !isCurrentItem)) {
                  owner.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                  updated = true;
                }
              }
              // The current item's status is set from the player: STREAMING or PLAYING while
              // playing, PAUSED while paused. Any other state leaves it as it is.
              if (playing && isCurrentItem) {
                CacheItem.CacheStatus playStatus;
                if (owner.audioService.isPlaying()) {
                  playStatus = owner.audioService.isStreaming()
                      ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                } else {
                  if (!owner.audioService.isPaused()) {
                    continue;
                  }
                  playStatus = CacheItem.CacheStatus.PAUSED;
                }
                owner.audioCacheService.setStatus(url, playStatus);
                updated = true;
              }
            }
          }
        } else {
          // Without a service only the file checks run; entries that need no change are skipped by
          // continue.
          int n = owner.playlist.size();
          for (int i = 0; i < n && !isCancelled(); ++i) {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              if (owner.audioCacheService.hasEntry(url)) {
                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                if (cacheItem.streamOnly) {
                  if (haveStorage && owner.isCachedFile(cacheItem.fileName)) {
                    continue;
                  }
                  owner.audioCacheService.setDownloaded(url, false);
                } else {
                  if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                    continue;
                  }
                  if (haveStorage && owner.isCachedFile(cacheItem.fileName)) {
                    owner.audioCacheService.setDownloaded(url, true);
                  } else {
                    owner.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                  }
                }
                updated = true;
              }
            }
          }
        }
      }
      // True tells onPostExecute to redraw the rows.
      return new Boolean(updated);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Runs on the UI thread and redraws only for a task that was not cancelled and changed
     * something.
     */
    @Override
    protected final void onPostExecute (Object booleanResult) {
      Boolean updated = (Boolean) booleanResult;
      if (!isCancelled() && updated && owner.recyclerView != null) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }
}
