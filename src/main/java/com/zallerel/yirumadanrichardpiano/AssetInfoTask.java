/*
 * Reads an asset's tags for a listener. doInBackground points a MediaMetadataRetriever at the
 * descriptor's byte range, readTags builds the AudioItem, and onPostExecute passes it on. A
 * retriever failure yields null, so the listener must accept null.
 */
package com.zallerel.yirumadanrichardpiano;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the tags of a bundled asset from its AssetFileDescriptor, which it closes. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioItem> {
  private final TrackInfoTask.Listener listener;

  public AssetInfoTask(TrackInfoTask.Listener listener) {
    this.listener = listener;
  }

  @Override
  protected AudioItem doInBackground(AssetFileDescriptor... fds) {
    AssetFileDescriptor fd = fds[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // An asset can lie inside the APK file, so the offset and length select its bytes out of the
      // larger file the descriptor refers to.
      retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
      return readTags(retriever);
    } catch (RuntimeException e) {
      return null;
    } finally {
      // Cleanup runs on success and on failure, so the descriptor is always closed and the caller
      // must not reuse it.
      release(retriever);
      try {
        fd.close();
      } catch (IOException e) {
        // Already closed
      }
    }
  }

  @Override
  protected void onPostExecute(AudioItem info) {
    listener.onInfoReady(info);
  }
}
