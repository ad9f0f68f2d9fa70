/*
 * Measures AspectRatioImageView inside different ancestors and checks that DetachingRecyclerView
 * drops its adapter when it leaves the window; a plain Robolectric Activity supplies the context
 * and the window for both.
 */
package com.zallerel.yirumadanrichardpiano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

  /**
   * JUnit builds a new instance per test method, so each test gets its own Activity and content
   * view.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  /** Height of a 2:1 image matched to a width of 400 (and an unspecified height), with widthRatio 0.5 of the @id/recycler ancestor. */
  private int measuredHeight(FrameLayout parent, String match) {
    AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
        .addAttribute(R.attr.dimensionToMatch, match)
        .addAttribute(R.attr.ratioParentId, "@id/recycler")
        .addAttribute(R.attr.widthRatio, "0.5")
        .build());
    view.setImageDrawable(new BitmapDrawable(activity.getResources(),
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
    parent.addView(view);
    // The width is exactly 400 and the height is unspecified, so only the width can bound the
    // result; the 200x100 drawable is 2:1, so the height comes out as width / 2.
    view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    return view.getMeasuredHeight();
  }

  @Test
  public void aspectRatioImageViewFollowsTheWidthBoundedByItsRatioParent() {
    FrameLayout content = new FrameLayout(activity);
    activity.setContentView(content);
    // No ancestor up to the window's root has the id: the width stays the spec size.
    assertEquals(200, measuredHeight(content, "width"));
    // Matched to both, the unspecified height of a scrolling list does not shrink it
    assertEquals(200, measuredHeight(content, "width|height"));

    FrameLayout ratioParent = new FrameLayout(activity);
    ratioParent.setId(R.id.recycler);
    content.addView(ratioParent, new FrameLayout.LayoutParams(300, 300));
    // The ratio parent is 300 wide and widthRatio 0.5 gives 150; with the 2:1 image, 150 / 2 gives
    // 75.
    assertEquals(75, measuredHeight(ratioParent, "width"));
  }

  @Test
  public void detachingRecyclerViewDropsItsAdapterOnDetach() {
    FrameLayout content = new FrameLayout(activity);
    activity.setContentView(content);
    DetachingRecyclerView list = new DetachingRecyclerView(activity);
    list.setAdapter(new PlaylistAdapter(activity, null, null, null, R.layout.audio_list_row_audio410653));
    content.addView(list);
    assertNotNull(list.getAdapter());
    content.removeView(list);
    // removeView detaches the list from the window, and that alone must clear its adapter.
    assertNull(list.getAdapter());
  }
}
