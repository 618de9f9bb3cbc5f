package com.fenvirel.taylorlover;

/**
 * The tags of a track file, as read by AssetTrackInfoTask or RemoteTrackInfoTask. A tag the file
 * does not have is null.
 */
public class TrackMetadata {
  public String title;
  public String album;
  public String artist;
  public String year;
}
