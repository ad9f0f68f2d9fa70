/*
 * Tests the context-menu entries that set a track as the ringtone, the notification sound or the
 * alarm, from each of the three screens, with their refusal checks and their two permission flows.
 * setUp gives each test a new Host, mounted external storage, write-settings allowed and storage
 * permission granted, and individual tests take one of these away. The helpers find an entry in a
 * row's context menu, pick it the way the activity handles a menu pick, wait for the toast, answer
 * dialogs and permission requests, and read the MediaStore inserts recorded by the shadow
 * resolver.
 */
package com.zallerel.yirumadanrichardpiano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The three "Set as" entries of a track's context menu, their permission flow and checks. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

  private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
  /**
   * These are the group ids of the three entries. An entry's item id is its row position, and its
   * group id also serves as the storage permission request code.
   */
  private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * A new Host is made for every test in setUp.
   */
  private Host host;

  @Before
  public void setUp() {
    host = new Host();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    canWriteSettings(true);
    shadowOf(app).grantPermissions(STORAGE);
    // Robolectric's media provider is the scoped one (no _data) of apps targeting 29+; this app
    // targets 28, so inserts are only recorded
    ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
  }

  /**
   * Sets the WRITE_SETTINGS app-op for this uid and package: MODE_ALLOWED permits writing
   * settings, and MODE_ERRORED makes the app count as refused.
   */
  private void canWriteSettings(boolean allowed) {
    shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
        allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  private <T extends Activity> T launch(Class<T> type) {
    return host.launch(type, new Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, type));
  }

  /** The entry of a group in the context menu of a row (once the row shows), or null. */
  private MenuItem entry(Activity activity, int position, int group) {
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    // Pumps up to 300 times until the row's view holder exists, because the list lays out its rows
    // asynchronously.
    for (int i = 0; i < 300 && list.findViewHolderForAdapterPosition(position) == null; i++) {
      host.pump(20);
    }
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    // Builds the row's context menu the way a long press would.
    list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        // The entry's item id must be the row position it was built for.
        assertEquals(position, menu.getItem(i).getItemId());
        return menu.getItem(i);
      }
    }
    // null when the row has no entry of that group, as for the ringtone entry without telephony.
    return null;
  }

  private void pick(Activity activity, MenuItem entry) {
    // Sends the pick through onMenuItemSelected with FEATURE_CONTEXT_MENU, the same path a real
    // context-menu choice takes.
    activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, entry);
    host.pump(50);
  }

  /** The text of the next toast: the service toasts when it is done. */
  private String toast() {
    // Waits up to 300 pumps for a toast. The reset afterwards makes the next call wait for a new
    // toast rather than return this one again.
    for (int i = 0; i < 300 && ShadowToast.shownToastCount() == 0; i++) {
      host.pump(20);
    }
    String text = ShadowToast.getTextOfLatestToast();
    ShadowToast.reset();
    return text;
  }

  private void clickOk(String message) {
    // Checks the latest dialog's message before pressing its positive button.
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.pump(50);
  }

  /** Answers the permission request as the system does. */
  private void answer(Activity activity, ShadowActivity.PermissionsRequest request, int result) {
    // Delivers the answer through the activity-result path that requestPermissions uses, with one
    // result per requested permission.
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
        request.requestCode, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    host.pump(50);
  }

  private List<ShadowContentResolver.InsertStatement> inserts() {
    return shadowOf(app.getContentResolver()).getInsertStatements();
  }

  /** The track is copied to the type's folder, registered as that sound and made its default. */
  private void assertSet(Activity activity, int type, String folder, String flag,
      int typeName, InputStream source, String title) throws Exception {
    // The toast comes first, because it shows the work is finished before the last insert is read.
    assertEquals(activity.getString(R.string.sound_set, title, activity.getString(typeName)), toast());
    ContentValues values = inserts().get(inserts().size() - 1).getContentValues();
    File file = new File(values.getAsString(MediaStore.MediaColumns.DATA));
    assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
    // Reads exactly as many bytes from the source as the copied file holds, then expects end of
    // stream, so the copy must match the source in both length and content.
    byte[] bytes = new byte[(int) file.length()];
    assertEquals(bytes.length, source.read(bytes));
    assertEquals(-1, source.read());
    assertArrayEquals(Files.readAllBytes(file.toPath()), bytes);
    assertEquals(title, values.getAsString(MediaStore.MediaColumns.TITLE));
    // The type's flag column, such as IS_ALARM, must be set to true in the inserted row.
    assertTrue(values.getAsBoolean(flag));
    // The new default must be a uri under the external audio media table.
    assertTrue(RingtoneManager.getActualDefaultRingtoneUri(activity, type).toString()
        .startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
  }

  @Test
  public void eachEntrySetsItsTypeFromEachScreen() throws Exception {
    Activity a = launch(Audio410653.class);
    pick(a, entry(a, 0, RINGTONE));
    assertSet(a, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
        MediaStore.Audio.AudioColumns.IS_RINGTONE, R.string.ringtone,
        app.getAssets().open("Audio410653/river_flows.ogg"), "River Flows");

    a = launch(Audio412290.class);
    pick(a, entry(a, 1, NOTIFICATION));
    assertSet(a, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
        MediaStore.Audio.AudioColumns.IS_NOTIFICATION, R.string.notification_sound,
        app.getAssets().open("Audio412290/mariage.ogg"), "Mariage");

    // A remote url track is downloaded
    a = launch(Audio413197.class);
    pick(a, entry(a, 1, ALARM));
    // Here the copy is compared with the local file at stubs/media/remote.ogg.
    assertSet(a, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
        MediaStore.Audio.AudioColumns.IS_ALARM, R.string.alarm_sound,
        Files.newInputStream(Paths.get("stubs/media/remote.ogg")), "Remote Etude");
  }

  /** MediaStore's rules for a path: one row per path, and deleting a row deletes its file. */
  public static class Media extends ContentProvider {
    /**
     * Maps each file path to the uri of its row.
     */
    final Map<String, Uri> rows = new HashMap<>();
    /**
     * Counter for row ids. The first insert gets id 1.
     */
    int ids;

    @Override public boolean onCreate() {
      return true;
    }

    @Override public Uri insert(Uri table, ContentValues values) {
      String path = values.getAsString(MediaStore.MediaColumns.DATA);
      // A second insert of the same path returns null and leaves the existing row as it is.
      if (rows.containsKey(path)) {
        return null;
      }
      rows.put(path, ContentUris.withAppendedId(table, ++ids));
      return rows.get(path);
    }

    @Override public int delete(Uri table, String where, String[] args) {
      // args[0] is taken as the path. The result is 1 only when the row existed and its file was
      // deleted. Because && stops early, a path with no row leaves its file in place.
      return rows.remove(args[0]) != null && new File(args[0]).delete() ? 1 : 0;
    }

    /**
     * The remaining operations are not used by these tests and return null or 0.
     */
    @Override public Cursor query(Uri u, String[] p, String w, String[] a, String o) {
      return null;
    }

    @Override public String getType(Uri uri) {
      return null;
    }

    @Override public int update(Uri u, ContentValues v, String w, String[] a) {
      return 0;
    }
  }

  @Test
  public void settingATrackAgainKeepsItsFileAsTheDefault() {
    // Registers Media under the MediaStore authority in place of the null provider from setUp.
    Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    Activity a = launch(Audio410653.class);
    // Both picks copy to the same file, river_flows.ogg, in the ringtones folder.
    for (int i = 0; i < 2; i++) {
      pick(a, entry(a, 0, RINGTONE));
      assertEquals(a.getString(R.string.sound_set, "River Flows", a.getString(R.string.ringtone)), toast());
    }
    File file = new File(Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_RINGTONES), "river_flows.ogg");
    assertTrue(file.length() > 0);
    // After the second pick, the default ringtone must be exactly the row Media holds for that
    // path.
    assertEquals(media.rows.get(file.getAbsolutePath()),
        RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));
  }

  @Test
  public void checksRefuseWithTheirToasts() {
    Activity a = launch(Audio412290.class);
    // Row 2 of this screen is refused with the live-stream toast.
    pick(a, entry(a, 2, NOTIFICATION));
    assertEquals(a.getString(R.string.unable_to_set_live_stream,
        a.getString(R.string.notification_sound)), toast());

    // With storage removed, the alarm entry is refused. Storage is mounted again straight after.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    pick(a, entry(a, 0, ALARM));
    assertEquals(a.getString(R.string.unable_to_set_no_external_storage,
        a.getString(R.string.alarm_sound)), toast());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

    // The ringtone entry shows only with telephony; one picked before it went is refused
    MenuItem ringtone = entry(a, 0, RINGTONE);
    // With no phone type the ringtone entry is no longer offered, but the entry taken earlier is
    // still refused when picked.
    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
        .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    assertNull(entry(a, 0, RINGTONE));
    pick(a, ringtone);
    assertEquals(a.getString(R.string.unable_to_set_ringtone_on_wifi), toast());
    // The extra pump gives any late work time to run. No insert may happen after any of the three
    // refusals.
    host.pump(100);
    assertTrue(inserts().isEmpty());
  }

  @Test
  public void writeSettingsConfirmationOpensTheSettingsScreenAndItsResultGoesOn() {
    canWriteSettings(false);
    Activity a = launch(Audio413197.class);
    // Refused on the settings screen, then allowed there
    for (boolean allowed : new boolean[] {false, true}) {
      pick(a, entry(a, 0, ALARM));
      clickOk(a.getString(R.string.write_settings_permission_request));
      ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
      assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
      assertEquals("package:" + a.getPackageName(), settings.intent.getDataString());
      // 50 is the request code the settings screen is started with.
      assertEquals(50, settings.requestCode);
      canWriteSettings(allowed);
      // The result is always RESULT_CANCELED, so the outcome can depend only on the app-op set
      // just before it.
      shadowOf(a).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
      host.pump(50);
    }
    assertEquals(a.getString(R.string.sound_set, "Nocturne", a.getString(R.string.alarm_sound)),
        toast());
    // Only the allowed pass inserted a row.
    assertEquals(1, inserts().size());
  }

  @Test
  public void storagePermissionDeniedSetsNothingAndItsRationaleLeadsToTheRequest() {
    shadowOf(app).denyPermissions(STORAGE);
    Activity a = launch(Audio410653.class);
    pick(a, entry(a, 1, NOTIFICATION));
    ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
    // The request code equals the entry's group id, 2 for the notification entry.
    assertEquals(NOTIFICATION, request.requestCode);
    assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
    // A denied answer sets nothing and shows no toast.
    answer(a, request, PackageManager.PERMISSION_DENIED);
    assertEquals(0, ShadowToast.shownToastCount());
    assertTrue(inserts().isEmpty());

    // With the rationale flag on, the confirmation dialog comes before the permission request.
    // Granting then completes the notification setting.
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
    pick(a, entry(a, 1, NOTIFICATION));
    clickOk(a.getString(R.string.file_save_permission_request));
    request = shadowOf(a).getLastRequestedPermission();
    assertEquals(NOTIFICATION, request.requestCode);
    shadowOf(app).grantPermissions(STORAGE);
    answer(a, request, PackageManager.PERMISSION_GRANTED);
    assertEquals(a.getString(R.string.sound_set, "Kiss the Rain",
        a.getString(R.string.notification_sound)), toast());
  }
}
