/*
 * Shows one fixed playlist of audio tracks with player controls, and keeps that screen in step
 * with a bound AudioService that does the actual playing. onCreate either builds the list from
 * resource arrays or asks the Audio412290_PlaylistManager service to load or expand a saved JSON
 * copy; onStart binds the player and registers three local broadcast receivers, and onStop
 * releases them again. The same playlist lives in three places: the playlist field, the service's
 * own list and the manager's static current playlist. The receivers and syncServicePlaylist
 * reconcile them whenever one changes. Shuffle and repeat modes come from a named preferences file
 * and override whatever a loaded list carries, while per-track context menu actions share text,
 * show track details through async lookups, or set a track as ringtone, notification or alarm
 * sound after a permission chain.
 */
package com.zallerel.yirumadanrichardpiano;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Playback buttons report through onClick and list rows through onItemClick and
 * onCreateItemContextMenu, all on the main thread. Each playback request goes to AudioService as a
 * startService intent built from the action strings the bound service returns, such as
 * getPlayAction. So play, pause and stop do nothing until a service reference is known.
 */
public class Audio412290 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * The list shown in the RecyclerView. It is replaced as a whole rather than edited: by the
     * service's instance when onServiceConnected finds the same list there, and by the manager's
     * current playlist when a load or expand broadcast arrives. It may stay null while the manager
     * is still working, so most users test it first.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found. Several
     * branches compare it with the no_track string to decide whether the title may be overwritten
     * or blanked, and it survives recreation under the StatusText key.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set from the binder in onServiceConnected. onServiceDisconnected and onStop only clear the
     * bound flags, so this reference keeps its last value until onDestroy. Code therefore tests it
     * for null and, for list-specific work, also calls isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection. The download, delete and resume context actions call it
     * directly when present, and the download and delete actions fall back to intents addressed to
     * AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Compared by hasNewHtml with a live stream's URI. When they match, the track-info lookup
     * skips the StreamInfoTask and shows empty metadata. It is read from and written to the
     * LastBad7Html instance-state key, and being volatile, a write on one thread is seen by reads
     * on others.
     */
    volatile String lastBadHtml;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Request to play track 0 as soon as both a playlist and a service exist. onCreate clears it,
     * and onServiceConnected or refreshAdapter, whichever finds both ready first, consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It takes priority over
     * autoPlayPending and is reset to -1 once looked at; refreshAdapter resets it even when the
     * service's state means no playback is started.
     */
    private int autoPlayTrack = -1;

    // UI variables
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * Defaults to streaming and is re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    int appTitleResId = -1;

    // Save/restore variables
    private boolean retainingConfig;
    /**
     * True when the resource arrays describe a list that the manager has to expand, rather than
     * one built in place. It decides whether onStop saves the list and whether onRestart refreshes
     * it, and it is saved under PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * progressPending remembers a refresh indicator requested before the options menu existed; it
     * is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item. It is set only for expandable lists and is
     * saved across recreation under NeedRefreshAction.
     */
    private boolean needRefreshAction;

    // Track info dialog
    private View trackInfoView;
    /**
     * True while the track-info dialog is open; its OK button and its cancel listener clear it. It
     * is saved under ShowingTrackInfo and read back in onCreate before the playlist request is
     * made.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the dialog's description text. onSaveInstanceState reads it from the live
     * dialog, onPrepareDialog reapplies it, and each new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold the text for the info dialog. A null or empty field hides its
     * section, and all of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being looked up. It is parcelled into the saved state so
     * onPrepareDialog can start the lookup again after recreation, and it is cleared when a result
     * arrives or the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Lookup task currently running, of whichever kind onPrepareDialog chose for the item.
     * onDestroy and cancelling the progress dialog cancel it, and it is cleared when its result
     * arrives.
     */
    TrackInfoTask pendingTask;

    /**
     * Toolbar colour last reported by onToolbarSwatchReady; the same colour paints the music
     * controls bar.
     */
    private int toolbarColor;

    /**
     * True from the moment bindService is called until onStop resets it; onStart and playTrackAt
     * set it.
     */
    private boolean serviceBinding;

    /**
     * Each receiver field is non-null exactly while it is registered with broadcastManager:
     * onStart creates and registers it, and onStop unregisters and nulls it, so a second onStart
     * never registers twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and dropped in onStop; its background work reads this activity's fields through
     * its owner reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Feature switches for the track context menu. Each one hides its menu entry and also guards
     * the matching branch in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Controls the share action of the options menu, separately from the context menu's share
     * switch.
     */
    private boolean shareOptionEnabled = true;

    // Pending ringtone request
    private int pendingRequestCode = -1;
    /**
     * A ringtone request parked while a permission dialog or the system settings screen is open.
     * Both values are -1 when nothing is pending, and granting, denying or cancelling each puts
     * them back to -1 once the chain ends.
     */
    private int pendingTrackIndex = -1;

    // Cache service binding
    private boolean cacheBound;
    /**
     * Connection to AudioCacheService. On connect it selects the shared audio_cache.dat file first
     * and only then asks the service to merge this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            LocalBinder binder = (LocalBinder) (service);
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio412290_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // A pending cache loader is dropped together with the connection.
            pendingCacheLoader = null;
        }

    };
    /**
     * These keys name entries in getPreferences(Context.MODE_PRIVATE).
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";

    private boolean blinkVisible = false;

    private CacheLoader pendingCacheLoader;

    /**
     * Connection to the player service. Connecting reconciles this screen's list with the one the
     * service already holds and then starts any requested auto-play. A fresh service receives this
     * list, while a service busy with another list keeps it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder wraps the service in a reference read with get(); the cast relies on the
            // bound service being the AudioService this connection was bound to.
            LocalBinder binder = (LocalBinder)(service);
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused player of this list makes the elapsed time blink, matching what the
            // STATE_CHANGED receiver does for Paused.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Reconciliation needs both a list and a service. Without a list the auto-play
            // requests below are skipped too, and refreshAdapter handles them once the list
            // arrives.
            if (playlist != null && audioService != null)
            {
                Playlist otherList = audioService.getPlaylist();
                // An empty or list-less service takes this screen's list without starting it:
                // startPosition goes to 0 and setPlayWhenReady(false) keeps it from playing.
                if (otherList == null || otherList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                }
                else if (playlist.isSamePlaylist(otherList))
                {
                    // When the service already holds the same list, this screen adopts the
                    // service's instance, so the current index and player state shown are the
                    // service's own; the adapter is pointed at it as well. A service holding a
                    // different list is left untouched.
                    playlist = otherList;
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);

                    // Update list view
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(otherList);
                    }
                }
                // An explicit track from the launching intent wins over the generic request. Both
                // flags are cleared after use, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn from the stored modes, which getShuffleMode and getRepeatMode
            // read from preferences first.
            updateShuffleIndicator(getShuffleMode());

            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };
    /**
     * Each tick flips the current-time text between visible and invisible. blinkVisible starts
     * false, so the first tick hides the text; resetBlinkingText calls stop() and forces the text
     * visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so posted runnables run on the main thread.
     * Dialog work triggered by lookup callbacks goes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int rotation = -1;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio412290_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    /**
     * Turns AudioService broadcasts into UI updates. Only STATE_CHANGED leads to a redraw of the
     * whole list; position, text and error events touch just their own views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Events about another list are dropped, so a service playing a different list never
            // touches this screen's controls through this receiver.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            boolean updateAdapter = false;
            if ("com.zallerel.yirumadanrichardpiano.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.zallerel.yirumadanrichardpiano.extra.STATE");
                intent.getIntExtra("com.zallerel.yirumadanrichardpiano.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant; Enum.valueOf throws for an
                // unknown name and for null.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                String newTitle = null;
                switch (state)
                {
                    // Preparing shows the pause button and resets the bar and the elapsed time to
                    // 0:00 while the new track loads. The title is taken from the service's
                    // now-playing text.
                    case Preparing:
                        if (audioService != null)
                        {
                            newTitle = audioService.getNowPlayingText();
                            setTrackTitle(newTitle);
                        }
                        updatePlayPauseButtons(true);
                        resetBlinkingText();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before being reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinkingText();
                        // After a stop the title is blanked, unless it already shows the no_track
                        // text, which is left in place.
                        if (statusText != null && !statusText.equals(getString(com.zallerel.yirumadanrichardpiano.R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing re-reads duration and position through refreshPlaybackUi, which also
                    // restarts the one-second progress updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinkingText();
                        break;

                    // Paused keeps the last position and starts the blinking elapsed time.
                    // resetBlinkingText in the other states stops it and leaves the text visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                }
                // Every state change also rebinds all rows, so the list reflects the new player
                // state.
                updateAdapter = true;
            }
            else if ("com.zallerel.yirumadanrichardpiano.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra, default 0, drives both the bar and the elapsed-time text.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.zallerel.yirumadanrichardpiano.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.zallerel.yirumadanrichardpiano.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.zallerel.yirumadanrichardpiano.extra.NOW_PLAYING_TEXT");
                // An empty or missing text means nothing is loaded, so the title shows no_track.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(com.zallerel.yirumadanrichardpiano.R.string.no_track);
                }
                else if (audioService != null)
                {
                    // While the player is stopped, a new text does not bring back a title: a real
                    // title is blanked instead, matching the Stopped branch above. Example:
                    // stopped with title "Track A" and a new text arriving gives an empty title; a
                    // title already showing no_track lets the new text through.
                    AudioService.PlayerState state = audioService.getPlayerState();
                    if (state == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(com.zallerel.yirumadanrichardpiano.R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.zallerel.yirumadanrichardpiano.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.zallerel.yirumadanrichardpiano.broadcast.ERROR".equals(action))
            {
                // Errors appear in the title line; a missing message leaves the title as it is.
                String error = intent.getStringExtra("com.zallerel.yirumadanrichardpiano.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
            if (updateAdapter)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zallerel.yirumadanrichardpiano.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.zallerel.yirumadanrichardpiano.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }
    /**
     * Receives results from Audio412290_PlaylistManager. The resulting list is not in the intent;
     * it is read from the manager's static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zallerel.yirumadanrichardpiano.Audio412290.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it tests whether the service was idle
                // or was holding the list this screen had before the load.
                boolean sameAudio = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The user's modes are captured first and written onto the incoming list, so a
                // loaded file cannot change shuffle or repeat.
                Playlist.RepeatMode previousRepeat = getRepeatMode();
                Playlist.ShuffleMode previousShuffle = getShuffleMode();
                Playlist otherPlaylist = Audio412290_PlaylistManager.getCurrentPlaylist();
                if (otherPlaylist != null)
                {
                    playlist = otherPlaylist;
                    playlist.repeatMode = previousRepeat;
                    playlist.shuffleMode = previousShuffle;

                    // Hands the new list to the service while keeping its current track selected.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager straight away.
                    savePlaylist();
                    // When the service held the old copy of this list or no list at all, it is
                    // given the new instance again with startPosition 0.
                    if (sameAudio)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The controls and the blinking follow the same steps as onServiceConnected,
                    // so a load that finishes after binding still shows a paused player correctly.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.zallerel.yirumadanrichardpiano.Audio412290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved copy, so the manager is asked to rebuild the list from the
                // resource arrays.
                expandPlaylist();
            }
            else if ("com.zallerel.yirumadanrichardpiano.Audio412290.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption steps as PLAYLIST_LOADED, except that nothing is saved here:
                // expandPlaylist already asks the manager to save after expanding.
                boolean sameAudio = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode previousRepeat = getRepeatMode();
                Playlist.ShuffleMode previousShuffle = getShuffleMode();
                Playlist otherPlaylist = Audio412290_PlaylistManager.getCurrentPlaylist();
                if (otherPlaylist != null)
                {
                    playlist = otherPlaylist;
                    playlist.repeatMode = previousRepeat;
                    playlist.shuffleMode = previousShuffle;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sameAudio)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh spinner stops even when no list came back.
                hideRefreshIndicator();
            }
            else if ("com.zallerel.yirumadanrichardpiano.Audio412290.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // This local shadows the statusText field, so the title text is not changed by an
                // error here.
                String statusText = intent.getStringExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.STATUS");
                // A missing status counts as ERROR_SAVING; any other value must name a
                // PlaylistStatus constant, or valueOf throws.
                PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
                if (statusText != null)
                {
                    status = PlaylistStatus.valueOf(statusText);
                }
                switch (status)
                {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    // Only an expand failure stops the spinner, since each call that starts the
                    // spinner is tied to expanding.
                    case ERROR_EXPANDING:
                        hideRefreshIndicator();
                        break;
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new list. A service holding no list skips the
        // checks and simply receives the new one below.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepareMerge();
                // Both callers assign the playlist field to newPlaylist before calling, so this
                // compares the service's list with the new one. When their contents match, no
                // index remapping is needed.
                if (!servicePlaylist.contentEquals(playlist))
                {
                    // A service holding a different list keeps it: the method returns without
                    // handing over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service list's own index is trusted only while it still points at the
                    // item the service is playing. Otherwise the playing item is searched for in
                    // the new list, first as an item and then by URI. Example: the service list's
                    // index 3 holds x while the service plays y, which sits at index 5 of the new
                    // list, so the new list's index becomes 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's player state so that rows and controls show it.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // startPosition goes back to 0 on every hand-over, as everywhere else this activity
            // calls setPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Rebuilds the seek bar, time texts, title and play/pause buttons from the service. It looks
     * the seek bar up on every call because onStop drops the reference. When the layout has no
     * seek bar it returns early, and the seek listener is then not attached.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null)
        {
            return;
        }

        // Idle look when no service is known or the service holds another list: a disabled bar,
        // zero times, the no_track title and no blinking. The rows are rebound so they lose any
        // playing mark.
        if (audioService == null || !isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(com.zallerel.yirumadanrichardpiano.R.string.no_track));
            resetBlinkingText();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        // Until the service reports prepared, only the bar is zeroed; duration and position are
        // read only after that.
        if (audioService.isPrepared())
        {
            int duration = audioService.getDuration();
            seekBar.setMax(duration);
            // The now-playing text replaces the title only when the title view is still unknown or
            // the title is empty or no_track, so an error message set earlier stays visible.
            if (titleView == null || statusText == null ||
                    statusText.equals(getString(com.zallerel.yirumadanrichardpiano.R.string.no_track)))
            {
                setTrackTitle(audioService.getNowPlayingText());
            }
            String currentTime;
            // A position of -1 means unknown and shows as 0:00; the duration below follows the
            // same rule.
            int position = audioService.getCurrentPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);
                currentTime = TimeFormatter.format(position);
            }
            else
            {
                seekBar.setProgress(0);
                currentTime = "0:00";
            }
            setCurrentTimeText(currentTime);
            duration = audioService.getDuration();
            String totalTime = "0:00";
            if (duration != -1)
            {
                totalTime = TimeFormatter.format(duration);
            }
            setTotalTimeText(totalTime);

            // progressUpdater is started only while playing. It re-posts itself every second and
            // stops by itself once isPlaying turns false.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }
        // A new listener replaces the previous one on each refresh. Only user drags act: they seek
        // the service when it holds this list, and the elapsed-time text follows the drag either
        // way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser)
            {
                if (fromUser && audioService != null)
                {
                    if (isPlayingCurrentPlaylist())
                    {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }

        });
        updatePlayPauseButtons(audioService.isPlaying());
    }
    /**
     * One tick of the progress loop: read the position, update the bar and the text, and schedule
     * the next tick one second later while still playing. It stops without re-posting once the
     * service reference is null or onStop has dropped seekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run()
        {

            if (audioService == null)
            {
                return;
            }
            if (seekBar != null)
            {
                String currentTime;
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(position);
                    currentTime = "0:00";
                }
                setCurrentTimeText(currentTime);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }

    };
    // Without a refresh item yet, remember to show the progress once the menu is created
    private void showRefreshIndicator()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }
    /**
     * progressPending is cleared so a later onCreateOptionsMenu does not start the indicator again.
     */
    private void hideRefreshIndicator()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * A barColor of -1 leaves the controls' background as it was. Icon and text colours are
     * reapplied in either case, with an iconColor of -1 standing for the toolbar theme's primary
     * colour.
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int iconColor)
    {
        if (barColor != -1)
        {
            toolbarColor = barColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(iconColor);
    }
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the player, registers the three receivers when absent, and redraws the controls.
     * Binding is asynchronous, so the refresh at the end uses whatever audioService holds at that
     * moment, and onServiceConnected refreshes again once the connection is up.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bindService while a bind is still pending; onStop resets
        // both flags after unbinding a bound or pending service.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The START action and a PLAYER_TYPE of 0 travel in the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent startIntent = new Intent("com.zallerel.yirumadanrichardpiano.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.zallerel.yirumadanrichardpiano.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // Receivers are registered on the app-local broadcast manager, so only broadcasts sent
        // inside this process reach them.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zallerel.yirumadanrichardpiano.broadcast.STATE_CHANGED");
            filter.addAction("com.zallerel.yirumadanrichardpiano.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zallerel.yirumadanrichardpiano.broadcast.POSITION_CHANGED");
            filter.addAction("com.zallerel.yirumadanrichardpiano.broadcast.TRACK_CHANGED");
            filter.addAction("com.zallerel.yirumadanrichardpiano.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zallerel.yirumadanrichardpiano.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zallerel.yirumadanrichardpiano.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zallerel.yirumadanrichardpiano.Audio412290.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zallerel.yirumadanrichardpiano.Audio412290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zallerel.yirumadanrichardpiano.Audio412290.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zallerel.yirumadanrichardpiano.Audio412290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zallerel.yirumadanrichardpiano.Audio412290.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves the list, stops the cache sync, unbinds, unregisters the receivers and drops cached
     * views. The list is saved only when it is expandable and the manager is not already saving or
     * expanding, so this save does not run alongside the manager's own job.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio412290_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending bind is released as well as a connection. serviceBinding is reset along with
        // serviceBound so that the next onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again on next use; setTrackTitle and refreshPlaybackUi do so
        // lazily.
        titleView = null;
        seekBar = null;
        // Stops the spinner and clears progressPending, so the menu does not start it again when
        // rebuilt later.
        hideRefreshIndicator();
    }

    /**
     * Wires the controls, restores the saved state and starts getting the playlist. The list is
     * built directly from resources when it needs no expansion, loaded from the manager's file
     * when it does, or left to a manager job that is already running. Binding to the player waits
     * for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean trackInfoActive = false;
        setToolbarTitle(R.string.Audio412290_activity_title);
        // The controls layout is inflated into the stub. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields so updatePlayPauseButtons can show and hide them;
        // the other buttons only need the click listener.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton ibutton = (ImageButton)findViewById(R.id.prev);
        if (ibutton != null)
        {
            ibutton.setOnClickListener(this);
        }
        ibutton = (ImageButton)findViewById(R.id.next);
        if (ibutton != null)
        {
            ibutton.setOnClickListener(this);
        }
        ibutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ibutton != null)
        {
            ibutton.setOnClickListener(this);
        }
        ibutton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ibutton != null)
        {
            ibutton.setOnClickListener(this);
        }
        // The layout must provide this RecyclerView: it is used without a null check here and in
        // many handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // appTitleResId stays -1 until resolved; the app's title is used in share texts.
        if (appTitleResId == -1)
        {
            appTitleResId = TitleHelper.getTitleResId(this);
        }
        // Saved keys are restored before the playlist is requested, so showingTrackInfo and
        // pendingItem can shape the load below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoActive = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info request that was still running counts as active track info, and then
            // the saved list is loaded whatever its age.
            if (pendingItem != null)
            {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before any service is bound.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
        }
        // AutoPlayTrack picks a row to start once service and list are ready; -1 means none.
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is already loading or expanding, no second request is sent; the running
        // job's broadcast fills in the list.
        if (!Audio412290_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Whether expansion is needed is decided from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio412290_track_types,
                    R.array.Audio412290_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A cached playlist up to one day old is used; while track info is being restored
                // the max age is 0, so the saved list is loaded whatever its age.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Lists that need no expansion are built synchronously from four resource arrays
                // (files, titles, descriptions, types), take the stored modes, and are shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.baseName = "Audio412290/playlist_849219_686881_412290";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio412290_track_files,
                        R.array.Audio412290_track_titles,
                        R.array.Audio412290_track_descriptions,
                        R.array.Audio412290_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshAdapter();
            }
        }
        else
        {
            // On a fresh start the expandable flags are computed here; after recreation the
            // restored values are kept. The playlist stays null until the manager's broadcast
            // arrives.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio412290_track_types,
                        R.array.Audio412290_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expand in progress shows the refresh spinner, or queues it until the menu exists.
            if (Audio412290_PlaylistManager.isExpanding(this))
            {
                showRefreshIndicator();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
        // The rotation is read once here and is not updated on later changes within this instance.
        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
        // Theme colours are applied until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Cancels a running lookup and drops the service reference; by this point onStop has normally
     * unbound the service.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Stores the list scroll position and current track on every pause, and clears
     * retainingConfig.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Stops the blink and leaves the time visible. It does nothing while currentTimeView has not
     * been looked up yet, which first happens in setCurrentTimeText.
     */
    private void resetBlinkingText() {

        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * The text is recorded in statusText even when the view cannot be found, so it is still saved
     * and compared later.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }
    /**
     * Looks up time_total on first use and keeps the reference.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }
    /**
     * Builds the options menu, removing the share and refresh items when they are disabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        boolean optionsMenu = false;

        // When enabled, share sits in the action bar as an icon; otherwise it is removed from the
        // menu.
        if (shareOptionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when the refresh action is shown. A progress request made
        // before the menu existed (progressPending) is replayed now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshIndicator();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, optionsMenu);
    }

    /**
     * Saves the lookup, the dialog texts, the menu flags and the title so that onCreate can
     * rebuild the screen. The scroll position is read from the live dialog only while it is
     * showing; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The lookup item is written only when one is pending, so a finished lookup is not started
        // again after recreation.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Dispatches the control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            Playlist.ShuffleMode mode;
            Playlist.RepeatMode repeatMode;
            switch (view.getId())
            {
                // Play hands this screen's list to the service with setPlaylist and starts it at
                // the list's current index. That index may be -1 when no row is selected, and 0 is
                // used when there is no list.
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        playIntent.putExtra("com.zallerel.yirumadanrichardpiano.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.zallerel.yirumadanrichardpiano.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        String eventName = getAnalyticsEventName();
                        String activeActivity = getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Prev and next go to the service when it holds this list. Otherwise only the
                // local selection moves and the rows are redrawn, without starting playback; with
                // no list a toast is shown.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist())
                    {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist())
                    {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Shuffle toggles between SEQUENTIAL and SHUFFLE. The repeat button cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF. Each change is confirmed by a toast.
                case R.id.indicator_shuffle:
                    mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        mode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(mode, getString(com.zallerel.yirumadanrichardpiano.R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(mode, getString(com.zallerel.yirumadanrichardpiano.R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    repeatMode = getRepeatMode();
                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(com.zallerel.yirumadanrichardpiano.R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(com.zallerel.yirumadanrichardpiano.R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(com.zallerel.yirumadanrichardpiano.R.string.repeat_is_off));
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }
    /**
     * Checks the submenu entries that match the stored modes, so the menu reflects changes made
     * with the indicator buttons. An unmatched repeat mode falls back to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem submenuItem = shuffleMenu.findItem(id);
                if (submenuItem != null)
                {
                    submenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem submenuItem = repeatMenu.findItem(id);
                if (submenuItem != null)
                {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Handles the options menu. Repeat choices need a playlist, while shuffle choices apply
     * without one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The go-to-current-track item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh stores the scroll position and the current track first, then rebuilds the
            // list from resources through the manager.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String activeActivity = getActivityTitleForAnalytics();
                handled = true;
                break;
            // The share text comes from the service when it has a prepared track, else from the
            // list's selected row.
            case R.id.share:
                String nowPlaying = "";
                // Example: a prepared track with now-playing text Song and a shareable item gives
                // the listening_to text for Song, a space, then the item's URI. An empty or
                // no_track text leaves only the URI.
                if (audioService != null && audioService.isPrepared())
                {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    }
                    else
                    {
                        nowPlaying = "";
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // formatNowPlaying builds the text from the row's title, album, artist and
                    // year.
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }
                // With no text from either source, the share falls back to the listening_to text
                // built from the app's title.
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to,
                            TitleHelper.getTitle(this, appTitleResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;

        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Formats a row as its title, with any of album, artist and year in parentheses, followed by
     * the URI when the item is shareable, and wraps the result in the listening_to string. Without
     * a title only the URI is used. Example: title River, no album, artist A, year 2001 gives
     * River (A, 2001).
     */
    private String formatNowPlaying(AudioItem item)
    {
        String nowPlaying = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear)
                {
                    nowPlaying = title + " (";
                    if (haveAlbum)
                    {
                        nowPlaying += album;
                        if (haveArtist)
                        {
                            nowPlaying += ", " + artist;
                        }
                        if (haveYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (haveArtist)
                    {
                        nowPlaying += artist;
                        if (haveYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                else
                {
                    nowPlaying = title;
                }
                // The URI is appended only for items with a title; the title-less branch below
                // already uses the URI alone.
                if (item.isShareable())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }
        // Even an item with no title and no URI goes through listening_to, with an empty argument.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Tints the shuffle button: the inactive colour for sequential or any other mode, iconColor
     * for shuffle. The shuffle case keeps the current drawable and changes only the tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    // Sequential
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    // Shuffle
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both lists, redraws the indicator, stores the mode, and shows msg
     * when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            // Turning shuffle on reshuffles the local list at once.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist otherPlaylist = null;
        if (audioService != null)
        {
            otherPlaylist = audioService.getPlaylist();
        }
        if (otherPlaylist != null)
        {
            otherPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled only when there is no local list or it does not
                // hold the same tracks as the local one. A service list with the same tracks only
                // gets the mode.
                if (playlist == null ? true : !otherPlaylist.hasSameTracks(playlist))
                {
                    otherPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so getShuffleMode returns the new value straight after.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and get no toast; the indicator button passes a message.
        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Picks and tints the repeat icon: the plain repeat icon in the inactive colour for OFF, the
     * plain icon in iconColor for ALL_TRACKS, and the repeat-one icon in iconColor for ONE_TRACK.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // The theme-colour filter is followed by the iconColor filter, which is the one
                // left in place.
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(
                            ThemeUtils.getColor(this,
                                    R.attr.colorPrimary));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local list, redraws the indicator and stores
     * the mode. Unlike shuffle, the service is told through its own setRepeatMode rather than
     * through its list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Keys in the file returned by getPrefs; the stored values are enum constant names.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Starting tints, replaced by applyToolbarColors, which onCreate calls.
     */
    private int iconColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Computes iconColor and inactiveColor and tints every control. A foregroundColor of -1 asks
     * for the toolbar theme's primary colour; when the toolbar theme attribute resolves to 0,
     * iconColor keeps its previous value.
     */
    private void applyToolbarColors(int foregroundColor)
    {
        if (foregroundColor == -1)
        {
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            iconColor = foregroundColor;
        }
        // inactiveColor defaults to iconColor and becomes the toolbar theme's secondary text colour
        // when a toolbar theme exists. It tints the shuffle and repeat indicators when their mode
        // is off, and iconColor tints everything else.
        inactiveColor = iconColor;
        int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), iconColor);
        }
        // The two mode indicators are reset to the inactive tint below; onServiceConnected and the
        // mode setters retint them for their current mode.
        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null)
        {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null)
        {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(iconColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(iconColor);
        }
        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null)
        {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null)
        {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null)
        {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null)
        {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(iconColor);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast toast = null;

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * On return from the background, an expandable list is refreshed from the manager's last
     * status: EXPANDED leads to a new expansion, SAVED to a load of a file at most one day old,
     * and other states to nothing. The ad helper is reset first.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Audio412290_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    /**
     * Asks the manager service to load Audio412290_playlist.json, passing the age limit in
     * milliseconds. The answer arrives as a broadcast: PLAYLIST_LOADED is adopted and
     * PLAYLIST_NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.zallerel.yirumadanrichardpiano.Audio412290.PlaylistManager.action.LOAD", null,
                this, Audio412290_PlaylistManager.class);
        intent.putExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.FILENAME", "Audio412290_playlist.json");
        intent.putExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI counts as not new.
     */
    private boolean hasNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Creates the two managed dialogs. Each is built once and reused, so onPrepareDialog fills it
     * on every showDialog; removeDialog discards the progress dialog so that the next lookup gets
     * a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Closing with OK or by cancelling clears the flag, so a closed
                                // dialog is not saved as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            // Indeterminate progress shown while a lookup runs. Cancelling it cancels the task and
            // forgets the item; when no task is set, nothing is cleared or removed.
            case DIALOG_PENDING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PENDING_TRACK_INFO);
                        }
                    }

                });
                return dialog;
        }
        return super.onCreateDialog(dialogId);
    }
    /**
     * For the progress dialog, starts the lookup that fits pendingItem; for the info dialog, fills
     * its sections from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId)
        {
            case DIALOG_PENDING_TRACK_INFO:
            {
                // The item is captured in a final local, so the callbacks still use it after
                // pendingItem is cleared.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // Live streams: a URI other than lastBadHtml starts a StreamInfoTask whose
                    // result goes to showTrackInfo, while a matching URI skips the request and
                    // shows empty metadata.
                    if (item.type.isLiveStream())
                    {
                        String streamUri = item.uri;
                        if (hasNewHtml(streamUri))
                        {
                            pendingItem = item;
                            StreamInfoTask remoteTask = new StreamInfoTask(new StreamInfoTask.Listener() {
                                @Override
                                public void onInfoReady(TrackMetadata metadata)
                                {
                                    showTrackInfo(item, metadata);
                                }
                            });
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{streamUri});
                            return;
                        }
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }
                    // Files and assets share one listener: it clears the lookup, removes the
                    // progress dialog, copies the tags into the trackInfo fields and shows the
                    // info dialog.
                    pendingItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onInfoReady(AudioItem info)
                        {
                            String title = info != null ? info.title : null;
                            String album = info != null ? info.album : null;
                            String artist = info != null ? info.artist : null;
                            String year = info != null ? info.year : null;
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PENDING_TRACK_INFO);
                            // An empty or missing tag title falls back to the row's title. The
                            // other tags are used as returned, possibly null, which hides their
                            // sections.
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            // Files and assets have no stream status, so that section is hidden.
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Assets are opened through an AssetFileDescriptor and handed to
                    // AssetInfoTask; every other item goes to FileInfoTask as its URI string.
                    if (item.isAsset())
                    {
                        pendingTask = new AssetInfoTask(listener);
                        try {
                            String filename = item.uri;
                            // Asset paths are relative to the playlist folder when one is set.
                            // A lookup restored with the activity runs before the list is loaded
                            // again; the folder is then that of the list's base name.
                            String folder = playlist != null ? playlist.folder : "Audio412290";
                            if (folder != null && !"".equals(folder))
                            {
                                filename = folder + "/" + filename;
                            }
                            // Example: folder Audio412290 and uri track1.mp3 open
                            // Audio412290/track1.mp3, while a null or empty folder opens
                            // track1.mp3.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            ((AssetInfoTask)pendingTask).execute(new AssetFileDescriptor[]{afd});
                            return;
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened still produces a dialog, with empty
                            // metadata, posted to run after this prepare call.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    pendingTask = new FileInfoTask(listener);
                    ((FileInfoTask)pendingTask).execute(new String[]{item.uri});
                    return;
                }
                // With no item the progress dialog has nothing to wait for. Its removal is posted
                // so that it happens after the show that triggered this call.
                if (handler != null)
                {
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_PENDING_TRACK_INFO);
                        }
                    });
                }
                return;
            }
            // Each section's heading, rule line and text are shown together when its field is
            // non-empty and hidden together otherwise; an empty title shows track_has_no_title.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            textView.setText(trackInfoTitle);
                        }
                        else
                        {
                            textView.setText(R.string.track_has_no_title);
                        }
                    }
                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll is reapplied only when there is a description, and
                            // it is posted so that it runs after the text has been set.
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable(){
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                }
        }
    }
    /**
     * Managed dialog ids passed to showDialog and removeDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PENDING_TRACK_INFO = 3;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    @Override
    protected void onUserLeaveHint()
    {

    }

    /**
     * Loads the content ad again when the base activity reports a delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Background pass that reconciles each tracked cache record with the files on disk and with
     * the player. doInBackground reads its owner's fields directly and returns whether any record
     * changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        Audio412290 owner;

        CacheSyncTask(Audio412290 activity)
        {
            owner = activity;
        }

        @Override
        protected Boolean doInBackground(Object... params)
        {
            boolean changed = false;
            // Nothing is checked until both the list and a bound cache service exist; the result
            // is then false.
            if (owner.playlist != null && owner.audioCacheService != null)
            {
                // With caching disabled, every cached file counts as absent, so records marked
                // downloaded are unmarked.
                boolean okToCache = NetworkPrefs.isCachingEnabled();
                boolean okToDownload = NetworkPrefs.isAutoDownloadEnabled();
                if (owner.audioService != null)
                {
                    // The service's current item counts only when the service holds this list;
                    // otherwise sameItem is judged against an empty item.
                    Playlist otherPlaylist = owner.audioService.getPlaylist();
                    boolean samePlaylist = owner.playlist.isSamePlaylist(otherPlaylist);
                    AudioItem currentItem = samePlaylist ?
                            owner.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int arraySize = owner.playlist.size();
                    // The loop checks isCancelled on each step, so onStop's cancel ends it between
                    // items.
                    for (int index = 0; index < arraySize && !isCancelled(); index++)
                    {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean sameItem = item.isSameItem(currentItem);
                            // Only records that the cache service already tracks are repaired,
                            // queued or stopped here.
                            if (owner.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // A record marked downloaded whose file is gone is unmarked.
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = okToCache && owner.audioCacheService != null &&
                                            (cacheItem.filePath != null && cacheItem.filePath.length() > 0) &&
                                            new File(owner.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (!fileExists)
                                    {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (status == CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    // A DOWNLOADED status without the downloaded mark is kept only
                                    // when its file exists; either outcome counts as a change.
                                    boolean fileExists = okToCache && owner.audioCacheService != null &&
                                            (cacheItem.filePath != null && cacheItem.filePath.length() > 0) &&
                                            new File(owner.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                    // If the cache-file no longer exists, set the status to NONE
                                    if (fileExists)
                                    {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // The status is read from the record again, after the repairs
                                // above, before deciding on downloads and play marks.
                                status = cacheItem.status;
                                // Queued records are sent to the downloader when auto-download is
                                // on, except live streams and items not marked cacheable.
                                if (okToDownload && status == CacheItem.CacheItemStatus.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        owner.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheItemStatus.PLAYING ||
                                        status == CacheItem.CacheItemStatus.STREAMING)
                                {
                                    // A record still marked playing or streaming that is not the
                                    // service's current item is set to STOPPED.
                                    if (!samePlaylist || !sameItem)
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item gets STREAMING or PLAYING while the player plays
                            // and PAUSED while it is paused, whether or not it was tracked before;
                            // a stopped player leaves it alone.
                            if (samePlaylist && sameItem)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; play marks are left as they are.
                    int arraySize = owner.playlist.size();
                    for (int index = 0; index < arraySize && !isCancelled(); index++)
                    {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (owner.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = okToCache && owner.audioCacheService != null &&
                                            (cacheItem.filePath != null && cacheItem.filePath.length() > 0) &&
                                            new File(owner.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (!fileExists)
                                    {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (status == CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    boolean fileExists = okToCache && owner.audioCacheService != null &&
                                            (cacheItem.filePath != null && cacheItem.filePath.length() > 0) &&
                                            new File(owner.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                    // If the cache-file no longer exists, set the status to NONE
                                    if (fileExists)
                                    {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // The list is redrawn only for a pass that was not cancelled and changed something.
            if (!isCancelled() && result && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts a full rebuild of the list from resources. The manager's current playlist is first
     * set to a list built from a fresh expander with the same base name and modes as the one
     * onCreate builds. The four resource array ids and the file name then go in the intent,
     * together with a request to save after expanding, and the spinner starts here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.zallerel.yirumadanrichardpiano.Audio412290.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio412290_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.baseName = "Audio412290/playlist_849219_686881_412290";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio412290_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.FILES_RES_ID", R.array.Audio412290_track_files);
        intent.putExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio412290_track_titles);
        intent.putExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio412290_track_descriptions);
        intent.putExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio412290_track_types);
        intent.putExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.FILENAME", "Audio412290_playlist.json");
        // The manager is asked to save the expanded list itself, which is why the
        // PLAYLIST_EXPANDED branch does not save.
        intent.putExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Without a menu yet, the spinner request is kept in progressPending.
        showRefreshIndicator();
    }

    // Launch the intent service to save the playlist
    private void savePlaylist()
    {
        Intent intent = new Intent("com.zallerel.yirumadanrichardpiano.Audio412290.PlaylistManager.action.SAVE", null,
                this, Audio412290_PlaylistManager.class);
        intent.putExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.FILENAME", "Audio412290_playlist.json");
        // The intent carries only the file name, so the list travels through the manager's static
        // current playlist, which is set before the service starts.
        Audio412290_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds the list to the RecyclerView, restores the saved scroll position, then starts any
     * pending auto-play when the service is already known. The adapter is created once with this
     * activity as its click and context listener; later calls only swap its list.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio412290));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position comes from savePlaybackState's PREF_LIST_INDEX entry, default 0.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            int listIndex = settings.getInt(PREF_LIST_INDEX, 0);// list view first visible item
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist otherPlaylist = audioService.getPlaylist();
                boolean otherIsSame = playlist.isSamePlaylist(otherPlaylist);
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different list.
                if (audioService.isStopped() || audioService.isPaused() && !otherIsSame)
                {
                    // Example: a service paused on this same list stays paused and keeps its
                    // track, while a stopped service starts the requested row.
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                Playlist otherPlaylist = audioService.getPlaylist();
                boolean otherIsSame = playlist.isSamePlaylist(otherPlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !otherIsSame)
                {
                    playTrackAt(0);
                }
            }
            else
            {
                // Without any request the method ends here.
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // The modes live in this named preferences file. The list position and track go to
        // getPreferences(Context.MODE_PRIVATE), which is private to this activity class.
        return getSharedPreferences("com.zallerel.yirumadanrichardpiano.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Reads the repeat mode from preferences, defaulting to OFF. valueOf throws on an unknown
     * stored name and never returns null, so the fallbacks to the list, the service and OFF are
     * reached only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null)
        {
            String name = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Same rules as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null)
        {
            String name = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Stores the first fully visible row, or 0 when there is none, and, when a list exists, its
     * player state and current index in this activity's private preferences. Nothing is stored
     * before layoutManager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // Example: rows 4 to 9 on screen with row 4 partly cut off gives 5.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null)
                    {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * When both buttons exist, exactly one of play and pause is visible: pause only when playing
     * is true and the service holds this list, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean hidePlayButton = false;
        boolean showPauseButton = false;
        if (playing)
        {
            if (isPlayingCurrentPlaylist())
            {
                hidePlayButton = true;
                showPauseButton = true;
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (hidePlayButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }

        }
    }
    /**
     * True whenever the service holds a list that isSamePlaylist accepts, whatever its player
     * state; it does not check that anything is playing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Last step of the ringtone chain. With storage write permission it starts SetRingtoneService
     * at once and clears the parked request. Otherwise it asks for the permission, after an
     * explanation when the platform says one should be shown, and onRequestPermissionsResult
     * finishes the job using pendingTrackIndex.
     */
    private void requestStoragePermissionAndSet(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        boolean granted = ContextCompat.checkSelfPermission(this,
                permission) == PackageManager.PERMISSION_GRANTED;
        if (!granted)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission))
            {
                showConfirmDialog(getString(com.zallerel.yirumadanrichardpiano.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                String permission = Manifest.permission.
                                        WRITE_EXTERNAL_STORAGE;
                                switch (which)
                                {
                                    // The positive button asks for the permission with the parked
                                    // request code; the negative button clears the parked request.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.
                                                requestPermissions(Audio412290.this,
                                                        new String[]{permission},
                                                        pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface arg0)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{permission},
                        requestCode);
            }
        }
        else
        {
            // Request codes map to ringtone types: 1 ringtone, 2 notification, 3 alarm; any other
            // code starts nothing.
            switch (requestCode)
            {
                case REQUEST_RINGTONE:
                    startSetRingtoneService(index,
                            RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION:
                    startSetRingtoneService(index,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM:
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * First step on Android M and later when the app may not change system settings. After
     * confirmation it opens this app's write-settings screen, and onActivityResult continues with
     * the storage step.
     */
    private void requestWriteSettingsAndSet(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(com.zallerel.yirumadanrichardpiano.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zallerel.yirumadanrichardpiano"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );

    }
    /**
     * Below Android M writing settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }
        return canWrite;
    }
    /**
     * False only when a telephony manager exists and reports PHONE_TYPE_NONE, as on a device
     * without a phone radio; a null manager counts as telephony present. Ringtone actions are
     * hidden and refused when this is false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Finishes a storage permission request: a grant starts the service for the parked track, with
     * the type matching the request code. The parked request is cleared afterwards in every case,
     * including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    /**
     * Back from the write-settings screen: when writing is now allowed and a request is parked,
     * the storage step runs; when it is still not allowed, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent result)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, result);
    }
    /**
     * One listener serves both buttons; callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }
    /**
     * Marks this instance as being replaced by a configuration change; the next onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Checks, in order, that external storage is mounted, a list exists, the index is valid, the
     * item is not a live stream, and, for ringtones, that the device has telephony; each failure
     * shows a toast. Otherwise the item, the list's folder and the RingtoneManager type go to
     * SetRingtoneService.
     */
    private void startSetRingtoneService(int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    // Live stream selected
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zallerel.yirumadanrichardpiano.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zallerel.yirumadanrichardpiano.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zallerel.yirumadanrichardpiano.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int typeName = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeName);
    }

    /**
     * Request codes for the ringtone chain. They also serve as the permission request codes and
     * are mapped to RingtoneManager types in requestStoragePermissionAndSet and
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Kept apart from the codes above, so onActivityResult recognises the settings screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_REMOTE_INFO = 6;
    private static final int MENU_CACHE = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_START = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESUME = 18;
    private static final int MENU_RESET = 19;

    /**
     * Selects a row and starts it on the service. The row must exist in the adapter and a service
     * reference must be known; otherwise only the list's index changes. The service receives this
     * list, the play intent carries the index, and when the connection is not up the same intent
     * is used to bind.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(position) : null;
        if (selectedItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayWhenReady(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            startIntent.putExtra("com.zallerel.yirumadanrichardpiano.extra.TRACK_INDEX", position);
            startService(startIntent);

            // Dropping titleView makes the next setTrackTitle look the view up again.
            titleView = null;
            // Binding is requested only when not bound, and onServiceConnected then refreshes the
            // controls; when already bound, the refresh happens here.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Fills the dialog fields for a live stream and shows the info dialog. The work is posted to
     * the main-thread handler, so this can be called from a task callback or from onPrepareDialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {

        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {

                @Override
                public void run()
                {
                    removeDialog(DIALOG_PENDING_TRACK_INFO);
                    String description = "";
                    String nl = System.getProperty("line.separator");

                    // Without metadata, the dialog shows the row's title and no stream status.
                    // Metadata is compared by reference with TrackMetadata.empty().
                    if (metadata == null || metadata == TrackMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                    }
                    else
                    {
                        if (metadata.getSongTitle().length() > 0)
                        {
                            // The stream's current song goes under the title after two line
                            // separators.
                            trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();

                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // The stream status text is built line by line: online or offline from
                        // status, then current and unique listeners, peak, maximum and bitrate.
                        description = getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + nl;
                        description += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + nl;
                        description += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + nl;
                        description += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + nl;
                        description += getString(R.string.metadata_bitrate,
                                metadata.bitrate);

                    }
                    trackInfoShoutcast = description;
                    // Tag fields are cleared, so a previous file's artist, album or year do not
                    // appear for the stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }

            });
        }
    }

    /**
     * Adds the per-track menu entries. Every entry's item id is the row index and its group id is
     * the action, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, final int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            final AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(MENU_REMOTE_INFO, index, Menu.NONE,
                        com.zallerel.yirumadanrichardpiano.R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(com.zallerel.yirumadanrichardpiano.R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                contextMenu.add(MENU_RINGTONE, index, Menu.NONE, com.zallerel.yirumadanrichardpiano.R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                contextMenu.add(MENU_NOTIFICATION, index, Menu.NONE, com.zallerel.yirumadanrichardpiano.R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                contextMenu.add(MENU_ALARM, index, Menu.NONE, com.zallerel.yirumadanrichardpiano.R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                contextMenu.add(MENU_SHARE, index, Menu.NONE, com.zallerel.yirumadanrichardpiano.R.string.audio_context_menu_share);
            }

        }
    }

    private boolean serviceBound = false;
    /**
     * Dispatches a context menu choice by group id, with the row index taken from the item id. Any
     * known group returns true, even when its checks skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                case MENU_RINGTONE:
                    if (ringtoneMenuEnabled)
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                !canWriteSettings())
                        {
                            requestWriteSettingsAndSet(REQUEST_RINGTONE, index);
                        }
                        else
                        {
                            requestStoragePermissionAndSet(REQUEST_RINGTONE, index);
                        }
                    }
                    break;
                case MENU_NOTIFICATION:
                    if (notificationMenuEnabled)
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                !canWriteSettings())
                        {
                            requestWriteSettingsAndSet(REQUEST_NOTIFICATION, index);
                        }
                        else
                        {
                            requestStoragePermissionAndSet(REQUEST_NOTIFICATION, index);
                        }
                    }
                    break;
                case MENU_ALARM:
                    if (alarmMenuEnabled)
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                !canWriteSettings())
                        {
                            requestWriteSettingsAndSet(REQUEST_ALARM, index);
                        }
                        else
                        {
                            requestStoragePermissionAndSet(REQUEST_ALARM, index);
                        }
                    }
                    break;
                // Download then play: the play request is wrapped in a PendingIntent for
                // AudioService and handed to the cache service together with the download. A fresh
                // unique request code keeps PendingIntents for different rows from matching one
                // another.
                case MENU_CACHE:
                    if (playlist != null)
                    {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null && cacheItem.isCacheable() &&
                                !cacheItem.type.isLiveStream())
                        {
                            int requestCode = UniqueIds.next();
                            boolean pinned = false;
                            String uri = cacheItem.uri;
                            Playlist currentPlaylist = playlist;
                            String title = cacheItem.title;

                            Intent intent = new Intent("com.zallerel.yirumadanrichardpiano.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.zallerel.yirumadanrichardpiano.extra.TRACK_INDEX", index);
                            intent.putExtra("com.zallerel.yirumadanrichardpiano.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null)
                            {
                                intent.putExtra("com.zallerel.yirumadanrichardpiano.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.zallerel.yirumadanrichardpiano.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio412290_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                intent.putExtra("com.zallerel.yirumadanrichardpiano.extra.TITLE", title);
                            }
                            // A second PendingIntent, with its own unique request code, carries a
                            // load of the saved list file through the manager.
                            Intent loadIntent = Audio412290_PlaylistManager.
                                    createLoadIntent(this, "Audio412290_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.
                                    getService(this, UniqueIds.next(), loadIntent, 0);

                            intent.putExtra("com.zallerel.yirumadanrichardpiano.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pi = PendingIntent.getService(this, requestCode,
                                    intent, 0);
                            if (pi != null)
                            {
                                // A bound cache service is called directly; otherwise the request
                                // goes out as a DOWNLOAD intent with autoplay set.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(uri, pinned, true, pi);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.zallerel.yirumadanrichardpiano.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.zallerel.yirumadanrichardpiano.extra.FROM_URI", uri);
                                    cacheIntent.putExtra("com.zallerel.yirumadanrichardpiano.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.zallerel.yirumadanrichardpiano.extra.AUTOPLAY_INTENT", pi);
                                    startService(cacheIntent);
                                }

                                String eventName = getAnalyticsEventName();
                                String activeActivity = getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, getString(R.string.error_unable_to_start_audio_service), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // pendingItem is set before showDialog because onPrepareDialog reads it to choose
                // the lookup.
                case MENU_REMOTE_INFO:
                    if (playlist != null)
                    {
                        AudioItem infoItem = playlist.getItem(index);
                        if (infoItem != null)
                        {
                            infoItem.type.isLiveStream();
                            pendingItem = infoItem;
                            showDialog(DIALOG_PENDING_TRACK_INFO);
                        }
                    }

                    break;

                case MENU_PLAY:
                case MENU_START:
                {
                    playTrackAt(index);

                    String eventName = getAnalyticsEventName();
                    String activeActivity = getActivityTitleForAnalytics();
                    break;
                }

                case MENU_PAUSE:
                    // Pause and stop reach the service only when it holds this list and the index
                    // is the list's current one.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case MENU_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // Resume resets the row's saved progress to 0. When the service holds this list at
                // that row, it also seeks to 0; otherwise only the cache record changes, and only
                // when the cache service is bound.
                case MENU_RESUME:
                    if (audioService != null && playlist != null)
                    {
                        boolean handled = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getCacheKey(index), 0);
                            }
                            handled = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getCacheKey(index), 0);
                            handled = true;
                        }
                        if (handled)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Reset deletes the row's cached file, either directly or through a DELETE intent.
                case MENU_RESET:
                    if (playlist != null)
                    {
                        AudioItem deleteItem = playlist.getItem(index);
                        if (deleteItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCache(deleteItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.zallerel.yirumadanrichardpiano.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.zallerel.yirumadanrichardpiano.extra.FROM_URI", deleteItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                // Download queues a cacheable, non-live row without autoplay.
                case MENU_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(downloadItem.uri);

                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.zallerel.yirumadanrichardpiano.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zallerel.yirumadanrichardpiano.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.zallerel.yirumadanrichardpiano.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing is sent.
                case MENU_CANCEL:
                    if ((playlist != null && audioCacheService != null))
                    {
                        AudioItem cancelItem = playlist.getItem(index);
                        if (cancelItem != null)
                        {
                            audioCacheService.cancelDownload(cancelItem.uri);

                        }
                    }
                    break;

                // Share sends the row's formatted text as an ACTION_SEND text intent. A missing
                // row or a missing list gives a toast instead.
                case MENU_SHARE:
                    if (shareMenuEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null)
                            {
                                String track = formatNowPlaying(shareItem);
                                if (track.length() == 0)
                                {
                                    track = getString(R.string.listening_to,
                                            TitleHelper.getTitle(this, appTitleResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, track);

                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * A row tap plays that row; negative indexes are ignored.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index >= 0)
        {
            playTrackAt(index);

            String eventName = getAnalyticsEventName();
            String activeActivity = getActivityTitleForAnalytics();
        }
    }


}
