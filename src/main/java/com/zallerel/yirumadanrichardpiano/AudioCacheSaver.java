/*
 * Saves a registered cache map to disk while running as a foreground service. onStartCommand
 * promotes the service before IntentService queues the intent. onHandleIntent then looks up the
 * map by filename, serializes it with writeTo, and reports the outcome by local broadcast.
 * startInForeground is also used by AudioCacheUpdater.
 */
package com.zallerel.yirumadanrichardpiano;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's files,
 * then broadcasts AudioCacheSaver.broadcast.SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** Makes the service foreground with a notification on the "audio_cache" channel */
	static void startInForeground(Service service, int id) {
		// Notification channels exist only from Android O (API 26). Creating one that already
		// exists only updates its name, so this can run on every start.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) service.getSystemService(NOTIFICATION_SERVICE))
				.createNotificationChannel(new NotificationChannel("audio_cache",
					service.getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW));
		}
		// The channel id must match the one created above. Before Android O the builder does not
		// use it.
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
			.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs for every start request, before the intent is queued, so each queued save
		// happens while the service is in the foreground.
		startInForeground(this, R.id.audio_cache_saver_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.Extras.FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(filename);
		// ERROR stays when no map is registered under the name or when writing fails, so the
		// receiver sees the same result for both.
		String result = "ERROR";
		if (map != null) {
			try {
				map.writeTo(getFileStreamPath(filename));
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The action ends with the result word, for example ...AudioCacheSaver.broadcast.SAVED.
		Intent reply = new Intent(
			"com.zallerel.yirumadanrichardpiano.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(AudioCacheService.Extras.FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

}
