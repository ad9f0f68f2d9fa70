/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. The current playlist lives in a static
 * field: a load fills it from a file, an expand rebuilds it with tracks read from string-array
 * resources, and a save writes it out, either on request or right after expanding. Each step
 * records a status in a volatile field and in shared preferences, so static helpers can check
 * progress without a service instance. Cancellation comes in on the main thread through
 * onStartCommand, which flags the service and cancels the active store or expander; the worker
 * then checks those flags.
 */
package com.zallerel.yirumadanrichardpiano;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * onHandleIntent runs on the IntentService worker thread, while onStartCommand, onCreate and
 * onDestroy run on the main thread. The volatile fields below carry state between the two threads.
 */
public class Audio412290_PlaylistManager extends IntentService {
    /**
     * onStartCommand acts on this action as soon as it arrives, so it does not wait behind queued
     * work. The intent is still queued afterwards, and onHandleIntent does nothing with it.
     */
    private static final String ACTION_CANCEL_ANY = "com.zallerel.yirumadanrichardpiano.Audio412290.PlaylistManager.action.CANCEL";
    /**
     * Error broadcasts carry the current status name under EXTRA_STATUS, plus the filename or the
     * playlist id when the caller knows them.
     */
    public static final String BROADCAST_ERROR = "com.zallerel.yirumadanrichardpiano.Audio412290.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zallerel.yirumadanrichardpiano.Audio412290.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.zallerel.yirumadanrichardpiano.Audio412290.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zallerel.yirumadanrichardpiano.Audio412290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.zallerel.yirumadanrichardpiano.Audio412290.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * 86400000 ms is 24 hours. A LOAD intent gets this max age only when it has no max-age extra.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE = 86400000;
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * setStatus writes to this preferences file and readStatus reads from it. PLAYLIST_STATUS_KEY
     * holds a PlaylistStatus constant name.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFS_NAME = "com.zallerel.yirumadanrichardpiano.Audio412290.PlaylistManager";
    private static final String PLAYLIST_STATUS_KEY = "STATUS";
    /**
     * Static, so the playlist stays in memory after this service instance is destroyed and other
     * classes can read it through getCurrentPlaylist.
     */
    private static Playlist sCurrentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * The volatile fields are shared between the main thread (onStartCommand, onDestroy) and the
     * worker thread (onHandleIntent).
     */
    private volatile boolean mCancelled;
    /**
     * Starts as UNKNOWN, set in the constructor. broadcastError and the NOT_LOADED broadcast send
     * its name, so callers set it before broadcasting.
     */
    private volatile PlaylistStatus mStatus;
    /**
     * The expander and store in use are kept in fields so the main thread can cancel them while
     * the worker is still using them.
     */
    private volatile Playlist.PlaylistExpander playlistCreator;
    private volatile Playlist.PlaylistStore playlistFile;

    public Audio412290_PlaylistManager() {
        super("Audio412290_PlaylistManager");
        mStatus = PlaylistStatus.UNKNOWN;
    }

