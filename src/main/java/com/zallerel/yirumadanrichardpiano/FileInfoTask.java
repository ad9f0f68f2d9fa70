/*
 * Reads the metadata tags of one local path or remote URL on a background thread with
 * MediaMetadataRetriever, through readTags and release. The result, or null on failure, goes to
 * the listener on the main thread.
 */
package com.zallerel.yirumadanrichardpiano;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/** Reads the tags of a file path or a remote URL. */
public class FileInfoTask extends TrackInfoTask<String, AudioItem> {
  private final TrackInfoTask.Listener listener;

  public FileInfoTask(TrackInfoTask.Listener listener) {
    this.listener = listener;
  }

  @Override
  protected AudioItem doInBackground(String... uris) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // The variant with headers also takes http(s) URLs
      retriever.setDataSource(uris[0], new HashMap<String, String>());
      return readTags(retriever);
    } catch (RuntimeException e) {
      return null;
    } finally {
      release(retriever);
    }
  }

  @Override
  protected void onPostExecute(AudioItem info) {
    listener.onInfoReady(info);
  }
}
