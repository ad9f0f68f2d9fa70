/*
 * Records one finished download in a cache file as a foreground service. It edits the map
 * AudioCacheService holds in memory for that file when there is one, so the in-memory map and the
 * saved file stay in step. Otherwise it edits a map read from disk, or a new one.
 */
package com.zallerel.yirumadanrichardpiano;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Handles AudioCacheUpdater.action.SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file
 * AUDIO_CACHE_FILENAME (its registered map if any, else the file) and saves that file, then
 * broadcasts AudioCacheUpdater.broadcast.SAVED or ERROR with all the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.startInForeground(this, R.id.audio_cache_updater_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.Extras.AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(AudioCacheService.Extras.KEY);
		File file = getFileStreamPath(filename);
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "ERROR";
		try {
			if (map == null) {
				// A missing file starts an empty map instead of failing, so the first download
				// creates the file.
				map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
			}
			map.setPath(key, intent.getStringExtra(AudioCacheService.Extras.PATH));
			map.setDownloaded(key, true);
			// setStatus also notifies the map's statusListener, which a map read from disk does
			// not have.
			map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
			// For a registered map, writeTo holds that map's lock while writing, so other threads
			// wait until the write ends.
			map.writeTo(file);
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent reply = new Intent(
			"com.zallerel.yirumadanrichardpiano.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra of the request is copied, so receivers get KEY, PATH and
		// AUDIO_CACHE_FILENAME back.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

}
