/*
 * Static helpers that read a Context's theme: a referenced resource id, a colour by attribute, or
 * a context wrapped with a theme overlay. The colour lookups recycle their TypedArray in finally,
 * even when getColor throws.
 */
package com.zallerel.yirumadanrichardpiano;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and references from the current theme or from a theme overlay.
 */
public class ThemeUtils {

  /** The resource the theme attribute refers to, or 0 when it is unset. */
  public static int getResourceId(Context context, int attr) {
    TypedValue value = new TypedValue();
    // With resolveRefs set to true, references are followed. resourceId is 0 when the attribute
    // ends in a literal value rather than a resource.
    if (context.getTheme().resolveAttribute(attr, value, true)) {
      return value.resourceId;
    }
    return 0;
  }

  /**
   * Lookups through the returned context see themeRes layered on the base theme. Pass it to the
   * colour helpers to read an overlay's values.
   */
  public static Context getThemedContext(Context context, int themeRes) {
    return new ContextThemeWrapper(context, themeRes);
  }

  /** The theme's primary text colour. */
  public static int getPrimaryColor(Context context) {
    return getColor(context, android.R.attr.textColorPrimary);
  }

  /** The theme's secondary text colour, or the fallback when the theme has none. */
  public static int getSecondaryColor(Context context, int fallback) {
    TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
    try {
      return a.getColor(0, fallback);
    } finally {
      a.recycle();
    }
  }

  public static int getColor(Context context, int attr) {
    TypedArray a = context.obtainStyledAttributes(new int[] {attr});
    try {
      // Returns 0, a fully transparent colour, when the theme does not define the attribute.
      return a.getColor(0, 0);
    } finally {
      a.recycle();
    }
  }
}
