/*
 * Keeps ad containers out of the layout. loadContentAd sets a non-null container to GONE, so it
 * takes no space, and reset does nothing.
 */
package com.zallerel.yirumadanrichardpiano;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this app does not include: it shows no ad and hides the
 * container the screens reserve for one.
 */
public class AdHelper {

  public static void loadContentAd(Activity activity, LinearLayout container) {
    if (container != null) {
      container.setVisibility(View.GONE);
    }
  }

  public static void reset() {
  }
}
