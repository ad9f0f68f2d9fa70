package com.zallerel.yirumadanrichardpiano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

  private void opens(Class<? extends Activity> type, int titleRes) {
    Host host = new Host();
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(RuntimeEnvironment.getApplication(), type);
    Activity activity = host.launch(type, launch);
    assertEquals(activity.getString(titleRes), activity.getTitle().toString());
    for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.seekbar, R.id.track_title}) {
      assertNotNull(activity.findViewById(id));
    }
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
      host.pump(100); // an expandable list shows once its feed is expanded
    }
    assertNotNull(list.getAdapter());
  }

  @Test
  public void eachScreenOpensFromItsLauncherIntent() {
    opens(Audio410653.class, R.string.Audio410653_activity_title);
    opens(Audio412290.class, R.string.Audio412290_activity_title);
    opens(Audio413197.class, R.string.Audio413197_activity_title);
  }
}
