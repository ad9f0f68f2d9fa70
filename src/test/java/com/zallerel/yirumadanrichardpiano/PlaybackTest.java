/*
 * Robolectric tests of playback from the user's side: tapping rows, the control buttons, the seek
 * bar, repeat modes, errors, streams and auto-play. Host gives each data source a 3000 ms track.
 * pass moves the main looper's clock forward so positions, track ends and the paused blink can be
 * checked, then pumps what that time set off. Each check reads the service state and the panel
 * views together.
 */
package com.zallerel.yirumadanrichardpiano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Playback through Audio410653 (three bundled 3 s tracks) with AudioService bound as the app binds it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

  private Host host;
  private Audio410653 screen;
  private AudioService service;

  /**
   * The track number goes in the launch intent as "AutoPlayTrack", and -1 asks for none.
   */
  private void open(int autoPlayTrack) {
    host = new Host();
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(RuntimeEnvironment.getApplication(), Audio410653.class)
        .putExtra("AutoPlayTrack", autoPlayTrack);
    screen = host.launch(Audio410653.class, launch);
    service = host.service(AudioService.class);
  }

  /** Lets playback time pass, then runs what the screen started. */
  private void pass(int ms) {
    // idleFor advances the looper clock and runs tasks as they fall due, which also moves the
    // shadow players' positions.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    host.pump(50);
  }

  private View row(int position) {
    // Lets pending layout and binding settle, so the view holder exists and shows the current
    // state.
    pass(20);
    return ((RecyclerView) screen.findViewById(R.id.recycler))
        .findViewHolderForAdapterPosition(position).itemView;
  }

  /** The resource of a row's playing/paused mark, 0 for none. */
  private int indicator(int position) {
    Drawable mark = ((ImageView) row(position).findViewById(R.id.track_row_indicator)).getDrawable();
    // getCreatedFromResId gives the drawable resource the mark was made from.
    return mark == null ? 0 : shadowOf(mark).getCreatedFromResId();
  }

  private void tap(int position) {
    row(position).performClick();
    pass(0);
  }

  private void click(int id) {
    screen.findViewById(id).performClick();
    pass(0);
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private boolean shown(int id) {
    return screen.findViewById(id).getVisibility() == View.VISIBLE;
  }

  /** The host's frames move its clock a little beyond the time a test lets pass. */
  private static void assertNear(int expectedMs, int actualMs) {
    // With an expected 1000, any value from 1000 to 1099 passes.
    assertTrue(expectedMs + " ms, was " + actualMs, actualMs >= expectedMs && actualMs < expectedMs + 100);
  }

  private void assertPlaying(String title) {
    assertTrue(service.isPlaying());
    assertEquals(title, service.getCurrentItem().title);
    assertEquals(title, text(R.id.track_title));
    assertTrue(shown(R.id.pause));
  }

  @Test
  public void tapPlaysTheTrackAndThePanelFollowsIt() {
    open(-1);
    assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    assertTrue(shown(R.id.play));

    tap(1);
    // Row 1 is "Kiss the Rain"; row 0 is "River Flows" and row 2 is "May Be".
    assertPlaying("Kiss the Rain");
    assertTrue(!shown(R.id.play));
    // 3000 ms formats as 0:03.
    assertEquals("0:03", text(R.id.time_total));
    assertEquals(R.drawable.ic_play, indicator(1));
    assertEquals(0, indicator(0));

    pass(1000);
    // The seek bar's progress is the position in ms.
    assertNear(1000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
    assertEquals("0:01", text(R.id.time_current));
  }

  @Test
  public void pauseResumeNextPreviousAndStop() {
    open(-1);
    tap(0);
    pass(1000);

    click(R.id.pause);
    assertTrue(service.isPaused());
    assertTrue(shown(R.id.play) && !shown(R.id.pause));
    assertEquals(R.drawable.ic_pause, indicator(0));
    pass(500);
    int blink = screen.findViewById(R.id.time_current).getVisibility();
    pass(500);
    // The paused time blinks, so its visibility differs between two readings taken 500 ms apart.
    assertNotEquals(blink, screen.findViewById(R.id.time_current).getVisibility());
    int pausedAt = service.getCurrentPosition();
    assertNear(1000, pausedAt);

    click(R.id.play);
    assertPlaying("River Flows");
    // Resuming continues from the paused position.
    assertNear(pausedAt, service.getCurrentPosition());
    assertTrue(shown(R.id.time_current));

    // Next moves from row 0 to row 1, and previous goes back.
    click(R.id.next);
    assertPlaying("Kiss the Rain");
    click(R.id.prev);
    assertPlaying("River Flows");

    shadowOf(screen).clickMenuItem(R.id.stop);
    pass(0);
    assertTrue(service.isStopped());
    assertTrue(shown(R.id.play) && !shown(R.id.pause));
    // Stopping clears the title and resets the time to zero.
    assertEquals("", text(R.id.track_title));
    assertEquals("0:00", text(R.id.time_current));
  }

  @Test
  public void aTrackEndAdvancesUnderEachRepeatMode() {
    open(-1);
    tap(1);
    // Under the default mode, a track's end moves playback to the next row.
    pass(3000);
    assertPlaying("May Be");
    pass(3000);
    // The last track ending stops playback but leaves the playlist on its index.
    assertTrue(service.isStopped());
    assertEquals(2, service.getPlaylist().getCurrentIndex());

    click(R.id.indicator_repeat); // ONE_TRACK
    tap(1);
    // 3100 ms is one 3000 ms track plus 100 ms, so the same track has restarted and is about 100
    // ms in.
    pass(3100);
    assertPlaying("Kiss the Rain");
    assertNear(100, service.getCurrentPosition());

    click(R.id.indicator_repeat); // ALL_TRACKS
    tap(2);
    // Under ALL_TRACKS, the end of the last row wraps to row 0.
    pass(3000);
    assertPlaying("River Flows");
  }

  @Test
  public void draggingTheSeekBarSeeks() {
    open(-1);
    tap(0);
    SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
    // fromUser set to true makes the screen treat this as a drag and seek the service.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
    pass(500);
    // 2000 ms from the seek plus 500 ms of play.
    assertNear(2500, service.getCurrentPosition());
    assertEquals("0:02", text(R.id.time_current));
  }

  @Test
  public void aTrackThatCannotBePlayedShowsTheError() {
    open(-1);
    boolean[] broken = {true};
    // Replaces Host's provider. broken switches between a source that fails at once and one that
    // fails later.
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      if (broken[0]) {
        return null; // setDataSource throws
      }
      ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
      info.scheduleErrorAtOffset(500, 1, 0); // onError half a second in
      return info;
    });
    tap(1);
    // A source that cannot be loaded leaves the service stopped, and the title reports the
    // failure.
    assertTrue(service.isStopped());
    assertEquals("Unable to play Kiss the Rain", text(R.id.track_title));

    broken[0] = false;
    tap(2);
    assertPlaying("May Be");
    pass(500);
    // An error during play also stops the service and brings back the play button.
    assertTrue(service.isStopped() && shown(R.id.play));
    assertEquals("Unable to play May Be", text(R.id.track_title));
  }

  @Test
  public void aStreamPlaysFromTheNetwork() {
    host = new Host();
    List<DataSource> sources = new ArrayList<>();
    // Records every data source so the test can check which one was opened last.
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      sources.add(source);
      return new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
    });
    Audio412290 screen = host.launch(Audio412290.class, new Intent(Intent.ACTION_MAIN)
        .setClass(RuntimeEnvironment.getApplication(), Audio412290.class));
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    // Waits up to 100 pumps, each of at least 100 ms, for the list to reach five rows.
    for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() < 5); i++) {
      host.pump(100); // the podcast feed is expanded from the stand-in server
    }
    // Lets the new rows lay out before row 2 is clicked.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    list.findViewHolderForAdapterPosition(2).itemView.performClick();
    host.pump(50);
    service = host.service(AudioService.class);
    assertTrue(service.isPlaying() && service.isStreaming());
    // The last source opened is the stream address on the local server.
    assertEquals(DataSource.toDataSource("http://127.0.0.1:8089/stream"), sources.get(sources.size() - 1));
    assertEquals("Piano Radio", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
  }

  @Test
  public void autoPlayTrackPlaysThatTrackOnceBound() {
    // The track starts once the screen is bound, with no tap.
    open(2);
    assertPlaying("May Be");
  }

  @Test
  public void autoPlayTrackOfAListLoadedAfterBindingPlaysOnceItIsLoaded() {
    host = new Host();
    // This screen's list arrives after binding, so the wait below also covers its loading.
    host.launch(Audio412290.class, new Intent(RuntimeEnvironment.getApplication(), Audio412290.class)
        .putExtra("AutoPlayTrack", 1));
    service = host.service(AudioService.class);
    // Pumps up to 100 times for playback to begin.
    for (int i = 0; i < 100 && !service.isPlaying(); i++) {
      host.pump(50);
    }
    assertTrue(service.isPlaying());
    assertEquals("Mariage", service.getCurrentItem().title);
  }

  @Test
  public void aBindingWhoseServiceWasLostIsReleasedOnStopAndMadeAgainOnStart() {
    host = new Host();
    // Built directly so the test keeps the controller and can drive stop and restart.
    ActivityController<Audio410653> controller = Robolectric.buildActivity(Audio410653.class).setup();
    host.pump(100);
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    ServiceConnection connection = app.getBoundServiceConnections().get(0);
    // Simulates losing the service while the binding is still held.
    connection.onServiceDisconnected(new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class));
    controller.stop();
    // stop unbinds this connection even though its service was lost.
    assertEquals(List.of(connection), app.getUnboundServiceConnections());
    controller.restart();
    // restart binds the same connection object again.
    assertEquals(List.of(connection), app.getBoundServiceConnections());
  }

  @Test
  public void aLongPressMenuChoiceReachesTheScreenWithTheRow() {
    open(-1);
    assertTrue(row(2).performLongClick());
    ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    // The test takes the last entry of the long-press menu.
    int share = items.getCount() - 1;
    items.performItemClick(items.getChildAt(share), share, share);
    Intent sent = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    // The share carries row 2's title.
    assertEquals(screen.getString(R.string.listening_to, "May Be"), sent.getStringExtra(Intent.EXTRA_TEXT));
  }
}
