/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * stored playlist and checks its age, EXPAND builds a fuller playlist from string-array resources,
 * and SAVE writes the current playlist to a file. Every step records its progress through
 * updateStatus, which keeps the status in a volatile field and in shared preferences so the static
 * query helpers can read it without a service instance. Results go out as local broadcasts
 * carrying the filename, the playlist id or the status name. The playlist produced by LOAD or
 * EXPAND is held in a static field that EXPAND and SAVE work from, so one of those (or
 * setCurrentPlaylist) must run first. A CANCEL intent acts in onStartCommand on the main thread by
 * flagging the running store or expander.
 */
package com.zallerel.yirumadanrichardpiano;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio413197_PlaylistManager extends IntentService {

	// Intent service that loads, expands and saves playlists in the background.
	private static Playlist currentPlaylist;

	// Prefix of the actions and broadcasts handled by this service
	public static String getActionPrefix() {
		return "com.zallerel.yirumadanrichardpiano.Audio413197.PlaylistManager.";
	}

	private volatile boolean cancelled; // Set once a CANCEL action arrives
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
	 * name, so it must be updated before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread but read from onStartCommand and onDestroy on the main thread,
	 * hence volatile, so a cancel reaches the object currently in use.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager bm;

	public Audio413197_PlaylistManager() {
		super("Audio413197_PlaylistManager");
	}
	
	/**
	 * The max age of 0 turns off the freshness test in loadPlaylist, so a stored playlist of any
	 * age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
							Audio413197_PlaylistManager.class);
		intent.putExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	/**
	 * Returns the loaded playlist with status FRESH, or null with status STALE, NOT_FOUND or
	 * ERROR_LOADING; a cancelled or failed store returns null and leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore == null) {
			return null;
		}
		PlaylistStatus playlistStatus = null;
		try {
			// The time is taken before reading, so time spent loading does not count toward the
			// age.
			long now = System.currentTimeMillis();
			playlistStore.load(this, filename);
			if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
				return null;
			}
			// Test freshness
			long age = now - playlistStore.timestamp;
			// With the 24-hour default of 86,400,000 ms, a playlist saved 90,000,000 ms ago is
			// STALE; a timestamp in the future gives a negative age and is STALE too.
			if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
				updateStatus(PlaylistStatus.STALE);
				return null;
			}
			Playlist playlist = playlistStore.toPlaylist(this);
			updateStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException fnfe) {
			playlistStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			playlistStatus = PlaylistStatus.ERROR_LOADING;
		}
		// Reached only from the two catch blocks, since every path through the try returns.
		updateStatus(playlistStatus);
		return null;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These checks read the persisted status, so they work from any context and give the last
	 * status the service committed, even after it has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Sends PLAYLIST_SAVED and returns on success; a null playlist, a null or empty filename, or
	 * an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			updateStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				// Playlist saved successfully... NOTIFY!
				Intent notification = new Intent();
				notification.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				notification.addCategory(Intent.CATEGORY_DEFAULT);
				notification.putExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.FILENAME", filename);
				bm.sendBroadcast(notification);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The synchronous commit makes the new status readable through readStatus before any broadcast
	 * that follows is sent.
	 */
	private void updateStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences preferences
				= getSharedPreferences("com.zallerel.yirumadanrichardpiano.Audio413197.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name()); // Save status
				editor.commit(); // Synchronously save; does not return until saved!
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent notification = new Intent();
		notification.setAction(getActionPrefix() + "broadcast.ERROR");
		notification.addCategory(Intent.CATEGORY_DEFAULT);
		notification.putExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			notification.putExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			notification.putExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		bm.sendBroadcast(notification);
	}

	/**
	 * Gives UNKNOWN when nothing was stored yet; the stored string must be a PlaylistStatus
	 * constant name for valueOf to map it.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences
				= contextWrapper.getSharedPreferences("com.zallerel.yirumadanrichardpiano.Audio413197.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		bm = LocalBroadcastManager.getInstance(this); // Create local broadcast manager for this context
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone so the file write can finish; a load still running or
		// pending is marked cancelled.
		if ((status != PlaylistStatus.SAVING)) {
			if ((playlistStore != null) && (playlistStore.isRunning() || playlistStore.isPending())) {
				playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED; // Set to cancelled
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// The LOAD branch sends exactly one broadcast: ERROR, PLAYLIST_NOT_LOADED or
			// PLAYLIST_LOADED.
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// Load playlist only
				String filename = null;
				updateStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 24 hours, 86,400,000 ms; createLoadIntent always
				// supplies 0 instead.
				long maxAgeMillisecs = intent.getLongExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.MAX_AGE_MILLISECS",
						24 * AlarmManager.INTERVAL_HOUR);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is tested before the result, so a cancel that arrived during
					// loading reports CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// The STATUS extra carries the reason set by loadPlaylist (STALE, NOT_FOUND or
					// ERROR_LOADING). If the store failed, no reason is set and the status
					// is still LOADING.
					if (playlist == null) {
						// Playlist failed to load at all... NOTIFY!
						Intent notification = new Intent();
						notification.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						notification.addCategory(Intent.CATEGORY_DEFAULT);
						notification.putExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.STATUS", status.name());
						notification.putExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.FILENAME", filename);
						bm.sendBroadcast(notification);
					} else {
						// Playlist loaded successfully... NOTIFY!
						Intent notification = new Intent();
						notification.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						notification.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers that call getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = playlist;
						notification.putExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.FILENAME", filename);
						notification.putExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						bm.sendBroadcast(notification);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				// Expand, then optionally save
				String playlistId = null;
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					playlistId = playlist.id;
					// Each resource id defaults to 0 when absent and is passed to getStringArray
					// as given.
					int filesResId = intent.getIntExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filenameSaved = intent.getStringExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.FILENAME");
					// An empty filename forces no save; a null filename keeps the flag, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filenameSaved)? false : intent.getBooleanExtra(
											"com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources r = getResources();
						if (r != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id,
											playlist.title);
							if (playlistExpander != null) {
								String[] tracks = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								// The expanded playlist keeps the sort, repeat and shuffle
								// settings of the playlist it replaces.
								playlistExpander.sortKey = playlist.sortKey;
								playlistExpander.repeatMode = playlist.repeatMode;
								playlistExpander.sortOrder = playlist.sortOrder;
								playlistExpander.shuffleMode = playlist.shuffleMode;
								expandedPlaylist = playlistExpander.addTracks(tracks, titles, descriptions, trackTypes).build();
							}
						}
					}
					// cancel() from onStartCommand may land while addTracks runs; this check drops
					// the built playlist in that case.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// Playlist expanded successfully... NOTIFY!
						if (expandedPlaylist != null) {
							Intent notification = new Intent();
							notification.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast and before saving, so receivers and
							// savePlaylist both see the expanded playlist.
							currentPlaylist = expandedPlaylist;
							notification.putExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							bm.sendBroadcast(notification);
						}
						// The save runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filenameSaved);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Save the current playlist without expanding
				String filename = null;
				// savePlaylist sets SAVING again itself; a null current playlist or a missing
				// filename ends in ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				filename = intent.getStringExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread, unlike onHandleIntent, so a CANCEL takes effect at once instead of
	 * waiting in the queue behind the work it is meant to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which repeats the cancel on any store or expander
				// still running or pending.
				stopSelf(); // Stop the service
			}
		}
		// Every intent, CANCEL included, is still handed to IntentService for queueing; a queued
		// CANCEL reaches onHandleIntent, which does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
