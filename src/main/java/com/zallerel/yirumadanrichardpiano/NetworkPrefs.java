/*
 * Answers two questions for the audio cache. Storage is usable when the cache directory exists or
 * can be created, and downloads may run when the active network is connected.
 */
package com.zallerel.yirumadanrichardpiano;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/** Whether the audio cache may store and download files, from the application Context. */
public final class NetworkPrefs {

	private NetworkPrefs() {
	}

	/** Storage is usable: the audio cache folder exists or can be made */
	public static boolean isAllowed() {
		File dir = new File(AudioCacheMap.getDirectory());
		// The check creates the directory when it is missing; mkdirs returning false means it
		// could not be made.
		return dir.isDirectory() || dir.mkdirs();
	}

	/** Downloaded files can be kept (storage is usable) */
	public static boolean isCachingEnabled() {
		return isAllowed();
	}

	/** Queued files can be downloaded now (a network is connected) */
	public static boolean isAutoDownloadEnabled() {
		ConnectivityManager cm = (ConnectivityManager) AudioApplication.getContext()
			.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network getActiveNetworkInfo returns null, which counts as not connected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

}
