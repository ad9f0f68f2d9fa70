/*
 * Keeps the state of one cached audio file in public fields: its status, download flag, local
 * path, progress and key. The fixed serialVersionUID keeps stored entries readable after
 * compatible class changes.
 */
package com.zallerel.yirumadanrichardpiano;

import java.io.Serializable;

/** One entry of an AudioCacheMap: the state of a remote audio file and its local copy. */
public class CacheItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum CacheItemStatus {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED,
		ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheItemStatus status = CacheItemStatus.NONE;
	public boolean downloaded;
	/**
	 * Starts empty rather than null, so it can be read before a file is assigned.
	 */
	public String filePath = "";
	public int progress;
	public String key;

	/** A new item that belongs to no map */
	public static CacheItem empty() {
		return new CacheItem();
	}

}
