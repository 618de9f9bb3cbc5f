package com.fenvirel.taylorlover;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays a playlist with MediaPlayer: an asset track from the playlist's folder in the assets, a
 * track that the audio cache ("audio_cache.dat") holds from its file, any other URL streamed.
 * Screens bind it (ServiceBinder) and send it the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions;
 * it answers with local broadcasts (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
 * TRACK_CHANGED, ERROR). While playing it runs in the foreground.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  /** Loading: no track yet (a new service, or a PLAY that waits for its playlist to load). */
  public enum PlayerState { Loading, Preparing, Playing, Paused, Stopped }

  private static final String ACTION = "com.fenvirel.taylorlover.audio.action.";
  private static final String EXTRA = "com.fenvirel.taylorlover.extra.";
  private static final String BROADCAST = "com.fenvirel.taylorlover.broadcast.";
  private static final String CHANNEL_ID = "audio_player";
  private static final int NOTIFICATION_ID = 4;

  private static volatile AudioService instance;

  /** The track that a waiting PLAY plays once its playlist arrives (see setAutoPlay). */
  public int startIndex;
  private boolean autoPlay;
  private String pendingPlaylistId;
  private String pendingTitle;
  private Playlist playlist;
  private AudioItem currentItem;
  private PlayerState state = PlayerState.Loading;
  private MediaPlayer player;
  private boolean streaming;
  private Handler handler;
  private LocalBroadcastManager broadcastManager;

  /** A waiting PLAY is dropped when the LOAD that it asked for brings no playlist. */
  private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (autoPlay && pendingPlaylistId != null) {
        setAutoPlay(false);
        setState(PlayerState.Stopped);
      }
    }
  };

  /** The manager loaded a playlist: a PLAY waiting for it plays now (on the main thread). */
  public static void onPlaylistLoaded(Playlist loaded) {
    offerPlaylist(loaded);
  }

  /** The manager expanded a playlist anew from this one: a PLAY waiting for it plays now. */
  public static void onPlaylistExpanded(Playlist source) {
    offerPlaylist(source);
  }

  /** A playlist without tracks leaves a waiting PLAY waiting. */
  private static void offerPlaylist(final Playlist offered) {
    final AudioService service = instance;
    if (service == null || offered == null || offered.size() == 0) return;
    service.handler.post(new Runnable() {
      @Override
      public void run() {
        if (service.autoPlay && offered.playlistId != null && offered.playlistId.equals(service.pendingPlaylistId)) {
          service.setPlaylist(offered);
        }
      }
    });
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<AudioService>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    handler = new Handler(Looper.getMainLooper());
    broadcastManager = LocalBroadcastManager.getInstance(this);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
          getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
  }

  @Override
  public void onDestroy() {
    releasePlayer();
    broadcastManager.unregisterReceiver(managerReceiver);
    if (instance == this) instance = null;
    super.onDestroy();
  }

  /** START (the screen's bind) needs nothing more than the running service. */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent != null ? intent.getAction() : null;
    if (getPlayAction().equals(action)) {
      play(intent);
    } else if (getPauseAction().equals(action)) {
      if (state == PlayerState.Playing) {
        player.pause();
        setState(PlayerState.Paused);
        stopForeground(false);
      }
    } else if (getStopAction().equals(action)) {
      setAutoPlay(false);
      releasePlayer();
      setState(PlayerState.Stopped);
      stopForeground(true);
      stopSelf();
    } else if (getPrevAction().equals(action)) {
      if (playlist != null && playlist.playPrevious()) playTrack(playlist.getCurrentIndex());
    } else if (getNextAction().equals(action)) {
      if (playlist != null && playlist.playNext(Playlist.AdvanceReason.MANUAL)) playTrack(playlist.getCurrentIndex());
    }
    return START_NOT_STICKY;
  }

  /**
   * PLAY of TRACK_INDEX (default: the current track; startIndex where it names no track). A paused
   * current track resumes. A PLAY that names another playlist (PLAYLIST_ID) waits for it:
   * PLAYLIST_LOAD_INTENT is sent, and the track plays when the manager hands that playlist over
   * (onPlaylistLoaded).
   */
  private void play(Intent intent) {
    int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
    String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
    if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
      setAutoPlay(false);
      startIndex = index;
      autoPlay = true;
      pendingPlaylistId = playlistId;
      pendingTitle = intent.getStringExtra(EXTRA + "TITLE");
      releasePlayer();
      currentItem = null;
      setState(PlayerState.Loading);
      String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
      if (prefix != null) {
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(managerReceiver, filter);
      }
      PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
      try {
        if (load != null) load.send();
      } catch (PendingIntent.CanceledException e) {
        setAutoPlay(false);
        setState(PlayerState.Stopped);
      }
      return;
    }
    if (playlist != null && !playlist.isValidIndex(index)) index = startIndex;
    if (state == PlayerState.Paused && playlist != null && index == playlist.getCurrentIndex()
        && AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
      player.start();
      setState(PlayerState.Playing);
      return;
    }
    playTrack(index);
  }

  /** Opens the track at index from its source and prepares it; onPrepared starts it. */
  private void playTrack(int index) {
    if (playlist == null || !playlist.canPlayItem(index)) return;
    playlist.setCurrentIndex(index);
    releasePlayer();
    currentItem = playlist.getItem(index);
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      String url = currentItem.url;
      AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
      streaming = false;
      if (currentItem.isAssetFile()) {
        String folder = playlist.folder;
        AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + url : url);
        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
      } else if (cache != null && cache.isCached(url) && new File(cache.getFilePath(url)).exists()) {
        player.setDataSource(cache.getFilePath(url));
      } else {
        streaming = true;
        player.setDataSource(url);
      }
      broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
      setState(PlayerState.Preparing);
      broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getTitle()));
      player.prepareAsync();
    } catch (Exception e) {
      fail(e.toString());
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    if (mp != player) return;
    player.start();
    setState(PlayerState.Playing);
  }

  /** At a track's end the next follows the playlist's order and repeat mode; else playback stops. */
  @Override
  public void onCompletion(MediaPlayer mp) {
    if (mp != player) return;
    if (playlist != null && playlist.playNext(Playlist.AdvanceReason.TRACK_ENDED)) {
      playTrack(playlist.getCurrentIndex());
    } else {
      releasePlayer();
      setState(PlayerState.Stopped);
      stopForeground(true);
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    fail("Playback error " + what + "/" + extra);
    return true;
  }

  private void fail(String message) {
    releasePlayer();
    setState(PlayerState.Stopped);
    stopForeground(true);
    broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  /** Keeps the playlist's player state (the list's mark), broadcasts it, and the foreground. */
  private void setState(PlayerState newState) {
    state = newState;
    if (playlist != null) playlist.playerState = newState;
    broadcast(new Intent(BROADCAST + "STATE_CHANGED")
        .putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", 0));
    if (newState == PlayerState.Playing) startForeground(NOTIFICATION_ID, buildNotification());
  }

  private void broadcast(Intent intent) {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.sendBroadcast(intent);
  }

  /** A plain notification with the title; a tap opens the screen that the playlist's listener names. */
  private Notification buildNotification() {
    Intent open = new Intent();
    if (playlist != null && playlist.listener != null) open.setClassName(this, playlist.listener);
    PendingIntent content = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT
        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    return new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(getTitle())
        .setContentIntent(content)
        .setOngoing(true)
        .setShowWhen(false)
        .build();
  }

  public PlayerState getState() {
    return state;
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  /** Takes the playlist (it then shows this player's state); a PLAY waiting for it plays now. */
  public void setPlaylist(Playlist newPlaylist) {
    playlist = newPlaylist;
    if (newPlaylist == null) return;
    newPlaylist.playerState = state;
    if (autoPlay && newPlaylist.playlistId != null && newPlaylist.playlistId.equals(pendingPlaylistId)) {
      setAutoPlay(false);
      playTrack(startIndex);
    }
  }

  /** false drops a PLAY that waits for its playlist. */
  public void setAutoPlay(boolean autoPlay) {
    this.autoPlay = autoPlay;
    if (!autoPlay) {
      pendingPlaylistId = null;
      broadcastManager.unregisterReceiver(managerReceiver);
    }
  }

  /** Position in ms, -1 with no track. */
  public int getProgress() {
    return hasTrack() ? player.getCurrentPosition() : -1;
  }

  /** Duration in ms, -1 with no track. */
  public int getDuration() {
    return hasTrack() ? player.getDuration() : -1;
  }

  public boolean isPlaying() {
    return state == PlayerState.Playing;
  }

  public boolean isPaused() {
    return state == PlayerState.Paused;
  }

  public boolean isLoading() {
    return state == PlayerState.Loading;
  }

  /** True when the track that plays comes from a URL rather than an asset or a cached file. */
  public boolean isStreaming() {
    return streaming && hasTrack();
  }

  /** True when a track is prepared (playing or paused). */
  public boolean hasTrack() {
    return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
  }

  /** The current track's title (its URL if it has none); while waiting, the title the PLAY sent. */
  public String getTitle() {
    if (currentItem == null) return pendingTitle != null ? pendingTitle : "";
    return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public void seek(int position) {
    if (hasTrack()) {
      player.seekTo(position);
      broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
    }
  }

  public void setRepeatMode(Playlist.RepeatMode mode) {
    if (playlist != null) playlist.repeatMode = mode;
  }

  public Playlist.RepeatMode getRepeatMode() {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public Playlist.PlaylistOrder getPlayOrder() {
    return playlist != null ? playlist.playOrder : Playlist.PlaylistOrder.SEQUENTIAL;
  }

  public String getPlayAction() {
    return ACTION + "PLAY";
  }

  public String getPauseAction() {
    return ACTION + "PAUSE";
  }

  public String getStopAction() {
    return ACTION + "STOP";
  }

  public String getPrevAction() {
    return ACTION + "PREVIOUS";
  }

  public String getNextAction() {
    return ACTION + "NEXT";
  }
}
