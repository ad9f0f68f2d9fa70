/*
 * Declares only the callback through which cache items report status changes by their string key.
 */
package com.zallerel.yirumadanrichardpiano;

/** Implemented by AudioCacheService; the screens keep an (unused) field of this type. */
public interface CacheLoader {

	/** Told of every status change of a cache item */
	interface AudioCacheListener {
		void onStatusChanged(String key, CacheItem.CacheItemStatus status);
	}

}
