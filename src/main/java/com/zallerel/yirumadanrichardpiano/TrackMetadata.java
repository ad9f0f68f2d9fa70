/*
 * Mutable holder for one status-page reading. StreamInfoTask constructs it with the title and then
 * fills the public counters.
 */
package com.zallerel.yirumadanrichardpiano;

/** The statistics and current song of a SHOUTcast v1 stream, as its /7.html status page gives them. */
public class TrackMetadata {
  /**
   * One shared instance with title "" and all counters at 0. Every failed lookup returns it, so
   * writing to its public fields would change every failed result.
   */
  private static final TrackMetadata EMPTY = new TrackMetadata("");

  /** 0 when the stream is offline. */
  public int status;
  public int currentListeners;
  public int uniqueListeners;
  public int peakListeners;
  public int maxListeners;
  /** In kbps. */
  public int bitrate;

  private final String songTitle;

  TrackMetadata(String songTitle) {
    this.songTitle = songTitle;
  }

  /** The current song, "" when unknown. */
  public String getSongTitle() {
    return songTitle;
  }

  /** The shared "no metadata" instance; callers compare against it by reference. */
  public static TrackMetadata empty() {
    return EMPTY;
  }
}
