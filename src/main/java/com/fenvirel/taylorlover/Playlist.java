package com.fenvirel.taylorlover;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * A list of tracks with its identity, asset folder, play order, repeat mode and current index.
 * Built by a PlaylistExpander, or read back from a PlaylistFile.
 */
public class Playlist {

  /** Order in which playNext and playPrevious walk the tracks. */
  public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

  /** OFF stops at either end; ONE_TRACK repeats the current track when it ends; ALL_TRACKS wraps around. */
  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  /** How the playlist gets its tracks: AUTOMATIC means from the app's resource arrays. */
  public enum ExpandMode { AUTOMATIC }

  /** Why playNext is called: MANUAL (user) or TRACK_ENDED (the player reached a track's end). */
  public enum AdvanceReason { MANUAL, TRACK_ENDED }

  private static Random random;

  /** Identity: the same for the same playlist across expansions, loads and launches. */
  public String uuid;
  /** Identity as the screen sends it to the player (extra PLAYLIST_ID): stationId + "/" + folder. */
  public String playlistId;
  /** The app (package) that the playlist belongs to. */
  public String stationId;
  public String name;
  /** Asset folder of the tracks (same as folder); the manager's expander copies it from the source. */
  public String folderId;
  /** Asset folder of the tracks: an asset track opens folder + "/" + url. */
  public String folder;
  public String genre;
  public String description;
  /** Class name of the screen that shows this playlist (null if unknown). */
  public String listener;
  public ExpandMode expandMode;
  public PlaylistOrder defaultOrder = PlaylistOrder.SEQUENTIAL;
  /** Current order used by playNext/playPrevious. */
  public PlaylistOrder playOrder = PlaylistOrder.SEQUENTIAL;
  public RepeatMode defaultRepeat = RepeatMode.OFF;
  /** Current repeat mode used by playNext/playPrevious. */
  public RepeatMode repeatMode = RepeatMode.OFF;
  /** State of the expander that built this playlist. */
  public PlaylistExpander.State expanderState;
  /** The tracks in list order (never null). */
  public List<AudioItem> tracks = new ArrayList<>();
  /** Indices into tracks, in shuffled play order; made by shuffle() (or on demand when size differs). */
  public List<Integer> shuffledTracks;
  /** Last player state seen for this playlist (shown by the list). */
  public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
  private int currentIndex = -1;

  Playlist() {
  }

  /** The playlist that the loaded file holds; stationId falls back to the context's package. */
  public Playlist(PlaylistFile file, Context context) {
    copyFrom(file.playlist);
    if (stationId == null) stationId = context.getPackageName();
  }

  /** Makes sure the shared random source for shuffle() exists. */
  public static synchronized void ensureInitialized() {
    if (random == null) random = new Random();
  }

  /** Whether the app's playlists go through the playlist manager (shipped setting R.bool.playlist_is_expandable). */
  public static boolean isExpandable(Context context) {
    return context.getResources().getBoolean(R.bool.playlist_is_expandable);
  }

  /** True when other is the same playlist (same uuid and playlistId), whatever its tracks or index. */
  public boolean matches(Playlist other) {
    return other != null && uuid != null && uuid.equals(other.uuid)
        && (playlistId == null ? other.playlistId == null : playlistId.equals(other.playlistId));
  }

  /** Number of tracks. */
  public int size() {
    return tracks == null ? 0 : tracks.size();
  }

  /** True when 0 <= index < size(). */
  public boolean isValidIndex(int index) {
    return index >= 0 && index < size();
  }

  /** The track at index, or null when the index is not valid. */
  public AudioItem getItem(int index) {
    return isValidIndex(index) ? tracks.get(index) : null;
  }

  /** The url of the track at index, or null when the index is not valid. */
  public String urlAt(int index) {
    AudioItem item = getItem(index);
    return item == null ? null : item.url;
  }

  /** True when index is valid and its track has a url. */
  public boolean canPlayItem(int index) {
    String url = urlAt(index);
    return url != null && url.length() > 0;
  }

  /** Index of the current track, -1 if none. */
  public int getCurrentIndex() {
    return currentIndex;
  }

  /** Makes index the current track (-1 for none). */
  public void setCurrentIndex(int index) {
    currentIndex = index;
  }

  /** The current track, or null. */
  public AudioItem currentItem() {
    return getItem(currentIndex);
  }

  /** Makes a new random shuffledTracks order of all tracks. */
  public void shuffle() {
    ensureInitialized();
    List<Integer> order = new ArrayList<>();
    for (int i = 0; i < size(); i++) order.add(i);
    Collections.shuffle(order, random);
    shuffledTracks = order;
  }

