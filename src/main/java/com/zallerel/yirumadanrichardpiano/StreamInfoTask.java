/*
 * Fetches a SHOUTcast v1 status page on a background thread and turns its comma-separated line
 * into a TrackMetadata. doInBackground stores the URL and an error code in fields. onPostExecute
 * runs after it and reads them, so an OnResultListener hears of a failure before every listener
 * gets the result.
 */
package com.zallerel.yirumadanrichardpiano;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast v1 status page http://host:port/7.html of a stream URL. Its body is
 * `current,status,peak,max,unique,bitrate,title` inside html tags. A failure gives
 * TrackMetadata.empty(), and an OnResultListener also gets onError first.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackMetadata> {
  /** The page could not be fetched (bad URL, no server, HTTP error). */
  static final int ERROR_NO_PAGE = -1;
  /** The page has no status line. */
  static final int ERROR_BAD_PAGE = -3;

  public interface Listener {
    void onInfoReady(TrackMetadata info);
  }

  public interface OnResultListener extends Listener {
    void onError(String url, int errorCode);
  }

  /**
   * Called exactly once per task. It learns of errors only when it also implements
   * OnResultListener.
   */
  private final Listener listener;
  private String url;
  /**
   * Stays 0 on success. doInBackground sets it and onPostExecute reads it.
   */
  private int errorCode;

  public StreamInfoTask(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackMetadata doInBackground(String... urls) {
    url = urls[0];
    String page;
    try {
      URL stream = new URL(url);
      HttpURLConnection connection =
        (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
      // SHOUTcast sends the audio instead of the page to clients that are not browsers
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      try {
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Reads to the end of the stream. read returns -1 there and never 0 for this non-empty
        // buffer.
        for (int n; (n = in.read(buffer)) > 0; ) {
          out.write(buffer, 0, n);
        }
        page = out.toString("UTF-8");
      } finally {
        connection.disconnect();
      }
    } catch (IOException e) {
      errorCode = ERROR_NO_PAGE;
      return TrackMetadata.empty();
    }

    // Tags are stripped before the split, and the limit of 7 keeps commas inside the title. For
    // example, <body>3,1,9,100,5,128,A, B</body> gives bitrate 128 and title "A, B".
    String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
    try {
      TrackMetadata info = new TrackMetadata(fields[6]);
      info.currentListeners = Integer.parseInt(fields[0].trim());
      info.status = Integer.parseInt(fields[1].trim());
      info.peakListeners = Integer.parseInt(fields[2].trim());
      info.maxListeners = Integer.parseInt(fields[3].trim());
      info.uniqueListeners = Integer.parseInt(fields[4].trim());
      info.bitrate = Integer.parseInt(fields[5].trim());
      return info;
    } catch (RuntimeException e) {
      errorCode = ERROR_BAD_PAGE;
      return TrackMetadata.empty();
    }
  }

  @Override
  protected void onPostExecute(TrackMetadata info) {
    // onError comes before onInfoReady. A plain Listener gets only the empty result.
    if (errorCode != 0 && listener instanceof OnResultListener) {
      ((OnResultListener) listener).onError(url, errorCode);
    }
    listener.onInfoReady(info);
  }
}
