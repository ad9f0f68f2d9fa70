/*
 * Robolectric tests of AudioCacheService: Host delivers started-service intents and a local HTTP
 * server supplies the audio. Every local broadcast the service sends is collected in order. await
 * keeps pumping Host until a broadcast with the right name and key arrives, or 20 s pass. start
 * and restart empty the in-memory caches and build a fresh service, so a test can check that what
 * one service saved, a later one loads back.
 */
package com.zallerel.yirumadanrichardpiano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.zallerel.yirumadanrichardpiano.AudioCacheService.Extras;
import com.zallerel.yirumadanrichardpiano.CacheItem.CacheItemStatus;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AudioCacheService driven as the app drives it: intents through startService, calls through its binder. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
  /**
   * The download tests fetch URL from this address and compare the result with REMOTE, read from
   * the same file on disk.
   */
  private static final String SERVER = "http://127.0.0.1:8089/", URL = SERVER + "remote.ogg";
  /**
   * After bindAsScreen, CACHE is the name saves and loads use when no FILENAME is given. MERGE is
   * the extra file merged on binding.
   */
  private static final String CACHE = "audio_cache.dat", MERGE = "Audio410653_cache.dat";
  private static final String ACS = "com.zallerel.yirumadanrichardpiano.AudioCache.";
  /**
   * This broadcast has a different prefix from the service's own, so it is added to the filter
   * separately.
   */
  private static final String FD_CANCELLED = "com.zallerel.yirumadanrichardpiano.FileDownloader.broadcast.CANCELLED";
  private static final byte[] REMOTE = read(new File("stubs/media/remote.ogg"));

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Every broadcast received, in arrival order. start clears it, and find and seen read it.
   */
  private final List<Intent> got = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      got.add(intent);
    }
  };
  private Host host;
  private AudioCacheService service;

  @Before
  public void setUp() {
    IntentFilter filter = new IntentFilter(FD_CANCELLED);
    for (String b : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED",
        "LOADED", "ERROR", "STATUS_CHANGE"}) {
      filter.addAction(ACS + "broadcast." + b);
    }
    // A filter must list every category an intent carries, so this lets broadcasts with the
    // default category match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    start();
  }

  @After
  public void tearDown() {
    service.onDestroy();
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
  }

  /** A new process: no maps in memory, a new service taken through its binder as the screens take it. */
  @SuppressWarnings("unchecked")
  private void start() {
    AudioCacheService.putCache(CACHE, null);
    AudioCacheService.putCache(MERGE, null);
    host = new Host();
    // Because Host creates the service, intents started later reach this same instance.
    AudioCacheService running = host.service(AudioCacheService.class);
    // The tests call the instance the binder hands out, as the screens do.
    service = ((LocalBinder<AudioCacheService>) running.onBind(new Intent(app, AudioCacheService.class))).service.get();
    // Drops broadcasts sent while the service was set up, so each phase sees only its own.
    got.clear();
  }

  private void restart() {
    // The old service is destroyed and given 100 quiet ms to finish pending work. The new Host in
    // start has no services yet, so it creates a new instance.
    service.onDestroy();
    host.pump(100);
    start();
  }

  /** The screens' onServiceConnected. */
  private void bindAsScreen() {
    service.selectCache(CACHE);
    service.mergeCacheFile(MERGE);
  }

  /**
   * A null value sends no extra, which leaves the service to use its defaults, as the SAVE_CACHE
   * and LOAD_CACHE calls need.
   */
  private void send(String action, String extra, String value) {
    Intent intent = new Intent(ACS + "action." + action, null, app, AudioCacheService.class);
    app.startService(value == null ? intent : intent.putExtra(extra, value));
  }

  /**
   * Pumps in 20 ms quiet steps for up to 20 s. It then asserts once more, so a timeout fails as an
   * assertion.
   */
  private void until(BooleanSupplier done) {
    long deadline = System.currentTimeMillis() + 20000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
      host.pump(20);
    }
    assertTrue(done.getAsBoolean());
  }

  private static boolean named(Intent intent, String broadcast) {
    // Matches only the last part of the action, so "CANCELLED" also finds the FileDownloader
    // broadcast.
    return intent.getAction().endsWith("." + broadcast);
  }

  private Intent find(String broadcast, String key) {
    // The key is matched against the URL, file and filename extras. One helper thus finds download
    // broadcasts keyed by URL and save or load broadcasts keyed by cache file. The first match
    // wins.
    for (Intent i : got) {
      if (named(i, broadcast) && (key.equals(i.getStringExtra(Extras.FROM_URI))
          || key.equals(i.getStringExtra(Extras.FILE)) || key.equals(i.getStringExtra(Extras.FILENAME)))) {
        return i;
      }
    }
    return null;
  }

  private Intent await(String broadcast, String key) {
    until(() -> find(broadcast, key) != null);
    return find(broadcast, key);
  }

  private List<String> seen(String broadcast, String extra) {
    // Values of one extra across every broadcast of that name, in order, with null where a
    // broadcast lacks it.
    List<String> values = new ArrayList<>();
    for (Intent i : got) {
      if (named(i, broadcast)) values.add(i.getStringExtra(extra));
    }
    return values;
  }

  private static byte[] read(File file) {
    try {
      return Files.readAllBytes(file.toPath());
    } catch (java.io.IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Test
  public void downloadWithAutoplaySavesTheCacheAndANewServiceLoadsItBack() {
    bindAsScreen();
    // A one-element array so the anonymous receiver can count its calls.
    int[] played = {0};
    // Registered on the application rather than locally, because a PendingIntent broadcast goes
    // through the system.
    app.registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        played[0]++;
      }
    }, new IntentFilter("test.PLAY"));
    PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
    app.startService(new Intent(ACS + "action.DOWNLOAD", null, app, AudioCacheService.class)
        .putExtra(Extras.FROM_URI, URL).putExtra(Extras.AUTOPLAY, true).putExtra(Extras.AUTOPLAY_INTENT, play));
    String path = await("DOWNLOADED", URL).getStringExtra(Extras.TO_PATH);
    await("SAVED", CACHE);
    assertArrayEquals(REMOTE, read(new File(path)));
    // The autoplay intent fired exactly once.
    assertEquals(1, played[0]);
    // Exactly these status changes, in this order.
    assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), seen("STATUS_CHANGE", Extras.STATUS));
    assertTrue(shadowOf(service).isForegroundStopped());

    restart();
    bindAsScreen();
    await("LOADED", CACHE);
    // The new service can only know this URL from the cache file saved before the restart.
    assertTrue(service.isCached(URL));
    assertEquals(path, service.getFilePath(URL));
    // A second download of the same URL is answered from the cache and ends its notification
    service.queueDownload(URL);
    assertEquals(path, await("ALREADY_IN_CACHE", URL).getStringExtra(Extras.TO_PATH));
    host.pump(100);
    // start cleared got, so this counts only broadcasts after the restart.
    assertEquals(0, seen("DOWNLOADING", Extras.FROM_URI).size());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void deleteRemovesTheDownloadedFile() {
    send("DOWNLOAD", Extras.FROM_URI, URL);
    String path = await("DOWNLOADED", URL).getStringExtra(Extras.TO_PATH);
    assertTrue(new File(path).exists());
    send("DELETE", Extras.FROM_URI, URL);
    assertEquals(path, await("DELETED", URL).getStringExtra(Extras.TO_PATH));
    assertFalse(new File(path).exists());
    assertFalse(service.isCached(URL));
    // Deleting keeps the item known but puts it back to READY.
    assertEquals(CacheItemStatus.READY, service.getItem(URL).status);
  }

  @Test
  public void anErrorPageOrAMissingFileEndsInErrorWithItsMessage() {
    // Each case pairs a URL with text its error message must contain: the status page's message
    // names its text/html type, and the missing file's message names 404.
    for (String[] c : new String[][] {{SERVER + "7.html", "text/html"}, {SERVER + "missing.ogg", "404"}}) {
      service.download(c[0], false, false, null);
      String message = await("ERROR", c[0]).getStringExtra(Extras.ERROR_MESSAGE);
      assertTrue(message, message.contains(c[1]));
      assertEquals(CacheItemStatus.ERROR, service.getItem(c[0]).status);
      // No file stays at the path the item would have used.
      assertFalse(new File(service.getFilePath(c[0])).exists());
    }
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void cancelStopsTheRunningDownloadOnly() throws Exception {
    // A second server holds each reply until the test lets it go, so a download is caught running
    Semaphore gate = new Semaphore(0);
    // A separate port keeps these held replies apart from the shared server, so only downloads
    // sent here wait on the gate.
    HttpServer held = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
    held.createContext("/", exchange -> {
      try {
        // Each request waits for one permit, for at most 20 s, so the server thread cannot wait
        // forever.
        gate.tryAcquire(20, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
      exchange.sendResponseHeaders(200, REMOTE.length);
      exchange.getResponseBody().write(REMOTE);
      exchange.close();
    });
    held.start();
    try {
      String first = "http://127.0.0.1:8090/first.ogg", second = "http://127.0.0.1:8090/second.ogg";
      service.queueDownload(first);
      await("DOWNLOADING", first);
      // Queued behind the running download: its cancel matches nothing and is dropped
      service.queueDownload(URL);
      service.cancelDownload(URL);
      host.pump(100);
      // One permit lets the first reply go. URL lives on the other server and runs once the first
      // download is done.
      gate.release();
      await("DOWNLOADED", first);
      await("DOWNLOADED", URL);

      service.queueDownload(second);
      await("DOWNLOADING", second);
      service.cancelDownload(second);
      host.pump(100);
      // Releases the held reply, so the cancelled transfer ends rather than waiting out the 20 s.
      gate.release();
      until(() -> service.getItem(second).status == CacheItemStatus.CANCELLED);
      // Gives the cancelled download time to remove its files after the status changes.
      host.pump(200);
      String path = service.getFilePath(second);
      assertFalse(new File(path).exists() || new File(path + ".part").exists());
      assertFalse(service.isCached(second));
      // got is never cleared in this test, so this also shows that the first cancel sent no
      // broadcast.
      assertEquals(1, seen("CANCELLED", Extras.FROM_URI).size());
      assertEquals(List.of(), seen("ERROR", Extras.FILE));
      assertTrue(service.isCached(URL));
      assertTrue(shadowOf(service).isForegroundStopped());
    } finally {
      // Frees the port even when an assertion fails, so later tests can bind it again.
      held.stop(0);
    }
  }

  @Test
  public void saveCacheLoadCacheAndAMergedFileOnBinding() throws InterruptedException {
    // An older screen-specific cache file holds a downloaded item
    service.setDownloaded(URL, true);
    // Marking the item downloaded by hand gives the cache an entry without any network fetch.
    service.setStatus(URL, CacheItemStatus.DOWNLOADED);
    send("SAVE_CACHE", Extras.FILENAME, MERGE);
    await("SAVED", MERGE);

    restart();
    bindAsScreen();
    await("LOADED", MERGE);
    assertTrue(service.isCached(URL));
    // The merged file is removed once its contents are taken in, possibly after LOADED arrives,
    // hence the wait.
    until(() -> !app.getFileStreamPath(MERGE).exists());

    send("SAVE_CACHE", null, null);
    await("SAVED", CACHE);
    send("LOAD_CACHE", null, null);
    await("LOADED", CACHE);
    assertTrue(service.isCached(URL));

    // A change made while a save runs is still unsaved for the next save-if-changed
    got.clear();
    // Called directly instead of through startService so the save begins at once. The 5 ms sleep
    // lets it get under way before the change below.
    service.onStartCommand(new Intent(ACS + "action.SAVE_CACHE", null, app, AudioCacheService.class), 0, 1);
    Thread.sleep(5);
    service.setStatus(URL, CacheItemStatus.READY);
    await("SAVED", CACHE);
    got.clear();
    // A second SAVED shows the change made during the earlier save still counted as unsaved.
    app.startService(new Intent(ACS + "action.SAVE_CACHE", null, app, AudioCacheService.class)
        .putExtra(Extras.ONLY_IF_CHANGED, true));
    await("SAVED", CACHE);
  }
}
