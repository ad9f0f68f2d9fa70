/*
 * Gives every screen the same setup order. The subclass layout is inflated before the toolbar is
 * looked up, toolbar colours are read after the theme is applied, and a one-time hook runs on the
 * first resume. Up navigation goes to the first class in getParentClassNamesArray() that loads and
 * is an Activity, clearing the screens above it. When no such class exists, the default menu
 * handling runs instead.
 */
package com.zallerel.yirumadanrichardpiano;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens: a Toolbar-based AppCompatActivity. onCreate calls the screen's
 * setContentView() hook and sets the toolbar up; onPostCreate hands the toolbar theme's colours to
 * onToolbarSwatchReady, and the first onResume calls onDelayedAdLoad.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /**
   * The flag lives only in this instance and is not saved, so a recreated activity calls
   * onDelayedAdLoad again on its first resume.
   */
  private boolean adLoadDone;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before findViewById below, because R.id.toolbar comes from the layout this hook
    // sets. A layout without it leaves the toolbar unset.
    setContentView();
    if (isToolbarEnabled()) {
      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      if (toolbar != null) {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The base isParentReachable() returns false, so the up arrow appears only for subclasses
        // that override it.
        if (actionBar != null && isParentReachable()) {
          actionBar.setDisplayHomeAsUpEnabled(true);
        }
      }
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Both stay -1 when the toolbar is disabled or ThemeUtils.getResourceId returns 0 for
    // toolbar_theme.
    int swatchColor = -1;
    int textColor = -1;
    int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
    if (isToolbarEnabled() && theme != 0) {
      swatchColor = ThemeUtils.getColor(this, R.attr.colorPrimary);
      // The text colour comes from a context wrapped in toolbar_theme, so it follows the toolbar's
      // theme rather than the activity's.
      textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
    }
    onToolbarSwatchReady(swatchColor, textColor);
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (!adLoadDone) {
      adLoadDone = true;
      onDelayedAdLoad();
    }
  }

  /** The screen sets its layout here. */
  protected abstract void setContentView();

  protected void setToolbarTitle(int resId) {
    setTitle(resId);
  }

  /** -1 for either colour means none. */
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
  }

  /**
   * The inflater and the flag are not used. The result is whatever the platform's
   * onCreateOptionsMenu returns.
   */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
    return super.onCreateOptionsMenu(menu);
  }

  public void onDelayedAdLoad() {
  }

  protected String getActivityTitleForAnalytics() {
    return null;
  }

  protected String getActivityTypeForAnalytics() {
    return null;
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean isParentReachable() {
    return false;
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  public String[] getParentClassNamesArray() {
    return new String[0];
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only the home (up) item is handled here, and only when a parent class is found. Otherwise
    // the item goes to the default handling.
    if (item.getItemId() == android.R.id.home) {
      Class<?> parent = ParentChecker.firstReachable(this);
      if (parent != null) {
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing parent to the front and closes the activities
        // above it, and finish() removes this one as well.
        startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  /** Tells whether a parent screen named by getParentClassNamesArray() exists in the app. */
  public static class ParentChecker {

    /**
     * The style argument is ignored, so the answer depends only on the class names.
     */
    public boolean isReachable(AndromoActivity activity, String style) {
      return firstReachable(activity) != null;
    }

    static Class<?> firstReachable(AndromoActivity activity) {
      // Names are tried in array order, and the first one that loads and is an Activity wins. With
      // {"x.Missing", "x.Main"}, x.Main is returned if it is an Activity. A class that loads but
      // is not an Activity is skipped, and an empty array gives null.
      for (String name : activity.getParentClassNamesArray()) {
        try {
          Class<?> c = Class.forName(name);
          if (Activity.class.isAssignableFrom(c)) {
            return c;
          }
        } catch (ClassNotFoundException e) {
          // Not part of this app
        }
      }
      return null;
    }
  }
}
