package com.zallerel.yirumadanrichardpiano;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.zallerel.yirumadanrichardpiano.AudioCacheMap.AudioCacheMapListener;
import com.zallerel.yirumadanrichardpiano.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Service that manages downloading and caching of audio files */
public class AudioCacheService extends Service
implements CacheLoader {

	LocalBroadcastManager broadcastManager;

	private String currentFilename = "";

	private NotificationManager notificationManager;
	private android.support.v4.app.NotificationCompat.Builder notificationBuilder;

	private int activeDownloads;
	private Set<String> pendingUrls;

	private FileDownloaderReceiver downloaderReceiver;

	private long lastSaveTime, lastChangeTime, saveStartTime;
	private String savingFilename, loadingFilename, queuedFilename = "";
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	// Optional listener that is also told about item status changes
	private CacheLoader.AudioCacheListener externalListener;

	private AudioCacheMapListener cacheListener = new AudioCacheMapListener() {

		/** Listener attached to the AudioCacheMap */

		@Override
		public final void onDeleteResult(
			String from_uri, String path, boolean deleted) {
			// Report the outcome of a file deletion.
			if (deleted) sendDeleted(from_uri, path);
			else sendError(from_uri, getString(
				R.string.unable_to_delete_file, path));
		}

	};

	// Current cache that this service is working with.
	AudioCacheMap cache = new AudioCacheMap(cacheListener);

	public void onCreate() {

		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(
			NOTIFICATION_SERVICE);

		// The channel id "audio_cache" must match the one given to the builder in
		// getNotificationBuilder. Creating a channel that already exists does not reset settings
		// the user changed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			// There is only one of these channels so we can use a constant.

			NotificationChannel channel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(
				Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);

		}

		// EMPTY is a shared instance, so it is replaced before listeners are attached to it.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(cacheListener);
		}

		// Every status change now stamps lastChangeTime and is broadcast; this is what
		// hasChanged() relies on.
		cache.statusListener = itemListener;

		// Register to receive broadcasts from the file downloader.

		if (downloaderReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter(
					"com.zallerel.yirumadanrichardpiano.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction(
				"com.zallerel.yirumadanrichardpiano.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction(
				"com.zallerel.yirumadanrichardpiano.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction(
				"com.zallerel.yirumadanrichardpiano.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction(
				"com.zallerel.yirumadanrichardpiano.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(
					downloaderReceiver, intentFilter);
			}
		}

		// Register to receive messages from an AudioCacheSaver.

		if (saverReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter(
					"com.zallerel.yirumadanrichardpiano.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction(
				"com.zallerel.yirumadanrichardpiano.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction(
				"com.zallerel.yirumadanrichardpiano.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(
					saverReceiver, intentFilter);
				savingFilename = "";
			}
		}

		// Register to receive messages from an AudioCacheLoader.

		if (loaderReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter(
					"com.zallerel.yirumadanrichardpiano.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction(
				"com.zallerel.yirumadanrichardpiano.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction(
				"com.zallerel.yirumadanrichardpiano.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction(
				"com.zallerel.yirumadanrichardpiano.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(
					loaderReceiver, intentFilter);
				loadingFilename = "";
			}
		}

		// Register to receive messages from an AudioCacheUpdater.

		if (updaterReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter(
					"com.zallerel.yirumadanrichardpiano.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction(
				"com.zallerel.yirumadanrichardpiano.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction(
				"com.zallerel.yirumadanrichardpiano.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(
					updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// The map can stay referenced from the static caches map after this service is gone, so
		// its listeners are detached to keep it from calling back into a destroyed service.
		if (cache != null) {
			cache.statusListener = null;
			// Receivers go before the final save, so a save started here gets no SAVED reply and
			// lastSaveTime is not updated. savingFilename is cleared first, so the final save is
			// never skipped as a duplicate of an earlier one still running.
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when clients bind again.
		return true;
	}

	private static Map<String, AudioCacheMap> caches;

	public static void putCache(String filename, AudioCacheMap cache) {

		// Make sure the filename is valid:
		if (filename == null) return;
		// Empty filenames are never stored, so a blank currentFilename can't register a map.
		if (filename.length() <= 0) return;

		// (Re)create the caches map, if necessary:
		if (caches == null) caches = new ConcurrentHashMap<>();

		// Exit if it still doesn't exist:
		if (caches == null) return;

		// Either add/update the entry for the given filename, or
		//   delete whatever was there, if null is passed:
		if (cache != null) caches.put(filename, cache);
		else caches.remove(filename);

	}

	/** Static accessor for loaded AudioCacheMaps */

	public static AudioCacheMap getCache(String filename) {

		// Make sure the filename is valid:
		if (filename == null) return null;
		if (filename.length() <= 0) return null;

		// Don't search if the caches map doesn't exist:
		if (caches == null) return null;

		return caches.get(filename);

	}

	/**
	 * For example "/music/a/song.mp3" gives "song.mp3" and "C:\\x\\y.mp3" gives "y.mp3". A
	 * backslash is looked for only when there is no '/'. null gives "" and a name without
	 * separators is returned whole.
	 */
	private String fileNameOf(String path) {
		if (path == null) return "";
		int p = path.lastIndexOf('/');
		if (p < 0) p = path.lastIndexOf('\\');
		if (p >= 0) return path.substring(p + 1);
		return path;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = intent.getAction();

		// START and SET_ITEM only make sure the service is running.
		if (action.equals(Actions.START)) {

		} else if (action.equals(Actions.SAVE_CACHE)) {

			String fn = intent.getStringExtra(Extras.FILENAME);
			// An empty filename falls back to the current one; if both are empty, startSaver
			// ignores the request.
			if ((fn == null || fn.length() == 0) &&
				currentFilename != null && currentFilename.length() > 0)
			{
				fn = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra(
				Extras.ONLY_IF_CHANGED, false);
			if (!onlyIfChanged || hasChanged()) {
				saveCache(fn);
			}

		} else if (action.equals(Actions.LOAD_CACHE)) {

			String fn = intent.getStringExtra(Extras.FILENAME);
			if ((fn == null || fn.length() == 0) &&
				currentFilename != null && currentFilename.length() > 0)
			{
				fn = currentFilename;
			}
			loadFile(fn);

		} else if (action.equals(Actions.SET_ITEM)) {

		} else if (action.equals(Actions.DOWNLOAD)) {

			String fromUri = intent.getStringExtra(Extras.FROM_URI);
			boolean overwrite = intent.getBooleanExtra(Extras.OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(Extras.AUTOPLAY, false);
			PendingIntent pi =
				intent.getParcelableExtra(Extras.AUTOPLAY_INTENT);
			download(fromUri, overwrite, autoplay, pi);

		} else if (action.equals(Actions.DELETE)) {

			String fromUri = intent.getStringExtra(Extras.FROM_URI);
			deleteCache(fromUri);

		}

		// After being killed, the service is not recreated unless more start intents arrive.
		return Service.START_NOT_STICKY;

	}

	/** Create an updater service, which'll save an updated map to disk */

	private void startUpdate(
		String filename, String fromUri,
		String path, Intent intent) {

		// Don't bother if something isn't filled out.

		if (filename == null) return;
		if (filename.isEmpty()) return;
		if (fromUri == null) return;
		if (fromUri.isEmpty()) return;
		if (path == null) return;
		if (path.isEmpty()) return;

		Intent svc = new Intent(
			"com.zallerel.yirumadanrichardpiano.AudioCacheUpdater.action.SET_DOWNLOADED",
			null, getApplicationContext(), AudioCacheUpdater.class);

		// Pass along any extras from the intent we were given
		// (ie - autoplay extras)

		if (intent != null) {
			// The copied extras carry AUTOPLAY and AUTOPLAY_INTENT through the updater, which
			// sends them back with its SAVED broadcast; the updater receiver fires autoplay from
			// them. The puts below come after, so they override any copied extras with the same
			// keys.
			svc.putExtras(intent.getExtras());
		}

		svc.putExtra(Extras.AUDIO_CACHE_FILENAME, filename);
		svc.putExtra(Extras.KEY, fromUri);
		svc.putExtra(Extras.PATH, path);

		ContextCompat.startForegroundService(this, svc);

	}

	/** Indicates that this service has changed the AudioCacheMap since it was last saved */

	private boolean hasChanged() {
		// Both times start at 0, so a new service counts as unchanged until a status change or a
		// load stamps lastChangeTime. lastSaveTime is set, to the time that save started, only when
		// a SAVED broadcast matches savingFilename. A change in the same millisecond as that stamp
		// counts as saved.
		return lastChangeTime > lastSaveTime;
	}

	/** Save the cache if there have been any changes */

	private void saveIfChanged() {
		if (hasChanged()) {
			System.currentTimeMillis();
			saveCache(currentFilename);
		}
	}

	/** Listener for status changes of cache items */

	private CacheLoader.AudioCacheListener itemListener =
		new CacheLoader.AudioCacheListener() {

		@Override
		public final void onStatusChanged(String key, CacheItemStatus status) {
			lastChangeTime = System.currentTimeMillis();
			sendStatusChange(key, status);
			if (externalListener != null) {
				externalListener.onStatusChanged(key, status);
			}
		}

	};

	/** Merges a loaded cache file into the current cache, then deletes the file */

	private boolean mergeAndDelete(String filename) {

		// Make sure the filename is valid:
		if (filename == null) return false;
		if (filename.length() <= 0) return false;

		// Merging the current file into itself would end with that file being deleted from disk
		// below, so it is refused.
		if (filename.equals(currentFilename)) return false;

		// Search the map for the entry
		AudioCacheMap temp = getCache(filename);
		if (temp == null) return false;

		if (temp != null) {

			// Attach this service's listeners
			temp.deleteListener = cacheListener;
			temp.statusListener = itemListener;

			// The current in-memory entries are merged into the loaded map, which then becomes the
			// current cache and is stored under currentFilename, not under the merged file's name.
			if (temp != cache && cache != null) {
				temp.mergeFrom(cache);
			}

			cache = temp;

			// Store the updated info
			putCache(currentFilename, cache);

		}

		File f = getFileStreamPath(filename);
		String path = f.getAbsolutePath();

		if (f.exists()) {
			FileDeleteTask task = new FileDeleteTask(
				new FileDeleteTask.FileDeleteCallback() {
				@Override
				public final void onComplete(boolean deleted) {
				}
			});
			task.execute(path);
		}

		// This writes the same preference key that mergeCacheFile reads, so the merged file is not
		// requested for merging again once it has been deleted.
		markNotFound(this, filename);

		if (filename != null && filename.length() > 0 && caches != null)
			caches.remove(filename);

		return true;

	}

	/**
	 * Helper to record that this cache file should not be loaded
	 *   for merging again.
	 */

	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) return;
		android.content.SharedPreferences prefs =
			context.getSharedPreferences("AudioCacheService",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			android.content.SharedPreferences.Editor prefsEd =
				prefs.edit();
			if (prefsEd != null) {
				// The key format "notfound_" + filename must match the one read in mergeCacheFile.
				// apply() writes asynchronously, but later reads through the same
				// SharedPreferences see the new value at once.
				prefsEd.putBoolean("notfound_" + filename, true);
				prefsEd.apply();
			}
		}
	}

	/** Initiate an AudioCacheSaver to save the given cache in the background */

	private void startSaver(String filename, AudioCacheMap cache) {

		// Do nothing if filename is missing or cache is not valid, or the same
		//   filename is actively being saved:
		if (filename == null) return;
		if (filename.length() <= 0) return;
		if (cache == null) return;
		// savingFilename is cleared only by a matching SAVED, CANCELLED or ERROR reply, or in
		// onDestroy. Until then, further saves of that file are dropped, not queued.
		if (filename.equals(savingFilename)) return;

		Intent i = new Intent(this, AudioCacheSaver.class);

		// Register the cache under the given filename
		//   so the saver can find it.
		putCache(filename, cache);

		i.putExtra(Extras.FILENAME, filename);
		savingFilename = filename;
		saveStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, i);

	}

	private void saveCache(String filename) {
		startSaver(filename, cache);
	}

	/** Causes an AudioCacheLoader to be started */

	void loadFile(String filename) {

		// Filenames shouldn't be missing or blank.
		if (filename == null) return;
		if (filename.length() <= 0) return;

		// Are we already going to load this file?
		if (filename.equals(loadingFilename)) return;

		// Create a loader to read this file.
		Intent i = new Intent(
			this, AudioCacheLoader.class);
		i.putExtra(Extras.FILENAME, filename);
		loadingFilename = filename;
		startService(i);

		// Clear the queued filename if it is this one.
		if (filename.equals(queuedFilename))
			queuedFilename = "";

	}

	/** Change to using the given cache */

	private void setCurrentCache(String filename, boolean mergeOldEntries) {
		// If the file has no map yet, a new empty one is made current at once and a load is
		// requested. The LOADED handler later merges this map into the loaded one.
		AudioCacheMap newCache = getCache(filename);
		if (newCache == null) {

			// Not found - make a new one & load it:

			cache = new AudioCacheMap( cacheListener);
			cache.statusListener = itemListener;
			putCache(filename, cache);
			loadFile(filename);

		} else {

			// Attach this service's listeners:

			newCache.deleteListener = cacheListener;
			newCache.statusListener = itemListener;

			// Merge the old cache into the new one:

			if (mergeOldEntries && cache != null) {
				if (newCache != cache)
					newCache.mergeFrom(cache);
			}

			// Update the current cache:

			cache = newCache;

		}
		// currentFilename changes in both branches, even before the file has loaded.
		currentFilename = filename;
	}

	/** Record the CacheItem status for the given key */

	public void setStatus(String key, CacheItemStatus status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}

	/** Set the progress amount for the given cache item */

	public void setProgress(String key, int progress) {
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}

	/** Flag the given item as "downloaded" or not in the cache */

	public void setDownloaded(String key, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(key, downloaded);
		}
	}

	/** Load the given cache file to merge it into the current cache */

	public void mergeCacheFile(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			SharedPreferences prefs = getSharedPreferences(
				"AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_" + filename, false);
			}
			// A file remembered as not found, or the current file, is never requested for merging.
			if (!notFound && !filename.equals(currentFilename)) {
				Intent i = new Intent(this, AudioCacheLoader.class);
				i.putExtra(Extras.FILENAME, filename);
				// The loader echoes this flag, so its LOADED reply goes to mergeAndDelete and its
				// not-found reply goes to markNotFound.
				i.putExtra(Extras.MERGE_AND_DELETE, true);
				startService(i);
			}
		}
	}

	/** Switch to the given cache file */

	public void selectCache(String filename) {

		// Filenames shouldn't be blank.
		if (filename.length() <= 0) return;

		// If the filename hasn't changed,
		//   don't do anything.
		if (cache != null) {
			if (filename.equals(currentFilename)) return;

			// If a file is already current, its map is stored and saved, then the switch falls
			// through with no merge, because those entries belong to the old file. If no file is
			// current yet, the unnamed in-memory entries are merged into the new cache.
			if (currentFilename != null && currentFilename.length() > 0) {
				// Store the current cache to save it:
				putCache(currentFilename, cache);
				saveCache(currentFilename);
			} else {
				setCurrentCache(filename, true);
				return;
			}
		}

		setCurrentCache(filename, false);

	}

	/** Deletes the contents of the given CacheItem from disk */

	public boolean deleteCache(final String from_uri) {
		// Inappropriate:
		if (cache == null ||
			from_uri == null || from_uri.length() <= 0 ||
			!NetworkPrefs.isAllowed())
		{
			return false;
		}
		// Not an error, but nothing to do:
		if (!cache.isCached(from_uri)) return false;
		final String path = cache.getPath(from_uri);
		// No file to delete
		if (path == null || path.length() <= 0)
			return true;
		File f = new File(path);
		if (f.exists()) {
			FileDeleteTask task = new FileDeleteTask(
				new FileDeleteTask.FileDeleteCallback() {
				@Override
				public final void onComplete(boolean deleted) {
					if (deleted) {
						cache.setDownloaded(from_uri, false);
						cache.setStatus(
							from_uri, CacheItemStatus.READY);
						sendDeleted(from_uri, path);
					} else {
						sendError(
							from_uri, getString(
								R.string.unable_to_delete_file,
								path));
					}
				}
			});
			task.execute(path);
		} else {
			cache.setDownloaded(from_uri, false);
			cache.setStatus(from_uri, CacheItemStatus.READY);
		}
		return true;
	}

	/** Submit a download request without overwriting */

	public boolean queueDownload(String fromUri) {
		return download(fromUri, false, false, null);
	}

	/** Trigger a download of the audio file from the given URL */

	public boolean download(
		String fromUri, boolean overwrite,
		boolean autoplay, PendingIntent autoplayPendingIntent)
	{
		// A URL already being downloaded returns true at once, so a repeat request doesn't start a
		// second downloader.
		if (isPending(fromUri)) return true;
		Notification notification = getNotificationBuilder()
			.setContentText("").build();
		// Each count taken here is given back by releaseDownload when the download ends. When the
		// count reaches zero the cache is saved and the foreground notification is removed.
		activeDownloads++;
		startForeground(
			R.id.audio_download_notification, notification);
		if (cache == null || fromUri == null || fromUri.length() <= 0) {
			releaseDownload();
			return false;
		}
		// Already cached: report it if the file still exists
		if (!overwrite && cache.isCached(fromUri)) {
			String toPath = cache.getPath(fromUri);
			File f = new File(toPath);
			if (f.exists()) {
				cache.setStatus(fromUri, CacheItemStatus.READY);
				Intent i = new Intent();
				i.setAction(BROADCAST_ALREADY_IN_CACHE);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(Extras.FROM_URI, fromUri);
				i.putExtra(Extras.TO_PATH, toPath);
				broadcastManager.sendBroadcast(i);
				releaseDownload();
				return true;
			}
		}
		if (!NetworkPrefs.isAllowed()) {
			releaseDownload();
			return false;
		}
		cache.setStatus(fromUri, CacheItemStatus.QUEUED);
		// The directory must exist before the downloader writes into it. mkdirs() returns false
		// for an existing directory, so its result is not checked.
		File f = new File(cache.getDirectory());
		f.mkdirs();
		String path = cache.makePath(fromUri);
		cache.setPath(fromUri, path);
		Intent i = new Intent(this, FileDownloader.class);
		i.putExtra(Extras.FROM_URI, fromUri);
		// The path is read back from the map after setPath, so the downloader writes to exactly
		// the path the cache holds.
		i.putExtra(Extras.TO_PATH, cache.getPath(fromUri));
		i.putExtra(Extras.ACCEPT_HEADER, "audio/*");
		i.putExtra(Extras.AUTOPLAY, autoplay);
		// The downloader echoes this back, and FileDownloaderReceiver uses it to tell whether a
		// result belongs to the current cache or must go to an updater for another file.
		i.putExtra(Extras.AUDIO_CACHE_FILENAME, currentFilename);
		i.putExtra(Extras.TIMESTAMP, System.currentTimeMillis());
		if (autoplayPendingIntent != null) {
			i.putExtra(Extras.AUTOPLAY_INTENT, autoplayPendingIntent);
		}
		// The downloader is always told not to overwrite; the overwrite argument only decides
		// whether the already-cached shortcut above is skipped.
		i.putExtra(Extras.OVERWRITE, false);
		ArrayList<String> unacceptableTypes = new ArrayList<>();
		// HTML responses are listed as unacceptable, so a page returned in place of audio is not
		// taken as the download.
		unacceptableTypes.add("text/html");
		i.putStringArrayListExtra(Extras.UNACCEPTABLE_MIME_TYPES, unacceptableTypes);
		startService(i);
		addPending(fromUri);
		return true;
	}

	/** Cancel downloading of the given cache item */

	public void cancelDownload(String fromUri) {
		if (cache == null) return;
		if (fromUri == null) return;
		if (fromUri.length() <= 0) return;
		// Only queued or running downloads are cancelled. The final status arrives later through
		// the downloader's CANCELLED broadcast.
		CacheItemStatus status = cache.getStatus(fromUri);
		if (status == CacheItemStatus.QUEUED ||
			status == CacheItemStatus.DOWNLOADING)
		{
			Intent i = new Intent(
				"com.zallerel.yirumadanrichardpiano.FileDownloader.action.CANCEL", null,
				getApplicationContext(), FileDownloader.class);
			i.putExtra(Extras.FROM_URI, fromUri);
			i.putExtra(Extras.TIMESTAMP, System.currentTimeMillis());
			i.putExtra(Extras.AUDIO_CACHE_FILENAME, currentFilename);
			startService(i);
		}
	}

	/** Helper that creates a (re)usable notification builder */

	private android.support.v4.app
			.NotificationCompat.Builder getNotificationBuilder() {
		// The builder is shared, so text and progress from one notification stay on the next
		// unless set again; download() resets only the content text.
		if (notificationBuilder == null) {
			notificationBuilder =
				new android.support.v4.app
					.NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	boolean isPending(String fromUri) {
		return pendingUrls != null &&
			fromUri != null && pendingUrls.contains(fromUri);
	}

	private void addPending(String fromUri) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(fromUri);
	}

	private void removePending(String fromUri) {
		if (pendingUrls != null) {
			pendingUrls.remove(fromUri);
			// The set is dropped when empty, so null means nothing is pending.
			if (pendingUrls.isEmpty()) pendingUrls = null;
		}
	}

	private void releaseDownload() {
		activeDownloads--;
		// Clamping to zero keeps extra releases from leaving a negative count that would delay the
		// next stopForeground.
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/** Returns the CacheItem for the given key */

	public CacheItem getItem(String key) {
		if (cache != null) {
			return cache.getItem(key);
		} else {
			// Callers always get an item, never null, even when there is no cache.
			return CacheItem.empty();
		}
	}

	/** Returns whether the given URL is tracked by the cache */

	public boolean isTracked(String key) {
		if (cache != null) {
			return cache.contains(key);
		} else {
			return false;
		}
	}

	/** Returns whether the given URL is cached */

	public boolean isCached(String key) {
		if (cache != null) {
			return cache.isCached(key);
		} else {
			return false;
		}
	}

	/** Returns the path to the file for the given URL */

	public String getFilePath(String key) {
		if (cache != null) {
			return cache.getPath(key);
		} else {
			return "";
		}
	}

	// Broadcast actions

	/** Notifies anyone listening that a download has started */

	final static String BROADCAST_DOWNLOADING =
		"com.zallerel.yirumadanrichardpiano.AudioCache.broadcast.DOWNLOADING";

	/** Notifies anyone listening that loading or saving a cache was cancelled */

	final static String BROADCAST_CANCELLED =
		"com.zallerel.yirumadanrichardpiano.AudioCache.broadcast.CANCELLED";

	/** Notifies anyone listening that the file is already downloaded */

	final static String BROADCAST_ALREADY_IN_CACHE =
		"com.zallerel.yirumadanrichardpiano.AudioCache.broadcast.ALREADY_IN_CACHE";

	/** Notifies anyone listening that download is complete */

	final static String BROADCAST_DOWNLOADED =
		"com.zallerel.yirumadanrichardpiano.AudioCache.broadcast.DOWNLOADED";

	/** Notifies anyone listening that the file of a cache item was deleted */

	final static String BROADCAST_DELETED =
		"com.zallerel.yirumadanrichardpiano.AudioCache.broadcast.DELETED";

	/** Notifies anyone listening that the cache was saved */

	final static String BROADCAST_SAVED =
		"com.zallerel.yirumadanrichardpiano.AudioCache.broadcast.SAVED";

	/** Notifies anyone listening that the cache was loaded */

	final static String BROADCAST_LOADED =
		"com.zallerel.yirumadanrichardpiano.AudioCache.broadcast.LOADED";

	/** Notifies anyone listening that there was an error during
	  * a download, or some other expected-to-succeed operation. */

	final static String BROADCAST_ERROR =
		"com.zallerel.yirumadanrichardpiano.AudioCache.broadcast.ERROR";

	/**
	 * Notifies anyone listening that the cache status for the given item
	 *   has changed.
	 */

	final static String BROADCAST_STATUS_CHANGE =
		"com.zallerel.yirumadanrichardpiano.AudioCache.broadcast.STATUS_CHANGE";

	// Actions

	interface Actions {

		String START =
			"com.zallerel.yirumadanrichardpiano.AudioCache.action.START";

		String SAVE_CACHE =
			"com.zallerel.yirumadanrichardpiano.AudioCache.action.SAVE_CACHE";

		String LOAD_CACHE =
			"com.zallerel.yirumadanrichardpiano.AudioCache.action.LOAD_CACHE";

		String SET_ITEM =
			"com.zallerel.yirumadanrichardpiano.AudioCache.action.SET_ITEM";

		String DOWNLOAD =
			"com.zallerel.yirumadanrichardpiano.AudioCache.action.DOWNLOAD";

		String DELETE =
			"com.zallerel.yirumadanrichardpiano.AudioCache.action.DELETE";

	}

	// Extras

	interface Extras {

		// Filename
		String FILENAME =
			"com.zallerel.yirumadanrichardpiano.extra.FILENAME";

		// The string key for the cache item
		String FROM_URI =
			"com.zallerel.yirumadanrichardpiano.extra.FROM_URI";

		// The path that the item is being downloaded to
		String TO_PATH =
			"com.zallerel.yirumadanrichardpiano.extra.TO_PATH";

		// Whether the cache item should be overwritten
		//   if it is already downloaded
		String OVERWRITE =
			"com.zallerel.yirumadanrichardpiano.extra.OVERWRITE";

		// Whether the cache item should be autoplayed
		//   after it has been successfully downloaded
		String AUTOPLAY =
			"com.zallerel.yirumadanrichardpiano.extra.AUTOPLAY";

		// The pending intent to start after
		//   successful download
		String AUTOPLAY_INTENT =
			"com.zallerel.yirumadanrichardpiano.extra.AUTOPLAY_INTENT";

		// The status of a particular CacheItem
		String STATUS =
			"com.zallerel.yirumadanrichardpiano.extra.STATUS";

		// An error message to report to the user
		String ERROR_MESSAGE =
			"com.zallerel.yirumadanrichardpiano.extra.ERROR_MESSAGE";

		// Whether or not we should skip saving the cache
		//   if it hasn't changed
		String ONLY_IF_CHANGED =
			"com.zallerel.yirumadanrichardpiano.extra.ONLY_IF_CHANGED";

		// The file an event refers to
		String FILE =
			"com.zallerel.yirumadanrichardpiano.extra.FILE";

		// The cache item key handled by an AudioCacheUpdater
		String KEY =
			"com.zallerel.yirumadanrichardpiano.extra.KEY";

		// The path handled by an AudioCacheUpdater
		String PATH =
			"com.zallerel.yirumadanrichardpiano.extra.PATH";

		// The cache file a download belongs to
		String AUDIO_CACHE_FILENAME =
			"com.zallerel.yirumadanrichardpiano.extra.AUDIO_CACHE_FILENAME";

		// Whether a loaded cache file should be merged and then deleted
		String MERGE_AND_DELETE =
			"com.zallerel.yirumadanrichardpiano.extra.MERGE_AND_DELETE";

		// The Accept header for the download request
		String ACCEPT_HEADER =
			"com.zallerel.yirumadanrichardpiano.extra.ACCEPT_HEADER";

		// The time a request was made
		String TIMESTAMP =
			"com.zallerel.yirumadanrichardpiano.extra.TIMESTAMP";

		// MIME types that must not be accepted as a download
		String UNACCEPTABLE_MIME_TYPES =
			"com.zallerel.yirumadanrichardpiano.extra.UNACCEPTABLE_MIME_TYPES";

		// Bytes downloaded so far
		String PROGRESS_BYTES =
			"com.zallerel.yirumadanrichardpiano.extra.PROGRESS_BYTES";

		// Total bytes of the download
		String TOTAL_BYTES =
			"com.zallerel.yirumadanrichardpiano.extra.TOTAL_BYTES";

	}

	// Receivers

	/**
	 * Listen to FileDownloader broadcasts so we can
	 *   react to the results of downloads initiated
	 *   by this service.
	 */

	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			boolean isCurrentCache = false;
			String fileName = intent.getStringExtra(
				Extras.AUDIO_CACHE_FILENAME);

			if (fileName != null && fileName.equals(currentFilename)) {
				isCurrentCache = true;
			}

			if ("com.zallerel.yirumadanrichardpiano.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				String fromUri = intent.getStringExtra(
					Extras.FROM_URI);

				// The download must belong to the current cache file
				//   or be tracked by the current cache.

				boolean isKnown = fromUri != null && fromUri.length() > 0
					&& (isCurrentCache || cache.contains(fromUri));

				if (isKnown) {
					String toPath = intent.getStringExtra(
						Extras.TO_PATH);
					cache.setStatus(fromUri, CacheItemStatus.DOWNLOADING);
					// Marking it pending makes a later download() call for the same URL return
					// early.
					addPending(fromUri);
					sendDownloading(fromUri, toPath);
				}

			}

			if ("com.zallerel.yirumadanrichardpiano.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(
					Extras.FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {

					boolean isKnown = isCurrentCache || cache.contains(fromUri);

					if (isKnown) {

						String toPath = intent.getStringExtra(
							Extras.TO_PATH);

						cache.setDownloaded(fromUri, true);
						cache.setStatus(fromUri, CacheItemStatus.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra(
							Extras.AUTOPLAY, false);

						if (autoplay) {
							PendingIntent pi =
								intent.getParcelableExtra(Extras.AUTOPLAY_INTENT);
							if (pi != null) {
								try {
									pi.send();
								} catch (PendingIntent.CanceledException ce) {
									// The autoplay target is gone; ignore.
								}
							}
						}

						// This must be read before removePending, which clears the flag isPending
						// checks. Only downloads that are pending or belong to the current file
						// release a count, and releaseDownload clamps the count at zero.
						boolean wasPending = isCurrentCache || isPending(fromUri);

						removePending(fromUri);
						sendDownloaded(fromUri, toPath);

						if (wasPending) releaseDownload();

					}

					// If the download belongs to another cache file,
					//   launch an updater to record it there.

					if (!isCurrentCache) {
						startUpdate(fileName, fromUri, intent.getStringExtra(Extras.TO_PATH), intent);
					}

				}

			}

			if ("com.zallerel.yirumadanrichardpiano.FileDownloader.broadcast.PROGRESS".equals(action)) {

				String fromUri = intent.getStringExtra(
					Extras.FROM_URI);

				boolean isKnown = fromUri != null && fromUri.length() > 0
					&& (isCurrentCache || cache.contains(fromUri));

				if (isKnown) {

					// Both counts default to 0 when the downloader leaves them out.
					long received = intent.getLongExtra(
						Extras.PROGRESS_BYTES, 0);
					long total = intent.getLongExtra(
						Extras.TOTAL_BYTES, 0);

					String msg = null;
					String path = intent.getStringExtra(
						Extras.TO_PATH);
					if (path != null) msg = fileNameOf(path);
					if (msg == null) msg = "";

					Notification notification = getNotificationBuilder()
						.setContentText(msg).setProgress(
							(int) total, (int) received, false)
						.build();

					notificationManager.notify(
						R.id.audio_download_notification, notification);

				}

			}

			// File download was cancelled

			if ("com.zallerel.yirumadanrichardpiano.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(
					Extras.FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {

					boolean isKnown = isCurrentCache || cache.contains(fromUri);

					if (isKnown) {
						cache.setStatus(fromUri, CacheItemStatus.CANCELLED);
						if (isCurrentCache || isPending(fromUri)) {
							removePending(fromUri);
							releaseDownload();
						}
					}

				}
			}

			// Got an error from the FileDownloader

			if ("com.zallerel.yirumadanrichardpiano.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(
					Extras.FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {

					boolean isKnown = isCurrentCache || cache.contains(fromUri);

					if (isKnown) {
						cache.setStatus(fromUri, CacheItemStatus.ERROR);
						sendError(fromUri, intent.getStringExtra(Extras.ERROR_MESSAGE));
						if (isCurrentCache || isPending(fromUri)) {
							removePending(fromUri);
							releaseDownload();
						}
					}

				}
			}

		}
	}

	/** Drop a marker when an AudioCacheSaver is completed */

	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Cache file was saved

			if ("com.zallerel.yirumadanrichardpiano.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(
					Extras.FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					// A change made while the save ran still counts as unsaved.
					lastSaveTime = saveStartTime;
					sendSaved(filename);
					savingFilename = "";
					// After a save ends in any way, a load that waited for it is started.
					if (queuedFilename != null &&
						queuedFilename.length() > 0)
					{
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}

			// Cache file was not saved because it was cancelled

			if ("com.zallerel.yirumadanrichardpiano.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(
					Extras.FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					sendCancelled(filename);
					savingFilename = "";
					if (queuedFilename != null &&
						queuedFilename.length() > 0)
					{
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}

			// Cache file was not saved because of an error

			if ("com.zallerel.yirumadanrichardpiano.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(
					Extras.FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					sendError();
					savingFilename = "";
					if (queuedFilename != null &&
						queuedFilename.length() > 0)
					{
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}

		}
	}

	/** Listen for AudioCacheLoaders to do their thing */

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Cache file loaded successfully

			if ("com.zallerel.yirumadanrichardpiano.AudioCacheLoader.broadcast.LOADED".equals(action)) {

				String filename = intent.getStringExtra(
					Extras.FILENAME);

				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra(Extras.MERGE_AND_DELETE, false)) {
						if (mergeAndDelete(filename)) {
							lastChangeTime = System.currentTimeMillis();
							sendLoaded(filename);
						}
					} else {
						// A load result for a file that is no longer current is ignored, so
						// switching caches during a load doesn't replace the new cache with the
						// old file's contents.
						if (filename.equals(currentFilename)) {
							// Passing true merges the entries gathered in memory while the load
							// ran into the map the loader produced.
							setCurrentCache(filename, true);
							if (filename.equals(queuedFilename))
								queuedFilename = "";
							lastChangeTime = System.currentTimeMillis();
							sendLoaded(filename);
							loadingFilename = "";
						}
					}
				}

			}

			// Cache was not loaded because it was cancelled

			if ("com.zallerel.yirumadanrichardpiano.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(
					Extras.FILENAME);
				if (filename != null &&
					filename.equals(loadingFilename))
				{
					sendCancelled(filename);
					loadingFilename = "";
				}
			}

			// Filename could not be found

			if ("com.zallerel.yirumadanrichardpiano.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(
					Extras.FILENAME);
				// A missing merge file is only remembered; no error is broadcast because the user
				// did not ask for it.
				if (intent.getBooleanExtra(Extras.MERGE_AND_DELETE, false)) {
					// Remember the missing file so it won't be
					//   loaded for merging again:
					markNotFound(AudioCacheService.this,
						filename);
				} else {
					if (filename != null &&
						filename.equals(loadingFilename))
					{
						sendError();
						loadingFilename = "";
					}
				}
			}

			// Cache was not loaded because of an error

			if ("com.zallerel.yirumadanrichardpiano.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(
					Extras.FILENAME);
				// Errors from merge loads are not reported; only a failure of the file being
				// loaded is.
				if (!intent.getBooleanExtra(Extras.MERGE_AND_DELETE, false) &&
					filename != null &&
					filename.equals(loadingFilename))
				{
					sendError();
					loadingFilename = "";
				}
			}

		}
	}

	/** Know when anyone has (or failed) to save a cache */

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Cache file was saved

			if ("com.zallerel.yirumadanrichardpiano.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

				String from = intent.getStringExtra(Extras.KEY);

				if (from != null && from.length() > 0) {

					String toPath = intent.getStringExtra(Extras.PATH);

					boolean autoplay = intent.getBooleanExtra(
						Extras.AUTOPLAY, false);

					if (autoplay) {
						PendingIntent pi =
							intent.getParcelableExtra(Extras.AUTOPLAY_INTENT);
						if (pi != null) {
							try {
								pi.send();
							} catch (PendingIntent.CanceledException ce) {
								// The autoplay target is gone; ignore.
							}
						}
					}

					// DOWNLOADED is broadcast either way; the download count is released only when
					// this service was tracking the key.
					if (isPending(from)) {
						removePending(from);
						sendDownloaded(from, toPath);
						releaseDownload();
					} else {
						sendDownloaded(from, toPath);
					}

				}

			}

			// Cache file was not saved because it was cancelled

			if ("com.zallerel.yirumadanrichardpiano.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// The updater reports the cache item key here, not a cache filename.
				String fromUri = intent.getStringExtra(Extras.KEY);
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						removePending(fromUri);
						releaseDownload();
					}
				}
			}

			// Cache file was not saved because of an error

			if ("com.zallerel.yirumadanrichardpiano.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(Extras.KEY);
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						removePending(fromUri);
						releaseDownload();
					}
				}
			}

		}
	}

	final void sendSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Extras.FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	final void sendDeleted(String fromUri, String toPath) {
		Intent i = new Intent();
		i.setAction(BROADCAST_DELETED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Extras.FROM_URI, fromUri);
		i.putExtra(Extras.TO_PATH, toPath);
		broadcastManager.sendBroadcast(i);
	}

	final void sendLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Extras.FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	final void sendStatusChange(String fromUri, CacheItemStatus status) {
		Intent i = new Intent();
		i.setAction(BROADCAST_STATUS_CHANGE);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status goes out by name, so receivers must turn it back with valueOf; status must
		// not be null.
		i.putExtra(Extras.STATUS, status.name());
		i.putExtra(Extras.FILE, fromUri);
		broadcastManager.sendBroadcast(i);
	}

	final void sendCancelled(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_CANCELLED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Extras.FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	final void sendError(String file, String errorMessage) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Extras.ERROR_MESSAGE, errorMessage);
		i.putExtra(Extras.FILE, file);
		broadcastManager.sendBroadcast(i);
	}

	final void sendError() {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Extras.FILE, "");
		broadcastManager.sendBroadcast(i);
	}

	final void sendDownloading(String fromUri, String toPath) {
		Intent i = new Intent();
		i.setAction(BROADCAST_DOWNLOADING);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Extras.FROM_URI, fromUri);
		i.putExtra(Extras.TO_PATH, toPath);
		broadcastManager.sendBroadcast(i);
	}

	final void sendDownloaded(String fromUri, String toPath) {
		Intent i = new Intent();
		i.setAction(BROADCAST_DOWNLOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Extras.FROM_URI, fromUri);
		i.putExtra(Extras.TO_PATH, toPath);
		broadcastManager.sendBroadcast(i);
	}

}
