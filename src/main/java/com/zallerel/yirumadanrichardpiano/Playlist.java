/*
 * Holds an ordered list of AudioItem tracks and a current index. next() and previous() move that
 * index through step(), either in list order or through a shuffled order of indices.
 * PlaylistExpander builds a Playlist from parallel string arrays and fetches an RSS feed for each
 * podcast entry. PlaylistStore writes a Playlist as JSON to an app-private file and reads it back.
 * Both helpers keep volatile flags so another thread can watch their progress or cancel them,
 * while Playlist itself has no synchronization.
 */
package com.zallerel.yirumadanrichardpiano;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * A list of tracks with a current index and the shuffle and repeat modes that move it. Shared by a
 * screen, AudioService and the screen's playlist manager.
 */
public class Playlist {

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  /** Why the list advances: the user, or the end of a track (where ONE_TRACK repeats it). */
  public enum AdvanceReason { MANUAL, COMPLETED }

  public enum ExpandMode { AUTOMATIC, MANUAL }

  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  /**
   * Read by PlaylistAdapter to mark the current row; no method of Playlist changes it.
   */
  public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
  /** The id is the expander's base name; folder is its part before the last '/' (the asset folder). */
  public String id, title, folder, sortKey;
  public int sortOrder;
  /** When the list was built, kept through saves and loads. */
  long timestamp;

  private final List<AudioItem> items = new ArrayList<>();
  /**
   * -1 means no current track. Every getter checks the index with isValidIndex, so an out-of-range
   * value gives null or false instead of throwing. setCurrentIndex stores any value without
   * checking.
   */
  private int currentIndex = -1;
  /** The shuffled play order (item indices), made by shuffle(). */
  private List<Integer> order;

  /** True if a track type is podcast, so the list is expanded by the playlist manager. */
  public static boolean isExpandable(Context context, int typesRes, int filesRes) {
    // The match is exact and case-sensitive.
    for (String type : context.getResources().getStringArray(typesRes)) {
      if ("podcast".equals(type)) {
        return true;
      }
    }
    return false;
  }

  /** Nothing to prepare: merging copies the current index and player state. */
  public static void prepareMerge() {
  }

