package com.fenvirel.taylorlover;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Immutable; equal when all fields are equal. Parcelable, as it travels
 * in intents and in saved state.
 */
public class AudioItem implements Parcelable {

  /** Kind of track. The Audio573379_track_types array holds these names. */
  public enum TrackType {
    /** A file: an asset of the playlist's folder, a local file or a remote URL. */
    AUDIO_FILE,
    /** A live stream, which has no end and can't be downloaded or set as a ringtone. */
    LIVE_STREAM;

    /** True for a live stream. */
    public boolean isLive() {
      return this == LIVE_STREAM;
    }
  }

  private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.AUDIO_FILE, null, null, null);

  /** Where the track is: a file name in the playlist's asset folder, or a URL. */
  public final String url;
  public final String title;
  public final String description;
  public final TrackType type;
  public final String album;
  public final String artist;
  public final String year;

  AudioItem(String url, String title, String description, TrackType type,
      String album, String artist, String year) {
    this.url = url;
    this.title = title;
    this.description = description;
    this.type = (type != null ? type : TrackType.AUDIO_FILE);
    this.album = album;
    this.artist = artist;
    this.year = year;
  }

  /** Sets url, title, description and type, then build(). */
  public static class Builder {
    public String url;
    public String title;
    public String description;
    public TrackType type;

    /** A new item from the builder's fields (a null type means AUDIO_FILE). */
    public AudioItem build() {
      return new AudioItem(url, title, description, type, null, null, null);
    }
  }

  /** One shared item with an empty url and title. */
  public static AudioItem empty() {
    return EMPTY;
  }

  /** True when both are null, or both are non-null with the same normalized url (any case) and type. */
  public static boolean isSameItem(AudioItem a, AudioItem b) {
    if (a == b) return true;
    if (a == null || b == null) return false;
    return a.type == b.type && normalize(a.url).equalsIgnoreCase(normalize(b.url));
  }

  /** The url trimmed and percent-decoded ("a%20b.mp3" and "a b.mp3" give the same); null gives "". */
  public static String normalize(String url) {
    return url == null ? "" : Uri.decode(url.trim());
  }

  /** True when the url has no scheme and is not an absolute path: a file in the playlist's asset folder. */
  public boolean isAssetFile() {
    return url != null && url.length() > 0 && url.indexOf(':') < 0 && !url.startsWith("/");
  }

  /** True for an http or https url (the caller still checks type.isLive()). */
  public boolean isDownloadable() {
    String u = url == null ? "" : url.trim().toLowerCase();
    return u.startsWith("http://") || u.startsWith("https://");
  }

  /** True when the url is worth showing to the user (not a bare asset file name). */
  public boolean showsUrl() {
    return url != null && url.length() > 0 && !isAssetFile();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof AudioItem)) return false;
    AudioItem other = (AudioItem) o;
    return type == other.type && ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title)
        && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
        && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year);
  }

  @Override
  public int hashCode() {
    return (url == null ? 0 : url.hashCode()) * 31 + type.hashCode();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(url);
    out.writeString(title);
    out.writeString(description);
    out.writeString(type.name());
    out.writeString(album);
    out.writeString(artist);
    out.writeString(year);
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      return new AudioItem(in.readString(), in.readString(), in.readString(),
          TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
