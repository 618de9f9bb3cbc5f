/*
 * Reads the audio player type from the app's default shared preferences.
 */
package com.fenvirel.taylorlover;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
  private PodcastPreferences() {
  }

  /**
   * The stored "player_type" name, STREAM when none is stored.
   */
  public static PlayerType getPlayerType(Context context) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    // valueOf throws IllegalArgumentException when the stored name matches no PlayerType constant.
    return PlayerType.valueOf(preferences.getString("player_type", PlayerType.STREAM.name()));
  }
}