    /**
     * Sets max age 0, which turns off the staleness check in loadPlaylist. A playlist loaded
     * through this intent is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.zallerel.yirumadanrichardpiano.Audio412290.PlaylistManager.action.LOAD", null, context, Audio412290_PlaylistManager.class);
        intent.putExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist when it is fresh, and null in every other case. The status
     * becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING. If the store reports it was cancelled or
     * failed without throwing, the method returns null and leaves the status as it was (LOADING
     * when called from onHandleIntent).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.playlistFile = new Playlist.PlaylistStore();
        PlaylistStatus playlistStatus;
        Playlist playlist = null;
        if (this.playlistFile == null) {
            return null;
        }
        try {
            // The time is read before the file is loaded, so the age is measured from the start of
            // loading and the I/O time is not counted.
            long currentTimeMillis = System.currentTimeMillis();
            this.playlistFile.load(this, filename);
            if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
                return playlist;
            }
            long age = currentTimeMillis - this.playlistFile.timestamp;
            // A non-positive max age disables the staleness check.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = this.playlistFile.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist here, before onHandleIntent sends the LOADED
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException unused) {
            playlistStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            playlistStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(playlistStatus);
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains(PLAYLIST_STATUS_KEY)) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * The same prefix starts this class's action and broadcast names.
     */
    public static String getPrefix() {
        return "com.zallerel.yirumadanrichardpiano.Audio412290.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sCurrentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, is rejected with ERROR_SAVING and an error
     * broadcast before any store is created. On success the status becomes SAVED and the broadcast
     * carries the filename. An IOException also ends in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the store is assigned. onDestroy checks for SAVING and leaves a
        // running save alone instead of cancelling its store.
        setStatus(PlaylistStatus.SAVING);
        this.playlistFile = new Playlist.PlaylistStore(playlist);
        if (this.playlistFile == null) {
            return;
        }
        try {
            this.playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(EXTRA_FILENAME, filename);
            this.broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so the status is stored before this method returns. Any
     * broadcast sent after it therefore matches what readStatus returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.mStatus = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(PLAYLIST_STATUS_KEY, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The status in the broadcast comes from mStatus, so setStatus must run first. Every caller in
     * this class does that.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.mStatus.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    /**
     * This helper and the two below read the last stored status from preferences. They work even
     * when the service is not running, and then they show the status of the last step that ran.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it has to be created before
        // any intent is handled.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Any load store that is still pending or running is marked cancelled, unless a save is in
        // progress. A running expander is cancelled whatever the status.
        if (this.mStatus != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
            this.playlistFile.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
        }
        if (this.playlistCreator != null && (this.playlistCreator.isPending() || this.playlistCreator.isRunning())) {
            this.playlistCreator.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.zallerel.yirumadanrichardpiano.Audio412290.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives the 24-hour default. createLoadIntent always supplies 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // After the load, this checks three kinds of cancellation: the service flag, the
                // store and the expander. Any one of them ends in CANCELLED_LOADING and an error
                // broadcast, even if a playlist was read.
                if (!this.mCancelled && (this.playlistFile == null || !this.playlistFile.isCancelled())) {
                    if (this.playlistCreator == null || !this.playlistCreator.isCancelled()) {
                        String broadcastAction = BROADCAST_PLAYLIST_LOADED;
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent loadedBroadcast = new Intent();
                                loadedBroadcast.setAction(broadcastAction);
                                loadedBroadcast.addCategory("android.intent.category.DEFAULT");
                                // The shared current playlist is replaced only after a successful,
                                // uncancelled load.
                                sCurrentPlaylist = loadedPlaylist;
                                loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                                loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                this.broadcaster.sendBroadcast(loadedBroadcast);
                                return;
                            }
                            return;
                        }
                        // A null result is reported with the status that explains it, such as
                        // STALE or NOT_FOUND. It is LOADING when the store failed without
                        // throwing.
                        broadcastAction = BROADCAST_PLAYLIST_NOT_LOADED;
                        Intent notLoadedBroadcast = new Intent();
                        notLoadedBroadcast.setAction(broadcastAction);
                        notLoadedBroadcast.addCategory("android.intent.category.DEFAULT");
                        notLoadedBroadcast.putExtra(EXTRA_STATUS, this.mStatus.name());
                        notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(notLoadedBroadcast);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if ("com.zallerel.yirumadanrichardpiano.Audio412290.PlaylistManager.action.EXPAND".equals(action)) {
                // Expanding works on the current playlist. Without one, control falls through to
                // ERROR_EXPANDING with no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = sCurrentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding needs both the flag and a non-empty filename. A null
                    // filename passes this check, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expandedPlaylist = null;
                    // The cancel flag is checked before any resources are read, so an early cancel
                    // skips building entirely.
                    if (this.mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.playlistCreator = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.playlistCreator != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.playlistCreator;
                                // The expanded playlist keeps the current playlist's sort key,
                                // repeat mode, sort order and shuffle mode.
                                expander.sortKey = playlist.sortKey;
                                expander.repeatMode = playlist.repeatMode;
                                expander.sortOrder = playlist.sortOrder;
                                expander.shuffleMode = playlist.shuffleMode;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander's cancel state is checked after build. If onStartCommand
                    // cancels during the build, the result is dropped and the status becomes
                    // CANCELLED_EXPANDING.
                    if (this.playlistCreator != null && this.playlistCreator.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        // The order is fixed: set the status to EXPANDED, notify AudioService,
                        // replace the current playlist and broadcast, then save if asked. The save
                        // therefore writes the expanded playlist, and its SAVED broadcast comes
                        // after the EXPANDED one.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedBroadcast = new Intent();
                            expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedBroadcast.addCategory("android.intent.category.DEFAULT");
                            sCurrentPlaylist = expandedPlaylist;
                            expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcaster.sendBroadcast(expandedBroadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                // Reached only when there was no current playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                if ("com.zallerel.yirumadanrichardpiano.Audio412290.PlaylistManager.action.SAVE".equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    // Saves the current playlist. If there is none, savePlaylist reports
                    // ERROR_SAVING.
                    savePlaylist(sCurrentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    return;
                } else if (ACTION_CANCEL_ANY.equals(action)) {
                    // Cancellation is handled in onStartCommand.
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can stop work the worker
        // is doing right now. mCancelled is never cleared. Later LOAD and EXPAND intents handled
        // by this same instance report cancellation, but SAVE does not check the flag.
        if (intent != null && ACTION_CANCEL_ANY.equals(intent.getAction())) {
            this.mCancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
            }
            if (this.playlistCreator != null) {
                this.playlistCreator.cancel();
            }
            // stopSelf leads to onDestroy, which cancels again any store or expander that is still
            // pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
