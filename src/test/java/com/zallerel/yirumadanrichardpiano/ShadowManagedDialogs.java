/*
 * Replaces ShadowActivity's versions of the four managed-dialog calls with pass-throughs: each
 * hands realActivity to the Framework reflector, which runs Activity's own method body, so dialogs
 * go through the framework's create, prepare, dismiss and save steps.
 */
package com.zallerel.yirumadanrichardpiano;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Runs the framework's managed dialogs (showDialog, dismissDialog, removeDialog). Robolectric's
 * ShadowActivity keeps a map of its own instead: onPrepareDialog runs only when a dialog is
 * created, removeDialog does not dismiss, and no dialog is saved or restored with the activity.
 * Registered for all tests in robolectric.properties (a shadow given per test class clashes with
 * activities already shadowed in a shared sandbox).
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

  @Implementation
  protected void showDialog(int id) {
    reflector(Framework.class, realActivity).showDialog(id);
  }

  @Implementation
  protected boolean showDialog(int id, Bundle args) {
    return reflector(Framework.class, realActivity).showDialog(id, args);
  }

  @Implementation
  protected void dismissDialog(int id) {
    reflector(Framework.class, realActivity).dismissDialog(id);
  }

  @Implementation
  protected void removeDialog(int id) {
    reflector(Framework.class, realActivity).removeDialog(id);
  }

  @ForType(Activity.class)
  interface Framework {
    @Direct
    void showDialog(int id);

    @Direct
    boolean showDialog(int id, Bundle args);

    @Direct
    void dismissDialog(int id);

    @Direct
    void removeDialog(int id);
  }
}
