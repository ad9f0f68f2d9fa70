package com.zallerel.yirumadanrichardpiano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** The playlist jobs through the screens and their playlist managers, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

  /**
   * PM is the prefix of Audio413197's manager actions and broadcasts. EXTRA is the prefix of the
   * extras that every manager reads.
   */
  private static final String PM = "com.zallerel.yirumadanrichardpiano.Audio413197.PlaylistManager.";
  private static final String EXTRA = "com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.";
  /**
   * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
   */
  private static final long DAY = 86400000L;

  private final Application app = RuntimeEnvironment.getApplication();
  private final Host host = new Host();

  /**
   * Polls for up to 20 seconds, pumping the host between checks. The final assert makes a timeout
   * fail the test with "timed out" instead of letting it carry on.
   */
  private void until(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 20000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      host.pump(20);
    }
    assertTrue("timed out", done.getAsBoolean());
  }

  private <T extends Activity> ActivityController<T> open(Class<T> type) {
    // setup() runs the activity through create, start and resume, and the pump that follows lets
    // work started at that point get going.
    ActivityController<T> controller = Robolectric.buildActivity(type, new Intent(app, type)).setup();
    host.pump(100);
    return controller;
  }

  /**
   * Returns an empty list while the recycler has no adapter yet, instead of failing.
   */
  private static List<String> titles(Activity screen) {
    PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    List<String> titles = new ArrayList<>();
    for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
      titles.add(adapter.getItem(i).title);
    }
    return titles;
  }

  private static Menu menu(Activity screen) {
    return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
  }

  /** Saves a screen's list file holding one marked track, built at the given time. */
  private void saveMarked(String screen, long builtAt) throws Exception {
    // The base name joins the screen name with its digits after the first five characters:
    // "Audio413197" gives "413197".
    Playlist marked = new Playlist.PlaylistExpander(screen + "/playlist_849219_686881_" + screen.substring(5), null)
        .addTracks(new String[] {"x.ogg"}, new String[] {"Marked"}, new String[] {""}, new String[] {"file"}).build();
    // The timestamp decides whether a screen treats the file as fresh or as stale, so callers pass
    // either now or a time in the past.
    marked.timestamp = builtAt;
    // Uses the same "<screen>_playlist.json" name that the tests below check for, so the screen's
    // manager finds this file.
    new Playlist.PlaylistStore(marked).save(app, screen + "_playlist.json");
  }

  @Test
  public void staticListShowsItsThreeTracksWithoutRefresh() {
    Audio410653 screen = open(Audio410653.class).get();
    assertEquals(List.of("River Flows", "Kiss the Rain", "May Be"), titles(screen));
    assertNull(menu(screen).findItem(R.id.refresh));
    // Opening the static screen leaves its manager status at UNKNOWN.
    assertEquals(PlaylistStatus.UNKNOWN, Audio410653_PlaylistManager.readStatus(app));
  }

  @Test
  public void expandableListExpandsItsFeedSavesAndReloadsTheSavedFileOnRestart() throws Exception {
    ActivityController<Audio412290> controller = open(Audio412290.class);
    Audio412290 screen = controller.get();
    // The list is expanded and saved in the background, so the titles are read only once the
    // status reaches SAVED.
    until(() -> Audio412290_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
    assertEquals(List.of("Ballade", "Mariage", "Piano Radio", "Episode 1", "Episode 2"), titles(screen));
    Playlist expanded = Audio412290_PlaylistManager.getCurrentPlaylist();
    assertEquals("http://127.0.0.1:8089/episode2.ogg", expanded.getItem(4).uri);
    assertEquals(AudioItem.TrackType.URL, expanded.getItem(4).type);
    assertEquals("The second piano episode", expanded.getItem(4).description);
    assertEquals("Audio412290", expanded.folder);

    File saved = app.getFileStreamPath("Audio412290_playlist.json");
    // Deleting the file first means its return can only come from what stop() triggers.
    assertTrue(saved.delete());
    controller.stop();                       // onStop saves the list
    until(saved::exists);
    until(() -> Audio412290_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
    // A fresh one-track "Marked" file means the screen can show "Marked" after the restart only if
    // it reloads the saved file rather than keeping the list it holds.
    saveMarked("Audio412290", System.currentTimeMillis());
    controller.restart().resume();           // a SAVED list is loaded again
    until(() -> titles(screen).equals(List.of("Marked")));
    // The reloaded list also reaches the AudioService.
    assertEquals("Marked", host.service(AudioService.class).getPlaylist().getItem(0).title);
  }

  @Test
  public void staleFileIsExpandedAgainAndRefreshShowsTheSpinnerUntilExpanded() throws Exception {
    // A file two days old is treated as stale, so the screen must expand its list again rather
    // than show "Marked".
    saveMarked("Audio413197", System.currentTimeMillis() - 2 * DAY);
    Audio413197 screen = open(Audio413197.class).get();
    until(() -> Audio413197_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
    assertEquals(List.of("Nocturne", "Remote Etude", "Episode 1", "Episode 2"), titles(screen));
    // Reading the file again shows that the new expansion overwrote it with a timestamp less than
    // a day old.
    Playlist.PlaylistStore store = new Playlist.PlaylistStore();
    store.load(app, "Audio413197_playlist.json");
    assertTrue(System.currentTimeMillis() - store.timestamp < DAY);

    // The list before the refresh is kept for comparison. After the refresh it must be a new
    // object with the same content.
    Playlist before = Audio413197_PlaylistManager.getCurrentPlaylist();
    MenuItem refresh = menu(screen).findItem(R.id.refresh);
    assertTrue(menu(screen).performIdentifierAction(R.id.refresh, 0));
    assertNotNull(MenuItemCompat.getActionView(refresh));    // the spinner until PLAYLIST_EXPANDED
    until(() -> MenuItemCompat.getActionView(refresh) == null);
    Playlist refreshed = Audio413197_PlaylistManager.getCurrentPlaylist();
    assertNotSame(before, refreshed);
    assertTrue(refreshed.contentEquals(before));

    assertTrue(menu(screen).performIdentifierAction(R.id.refresh, 0));
    // The second refresh's EXPAND intent is delivered by hand with its files array swapped for the
    // titles array, so the expansion fails. The spinner must still clear, the status must be
    // ERROR_EXPANDING and the screen must keep its four rows.
    Intent expand = shadowOf(app).getNextStartedService();    // run with a feed that cannot be read
    assertEquals(PM + "action.EXPAND", expand.getAction());
    host.service(Audio413197_PlaylistManager.class)
        .onStartCommand(expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio413197_track_titles), 0, 9);
    until(() -> MenuItemCompat.getActionView(refresh) == null);
    assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio413197_PlaylistManager.readStatus(app));
    assertEquals(4, titles(screen).size());
  }

  @Test
  @SuppressWarnings("unchecked")
  public void eachManagerHandsItsExpandedListToTheAudioService() {
    AudioService audio = host.service(AudioService.class);
    // Each row holds a manager class, its setCurrentPlaylist, and the track count expected once
    // expansion is done.
    Object[][] managers = {
        {Audio410653_PlaylistManager.class, (Consumer<Playlist>) Audio410653_PlaylistManager::setCurrentPlaylist, 3},
        {Audio412290_PlaylistManager.class, (Consumer<Playlist>) Audio412290_PlaylistManager::setCurrentPlaylist, 5},
        {Audio413197_PlaylistManager.class, (Consumer<Playlist>) Audio413197_PlaylistManager::setCurrentPlaylist, 4}};
    for (Object[] m : managers) {
      Class<? extends Service> type = (Class<? extends Service>) m[0];
      // The first 11 characters of the manager's simple name give the screen name:
      // "Audio412290_PlaylistManager" gives "Audio412290".
      String screen = type.getSimpleName().substring(0, 11);
      // The manager and the AudioService both start with the same placeholder list, built with the
      // saveMarked naming and no tracks.
      Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(app);
      placeholder.baseName = screen + "/playlist_849219_686881_" + screen.substring(5);
      Playlist list = placeholder.build();
      ((Consumer<Playlist>) m[1]).accept(list);
      audio.setPlaylist(list);
      Resources res = app.getResources();
      // Resource ids are looked up by name, for example "…:array/Audio412290_track_files", so the
      // same loop serves every screen.
      String arrays = "com.zallerel.yirumadanrichardpiano:array/" + screen + "_track_";
      host.service(type).onStartCommand(new Intent("com.zallerel.yirumadanrichardpiano." + screen
              + ".PlaylistManager.action.EXPAND", null, app, type)
          .putExtra(EXTRA + "FILES_RES_ID", res.getIdentifier(arrays + "files", null, null))
          .putExtra(EXTRA + "TITLES_RES_ID", res.getIdentifier(arrays + "titles", null, null))
          .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res.getIdentifier(arrays + "descriptions", null, null))
          .putExtra(EXTRA + "TRACK_TYPES_RES_ID", res.getIdentifier(arrays + "types", null, null)), 0, 1);
      // The count the AudioService ends with (3, 5 or 4) is the evidence that the manager handed
      // over its expanded list.
      until(() -> audio.getPlaylist().size() == (int) m[2]);
    }
  }

  @Test
  public void shuffleAndRepeatChoicesAreStoredAndShownOnANewScreen() {
    Audio410653 screen = open(Audio410653.class).get();
    // The indicator clicks turn shuffle on and set repeat to one track, and each click shows its
    // toast.
    screen.findViewById(R.id.indicator_shuffle).performClick();
    assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    screen.findViewById(R.id.indicator_repeat).performClick();
    assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
        ((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    // The menu then switches repeat to all tracks.
    assertTrue(menu(screen).performIdentifierAction(R.id.repeat_mode_all, 0));
    // Going to the current track when none is playing only shows the no_current_track toast.
    assertTrue(menu(screen).performIdentifierAction(R.id.goto_current_track, 0));
    assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

    // A new screen of another type shows the choices stored by the first, read back from the
    // shared preferences file checked below.
    Audio413197 other = open(Audio413197.class).get();
    Menu menu = menu(other);
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    assertEquals("SHUFFLE", app.getSharedPreferences(
        "com.zallerel.yirumadanrichardpiano.AudioActivity", 0).getString("PLAYLIST_MODE", ""));
  }

  @Test
  public void cancelStopsARunningExpansion() throws Exception {
    List<Intent> replies = new ArrayList<>();
    IntentFilter filter = new IntentFilter(PM + "broadcast.ERROR");
    // Adding CATEGORY_DEFAULT lets the filter match the ERROR broadcast whether or not it carries
    // that category.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        replies.add(intent);
      }
    }, filter);
    // The manager starts from an empty placeholder list, so after cancelling its list must still
    // have no tracks.
    Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(app);
    placeholder.baseName = "Audio413197/playlist_849219_686881_413197";
    Audio413197_PlaylistManager.setCurrentPlaylist(placeholder.build());
    Audio413197_PlaylistManager manager = host.service(Audio413197_PlaylistManager.class);
    // SAVE_AFTER_EXPANDING is set, so the absence of a saved file at the end shows that the cancel
    // stopped the save too.
    Intent expand = new Intent(PM + "action.EXPAND", null, app, Audio413197_PlaylistManager.class)
        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio413197_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio413197_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio413197_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio413197_track_types)
        .putExtra(EXTRA + "FILENAME", "Audio413197_playlist.json")
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

    // The stub server answers one request at a time: a request left unfinished holds the feed back.
    try (Socket hold = new Socket("127.0.0.1", 8089)) {
      OutputStream out = hold.getOutputStream();
      // The request line and Host header are sent without the blank line that ends the headers, so
      // the server keeps waiting on this connection.
      out.write("GET /7.html HTTP/1.1\r\nHost: 127.0.0.1\r\n".getBytes("US-ASCII"));
      out.flush();
      // The expansion starts while the server is still held by the open request.
      manager.onStartCommand(expand, 0, 1);
      // The expansion runs once the manager's expander has started building.
      java.lang.reflect.Field field = Audio413197_PlaylistManager.class.getDeclaredField("playlistExpander");
      // playlistExpander is private, so reflection is used to poll isRunning until the expander is
      // building.
      field.setAccessible(true);
      until(() -> {
        try {
          Playlist.PlaylistExpander running = (Playlist.PlaylistExpander) field.get(manager);
          return running != null && running.isRunning();
        } catch (IllegalAccessException e) {
          throw new AssertionError(e);
        }
      });
      // CANCEL arrives while the expansion is still running.
      manager.onStartCommand(new Intent(PM + "action.CANCEL", null, app, Audio413197_PlaylistManager.class), 0, 2);
      // The closing blank line completes the held request and frees the server, so the expansion
      // can go on and end.
      out.write("\r\n".getBytes("US-ASCII"));
      out.flush();
      until(() -> !replies.isEmpty());
    }
    // The cancel is reported both in the broadcast's STATUS extra and in the stored status. The
    // list stays empty and no file is written.
    assertEquals("CANCELLED_EXPANDING", replies.get(0).getStringExtra(EXTRA + "STATUS"));
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio413197_PlaylistManager.readStatus(app));
    assertEquals(0, Audio413197_PlaylistManager.getCurrentPlaylist().size());
    assertFalse(app.getFileStreamPath("Audio413197_playlist.json").exists());
  }
}
