package com.fenvirel.taylorlover;

import java.util.Locale;

public final class TimeUtils {
  private TimeUtils() {
  }

  /**
   * Milliseconds as minutes and two-digit seconds: 0 gives "0:00", 61000 gives "1:01", and an hour
   * stays in minutes ("60:00").
   */
  public static String formatTime(int milliseconds) {
    int seconds = milliseconds / 1000;
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
