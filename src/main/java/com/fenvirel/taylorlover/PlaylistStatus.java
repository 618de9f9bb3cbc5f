package com.fenvirel.taylorlover;

/**
 * State of the playlist manager's last job. The manager keeps it in shared preferences under its
 * name (see Audio573379_PlaylistManager.readStatus), so renaming a constant loses stored values.
 */
public enum PlaylistStatus {
  /** Nothing has run yet. */
  UNKNOWN,
  LOADING,
  /** The saved file was read and is young enough. */
  FRESH,
  /** The saved file was read but is older than the allowed age. */
  STALE,
  /** There is no saved file. */
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
