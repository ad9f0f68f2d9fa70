/*
 * Tests the track info dialog opened from a row's context menu: launch() starts a screen and waits
 * for its rows, trackInfo() picks the menu item, and shownInfo() waits out the progress dialog and
 * reads the six rows of the info dialog. Lookups run as AsyncTasks; holdLookups() diverts them
 * into heldLookups, so a test can cancel the progress dialog or recreate the activity before
 * runLookups() finishes them on the test thread. Tag values come from ShadowMediaMetadataRetriever
 * entries keyed by data source.
 */
package com.zallerel.yirumadanrichardpiano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

  /**
   * JUnit builds a new instance for each test method, so host and heldLookups start fresh in every
   * test.
   */
  private final Host host = new Host();
  /** Lookups started while held, run by runLookups(): a test decides what happens before they end. */
  private final List<Runnable> heldLookups = new ArrayList<>();

  private void holdLookups() {
    // overrideExecutor takes an Executor; heldLookups::add stores each task's runnable instead of
    // running it, and every lookup started after this call is held until runLookups().
    ShadowPausedAsyncTask.overrideExecutor(heldLookups::add);
  }

  private void runLookups() {
    // Runs the held tasks on the test thread in the order they were started; clearing afterwards
    // keeps a second call from running them again.
    heldLookups.forEach(Runnable::run);
    heldLookups.clear();
  }

  /** Launches the screen and waits (bounded) until it lists its tracks; expandable lists come from the manager. */
  private <T extends Activity> ActivityController<T> launch(Class<T> type) {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(RuntimeEnvironment.getApplication(), type);
    // setup() takes the activity through create, start, post-create, resume and visible before the
    // wait begins.
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    pumpUntil(() -> tracks(controller.get()) != null);
    return controller;
  }

  /** Pumps until done holds, for at most 15 s (background work leaves the main looper quiet). */
  private void pumpUntil(BooleanSupplier done) {
    // The body runs at least once, so even a condition that is already true gets 300 ms of
    // pumping; after the deadline the loop just returns and the caller's assertions report the
    // failure.
    long deadline = System.currentTimeMillis() + 15000;
    do {
      host.pump(300);
    } while (!done.getAsBoolean() && System.currentTimeMillis() < deadline);
  }

  private static PlaylistAdapter tracks(Activity activity) {
    PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    // An adapter with no items counts as not ready, so launch() waits until rows exist, not just
    // until an adapter is set.
    return adapter != null && adapter.getItemCount() > 0 ? adapter : null;
  }

  /** Picks "Track info" from the context menu of the row at position, as the screen handles it. */
  private static void trackInfo(Activity activity, int position) {
    // The position is passed as the item id; the call must return true, which shows the screen
    // handled the selection.
    RoboMenuItem item = new RoboMenuItem(position);
    item.setGroupId(6);
    assertTrue(activity.onContextItemSelected(item));
  }

  private static String row(Dialog dialog, int textId) {
    TextView text = (TextView) dialog.findViewById(textId);
    // A hidden row reads as null, which is why the expected arrays hold null for fields the dialog
    // leaves out.
    return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
  }

  /** The shown track info dialog: title, artist, album, year, stream and description rows (null if hidden). */
  private String[] shownInfo() {
    // While the latest dialog is still a ProgressDialog the lookup has not delivered its result.
    pumpUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertFalse(dialog instanceof ProgressDialog);
    // Also fails if any earlier progress dialog is still showing behind the info dialog.
    assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    return new String[] {row(dialog, R.id.title_text), row(dialog, R.id.artist_text), row(dialog, R.id.album_text),
        row(dialog, R.id.year_text), row(dialog, R.id.shoutcast_text), row(dialog, R.id.description_text)};
  }

  @Test
  public void assetTrackWithTagsShowsTitleArtistAlbumAndYear() throws Exception {
    // Asset descriptors share the apk's file: the data source is told apart by its offset
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    // The metadata is added after launch because the key needs this activity's assets; it must be
    // in place before trackInfo starts the lookup.
    Activity activity = launch(Audio410653.class).get();
    // The key has to match the transform above: "asset@" followed by this asset's start offset
    // inside the apk.
    String source = "asset@" + activity.getAssets().openFd("Audio410653/river_flows.ogg").getStartOffset();
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "River");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Yiruma");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Love");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

    trackInfo(activity, 0);
    // The progress dialog must show as soon as the item is picked, before shownInfo() waits for
    // the result.
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    assertArrayEquals(new String[] {"River", "Yiruma", "First Love", "2001", null, "A quiet piano piece"}, shownInfo());
  }

  @Test
  public void tracksWithoutTagsFallBackToThePlaylistTitleAndDescription() {
    Activity assets = launch(Audio410653.class).get();
    trackInfo(assets, 1);
    assertArrayEquals(new String[] {"Kiss the Rain", null, null, null, null, "A piano piece for a rainy day"}, shownInfo());

    Activity remote = launch(Audio413197.class).get();
    trackInfo(remote, 1);
    assertArrayEquals(new String[] {"Remote Etude", null, null, null, null, "A piano etude from the file host"}, shownInfo());
  }

  @Test
  public void streamShowsTheStatisticsOfItsStatusPage() {
    Activity activity = launch(Audio412290.class).get();
    trackInfo(activity, 2);
    // Expected lines are joined with the JVM's line separator, so on Linux the title row reads
    // "Piano Radio\n\nPiano Radio Song".
    String nl = System.getProperty("line.separator");
    assertArrayEquals(new String[] {"Piano Radio" + nl + nl + "Piano Radio Song", null, null, null,
        "Stream is online" + nl + "3 current listeners (2 unique)" + nl + "10 peak listeners" + nl
            + "100 maximum listeners" + nl + "128 kbps",
        "A live piano stream"}, shownInfo());
  }

  @Test
  public void streamWithoutAReadableStatusPageStillShowsItsTitle() {
    Activity activity = launch(Audio412290.class).get();
    // Nothing listens on port 1: the status page cannot be fetched
    tracks(activity).getItem(2).uri = "http://127.0.0.1:1/stream";
    trackInfo(activity, 2);
    // With no status page the title row holds only "Piano Radio", without the song line and the
    // stream statistics of the previous test.
    assertArrayEquals(new String[] {"Piano Radio", null, null, null, null, "A live piano stream"}, shownInfo());
  }

  @Test
  public void cancellingTheProgressDialogLeavesNoDialog() {
    Activity activity = launch(Audio412290.class).get();
    // Held before the selection, so the lookup cannot finish before the progress dialog is
    // cancelled.
    holdLookups();
    trackInfo(activity, 2);
    Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress instanceof ProgressDialog && progress.isShowing());
    progress.cancel();
    host.pump(300);
    // The lookup only completes after the cancel; the pump that follows lets its result be
    // delivered, which must not open an info dialog.
    runLookups();
    host.pump(300);
    // Checks every dialog shown so far: neither the cancelled progress dialog nor a late info
    // dialog may still be showing.
    assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
  }

  /** Recreates the screen while the lookup of its asset track 0 runs, then while its dialog shows. */
  private <T extends Activity> void lookupAndDialogSurviveRecreation(Class<T> type, String[] info) {
    ActivityController<T> controller = launch(type);
    holdLookups();
    trackInfo(controller.get(), 0);
    // The recreate happens while the lookup is held, so its result arrives after the first
    // activity is gone and must still show on the new one.
    controller.recreate();
    host.pump(300);
    runLookups();
    assertArrayEquals(info, shownInfo());

    Dialog before = ShadowDialog.getLatestDialog();
    controller.recreate();
    host.pump(300);
    // A different Dialog instance with the same rows shows that the dialog was rebuilt for the
    // recreated activity.
    assertNotSame(before, ShadowDialog.getLatestDialog());
    assertArrayEquals(info, shownInfo());
  }

  @Test
  public void aRunningLookupAndTheDialogSurviveRecreation() {
    // Both lists are expandable: a restored lookup runs before the manager hands the list over again
    lookupAndDialogSurviveRecreation(Audio412290.class,
        new String[] {"Ballade", null, null, null, null, "A romantic piano piece"});
    lookupAndDialogSurviveRecreation(Audio413197.class,
        new String[] {"Nocturne", null, null, null, null, "A night piano piece"});
  }
}
