/*
 * Turns a millisecond position into clock text and drops partial seconds. For example, 3725000 ms
 * is 3725 s and shows as 1:02:05, while 59999 ms shows as 0:59.
 */
package com.zallerel.yirumadanrichardpiano;

import java.util.Locale;

/**
 * Formats a track time for the music controls.
 */
public class TimeFormatter {

  /** {@code m:ss}, or {@code h:mm:ss} from one hour; {@code 0:00} for zero or less. */
  public static String format(int ms) {
    int s = Math.max(ms, 0) / 1000;
    if (s >= 3600) {
      return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }
    return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
  }
}