  /**
   * Moves the current index to the next track in playOrder (shuffledTracks when SHUFFLE). With
   * ONE_TRACK and TRACK_ENDED it stays on the current track. At the end it wraps only with
   * ALL_TRACKS. With no current track it goes to the first in order. Returns false (index unchanged)
   * when there is no next track.
   */
  public boolean playNext(AdvanceReason reason) {
    if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
      return true;
    }
    return move(1);
  }

  /**
   * Moves the current index to the previous track in playOrder; wraps to the last only with
   * ALL_TRACKS. Returns false (index unchanged) when there is no previous track.
   */
  public boolean playPrevious() {
    return move(-1);
  }

  private boolean move(int step) {
    int n = size();
    if (n == 0) return false;
    List<Integer> order;
    if (playOrder == PlaylistOrder.SHUFFLE) {
      if (shuffledTracks == null || shuffledTracks.size() != n) shuffle();
      order = shuffledTracks;
    } else {
      order = new ArrayList<>();
      for (int i = 0; i < n; i++) order.add(i);
    }
    int pos = isValidIndex(currentIndex) ? order.indexOf(currentIndex) + step : 0;
    if (pos < 0 || pos >= n) {
      if (repeatMode != RepeatMode.ALL_TRACKS) return false;
      pos = (pos + n) % n;
    }
    currentIndex = order.get(pos);
    return true;
  }

  private void copyFrom(Playlist p) {
    uuid = p.uuid;
    playlistId = p.playlistId;
    stationId = p.stationId;
    name = p.name;
    folderId = p.folderId;
    folder = p.folder;
    genre = p.genre;
    description = p.description;
    listener = p.listener;
    expandMode = p.expandMode;
    defaultOrder = p.defaultOrder;
    playOrder = p.playOrder;
    defaultRepeat = p.defaultRepeat;
    repeatMode = p.repeatMode;
    expanderState = p.expanderState;
    tracks = new ArrayList<>(p.tracks);
    shuffledTracks = p.shuffledTracks == null ? null : new ArrayList<>(p.shuffledTracks);
    currentIndex = p.currentIndex;
  }

  private JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject();
    json.put("uuid", uuid).put("playlistId", playlistId).put("stationId", stationId).put("name", name)
        .put("folderId", folderId).put("folder", folder).put("genre", genre).put("description", description)
        .put("listener", listener).put("expandMode", expandMode == null ? null : expandMode.name())
        .put("defaultOrder", defaultOrder.name()).put("playOrder", playOrder.name())
        .put("defaultRepeat", defaultRepeat.name()).put("repeatMode", repeatMode.name())
        .put("expanderState", expanderState == null ? null : expanderState.name())
        .put("currentIndex", currentIndex);
    JSONArray items = new JSONArray();
    for (AudioItem item : tracks) {
      items.put(new JSONObject().put("url", item.url).put("title", item.title)
          .put("description", item.description).put("type", item.type.name())
          .put("album", item.album).put("artist", item.artist).put("year", item.year));
    }
    json.put("tracks", items);
    if (shuffledTracks != null) json.put("shuffledTracks", new JSONArray(shuffledTracks));
    return json;
  }

  private static Playlist fromJson(JSONObject json) throws JSONException {
    Playlist p = new Playlist();
    p.uuid = str(json, "uuid");
    p.playlistId = str(json, "playlistId");
    p.stationId = str(json, "stationId");
    p.name = str(json, "name");
    p.folderId = str(json, "folderId");
    p.folder = str(json, "folder");
    p.genre = str(json, "genre");
    p.description = str(json, "description");
    p.listener = str(json, "listener");
    String s = str(json, "expandMode");
    p.expandMode = s == null ? null : ExpandMode.valueOf(s);
    p.defaultOrder = PlaylistOrder.valueOf(json.getString("defaultOrder"));
    p.playOrder = PlaylistOrder.valueOf(json.getString("playOrder"));
    p.defaultRepeat = RepeatMode.valueOf(json.getString("defaultRepeat"));
    p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
    s = str(json, "expanderState");
    p.expanderState = s == null ? null : PlaylistExpander.State.valueOf(s);
    p.currentIndex = json.optInt("currentIndex", -1);
    JSONArray items = json.getJSONArray("tracks");
    for (int i = 0; i < items.length(); i++) {
      JSONObject o = items.getJSONObject(i);
      p.tracks.add(new AudioItem(str(o, "url"), str(o, "title"), str(o, "description"),
          AudioItem.TrackType.valueOf(o.getString("type")), str(o, "album"), str(o, "artist"), str(o, "year")));
    }
    JSONArray order = json.optJSONArray("shuffledTracks");
    if (order != null) {
      p.shuffledTracks = new ArrayList<>();
      for (int i = 0; i < order.length(); i++) p.shuffledTracks.add(order.getInt(i));
    }
    return p;
  }

  private static String str(JSONObject json, String key) {
    return json.has(key) ? json.optString(key) : null;
  }

  /**
   * Builds a playlist: the screen's description (path, modes, listener) through
   * PlaylistExpander(Context), or the manager's copy through PlaylistExpander(uuid, stationId),
   * which keeps the source's identity, and its folder through folderId.
   */
  public static class PlaylistExpander {

    public enum State { PREPARING, STARTED, EXPANDING, FINISHED, CANCELLED }

    public volatile State state = State.PREPARING;
    /** Asset folder of the tracks; when null, folderId is the folder. */
    public String path;
    public String name;
    public String folderId;
    public String genre;
    public String description;
    public String listener;
    public ExpandMode expandMode;
    public PlaylistOrder defaultOrder = PlaylistOrder.SEQUENTIAL;
    public RepeatMode defaultRepeat = RepeatMode.OFF;
    public List<AudioItem> tracks;
    /** When the tracks were expanded (ms). */
    public long timestamp;
    private final String uuid;
    private final String stationId;

    /** A new playlist of this app: its identity comes from the package and the folder. */
    public PlaylistExpander(Context context) {
      this(null, context.getPackageName());
    }

    /** A playlist with the given identity (uuid null: made from stationId and the folder). */
    public PlaylistExpander(String uuid, String stationId) {
      this.uuid = uuid;
      this.stationId = stationId;
    }

    /**
     * Makes one track per entry of the four arrays (types hold TrackType names). Arrays of
     * different lengths give no tracks. Stops early when cancelled. Returns this.
     */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
      state = State.EXPANDING;
      tracks = null;
      if (files != null && titles != null && descriptions != null && types != null
          && files.length == titles.length && files.length == descriptions.length
          && files.length == types.length) {
        tracks = new ArrayList<>(files.length);
        for (int i = 0; i < files.length; i++) {
          if (isCancelled()) return this;
          AudioItem.Builder builder = new AudioItem.Builder();
          builder.url = files[i];
          builder.title = titles[i];
          builder.description = descriptions[i];
          builder.type = AudioItem.TrackType.valueOf(types[i]);
          tracks.add(builder.build());
        }
      }
      timestamp = System.currentTimeMillis();
      synchronized (this) {
        if (!isCancelled()) state = State.FINISHED;
      }
      return this;
    }

    /** Stops a running expand(). */
    public synchronized void cancel() {
      state = State.CANCELLED;
    }

    public boolean isCancelled() {
      return state == State.CANCELLED;
    }

    /** The playlist described so far (no tracks if none were expanded). */
    public Playlist build() {
      Playlist p = new Playlist();
      p.folder = path != null ? path : folderId;
      p.folderId = p.folder;
      p.stationId = stationId;
      p.playlistId = stationId + "/" + p.folder;
      p.uuid = uuid != null ? uuid : UUID.nameUUIDFromBytes(p.playlistId.getBytes()).toString();
      p.name = name;
      p.genre = genre;
      p.description = description;
      p.listener = listener;
      p.expandMode = expandMode;
      p.defaultOrder = p.playOrder = defaultOrder;
      p.defaultRepeat = p.repeatMode = defaultRepeat;
      p.expanderState = state;
      if (tracks != null) p.tracks.addAll(tracks);
      return p;
    }
  }

  /** A playlist saved as JSON with the time it was written. */
  public static class PlaylistFile {

    public enum FileState { NONE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

    public volatile FileState fileState = FileState.NONE;
    /** When save() wrote the file (ms since the epoch); set by save() and load(). */
    public long timeWhenPlaylistFileWasWrittenInMilliSecs;
    Playlist playlist;

    /** A file to load(). */
    public PlaylistFile() {
    }

    /** A file to save() the playlist to. */
    public PlaylistFile(Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isCancelled() {
      return fileState == FileState.CANCELLED;
    }

    /** Writes the playlist and the time now as one JSON object (UTF-8). */
    public void save(DataOutputStream out) throws IOException {
      timeWhenPlaylistFileWasWrittenInMilliSecs = System.currentTimeMillis();
      try {
        JSONObject json = playlist.toJson();
        json.put("timeWhenPlaylistFileWasWrittenInMilliSecs", timeWhenPlaylistFileWasWrittenInMilliSecs);
        out.write(json.toString().getBytes("UTF-8"));
      } catch (JSONException e) {
        throw new IOException(e);
      }
    }

    /**
     * Reads the named file of the app's files. Throws FileNotFoundException when there is none,
     * IOException when it can't be read or parsed; returns early (CANCELLED) when cancelled.
     */
    public void load(Context context, String name) throws IOException {
      synchronized (this) {
        if (!isCancelled()) fileState = FileState.LOADING;
      }
      try {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(name);
        try {
          byte[] buffer = new byte[8192];
          for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) bytes.write(buffer, 0, n);
        } finally {
          in.close();
        }
        if (isCancelled()) return;
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        Playlist p = fromJson(json);
        timeWhenPlaylistFileWasWrittenInMilliSecs = json.getLong("timeWhenPlaylistFileWasWrittenInMilliSecs");
        playlist = p;
      } catch (JSONException | IllegalArgumentException e) {
        fileState = FileState.FAILED;
        throw new IOException(e);
      } catch (IOException e) {
        fileState = FileState.FAILED;
        throw e;
      }
      synchronized (this) {
        if (!isCancelled()) fileState = FileState.LOADED;
      }
    }
  }
}
