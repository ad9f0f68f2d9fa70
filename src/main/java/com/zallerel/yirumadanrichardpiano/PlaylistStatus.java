/*
 * Steps of loading, expanding and saving a playlist, each with an in-progress state and its
 * outcomes.
 */
package com.zallerel.yirumadanrichardpiano;

/**
 * A playlist manager's processing status, stored by name in its preferences and broadcast by name.
 */
public enum PlaylistStatus {
  UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
  ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
