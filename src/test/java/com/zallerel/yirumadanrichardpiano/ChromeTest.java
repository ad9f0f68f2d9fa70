/*
 * Robolectric tests of the screens' toolbar, share texts, colours and image-loading setup. Screens
 * are launched through Host the way the launcher starts them. The share helpers read the
 * ACTION_SEND intent the activity starts after a menu or context-menu choice.
 */
package com.zallerel.yirumadanrichardpiano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ChromeTest {

  /**
   * Creating Host starts the media server and binds AudioService before any screen opens.
   */
  private final Host host = new Host();

  private <T extends Activity> T open(Class<T> type) {
    return host.launch(type, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(RuntimeEnvironment.getApplication(), type));
  }

  private static String sharedText(Activity activity) {
    // Takes the oldest activity start not yet read, so each share must be read before the next
    // one.
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("text/plain", sent.getType());
    return sent.getStringExtra(Intent.EXTRA_TEXT);
  }

  private String shareFromMenu(Activity activity) {
    Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
    toolbar.getMenu().performIdentifierAction(R.id.share, 0);
    // Lets the share's posted work run before the started intent is read.
    host.pump(50);
    return sharedText(activity);
  }

  /** Long-presses the row and picks Share from its context menu, as a user would. */
  private String shareFromRow(Activity activity, int position) {
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
    ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    ListAdapter items = menu.getAdapter();
    for (int i = 0; i < items.getCount(); i++) {
      // Picks entries by group id rather than by position, so the menu's order does not matter.
      if (((MenuItem) items.getItem(i)).getGroupId() == 4) {
        menu.performItemClick(null, i, 0);
      }
    }
    host.pump(50);
    return sharedText(activity);
  }

  @Test
  public void sharesFromTheMenuAndFromARow() {
    Audio410653 screen = open(Audio410653.class);
    // Nothing is playing, so the share text names the app.
    assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)),
        shareFromMenu(screen));

    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(1);
    // Tags set on the adapter's item show in the row's share text as the title followed by album,
    // artist and year in brackets.
    item.album = "A";
    item.artist = "R";
    item.year = "Y";
    assertEquals(screen.getString(R.string.listening_to, item.title + " (A, R, Y)"),
        shareFromRow(screen, 1));

    // A current track that is not playing (stopped) is shared by its label.
    item.album = null;
    list.findViewHolderForAdapterPosition(1).itemView.performClick();
    host.pump(300);
    ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.stop, 0);
    host.pump(300);
    // The null album is left out, giving "(R, Y)".
    assertEquals(screen.getString(R.string.listening_to, item.title + " (R, Y)"), shareFromMenu(screen));
  }

  @Test
  public void toolbarHasTheTitleAndNoUpArrowAndTheSwatchTintsTheControls() {
    Audio410653 screen = open(Audio410653.class);
    Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
    assertEquals(screen.getString(R.string.Audio410653_activity_title), toolbar.getTitle().toString());
    assertNull(toolbar.getNavigationIcon());
    int primary = screen.getResources().getColor(R.color.primary);
    assertEquals(primary,
        ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
    // The track title is drawn in opaque white over the primary-coloured controls.
    assertEquals(0xFFFFFFFF, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
  }

  @Test
  public void glideDecodesWithArgb8888() throws Exception {
    Glide glide = Glide.get(RuntimeEnvironment.getApplication());
    // getDecodeFormat is not public, so it is read through reflection.
    Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
    format.setAccessible(true);
    assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
  }
}
