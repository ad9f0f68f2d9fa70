/*
 * Runs playlist load, expand, save and cancel requests, delivered as Intents with action strings
 * built on getActionPrefix(). The IntentService worker thread handles one request at a time. Each
 * step writes a status both to a field and to private SharedPreferences, and the static
 * readStatus/isLoading/isExpanding/isSaving helpers read it back from there. Results go to the
 * static current playlist, to AudioService callbacks, and to LocalBroadcastManager broadcasts with
 * extras keyed by EXTRA_PREFIX. CANCEL is handled early in onStartCommand on the main thread: it
 * flags the running store or expander and stops the service.
 */
package com.zallerel.yirumadanrichardpiano;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service for loading, expanding and saving playlists.
 */
public class Audio410653_PlaylistManager extends IntentService {
	private static final String EXTRA_PREFIX = "com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.";

	/**
	 * A static field that outlives any service instance. LOAD and EXPAND set it on success, and
	 * EXPAND and SAVE read it as their input playlist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * A max age of 0 disables the staleness check in loadPlaylist. An intent without this extra
	 * gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio410653_PlaylistManager.class);
		
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Get flag describing the playlist's processing status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name is the action prefix without its trailing dot and must match the
		// one in setStatus. A stored name that is not an enum constant makes valueOf throw
		// IllegalArgumentException.
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	public static String getActionPrefix() {
		return "com.zallerel.yirumadanrichardpiano.Audio410653.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread. The loader field also holds the saver during
	 * savePlaylist.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * This is only set in onCreate, so every broadcast depends on onCreate having run.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;

	public Audio410653_PlaylistManager() {
		super("Audio410653_PlaylistManager");
	}


	/**
	 * Returns null when the load is stale, the file is missing or an IOException occurs, each with
	 * its own status. If the store reports cancelled or failed without throwing, it also returns
	 * null and leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistStore();
		
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the request.
				// Example: with a one-day limit of 86,400,000 ms, a timestamp 25 hours old gives
				// age 90,000,000 and the result is STALE. A future timestamp gives a negative age
				// and also counts as stale.
				final long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check if playlist is too old.
					long age = now - loader.timestamp;
					
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						result = null;
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					
					result = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService receives the playlist here, before onHandleIntent broadcasts
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(result);
				}
			}
			catch (FileNotFoundException e) {
				result = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				result = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While SAVING, loader holds the saver, so it is left running rather than marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}


	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// Set status to loading.
				setStatus(PlaylistStatus.LOADING);
				
				// Get the playlist file to load.
				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Get the maximum allowable playlist age in milliseconds (one day by default).
				final long maxAgeInMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				// Load the playlist from its file.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
					// The expander may remain from an earlier EXPAND handled by this instance.
					boolean isBeingCancelled = cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled());
					
					if (isBeingCancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					else if (playlist != null) {
						// Notify broadcast receivers of success.
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							setCurrentPlaylist(playlist);
							
							broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
							broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
					
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Notify broadcast receivers of failure.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name tells receivers the cause: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the store failed silently.
						broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
				
						// Include the filename, for identifying the playlist's source.
						broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
				
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// Reached when the filename extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Retrieve the playlist to expand.
				Playlist playlist = getCurrentPlaylist();
				
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Get the playlist expansion parameters.
				int filesResourceId = 0;
				int titlesResourceId = 0;
				int descriptionsResourceId = 0;
				int trackTypesResourceId = 0;
				
				filesResourceId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", filesResourceId);
				titlesResourceId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", titlesResourceId);
				descriptionsResourceId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", descriptionsResourceId);
				trackTypesResourceId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", trackTypesResourceId);
				
				// Get the filename for saving the expanded playlist.
				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				boolean saveAfterExpanding = false;
				
				// A null filename passes this test, so the save flag is still read; savePlaylist
				// then rejects null and reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", saveAfterExpanding);
				}
				
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				
				Playlist expanded = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					final Resources resources = getResources();
			
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				
						if (expander != null) {
							files = resources.getStringArray(filesResourceId);
							titles = resources.getStringArray(titlesResourceId);
							descriptions = resources.getStringArray(descriptionsResourceId);
							trackTypes = resources.getStringArray(trackTypesResourceId);
								
							// Copying these settings keeps the sort, repeat and shuffle
							// configuration on the expanded playlist.
							expander.sortKey = playlist.sortKey;
							expander.repeatMode = playlist.repeatMode;
							expander.sortOrder = playlist.sortOrder;
							expander.shuffleMode = playlist.shuffleMode;
								
							expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Cancellation is checked again after build, because CANCEL can arrive while the
				// tracks are being added.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expanded);
					
					// The audio service got the playlist through onPlaylistExpanded above. Broadcast it
					// to the activity.
					if (expanded != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						setCurrentPlaylist(expanded);
				
						broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expanded.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}

				// Every failure path above returns, so saving runs only after a successful
				// expansion.
				if (saveAfterExpanding) {
					savePlaylist(expanded, filename);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// SAVE writes whatever playlist LOAD or EXPAND last stored in the static field,
				// and it may be null.
				final Playlist playlist = Audio410653_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				
				savePlaylist(playlist, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Assigning the saver to loader lets a CANCEL mark it through loader.state. A null playlist, a
	 * null or empty filename, or an IOException falls through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			final Playlist.PlaylistStore saver = new Playlist.PlaylistStore(playlist);
			
			loader = saver;
			
			if (saver == null) {
				return;
			}
					
			try {
				saver.save(this, filename);
					
				setStatus(PlaylistStatus.SAVED);
				
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
				
				broadcastManager.sendBroadcast(broadcastIntent);
				
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
				
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Write flag indicating the playlist's processing status.
	 * 
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// commit() writes synchronously, so readStatus callers see the new status once this
		// returns.
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String parentPlaylistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		
		if (parentPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", parentPlaylistId);
		}
	
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading, and also as saving in isSaving below.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
