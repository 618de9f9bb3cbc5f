package com.fenvirel.taylorlover;

/**
 * A SHOUTcast server's status, as its 7.html page gives it. empty() stands for "no status".
 */
public final class ShoutcastInfo {
  private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

  /** Non-zero while a source feeds the stream. */
  public final int online;
  public final int currentListeners;
  /** The server's unique listeners. */
  public final int uniqueListeners;
  public final int peakListeners;
  public final int maxListeners;
  /** In kbit/s. */
  public final int bitrate;
  private final String description;

  ShoutcastInfo(int online, int currentListeners, int uniqueListeners, int peakListeners,
      int maxListeners, int bitrate, String description) {
    this.online = online;
    this.currentListeners = currentListeners;
    this.uniqueListeners = uniqueListeners;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.bitrate = bitrate;
    this.description = description;
  }

  /** The one shared instance without status. */
  public static ShoutcastInfo empty() {
    return EMPTY;
  }

  /** What the stream is playing now; never null. */
  public String description() {
    return description;
  }
}
