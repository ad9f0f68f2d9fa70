/*
 * Handles one request per intent on the IntentService worker thread. It reads the item, folder and
 * type extras and picks the public directory and label for that type. It copies the track there
 * under its uri's last path segment, replaces any MediaStore row for that path, and inserts a new
 * row flagged for that type only. It then sets that row as the default for the type. An
 * IOException or RuntimeException at any step gives the failure message and broadcast instead, and
 * the toast is posted to the main thread in both cases.
 */
package com.zallerel.yirumadanrichardpiano;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's ringtone, notification sound or alarm. The track (an asset of the
 * AUDIO_FOLDER, or a remote file) is copied to the public folder of its type, added to MediaStore
 * and made the default. The outcome is toasted and sent as the local broadcast RINGTONE_SET or
 * ERROR.
 */
public class SetRingtoneService extends IntentService {
  private static final String PREFIX = "com.zallerel.yirumadanrichardpiano.SetRingtoneService.";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    // A missing type means ringtone, and any value other than notification or alarm keeps the
    // ringtone directory and label.
    int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

    String directory = Environment.DIRECTORY_RINGTONES;
    int typeName = R.string.ringtone;
    if (type == RingtoneManager.TYPE_NOTIFICATION) {
      directory = Environment.DIRECTORY_NOTIFICATIONS;
      typeName = R.string.notification_sound;
    } else if (type == RingtoneManager.TYPE_ALARM) {
      directory = Environment.DIRECTORY_ALARMS;
      typeName = R.string.alarm_sound;
    }

    String title = item.title;
    String message;
    try {
      // For "a/b/song.mp3" the name is "song.mp3"; the name is also the title when the item has
      // none.
      String name = Uri.parse(item.uri).getLastPathSegment();
      if (title == null) {
        title = name;
      }
      File dir = Environment.getExternalStoragePublicDirectory(directory);
      // mkdirs can fail; a missing directory then shows up as an IOException when the output file
      // is opened.
      dir.mkdirs();
      File file = new File(dir, name);
      String path = file.getAbsolutePath();
      // Setting a track again: MediaStore holds one row per path and deleting a row deletes its
      // file, so the row of an earlier copy goes before the copy is made
      Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
      // Removes the row for this exact path only; copies under other names are untouched.
      getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

      // Assets resolve inside the playlist's folder, as the screens open them
      InputStream in = item.isAsset()
        ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
        : new URL(item.uri).openStream();
      // A remote uri is read with URL.openStream, so a malformed URL or network failure jumps to
      // the catch before any MediaStore row is inserted. The input is closed even if the copy
      // fails.
      try {
        OutputStream out = new FileOutputStream(file);
        try {
          byte[] buffer = new byte[8192];
          for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
          }
        } finally {
          out.close();
        }
      } finally {
        in.close();
      }

      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DATA, path);
      values.put(MediaStore.MediaColumns.TITLE, title);
      // Exactly one of the three flags is true, matching the type. IS_MUSIC false keeps the copy
      // out of music listings.
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
      // The new row's content uri, not the file path, becomes the default for the type.
      Uri uri = getContentResolver().insert(table, values);
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

      message = getString(R.string.sound_set, title, getString(typeName));
      // Only receivers registered with LocalBroadcastManager in this process get RINGTONE_SET or
      // ERROR.
      LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "RINGTONE_SET"));
    } catch (IOException | RuntimeException e) {
      e.printStackTrace();
      message = getString(R.string.unable_to_set_sound, getString(typeName));
      LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "ERROR"));
    }

    // message is assigned on both paths and copied to a final local so the Runnable can capture
    // it.
    final String toast = message;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
      }
    });
  }
}
