/*
 * Tracks the download state of each URL: status, progress, downloaded flag and local path. Every
 * accessor locks the map. Setters create the item on demand, so a setter for an unknown key adds
 * an entry, while readers return defaults without adding one. The map is persisted through writeTo
 * and readFrom.
 */
package com.zallerel.yirumadanrichardpiano;

import android.content.Context;

import com.zallerel.yirumadanrichardpiano.CacheItem.CacheItemStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.UUID;

/**
 * Thread-safe map of cache items by URL. It is saved to and read from a file in the app's files
 * as a serialized HashMap of CacheItems.
 */
public class AudioCacheMap {

	public interface AudioCacheMapListener {
		void onDeleteResult(String from_uri, String path, boolean deleted);
	}

	/** A shared map that is never used as a service's working map */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Called while the map's lock is held, on every setStatus, so a slow listener delays every
	 * other access to the map.
	 */
	public CacheLoader.AudioCacheListener statusListener;
	public AudioCacheMapListener deleteListener;

	/**
	 * Not final, because readFrom swaps in the deserialized map. All access goes through
	 * synchronized methods.
	 */
	private HashMap<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(AudioCacheMapListener listener) {
		deleteListener = listener;
	}

	/** The item for the key, created if missing */
	private CacheItem item(String key) {
		// Only synchronized methods call this, so the get-then-put cannot race another setter.
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			item.key = key;
			items.put(key, item);
		}
		return item;
	}

	/** Sets the status (creating the item) and always tells statusListener */
	public synchronized void setStatus(String key, CacheItemStatus status) {
		item(key).status = status;
		if (statusListener != null) statusListener.onStatusChanged(key, status);
	}

	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	}

	public synchronized void setPath(String key, String path) {
		item(key).filePath = path;
	}

	/** The local file path of the item, "" if none */
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		// A present item whose path is null also gives "".
		return item != null && item.filePath != null ? item.filePath : "";
	}

	/** Whether the item is marked downloaded */
	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	public synchronized CacheItemStatus getStatus(String key) {
		CacheItem item = items.get(key);
		// Unknown keys report NONE.
		return item != null ? item.status : CacheItemStatus.NONE;
	}

	/** The live item for the key, else a new empty one */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A missing key is not added to the map.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/** The app's folder for downloaded audio: "audio" in the external cache, else the internal one */
	public static String getDirectory() {
		Context context = AudioApplication.getContext();
		File root = context.getExternalCacheDir();
		// getExternalCacheDir returns null when external storage is unavailable, which is why it
		// falls back. The folder is not created here.
		return new File(root != null ? root : context.getCacheDir(), "audio").getPath();
	}

	/** A path in getDirectory() whose name is unique to the URL */
	public String makePath(String uri) {
		// nameUUIDFromBytes gives a name-based (MD5) UUID, so the same URL always maps to the same
		// file name. getBytes uses the platform charset.
		return new File(getDirectory(),
			UUID.nameUUIDFromBytes(uri.getBytes()).toString()).getPath();
	}

	/** Copies the other map's items into this one; the other map's items win */
	public synchronized void mergeFrom(AudioCacheMap other) {
		// The other map's lock is held while copying. putAll copies references, so both maps then
		// share the same CacheItem objects.
		synchronized (other) {
			items.putAll(other.items);
		}
	}

	synchronized void writeTo(File file) throws IOException {
		// The lock is held for the whole write, so the file holds a consistent snapshot. An
		// existing file is overwritten.
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		try {
			// Only the HashMap is written, not the listeners.
			out.writeObject(items);
		} finally {
			out.close();
		}
	}

	/** Reads a map written by writeTo; a missing file is FileNotFoundException */
	@SuppressWarnings("unchecked")
	static AudioCacheMap readFrom(File file) throws IOException {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try {
			// A map read from disk has no listeners.
			AudioCacheMap map = new AudioCacheMap(null);
			map.items = (HashMap<String, CacheItem>) in.readObject();
			return map;
		} catch (ClassNotFoundException e) {
			// ClassNotFoundException is wrapped so that callers handle a single IOException type.
			throw new IOException(e);
		} finally {
			in.close();
		}
	}

}
