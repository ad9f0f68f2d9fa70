/*
 * Asks the package manager for every activity that answers a launcher intent in this package and
 * starts each in turn through Host. After letting it run, it draws the window's decor view into a
 * bitmap and writes that bitmap to a PNG file.
 */
package com.zallerel.yirumadanrichardpiano;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Starts the app in its host: each launcher activity as the launcher starts it, with a PNG of its
 * screen under target/. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void start() throws Exception {
    Host host = new Host();
    android.content.Context app = RuntimeEnvironment.getApplication();
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(app.getPackageName());
    List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
    // Without this check an empty query would let the test pass having started nothing.
    if (launchers.isEmpty()) {
      throw new IllegalStateException("no launcher activity in the manifest");
    }
    for (ResolveInfo info : launchers) {
      Intent launch = new Intent(main).setClassName(app, info.activityInfo.name)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // Class.forName needs the activity class on the test class path; asSubclass throws
      // ClassCastException if the named class is not an Activity.
      Activity activity = host.launch(
          Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch);
      host.pump(2000);
      View root = activity.getWindow().getDecorView();
      // The decor view must have been laid out by now: a zero width or height makes createBitmap
      // throw IllegalArgumentException.
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      // The target folder must already exist, or FileOutputStream throws FileNotFoundException;
      // files are named by simple class name, so each run overwrites the last.
      File png = new File("target", activity.getClass().getSimpleName() + ".png");
      try (OutputStream out = new FileOutputStream(png)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Started " + info.activityInfo.name + ": " + png.getAbsolutePath());
    }
  }
}
