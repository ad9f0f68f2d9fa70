/*
 * Fixed podcast settings. getPlayerType ignores the context and always returns STREAM, so cached
 * playback is never chosen here.
 */
package com.zallerel.yirumadanrichardpiano;

import android.content.Context;

/**
 * The app's podcast settings. There is no settings screen, so the defaults apply.
 */
public class PodcastPreferences {

  /** Remote tracks are streamed. */
  public static PlayerType getPlayerType(Context context) {
    return PlayerType.STREAM;
  }
}
