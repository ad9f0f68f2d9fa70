/*
 * Reads the app's label resource from its ApplicationInfo and resolves string ids for share texts.
 */
package com.zallerel.yirumadanrichardpiano;

import android.content.Context;

/**
 * The app's title for share texts.
 */
public class TitleHelper {

  /** The resource id of the app's label. */
  public static int getTitleResId(Context context) {
    // labelRes is 0 when the manifest gives the label as plain text.
    return context.getApplicationInfo().labelRes;
  }

  public static String getTitle(Context context, int resId) {
    return context.getString(resId);
  }
}
