/*
 * Checks Playlist on its own under Robolectric: stepping with next and previous in each repeat
 * mode, the shuffled play order, the equality and lookup helpers, and a save-then-load trip
 * through PlaylistStore. Every case builds a fresh list with the list helper, so no state is
 * shared between tests. Only the JSON case uses the application context, for the files it writes
 * and reads.
 */
package com.zallerel.yirumadanrichardpiano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zallerel.yirumadanrichardpiano.Playlist.AdvanceReason;
import com.zallerel.yirumadanrichardpiano.Playlist.RepeatMode;
import com.zallerel.yirumadanrichardpiano.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

  /**
   * Builds a list of size tracks with uris t0.ogg, t1.ogg and so on, titles T0, T1 and so on, and
   * type "file" for every track. For size 3 the uris are t0.ogg to t2.ogg. The modes are set on
   * the expander before the tracks are added and the list is built.
   */
  private static Playlist list(int size, ShuffleMode shuffle, RepeatMode repeat) {
    // Parallel arrays: the same index describes the same track in each one.
    String[] files = new String[size], texts = new String[size], types = new String[size];
    for (int i = 0; i < size; i++) {
      files[i] = "t" + i + ".ogg";
      texts[i] = "T" + i;
      types[i] = "file";
    }
    // Every list built here shares the base name "Folder/list", which is what lets isSamePlaylist
    // match lists of different lengths further down.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Folder/list", "L");
    expander.shuffleMode = shuffle;
    expander.repeatMode = repeat;
    // The texts array is passed twice, so each track's description equals its title.
    return expander.addTracks(files, texts, texts, types).build();
  }

  @Test
  public void nextAndPreviousUnderEachRepeatMode() {
    Playlist off = list(3, ShuffleMode.SEQUENTIAL, RepeatMode.OFF);
    assertTrue(off.next(AdvanceReason.MANUAL));          // no current track: starts at the first
    assertEquals(0, off.getCurrentIndex());
    assertFalse(off.previous());                          // OFF ends before the first...
    // Jumping straight to the last index tests the end of the list without stepping through it.
    off.setCurrentIndex(2);
    assertFalse(off.next(AdvanceReason.COMPLETED));       // ...and after the last
    assertEquals(2, off.getCurrentIndex());

    Playlist all = list(3, ShuffleMode.SEQUENTIAL, RepeatMode.ALL_TRACKS);
    all.setCurrentIndex(2);
    assertTrue(all.next(AdvanceReason.COMPLETED));
    assertEquals(0, all.getCurrentIndex());               // ALL_TRACKS wraps both ways
    assertTrue(all.previous());
    assertEquals(2, all.getCurrentIndex());

    // In ONE_TRACK mode the advance reason decides the result: COMPLETED stays on the track and
    // MANUAL moves to the next.
    Playlist one = list(3, ShuffleMode.SEQUENTIAL, RepeatMode.ONE_TRACK);
    one.setCurrentIndex(1);
    assertTrue(one.next(AdvanceReason.COMPLETED));
    assertEquals(1, one.getCurrentIndex());               // a finished track repeats
    assertTrue(one.next(AdvanceReason.MANUAL));
    assertEquals(2, one.getCurrentIndex());               // the user still moves on
  }

  @Test
  public void shuffledOrderPlaysEveryTrackOnceThenEnds() {
    Playlist shuffled = list(6, ShuffleMode.SHUFFLE, RepeatMode.OFF);
    // The current track is set before shuffle, so the shuffled order must begin with index 3,
    // which is why 3 is recorded as already played.
    shuffled.setCurrentIndex(3);
    shuffled.shuffle();
    Set<Integer> played = new HashSet<>();
    played.add(3);
    int[] order = new int[6];
    order[0] = 3;
    // Five completed advances must reach the other five tracks; a set size of 6 proves none came
    // twice.
    for (int i = 1; i < 6; i++) {
      assertTrue(shuffled.next(AdvanceReason.COMPLETED));
      order[i] = shuffled.getCurrentIndex();
      played.add(order[i]);
    }
    assertEquals(6, played.size());                       // the current track starts the order
    assertFalse(shuffled.next(AdvanceReason.COMPLETED));
    // Five calls to previous walk from order[4] back to order[0], the first track of the shuffled
    // order.
    for (int i = 4; i >= 0; i--) {
      assertTrue(shuffled.previous());
      assertEquals(order[i], shuffled.getCurrentIndex()); // previous walks the same order back
    }
    assertEquals("t3.ogg", shuffled.getItem(3).uri);     // item indices stay
  }

  @Test
  public void equalityIsByIdAndTracksAndNullSafe() {
    Playlist a = list(2, ShuffleMode.SEQUENTIAL, RepeatMode.OFF);
    // a and b differ only in their modes, so contentEquals must ignore shuffle and repeat.
    Playlist b = list(2, ShuffleMode.SHUFFLE, RepeatMode.ALL_TRACKS);
    // shorter has the same base name as a but one track instead of two, so it is the same playlist
    // with different tracks.
    Playlist shorter = list(1, ShuffleMode.SEQUENTIAL, RepeatMode.OFF);
    assertTrue(a.contentEquals(b));
    assertTrue(a.isSamePlaylist(shorter));
    assertFalse(a.hasSameTracks(shorter));
    assertFalse(a.contentEquals(null));
    assertFalse(a.isSamePlaylist(null));
    assertFalse(a.hasSameTracks(null));
    assertFalse(AudioItem.areSame(null, a.getItem(0)));
    // Two empty items never count as the same item.
    assertFalse(AudioItem.empty().isSameItem(AudioItem.empty()));
    // indexOf looks a track up by its uri and returns -1 when no track has it. getItem(-1) gives
    // null rather than throwing.
    assertEquals(1, a.indexOf("t1.ogg"));
    assertEquals(-1, a.indexOf("none"));
    assertNull(a.getItem(-1));
  }

  @Test
  public void jsonRoundTripsAPlaylist() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio413197/list", "Title");
    expander.shuffleMode = ShuffleMode.SHUFFLE;
    expander.repeatMode = RepeatMode.ONE_TRACK;
    expander.sortKey = "key";
    expander.sortOrder = 7;
    // The three tracks cover all three types, a null title and a null description, so the round
    // trip must carry those values through unchanged.
    Playlist saved = expander.addTracks(new String[] {"a.ogg", "http://h/b.ogg", "http://h/s"},
        new String[] {"A", null, "S"}, new String[] {"da", "db", null},
        new String[] {"file", "url", "stream"}).build();
    // The timestamp is set by hand so it can be compared exactly after loading.
    saved.timestamp = 1234L;
    new Playlist.PlaylistStore(saved).save(app, "round.json");

    Playlist.PlaylistStore store = new Playlist.PlaylistStore();
    // Loading fills the store, and toPlaylist then builds the list from it. The timestamp is read
    // from the store itself.
    store.load(app, "round.json");
    Playlist loaded = store.toPlaylist(app);
    assertTrue(loaded.contentEquals(saved));
    assertEquals(1234L, store.timestamp);
    assertEquals("Audio413197", loaded.folder);
    assertEquals("Title", loaded.title);
    assertEquals("key", loaded.sortKey);
    assertEquals(7, loaded.sortOrder);
    assertEquals(ShuffleMode.SHUFFLE, loaded.shuffleMode);
    assertEquals(RepeatMode.ONE_TRACK, loaded.repeatMode);
    for (int i = 0; i < 3; i++) {
      AudioItem s = saved.getItem(i), l = loaded.getItem(i);
      assertEquals(s.title, l.title);
      assertEquals(s.description, l.description);
      assertEquals(s.type, l.type);
    }

    // A file that does not exist must surface as FileNotFoundException from load.
    try {
      new Playlist.PlaylistStore().load(app, "missing.json");
      throw new AssertionError("loaded a missing file");
    } catch (FileNotFoundException expected) {
      // NOT_FOUND for the managers
    }
  }
}
