/*
 * Loads one saved cache file in the background and reports the result. A completed read is
 * registered under its filename with AudioCacheService before the broadcast is sent, so a receiver
 * of LOADED can fetch the map at once. Requests are handled one at a time in arrival order.
 */
package com.zallerel.yirumadanrichardpiano;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it with AudioCacheService.putCache,
 * then broadcasts AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.Extras.FILENAME);
		String result;
		try {
			// putCache runs only after a complete read, so a failed read registers nothing for the
			// filename.
			AudioCacheService.putCache(filename,
				AudioCacheMap.readFrom(getFileStreamPath(filename)));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before IOException, which it extends, so a missing
			// file reports FILE_NOT_FOUND instead of ERROR.
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// The action ends with the result word, for example ...AudioCacheLoader.broadcast.LOADED.
		Intent reply = new Intent(
			"com.zallerel.yirumadanrichardpiano.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(AudioCacheService.Extras.FILENAME, filename);
		// The flag defaults to false when the request lacks it, so the reply always carries a
		// value.
		reply.putExtra(AudioCacheService.Extras.MERGE_AND_DELETE, intent.getBooleanExtra(
			AudioCacheService.Extras.MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

}
