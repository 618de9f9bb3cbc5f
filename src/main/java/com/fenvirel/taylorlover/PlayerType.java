package com.fenvirel.taylorlover;

/**
 * How the player gets its audio. The screen and the play intents send the ordinal as the
 * PLAYER_TYPE extra (0, STREAM).
 */
public enum PlayerType {
  STREAM
}