  public int size() {
    return items.size();
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int index) {
    currentIndex = index;
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  public boolean isCurrentIndex(int index) {
    return isValidIndex(index) && index == currentIndex;
  }

  /** The item at index, or null. */
  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  /** The cache key of the item at index: its uri. */
  public String getCacheKey(int index) {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  public int indexOf(AudioItem item) {
    return items.indexOf(item);
  }

  public int indexOf(String uri) {
    for (int i = 0; i < items.size(); i++) {
      // Calls equals on each item's uri, so every item needs a non-null uri; a null argument
      // matches nothing.
      if (items.get(i).uri.equals(uri)) {
        return i;
      }
    }
    return -1;
  }

  /** Same id. */
  public boolean isSamePlaylist(Playlist other) {
    // Two playlists whose ids are both null count as the same.
    return other != null && Objects.equals(id, other.id);
  }

  /** Same uris in the same order. */
  public boolean hasSameTracks(Playlist other) {
    if (other == null || other.size() != size()) {
      return false;
    }
    for (int i = 0; i < size(); i++) {
      if (!items.get(i).isSameItem(other.items.get(i))) {
        return false;
      }
    }
    return true;
  }

  /** Same id and tracks. */
  public boolean contentEquals(Object other) {
    // instanceof is false for null, so a null argument gives false.
    return other instanceof Playlist && isSamePlaylist((Playlist) other) && hasSameTracks((Playlist) other);
  }

  /** Makes a new random play order, starting at the current track; item indices stay. */
  public void shuffle() {
    // order holds item indices, so items keep their positions and only the play order changes.
    order = new ArrayList<>();
    for (int i = 0; i < items.size(); i++) {
      order.add(i);
    }
    // Collections.shuffle uses its own default source of randomness.
    Collections.shuffle(order);
    if (isValidIndex(currentIndex)) {
      // The current track is moved to the front so the rest of the order plays after it. For items
      // 0..3 with current 2, the order [3,2,0,1] finds 2 at position 1 and becomes [2,3,0,1].
      Collections.swap(order, 0, order.indexOf(currentIndex));
    }
  }

  /**
   * Moves to the next track of the play order. At the end of a track ONE_TRACK stays on it; past
   * the last track ALL_TRACKS (and a manual ONE_TRACK) wraps and OFF ends, returning false.
   */
  public boolean next(AdvanceReason reason) {
    // Only a COMPLETED advance with a valid current track repeats it; a manual next, or having no
    // current track, steps normally.
    if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
      return true;
    }
    return step(1);
  }

  /** Moves to the previous track of the play order, wrapping unless repeat is OFF. */
  public boolean previous() {
    return step(-1);
  }

  /**
   * Moves delta positions in the play order. In SEQUENTIAL mode positions are list indices; in
   * SHUFFLE mode they are positions in order, which maps each position to an item index. Returns
   * false, leaving currentIndex unchanged, on an empty list or when stepping past either end with
   * repeat OFF.
   */
  private boolean step(int delta) {
    int size = items.size();
    if (size == 0) {
      return false;
    }
    boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
    // order is rebuilt when it is missing or the item count has changed, since its indices would
    // no longer cover the list; the rebuild puts the current track first.
    if (shuffled && (order == null || order.size() != size)) {
      shuffle();
    }
    // Without a current track, play starts at the first track of the play order.
    int pos = !isValidIndex(currentIndex) ? 0 : (shuffled ? order.indexOf(currentIndex) : currentIndex) + delta;
    // Sequential example: with 3 items and current 2, a delta of +1 gives pos 3, which is past the
    // end.
    if (pos < 0 || pos >= size) {
      if (repeatMode == RepeatMode.OFF) {
        return false;
      }
      // Wrap example: (3 + 3) % 3 = 0, and previous from 0 gives (-1 + 3) % 3 = 2. Adding size
      // once is enough because delta is only ever ±1.
      pos = (pos + size) % size;
    }
    currentIndex = shuffled ? order.get(pos) : pos;
    return true;
  }

  /**
   * Builds a playlist from parallel track arrays. A podcast entry is fetched (an RSS feed) and
   * replaced by one url track per item enclosure.
   */
  public static class PlaylistExpander {
    /**
     * baseName, when set, replaces the constructor's id as the playlist id.
     */
    public String baseName, ownerClassName, sortKey;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public int sortOrder;

    private String id, title;
    private String[] files = {}, titles, descriptions, types;
    /**
     * volatile so a cancel() from another thread is seen by the loops in build() and
     * addEpisodes(), and so the status getters see started and finished.
     */
    private volatile boolean started, finished, cancelled;

    /**
     * Leaves id and title null, so the playlist has an id only if baseName is set.
     */
    public PlaylistExpander(Context context) {
    }

    public PlaylistExpander(String id, String title) {
      this.id = id;
      this.title = title;
    }

    public PlaylistExpander addTracks(Context context, int files, int titles, int descriptions, int types) {
      Resources res = context.getResources();
      return addTracks(res.getStringArray(files), res.getStringArray(titles),
        res.getStringArray(descriptions), res.getStringArray(types));
    }

    /**
     * Stores the arrays as given; build() reads titles, descriptions and types at each index of
     * files, so they must be at least as long as files.
     */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
      this.files = files;
      this.titles = titles;
      this.descriptions = descriptions;
      this.types = types;
      return this;
    }

    /** The playlist, or null when a feed cannot be read. Stops adding tracks once cancelled. */
    public Playlist build() {
      started = true;
      Playlist playlist = new Playlist();
      playlist.id = baseName != null ? baseName : id;
      // An id such as "podcasts/news" gives the folder "podcasts"; an id without '/' gives a null
      // folder.
      int slash = playlist.id != null ? playlist.id.lastIndexOf('/') : -1;
      playlist.folder = slash >= 0 ? playlist.id.substring(0, slash) : null;
      playlist.title = title;
      playlist.sortKey = sortKey;
      playlist.sortOrder = sortOrder;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.timestamp = System.currentTimeMillis();
      try {
        // A cancelled build still returns a playlist, holding only the tracks added before the
        // cancel was seen.
        for (int i = 0; i < files.length && !cancelled; i++) {
          // Types are uppercased with Locale.ROOT, so "podcast" maps to PODCAST. An unknown name
          // throws IllegalArgumentException, which is not among the exceptions caught below.
          AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i].toUpperCase(Locale.ROOT));
          if (type == AudioItem.TrackType.PODCAST) {
            addEpisodes(files[i], playlist.items);
          } else {
            playlist.items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
          }
        }
      } catch (IOException | XmlPullParserException e) {
        e.printStackTrace();
        playlist = null;
      }
      finished = true;
      return playlist;
    }

    /** Adds one url track per RSS item with an enclosure, with the item's title and description. */
    private void addEpisodes(String feedUrl, List<AudioItem> items) throws IOException, XmlPullParserException {
      HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
      try {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser detect it from the stream.
        parser.setInput(connection.getInputStream(), null);
        String title = null, description = null, enclosure = null;
        // Cancellation is checked at every parser event; episodes added before it are kept.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
          String name = parser.getName();
          if (event == XmlPullParser.START_TAG) {
            if ("item".equals(name)) {
              // The fields are reset at each item start, so a channel title or a previous item's
              // values never reach the next episode.
              title = description = enclosure = null;
            } else if ("title".equals(name)) {
              // nextText() leaves the parser on the title's end tag, so the loop's next()
              // continues after it.
              title = parser.nextText();
            } else if ("description".equals(name)) {
              description = parser.nextText();
            } else if ("enclosure".equals(name)) {
              enclosure = parser.getAttributeValue(null, "url");
            }
          } else if (event == XmlPullParser.END_TAG && "item".equals(name) && enclosure != null) {
            items.add(new AudioItem(title, description, enclosure, AudioItem.TrackType.URL));
          }
        }
      } finally {
        connection.disconnect();
      }
    }

    public boolean isPending() {
      return !started;
    }

    public boolean isRunning() {
      return started && !finished;
    }

    public boolean isCancelled() {
      return cancelled;
    }

    public void cancel() {
      cancelled = true;
    }
  }

  /**
   * Saves a playlist as JSON in an app file, with its timestamp, and loads it back. Setting state
   * to CANCELLED stops a load that has not finished, or a save that has not started.
   */
  public static class PlaylistStore {
    public enum PlaylistStoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    /**
     * volatile so another thread can set CANCELLED and have it seen by the read loop in load().
     */
    public volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
    /** When the stored playlist was built. */
    public long timestamp;
    private Playlist playlist;

    public PlaylistStore() {
    }

    public PlaylistStore(Playlist playlist) {
      this.playlist = playlist;
    }

    /** Throws FileNotFoundException when the file is missing; an unreadable file FAILED. */
    public void load(Context context, String filename) throws IOException {
      // A store cancelled before load starts never opens the file.
      if (state == PlaylistStoreState.CANCELLED) {
        return;
      }
      state = PlaylistStoreState.RUNNING;
      // Opened before the try, so a missing file throws out of load with state left RUNNING and
      // nothing to close.
      InputStream in = context.openFileInput(filename);
      try {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The state is checked after each read of up to 8192 bytes.
        for (int n; (n = in.read(buffer)) > 0 && state != PlaylistStoreState.CANCELLED; ) {
          bytes.write(buffer, 0, n);
        }
        // A cancel during reading returns with state CANCELLED and discards the bytes read;
        // playlist is unchanged.
        if (state == PlaylistStoreState.CANCELLED) {
          return;
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        Playlist loaded = new Playlist();
        // save() leaves out null fields, because put with a null value removes the key, and
        // optString with a null fallback turns them back into null here.
        loaded.id = json.optString("id", null);
        loaded.title = json.optString("title", null);
        loaded.folder = json.optString("folder", null);
        loaded.sortKey = json.optString("sortKey", null);
        // sortOrder, both modes, timestamp, tracks, and each track's uri and type are required. If
        // any is missing, JSONException sets the state to FAILED.
        loaded.sortOrder = json.getInt("sortOrder");
        loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        // The saved timestamp goes to both the store and the loaded playlist.
        loaded.timestamp = timestamp = json.getLong("timestamp");
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
          JSONObject track = tracks.getJSONObject(i);
          loaded.items.add(new AudioItem(track.optString("title", null), track.optString("description", null),
            track.getString("uri"), AudioItem.TrackType.valueOf(track.getString("type"))));
        }
        // Replaced only after every field and track has parsed, so a failed load keeps the
        // previous playlist.
        playlist = loaded;
        state = PlaylistStoreState.DONE;
      } catch (JSONException e) {
        e.printStackTrace();
        state = PlaylistStoreState.FAILED;
      } finally {
        in.close();
      }
    }

    public void save(Context context, String filename) throws IOException {
      if (state == PlaylistStoreState.CANCELLED) {
        return;
      }
      state = PlaylistStoreState.RUNNING;
      // Needs the playlist given to the constructor, or one set by an earlier load.
      timestamp = playlist.timestamp;
      try {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : playlist.items) {
          tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
            .put("uri", item.uri).put("type", item.type.name()));
        }
        JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
          .put("folder", playlist.folder).put("sortKey", playlist.sortKey).put("sortOrder", playlist.sortOrder)
          .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
          .put("timestamp", timestamp).put("tracks", tracks);
        // MODE_PRIVATE replaces any existing file of that name.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
          out.write(json.toString().getBytes("UTF-8"));
        } finally {
          out.close();
        }
        state = PlaylistStoreState.DONE;
      } catch (JSONException e) {
        // JSON errors surface as IOException, the same type as write failures; either one leaves
        // the state RUNNING.
        throw new IOException(e);
      }
    }

    /** The loaded (or given) playlist. */
    public Playlist toPlaylist(Context context) {
      return playlist;
    }

    public boolean isCancelled() {
      return state == PlaylistStoreState.CANCELLED;
    }

    public boolean hasFailed() {
      return state == PlaylistStoreState.FAILED;
    }

    public boolean isPending() {
      return state == PlaylistStoreState.PENDING;
    }

    public boolean isRunning() {
      return state == PlaylistStoreState.RUNNING;
    }
  }
}
