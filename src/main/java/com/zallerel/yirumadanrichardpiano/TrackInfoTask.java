/*
 * Generic AsyncTask base for the track lookups, plus shared helpers around MediaMetadataRetriever.
 * Subclasses choose the parameter and result types. readTags builds an AudioItem of type FILE from
 * a retriever's tags, and release frees the retriever once reading is done.
 */
package com.zallerel.yirumadanrichardpiano;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

/**
 * Base of the track info lookups. Each task calls its listener once, from onPostExecute (on the
 * main thread), also when the lookup fails, and never after cancel().
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

  /** Receives the tags of a file or asset track, or null when they could not be read. */
  public interface Listener {
    void onInfoReady(AudioItem info);
  }

  /** The title, album, artist and year tags of the retriever's source; null when it has none. */
  static AudioItem readTags(MediaMetadataRetriever retriever) {
    // The title comes from the title tag. Album, artist and year start null and are filled from
    // their own tags below.
    AudioItem info = new AudioItem(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
      null, null, AudioItem.TrackType.FILE);
    info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    // A source missing all four tags counts as untagged, so callers get null rather than an empty
    // AudioItem.
    boolean tagged = info.title != null || info.album != null || info.artist != null || info.year != null;
    return tagged ? info : null;
  }

  /**
   * Swallows the IOException that release declares, so callers can use it in a finally block.
   */
  static void release(MediaMetadataRetriever retriever) {
    try {
      retriever.release();
    } catch (IOException e) {
      // Nothing left to free
    }
  }
}
