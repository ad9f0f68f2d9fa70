/*
 * Keeps the application Context in a static field.
 */
package com.zallerel.yirumadanrichardpiano;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application Context for the static helpers that have none passed in (NetworkPrefs,
 * AudioCacheMap).
 */
public class AudioApplication extends Application {

  private static Context appContext;

  @Override
  public void onCreate() {
    super.onCreate();
    appContext = getApplicationContext();
  }

  /**
   * Returns null until Application.onCreate has run, so the static helpers that call it need the
   * application to be created first.
   */
  public static Context getContext() {
    return appContext;
  }
}
