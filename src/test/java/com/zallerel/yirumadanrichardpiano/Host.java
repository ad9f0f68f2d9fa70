/*
 * Plays the system's part in Robolectric tests. It keeps one instance per service class, so
 * started intents, bindings and test code all reach the same object. pump drives the work by
 * draining the started-service queue into onStartCommand and idling the main looper, repeating
 * until a quiet period passes. The constructor also starts the shared media server and makes every
 * MediaPlayer data source report a fixed-length track.
 */
package com.zallerel.yirumadanrichardpiano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.zallerel.yirumadanrichardpiano.stubs.StubMediaServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part that Robolectric leaves out: one instance per service, bound services get
 * their binder, started services are run, and every data source has media info (the decoder).
 */
final class Host {

  /**
   * Duration in ms that every data source reports. PlaybackTest reads it as 0:03 and times track
   * ends against it.
   */
  static final int TRACK_MILLIS = 3000;

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Filled lazily by service(). A new Host starts empty, which is how the tests get a fresh
   * service.
   */
  private final Map<Class<?>, Service> services = new HashMap<>();

  Host() {
    try {
      StubMediaServer.start();
    } catch (java.net.BindException e) {
      // Already serving: started through another test class loader in this JVM
    } catch (java.io.IOException e) {
      throw new IllegalStateException(e);
    }
    ShadowMediaPlayer.setMediaInfoProvider(
        dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    // Registered before any screen binds, so bindService hands activities the binder of the same
    // instance service() returns.
    bind(AudioService.class);
  }

  @SuppressWarnings("unchecked")
  <T extends Service> T service(Class<T> type) {
    Service service = services.get(type);
    if (service == null) {
      // create() runs onCreate once, and later calls return the cached object.
      service = Robolectric.buildService(type).create().get();
      services.put(type, service);
    }
    return (T) service;
  }

  private void bind(Class<? extends Service> type) {
    Service service = service(type);
    // Robolectric then answers bindService for this component with this binder.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, type), service.onBind(new Intent(app, type)));
  }

  /** Starts an activity as the launcher would, with its intent. */
  <T extends Activity> T launch(Class<T> type, Intent intent) {
    // setup takes the activity through create, start and resume. pump then lets its bindings and
    // posted work finish.
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    pump(300);
    return controller.get();
  }

  /** Runs the started services and the main looper until nothing has happened for a while. */
  void pump(long quietMillis) {
    long quietSince = System.currentTimeMillis();
    long deadline = quietSince + 15000;
    // Ends once quietMillis pass with no work done, or after 15 s in total. pump(100) therefore
    // returns at least 100 ms after the last work.
    while (System.currentTimeMillis() - quietSince < quietMillis && System.currentTimeMillis() < deadline) {
      boolean busy = runStartedServices();
      if (!shadowOf(Looper.getMainLooper()).isIdle()) {
        shadowOf(Looper.getMainLooper()).idle();
        busy = true;
      }
      // Any work restarts the quiet period, so background threads that post back have time to do
      // so.
      if (busy) {
        quietSince = System.currentTimeMillis();
      }
      try {
        // Sleeping between rounds lets background threads, such as downloads, make progress.
        Thread.sleep(10);
      } catch (InterruptedException e) {
        // Keeps the interrupt flag set and gives up early.
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  private boolean runStartedServices() {
    boolean ran = false;
    Intent intent;
    // Drains every intent sent with startService, including those that earlier intents in this
    // loop queued.
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      ran = true;
      try {
        Class<? extends Service> type =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // Every start gets flags 0 and start id 1.
        service(type).onStartCommand(intent, 0, 1);
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
    }
    return ran;
  }
}
