/*
 * Shows a list of audio tracks above a music control panel, sends play, pause, seek and mode
 * changes to a bound AudioService, and redraws itself from the service's local broadcasts. The
 * track list is either built at once from resource arrays or requested from the playlist manager
 * service, which answers by broadcast after loading, expanding or saving it. A long press on a row
 * opens a menu that can set the track as a phone sound, share it, manage its cache entry or open a
 * track info dialog filled by a background lookup task. The playlist, audioService and
 * cacheService fields and the pending request fields are the state that callbacks share. onCreate
 * builds or requests the list, onStart binds the service and registers the receivers, and onStop
 * saves the list, unbinds and unregisters, in that order.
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
import android.content.res.Resources;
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
 * One instance serves as the click listener for the control buttons and as both the row-click and
 * row-context listener for PlaylistAdapter. refreshPlaylistAdapter passes this same instance into
 * the adapter for all three roles.
 */
public class Audio410653 extends AndromoActivity implements
  View.OnClickListener,
  PlaylistAdapter.OnTrackClickListener,
  PlaylistAdapter.OnTrackContextListener {

  // Context menu groups
  private static final int MENU_GROUP_RINGTONE = 1;
  /**
   * Context menu items carry the action in their group id and the playlist position in their item
   * id, and onContextItemSelected dispatches on the group id. The values must stay distinct from
   * each other, or two actions would land in one switch case.
   */
  private static final int MENU_GROUP_NOTIFICATION = 2;
  private static final int MENU_GROUP_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  private static final int MENU_GROUP_PLAY_CACHED = 11;
  private static final int MENU_GROUP_DOWNLOAD = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MENU_GROUP_PLAY_TRACK = 14;
  private static final int MENU_GROUP_PLAY_TRACK_AFTER_PAUSING = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_STOP_AND_RESET = 18;
  private static final int MENU_GROUP_DELETE_CACHE = 19;

  /**
   * Ids for the managed dialogs. They are passed to showDialog and removeDialog and matched in
   * both onCreateDialog and onPrepareDialog.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;

  // Permission request codes, one per kind of sound
  private static final int REQUEST_RINGTONE = 1;
  /**
   * Each code selects a sound type in setAsSoundWithPermission and is also the request code for
   * the storage permission request. onRequestPermissionsResult maps codes 1 to 3 back to a
   * RingtoneManager type and sends any other code to the base class.
   */
  private static final int REQUEST_NOTIFICATION = 2;
  private static final int REQUEST_ALARM = 3;

  /**
   * This is the request code for the system write-settings screen, handled in onActivityResult.
   */
  private static final int RC_SAVE_RINGTONE = 50;

  // One day
  private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

  private static boolean firstLaunch = true;

  /**
   * Static, so every instance of this activity shares one checker. isParentReachable asks it with
   * the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  // The playlist controlling what is playing in the player
  private Playlist playlist;

  /**
   * A stream URL that isNewBadHtml compares against. A live-stream info lookup starts only when
   * the item's uri differs from this value. It is saved and restored under the key "LastBad7Html".
   */
  volatile String lastBadHtml;

  // The Recycler view that shows the list of tracks
  protected RecyclerView recyclerView;

  // The Recycler view layout manager
  protected LinearLayoutManager layoutManager;

  // The color for the music controls panel
  private int toolbarColor;

  // The accent color for the music controls
  private int accentColor = -536870913;

  // A secondary color appropriate for the current theme
  private int tintColor = -536870913;

  // Resource id of the app title used when sharing
  int fallbackTitleRes = -1;
  /**
   * The last text passed to setTrackTitle. It is kept even when the title view is missing and
   * saved in the bundle. Other code compares it with the no_track string to decide whether the
   * title may be overwritten.
   */
  private String statusText;

  // The current audio service, if not null
  private AudioService audioService;
  /**
   * serviceBindRequested turns true as soon as bindService is called, and serviceBound turns true
   * only in onServiceConnected. onStart binds only when both are false, so a bind that is still
   * pending is not repeated. onStop unbinds when either is true.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;

  // Menu item that shows the refresh action
  private MenuItem refreshMenuItem;

  // Set to true if an option menu action should start an animation when ready
  private boolean progressWhenReady;

  // Set to true if the refresh action should be added to the options menu
  private boolean needRefreshAction;

  // Used in the recycler view context menu
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  // Set to true to show the track info dialog
  boolean showingTrackInfo;

  // Set to true when the playlist can be expanded
  private boolean playlistExpandable;

  // Set to true if we want to start playing on bind
  private boolean autoPlayPending;

  // Set if we should make the indicated track the current track
  private int autoPlayTrack = -1;

  /**
   * Control views are cached lazily, and the setters look them up again whenever the cached
   * reference is null. onStop nulls titleView and progressBar, so the next lookup goes to the
   * current layout.
   */
  private ImageButton pauseButton;
  private ImageButton playButton;
  private TextView titleView;
  private SeekBar progressBar;
  private TextView totalTimeView;
  private TextView currentTimeView;
  /**
   * Flipped by the blinkTimer runnable on each tick. Starting from false, the first tick hides the
   * time label and the next one shows it again.
   */
  private boolean timeLabelBlinkOn = false;

  // Used to access our cache service
  private boolean cacheServiceBound;
  /**
   * Assigned only in cacheConnection.onServiceConnected. The download, delete and cache menu
   * actions call it directly when it is set, and otherwise start AudioCacheService with an intent.
   */
  private AudioCacheService cacheService;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheLoader pendingAction;

  // Last screen orientation we reacted to
  private int rotation = -1;

  // Toast used to show messages
  private Toast toast = null;

  // Scroll position of the track info dialog
  int trackInfoScrollY;

  /**
   * Set true in onRetainCustomNonConfigurationInstance, which runs during a configuration change,
   * and reset to false in onPause.
   */
  private boolean retainingInstance;

  /**
   * Text shown by the track info dialog. fillTrackInfo or the file lookup listener fills these
   * fields, onSaveInstanceState writes them and onCreate reads them back, so the dialog can be
   * redrawn after recreation. A null or empty value hides that section's heading, rule line and
   * text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * A fresh view is inflated each time onCreateDialog builds the track info dialog.
   * onPrepareDialog fills it, and onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;

  // Info about the item we are getting info for
  AudioItem pendingItem;
  /**
   * The lookup currently running for pendingItem. The progress dialog's cancel listener and
   * onDestroy cancel it, and every result path sets it back to null.
   */
  TrackInfoTask pendingTask;

  /**
   * -1 means no request is pending. The position field holds a playlist position, not a sound type.
   * Both fields survive the trip to the permission and settings screens and are cleared after
   * every outcome.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestPosition = -1;

  // Used to receive intents from the audio service
  private AudioServiceReceiver audioServiceReceiver;

  // Used to receive results from SetRingtoneService
  private SetRingtoneReceiver ringtoneReceiver;

  // Used to receive messages from the playlist manager
  private PlaylistManagerReceiver playlistReceiver;

  // Manages sending and receiving of broadcast messages
  private LocalBroadcastManager broadcastManager;

  // Used to track cache contents
  private CacheSyncTask cacheTask;

  /**
   * Created while the activity is constructed, so it posts to the main thread's looper. Lookup
   * callbacks use it to move dialog work onto that thread.
   */
  private final Handler handler = new Handler();

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio410653_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * The parent screen counts as reachable only when the shared checker accepts this activity under
   * the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Only the write-settings screen's result is handled here. Example: the user long-presses row 4
   * and picks the alarm entry while the permission is missing, so requestWriteSettingsPermission
   * stores 3 and 4 and opens the system screen. On return, if the permission is now granted,
   * setAsSoundWithPermission(3, 4) continues with the storage check.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case RC_SAVE_RINGTONE: {
        if (canWriteSettings()) {
          // A value of -1 in either field means no sound assignment was waiting, so nothing runs
          // even when the permission was granted.
          if (pendingRequestCode != -1 && pendingRequestPosition != -1) {
            setAsSoundWithPermission(pendingRequestCode, pendingRequestPosition);
          }
        } else {
          // The user came back without granting the permission, so the waiting request is dropped.
          pendingRequestCode = -1;
          pendingRequestPosition = -1;
        }
        break;
      }
    }

    // The base class sees every result, including RC_SAVE_RINGTONE, after the local handling.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dispatches on the view id. Play, pause and stop need a bound service and do nothing while
   * audioService is null. Previous and next fall back to moving the local playlist cursor when the
   * service is playing some other list.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Hands our list to the service and sends the play action for the playlist's current
          // index, or 0 when there is no playlist. Play always starts from position 0 and uses
          // player type 0.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          serviceIntent.putExtra("com.zallerel.yirumadanrichardpiano.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          serviceIntent.putExtra("com.zallerel.yirumadanrichardpiano.extra.PLAYER_TYPE", 0);
          startService(serviceIntent);

          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // When the service plays our list, it moves to the previous track itself. Otherwise only
        // the local cursor moves, and the whole list is redrawn so the highlighted row follows it.
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          // MANUAL tells the playlist that the user asked for the next track, as opposed to the
          // end of a track.
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Any mode other than SEQUENTIAL counts as on, so a click turns it back to SEQUENTIAL.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycle off -> one track -> all tracks -> off
        Playlist.RepeatMode oldMode = getRepeatMode();
        // getRepeatMode reads the saved preference first, so the cycle starts from the stored
        // mode, not from what the service reports.
        switch (oldMode) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must be assigned before onStart registers the three receivers through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio410653_activity_title);

    // Load the music controls layout
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the id declared inside the music_controls layout instead of giving the
      // inflated root a new one.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Each control button is optional. A missing view is skipped, and the matching branch in
    // onClick is then never reached.
    playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleModeButton != null) {
      shuffleModeButton.setOnClickListener(this);
    }

    ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatModeButton != null) {
      repeatModeButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The recycler view is required: this call and later adapter lookups assume R.id.recycler is
    // in audio_main.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // The fallback title is looked up once per instance and is used for share text when no track
    // label is available.
    if (fallbackTitleRes == -1) {
      fallbackTitleRes = TitleHelper.getTitleResId(this);
    }

    // True when a track info lookup was running at the moment the state was saved, which changes
    // the maximum age passed to loadPlaylist below.
    boolean trackInfoLookupPending = false;
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The keys read here must match those written in onSaveInstanceState exactly. A mismatched
      // key silently yields null or false.
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      trackInfoLookupPending = this.pendingItem != null;

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }

      this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Get any autoplay track from our intent
    Intent intent = getIntent();
    if (intent != null) {
      // -1 means no auto-play. Whichever of refreshPlaylistAdapter or onServiceConnected first has
      // both the playlist and the service plays this track and resets the field to -1.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // Reset on every creation, so an auto-play request from an earlier instance never carries
    // over.
    autoPlayPending = false;

    // While the manager is already loading, a second load is not started. The receiver registered
    // in onStart takes the list from the broadcast that arrives.
    if (!Audio410653_PlaylistManager.isLoading(this)) {
      // Playlist was not loaded, load or create it

      this.playlistExpandable =
        Playlist.isExpandable(this,
          R.array.Audio410653_track_types,
          R.array.Audio410653_track_files);

      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // A recreated activity that had a track info dialog open or a lookup running passes 0.
        // Otherwise it passes one day, so the manager reloads the saved list under that age limit,
        // and a PLAYLIST_NOT_LOADED answer leads to expandPlaylist.
        loadPlaylist(showingTrackInfo || trackInfoLookupPending ? 0L : PLAYLIST_MAX_AGE_MILLIS);
      } else {
        // Playlist is a static list

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // expandPlaylist uses the same base name, so the static and expanded builders produce
        // lists under one name.
        expander.baseName = "Audio410653/playlist_849219_686881_410653";

        // The four arrays are read as parallel lists: entry i of each array describes track i.
        // addTracks returns the expander that later calls must use.
        expander = expander.addTracks(this,
          R.array.Audio410653_track_files,
          R.array.Audio410653_track_titles,
          R.array.Audio410653_track_descriptions,
          R.array.Audio410653_track_types);

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The saved shuffle and repeat preferences seed the static list, so it opens in the modes
        // the user last chose.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The static list is built synchronously, so the adapter can show it right away without
        // waiting for a broadcast.
        playlist = expander.build();

        // Show the playlist
        refreshPlaylistAdapter();
      }
    } else {
      // The manager is still loading or expanding: PlaylistManagerReceiver takes the list from its
      // broadcast once onStart registers it.

      if (savedInstanceState == null) {
        // On a fresh start the expandable flag is recomputed. After recreation the bundled value
        // read above is kept.
        this.playlistExpandable =
          Playlist.isExpandable(this, R.array.Audio410653_track_types, R.array.Audio410653_track_files);
        // The refresh action is offered only for an expandable list, since only that kind can be
        // expanded again.
        needRefreshAction = playlistExpandable;
      }

      // If the menu has not been created yet, startRefreshAnimation only sets progressWhenReady,
      // and onCreateOptionsMenu starts the animation later.
      if (Audio410653_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();   // Expansion in progress
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Track the current screen rotation
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    // The display rotation at creation is stored in the rotation field.
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 tells applyThemeColors to derive the accent color from the toolbar theme, since no swatch
    // color exists yet.
    applyThemeColors(-1);
  }

  /**
   * Builds the two managed dialogs. removeDialog drops the cached instance, so the next showDialog
   * with the same id calls this method again and gets a fresh dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_GETTING_TRACK_INFO: {
        // An indeterminate progress dialog shown while a lookup runs. Cancelling it interrupts the
        // task and clears the pending state, so a late result from that task never opens the info
        // dialog.
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        return pd;
      }
      case DIALOG_TRACK_INFO: {
        // Each build inflates a new view. The fields trackInfoView points at then belong to this
        // dialog, and onPrepareDialog fills them.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        // Return the dialog displaying the information, allowing the user to cancel
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Clearing the flag on OK or cancel keeps the dialog from being reopened after
                // recreation and stops onPrepareDialog from refilling it.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            });
        return builder.create();
      }
    }

    return super.onCreateDialog(id);
  }

  /**
   * Inflates the options menu and adjusts it. The share item is removed when sharing is off. The
   * refresh item is either kept in refreshMenuItem or removed, and a refresh animation requested
   * before the menu existed starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater mi = getMenuInflater();
    mi.inflate(R.menu.audio_list_options_menu, menu);

    // Configure the menu item, if any, for sharing this app
    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      // Remove share menu item
      menu.removeItem(R.id.share);
    }

    // Configure the menu item that shows the refresh action
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      // Nulling the reference makes startRefreshAnimation and stopRefreshAnimation act only on the
      // progressWhenReady flag.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(mi, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * The lookup is interrupted so its callback cannot reach a destroyed activity. Only the service
   * reference is dropped here, because onStop has already released the binding.
   */
  @Override protected void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Items handled here return true. Unhandled items, including repeat choices made while no
   * playlist exists, are passed to the base class, whose answer is returned.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }

      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }

      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }

      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }

      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }

      // Expand or reload the current playlist
      case R.id.refresh: {
        // The list position and player state are written to preferences before the expand request,
        // so the scroll position can be restored once the new list arrives.
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }

      // Go to current track
      case R.id.goto_current_track: {
        // Answers only with a toast and does not scroll the list.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }

      // Share option handler
      case R.id.share: {

        // Build the text that identifies the track played
        String msg = "";
        // The service's now-playing text is used only when the service is prepared. Example: the
        // now-playing text is "T" and the current item is shareable, so msg becomes listening_to
        // formatted with "T", then a space and the item's uri.
        if (audioService != null && audioService.isPrepared()) {
          // show currently-playing track
          String title = audioService.getNowPlayingText();
          // The no_track placeholder counts as no title, so placeholder text is never shared.
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            msg = getString(R.string.listening_to, title);
          }

          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isShareable()) {
            if (msg.length() > 0) {
              msg += " ";
            }
            msg += audioItem.uri;
          }

        } else if (playlist != null) {
          // Nothing is playing, so use the current playlist track instead.
          if (playlist.getCurrentIndex() != -1) {
            // buildTrackLabel already wraps its result in the listening_to string. With no current
            // index (-1), msg stays empty and falls through to the app title below.
            msg = buildTrackLabel(playlist.getCurrentItem());
          }
        }

        // If there was no active track above, then just indicate that
        // the user was listening to the app.
        if (msg.length() == 0) {
          // The last resort is the app's own title in the listening_to string.
          msg = getString(R.string.listening_to,
            TitleHelper.getTitle(this, fallbackTitleRes));
        }

        // Prepare our intent
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, msg);

        // Chain to the share activity.
        startActivity(intent);

        handled = true;
        break;
      }

      // Stop music
      case R.id.stop: {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      }
    }

    // Only unhandled items reach the base class.
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }

    return true;
  }

  /**
   * Each pause writes the list scroll position, player state and current index to preferences, so
   * they are stored even if the process is killed afterwards.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * Runs every time a managed dialog is shown, including when the system shows it again after
   * recreation. That is why the info view is filled here and not in onCreateDialog.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO: {
        // Without the flag or the inflated view there is nothing to show, so the fields are left
        // as they are.
        if (showingTrackInfo && trackInfoView != null) {

          TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (view != null) {
            // An empty or missing title is replaced by the track_has_no_title string. This is the
            // only section that is never hidden.
            view.setText(
              trackInfoTitle != null && trackInfoTitle.length() > 0
                ? trackInfoTitle
                : getString(R.string.track_has_no_title));
          }

          // The artist, album, year, stream status and description sections each follow one rule:
          // heading, rule line and text are shown together when the value is non-empty and hidden
          // together otherwise.
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          view = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (view != null) {
              view.setText(trackInfoArtist);
              view.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (view != null) {
              view.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          view = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (view != null) {
              view.setText(trackInfoAlbum);
              view.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (view != null) {
              view.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          view = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (view != null) {
              view.setText(trackInfoYear);
              view.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (view != null) {
              view.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (view != null) {
              view.setText(trackInfoShoutcast);
              view.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (view != null) {
              view.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          view = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (view != null) {
              view.setText(trackInfoDescription);
              view.setVisibility(View.VISIBLE);

              // Restore the saved scroll position
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll runs after the dialog's views are laid out and the content
                // height is known. Only the description section restores the saved offset.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (view != null) {
              view.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      case DIALOG_GETTING_TRACK_INFO: {
        // Starts the lookup that fits the item type. Every path ends by posting removal of the
        // progress dialog and showing the info dialog, or by only removing the progress dialog
        // when no item is pending.
        final AudioItem item = pendingItem;
        if (item != null) {
          // A live stream is queried with StreamInfoTask only when its uri differs from
          // lastBadHtml. A matching uri skips the network and shows the dialog at once with empty
          // metadata.
          if (item.type.isLiveStream()) {
            // This is a remote stream
            if (isNewBadHtml(item.uri)) {
              pendingItem = item;
              StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {
                @Override
                public void onInfoReady(TrackMetadata info) {
                  showTrackInfo(item, info);
                }
              };
              StreamInfoTask task = new StreamInfoTask(streamListener);
              pendingTask = task;
              task.execute(new String[]{item.uri});
              return;
            }
            // Empty metadata makes fillTrackInfo show only the item's own title and description.
            showTrackInfo(item, TrackMetadata.empty());
            return;
          }

          // Both file-based tasks report through this listener, and the info dialog is opened only
          // from the posted runnable.
          pendingItem = item;
          TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener() {
            @Override
            public void onInfoReady(final AudioItem info) {
              pendingTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A null result falls back to the item's own fields. The description always
                    // comes from the original item, and the stream status text is blanked because
                    // it applies only to streams.
                    AudioItem source = info != null ? info : item;
                    trackInfoTitle = source.title;
                    trackInfoAlbum = source.album;
                    trackInfoArtist = source.artist;
                    trackInfoYear = source.year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }
                });
              }
            }
          };

          // An asset is opened inside the playlist's folder. Example: folder "tracks" and uri
          // "a.mp3" open "tracks/a.mp3", while a null or empty folder opens "a.mp3". The item came
          // from playlist, so playlist is assumed to be set here.
          if (item.isAsset()) {
            // This is a file asset
            AssetInfoTask assetTask = new AssetInfoTask(fileListener);
            pendingTask = assetTask;
            try {
              String fileName = item.uri;
              String folder = playlist.folder;
              String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              return;
            } catch (IOException e) {
              e.printStackTrace();
              pendingTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, null);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }
                });
              }
              return;
            }
          }

          // Anything that is neither a live stream nor an asset is looked up by its uri with
          // FileInfoTask.
          FileInfoTask task = new FileInfoTask(fileListener);
          pendingTask = task;
          task.execute(new String[]{item.uri});
          return;
        }

        // Reached when pendingItem is null, for example when the progress dialog is shown again
        // after recreation without a lookup. The dialog is only removed.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
        break;
      }
    }
  }

  /**
   * Checks the submenu entries that match the current modes. Any shuffle mode other than
   * SEQUENTIAL checks the on entry, and any repeat mode other than ONE_TRACK or ALL_TRACKS checks
   * the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    // Set the current shuffle mode on the options menu
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu sm = item.getSubMenu();
      if (sm != null) {
        int resId = R.id.shuffle_mode_off;
        if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
          resId = R.id.shuffle_mode_on;
        }
        item = sm.findItem(resId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    // Set the current repeat mode on the options menu
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu sm = item.getSubMenu();
      if (sm != null) {
        int resId;
        switch (getRepeatMode()) {
          case ONE_TRACK: {
            resId = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS: {
            resId = R.id.repeat_mode_all;
            break;
          }
          default: {
            resId = R.id.repeat_mode_off;
            break;
          }
        }
        item = sm.findItem(resId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * pendingRequestPosition holds the playlist position, while the request code selects the sound type.
   * Both pending fields are cleared afterwards for every code, including codes passed to super,
   * even on denial.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_RINGTONE: {
        // Only the first result is checked, because each request asks for the single storage
        // permission.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case REQUEST_NOTIFICATION: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      case REQUEST_ALARM: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRequestPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    // Reached after every code, including codes passed to the base class, so a denial or an
    // unrelated result also clears the waiting assignment.
    pendingRequestCode = -1;
    pendingRequestPosition = -1;
  }

  @Override
  protected void onRestart() {
    // Only an expandable list is refreshed on restart. The manager's status picks the action, and
    // any status other than EXPANDED or SAVED leaves the list as it is.
    super.onRestart();

    if (playlistExpandable) {
      AdHelper.reset();

      PlaylistStatus status = Audio410653_PlaylistManager.readStatus(this);
      // EXPANDED expands the list again. SAVED reloads the stored list, and the manager answers
      // through PlaylistManagerReceiver.
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // Reload the saved list, refreshing anything older than one day
        loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that a configuration change is in progress; onPause clears the flag again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // These keys must match the ones read in onCreate exactly, including "LastBad7Html".
    // pendingItem is written only while a lookup is running. Its presence after recreation makes
    // onCreate load the saved playlist with max age 0, which the manager treats as no age limit.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is written only while the dialog is showing and its scroll view exists.
    // Otherwise the key is absent and onCreate reads the default 0.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        this.trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);

    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override protected void onStart() {
    super.onStart();

    // The player type preference may have changed while the activity was stopped, so it is read
    // again here.
    playerType = PodcastPreferences.getPlayerType(this);

    // Binds once per start. The matching unbind in onStop clears both flags, so the next onStart
    // binds again.
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;

      // BIND_AUTO_CREATE creates the service if it is not running. The START action and player
      // type 0 travel with the binding intent.
      Intent serviceIntent = new Intent("com.zallerel.yirumadanrichardpiano.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.zallerel.yirumadanrichardpiano.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Receive intents that indicate the state of the audio service
    // when the UI is visible.
    if (audioServiceReceiver == null) {
      // The five service broadcasts that AudioServiceReceiver handles. A null check on each
      // receiver field prevents registering twice without an onStop in between.
      IntentFilter intentFilter =
          new IntentFilter("com.zallerel.yirumadanrichardpiano.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.zallerel.yirumadanrichardpiano.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.zallerel.yirumadanrichardpiano.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.zallerel.yirumadanrichardpiano.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.zallerel.yirumadanrichardpiano.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      // Receive notifications about the completion of any
      // ringtone, notification or alarm assignments.
      IntentFilter intentFilter = new IntentFilter("com.zallerel.yirumadanrichardpiano.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.zallerel.yirumadanrichardpiano.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    // Set up & register the playlist broadcast receiver
    if (playlistReceiver == null) {
      // Load, not-loaded, saved, expanded and error results from the playlist manager, all handled
      // by PlaylistManagerReceiver.
      IntentFilter intentFilter = new IntentFilter("com.zallerel.yirumadanrichardpiano.Audio410653.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.zallerel.yirumadanrichardpiano.Audio410653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.zallerel.yirumadanrichardpiano.Audio410653.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.zallerel.yirumadanrichardpiano.Audio410653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.zallerel.yirumadanrichardpiano.Audio410653.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }

    // Update everything to match our current state
    refreshPlayerUi();
  }

  /**
   * Saves the list, cancels the cache task, unbinds the player, unregisters all three receivers,
   * drops cached views and stops the spinner. Each step is guarded, so calling it again after a
   * partial start does no harm.
   */
  @Override protected void onStop() {
    super.onStop();

    // An expandable list is written out before the activity becomes invisible, unless the manager
    // is already saving or expanding.
    if (playlistExpandable && !Audio410653_PlaylistManager.isSaving(this)) {
      // Hands the current list to the manager before the activity goes invisible. The write is
      // skipped while the manager reports it is already saving.
      savePlaylist();
    }

    if (cacheTask != null) {
      // A cancelled task skips its onPostExecute redraw, so it cannot touch the list after the
      // activity stops.
      cacheTask.cancel(true);   // Prevent additional UI updates
      cacheTask = null;
    }

    // Either flag means bindService was called through playerConnection, so unbinding here
    // balances the bind from onStart or playTrack.
    if (serviceBound || serviceBindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Forces setTrackTitle and the progress code to look the views up again after a restart.
    this.titleView = null;
    this.progressBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    // A swatch of -1 leaves the panel background unchanged. The text color is passed on as is, so
    // -1 there again means the colors come from the theme.
    if (swatchColor != -1) {
      this.toolbarColor = swatchColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Entries are added only for a valid row. Each entry's item id is the row position, which
    // onContextItemSelected reads back.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(
          MENU_GROUP_TRACK_INFO,
          position,
          Menu.NONE,
          R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry needs a phone. hasTelephony treats a missing TelephonyManager as a
      // phone being present.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id holds the row position stored when the menu was built. An id of -1 means no row,
    // and the item goes to the base class.
    int position = item.getItemId();
    if (position != -1) {
      // Group id selects the action
      int groupId = item.getGroupId();
      switch (groupId) {
        case MENU_GROUP_RINGTONE: {
          if (ringtoneEnabled) {
            // With permission to write system settings, the request goes straight to the storage
            // permission check. Without it, the user is asked first and the request resumes in
            // onActivityResult. Both paths consume the click.
            if (canWriteSettings()) {
              setAsSoundWithPermission(REQUEST_RINGTONE, position);
            } else {
              requestWriteSettingsPermission(REQUEST_RINGTONE, position);
            }
            return true;
          }
          break;
        }
        case MENU_GROUP_NOTIFICATION: {
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setAsSoundWithPermission(REQUEST_NOTIFICATION, position);
            } else {
              requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
            }
            return true;
          }
          break;
        }
        case MENU_GROUP_ALARM: {
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setAsSoundWithPermission(REQUEST_ALARM, position);
            } else {
              requestWriteSettingsPermission(REQUEST_ALARM, position);
            }
            return true;
          }
          break;
        }
        case MENU_GROUP_SHARE: {
          if (shareEnabled) {
            Intent intent = null;
            // A single track's share text comes from buildTrackLabel. A missing playlist or item
            // shows an error toast instead of opening the share sheet.
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                String msg = buildTrackLabel(audioItem);
                if (msg.length() == 0) {
                  msg = getString(R.string.listening_to,
                    TitleHelper.getTitle(this, fallbackTitleRes));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
              // Chain to the share activity.
              startActivity(intent);
              return true;
            }
          }
          break;
        }
        case MENU_GROUP_PLAY_CACHED: {
          if (playlist != null) {
            AudioItem info = playlist.getItem(position);
            if (info != null && info.isCacheable() && !info.type.isLiveStream()) {
              // Download the item, then play it from the cache
              final int uniqueId = UniqueIds.next();

              Playlist currentPlaylist = playlist;
              String title = info.title;
              // The play intent is not sent now. It is wrapped in a PendingIntent that the cache
              // service fires once the download finishes, with the track index, player type and
              // playlist id.
              Intent intent = new Intent("com.zallerel.yirumadanrichardpiano.audio.action.PLAY", null, this, AudioService.class);
              intent.putExtra("com.zallerel.yirumadanrichardpiano.extra.TRACK_INDEX", position);
              intent.putExtra("com.zallerel.yirumadanrichardpiano.extra.PLAYER_TYPE", 0);

              if (currentPlaylist != null) {
                intent.putExtra(
                  "com.zallerel.yirumadanrichardpiano.extra.PLAYLIST_ID", currentPlaylist.id);
              }

              // The manager prefix and the load PendingIntent travel with the play intent, so the
              // playlist can be reloaded from Audio410653_playlist.json when playback starts.
              intent.putExtra("com.zallerel.yirumadanrichardpiano.extra.PLAYLIST_MANAGER_PREFIX",
                Audio410653_PlaylistManager.getActionPrefix());

              // Assign a title, if supplied.
              if (title != null && !title.isEmpty()) {
                intent.putExtra("com.zallerel.yirumadanrichardpiano.extra.TITLE", title);
              }

              // Add the intent that tells the playlist manager to load the playlist
              Intent loadIntent =
                Audio410653_PlaylistManager.createLoadIntent(this, "Audio410653_playlist.json");
              // Each PendingIntent gets its own request code from UniqueIds.next(). With flags 0,
              // an intent that matches an existing one under the same request code would reuse it,
              // and its old extras would win.
              PendingIntent loadPendingIntent =
                  PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0);
              intent.putExtra("com.zallerel.yirumadanrichardpiano.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

              PendingIntent pendingIntent =
                  PendingIntent.getService(this, uniqueId, intent, 0);
              if (pendingIntent != null) {
                // A bound cache service downloads directly with the play intent. Otherwise
                // AudioCacheService is started with the DOWNLOAD action, the uri, autoplay true
                // and the same PendingIntent.
                if (cacheService != null) {
                  cacheService.download(info.uri, false, true, pendingIntent);
                } else {
                  // Service is not running; start it to download and play the item
                  Intent serviceIntent = new Intent("com.zallerel.yirumadanrichardpiano.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                  serviceIntent.putExtra("com.zallerel.yirumadanrichardpiano.extra.FROM_URI", info.uri);
                  serviceIntent.putExtra("com.zallerel.yirumadanrichardpiano.extra.AUTOPLAY", true);
                  serviceIntent.putExtra("com.zallerel.yirumadanrichardpiano.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(serviceIntent);
                }

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
              }
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
          }
          break;
        }

        case MENU_GROUP_DOWNLOAD: {
          if (playlist != null) {
            AudioItem info = playlist.getItem(position);
            if (info != null && info.isCacheable() && !info.type.isLiveStream()) {
              // Queues a plain download without autoplay. Live streams and items that are not
              // cacheable are skipped, and the menu click falls through to return true.
              if (cacheService != null) {
                cacheService.queueDownload(info.uri);
                return true;
              }
              Intent serviceIntent = new Intent("com.zallerel.yirumadanrichardpiano.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.zallerel.yirumadanrichardpiano.extra.FROM_URI", info.uri);
              serviceIntent.putExtra("com.zallerel.yirumadanrichardpiano.extra.AUTOPLAY", false);
              startService(serviceIntent);
              return true;
            }
          }
          break;
        }

        case MENU_GROUP_CANCEL_DOWNLOAD: {
          // Cancelling needs a bound cache service. Without one, nothing is sent.
          if (playlist != null && cacheService != null) {
            AudioItem info = playlist.getItem(position);
            if (info != null) {
              cacheService.cancelDownload(info.uri);
              return true;
            }
          }
          break;
        }

        case MENU_GROUP_PLAY_TRACK:
        case MENU_GROUP_PLAY_TRACK_AFTER_PAUSING: {
          playTrack(position);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          return true;
        }

        case MENU_GROUP_PAUSE: {
          if (audioService != null && playlist != null) {
            // Pause acts only when this row is the current track of the list the service is
            // playing. Other rows fall through.
            boolean isPlaylistTrack =
              playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            if (isPlaylistTrack) {
              audioService.startPosition = 0;
              audioService.setPlayWhenReady(false);

              // Pause the track
              Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                this, audioService.getClass());
              startService(serviceIntent);
              return true;
            }
          }
          break;
        }

        case MENU_GROUP_STOP: {
          if (audioService != null && playlist != null) {
            boolean isPlaylistTrack =
              playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            if (isPlaylistTrack) {
              audioService.startPosition = 0;
              audioService.setPlayWhenReady(false);

              // Stop playing the track
              Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                this, audioService.getClass());
              startService(serviceIntent);
              return true;
            }
          }
          break;
        }

        case MENU_GROUP_STOP_AND_RESET: {
          if (audioService != null && playlist != null) {
            boolean changed = false;

            // For the playing row, playback seeks to 0 and its cached progress is zeroed when the
            // cache service is bound. For any other row only the cached progress is zeroed, and
            // only when the cache service is bound.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              // Reset playback to the beginning
              audioService.startPosition = 0;
              audioService.setPlayWhenReady(false);
              audioService.seekTo(0);

              if (cacheService != null) {
                cacheService.setProgress(playlist.getCacheKey(position), 0);
              }
              changed = true;
            } else if (cacheService != null) {
              // Not the active track; reset its cached progress
              cacheService.setProgress(playlist.getCacheKey(position), 0);
              changed = true;
            }

            // Redraws the list only when progress actually changed, so the row shows its new
            // position.
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
                return true;
              }
            }
          }
          break;
        }

        case MENU_GROUP_DELETE_CACHE: {
          if (playlist != null) {
            AudioItem info = playlist.getItem(position);
            if (info != null) {
              if (cacheService != null) {
                cacheService.deleteCache(info.uri);
                return true;
              }
              Intent serviceIntent = new Intent("com.zallerel.yirumadanrichardpiano.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.zallerel.yirumadanrichardpiano.extra.FROM_URI", info.uri);
              startService(serviceIntent);
              return true;
            }
          }
          break;
        }

        case MENU_GROUP_TRACK_INFO: {
          if (playlist != null) {
            AudioItem info = playlist.getItem(position);
            if (info != null) {
              info.type.isLiveStream();
              // Notify the user that we are performing a lookup
              pendingItem = info;
              // pendingItem must be set before showDialog, because onPrepareDialog reads it to
              // choose and start the lookup.
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        }

        default: {
          // Unknown group ids are left to the base class.
          return super.onContextItemSelected(item);
        }
      }

      // Handled groups that break out of the switch, even without acting, still report the click
      // as consumed.
      return true;
    }

    return super.onContextItemSelected(item);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private void expandPlaylist() {
    Intent serviceIntent = new Intent("com.zallerel.yirumadanrichardpiano.Audio410653.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio410653_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.baseName = "Audio410653/playlist_849219_686881_410653";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    // The same base name and owner class as the static builder in onCreate, so the expanded list
    // is built under the same name.
    Audio410653_PlaylistManager.setCurrentPlaylist(expander.build());

    serviceIntent.putExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.FILES_RES_ID", R.array.Audio410653_track_files);
    serviceIntent.putExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio410653_track_titles);
    serviceIntent.putExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio410653_track_descriptions);
    serviceIntent.putExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio410653_track_types);

    serviceIntent.putExtra(
      "com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.FILENAME",
      "Audio410653_playlist.json");
    // Asks the manager to write the expanded list to Audio410653_playlist.json.
    serviceIntent.putExtra(
      "com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(serviceIntent);
    // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
    startRefreshAnimation();
  }

  /**
   * Asks the manager to read Audio410653_playlist.json under the given maximum age. The answer
   * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
   */
  private void loadPlaylist(long maxAge) {
    Intent serviceIntent = new Intent("com.zallerel.yirumadanrichardpiano.Audio410653.PlaylistManager.action.LOAD", null,
      this, Audio410653_PlaylistManager.class);
    serviceIntent.putExtra(
      "com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.FILENAME",
      "Audio410653_playlist.json");
    serviceIntent.putExtra(
      "com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(serviceIntent);
  }

  private void savePlaylist() {
    // Writes our playlist to disk for cold-start

    Intent intent = new Intent("com.zallerel.yirumadanrichardpiano.Audio410653.PlaylistManager.action.SAVE",
      null, this, Audio410653_PlaylistManager.class);
    intent.putExtra(
      "com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.FILENAME",
      "Audio410653_playlist.json");
    // The manager reads the list from this static slot, so it must be set before the SAVE action
    // is started.
    Audio410653_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void savePlaybackState() {
    if (layoutManager != null) {
      // The first row that is completely on screen is stored. NO_POSITION (-1), for example from
      // an empty list, is stored as 0, so restoring never scrolls to -1.
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (firstVisible == RecyclerView.NO_POSITION) {
        firstVisible = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putInt("listIndex", firstVisible);
          // Player state and current index are written only when a playlist exists, and the scroll
          // position is written in every case.
          if (playlist != null) {
            edit.putString("playerState", playlist.playerState.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are on disk before onPause returns.
          edit.commit();
        }
      }
    }
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, restores the saved
   * scroll position, then handles a pending auto-play once both the playlist and the service are
   * available.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio410653));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // Restores the position saved by savePlaybackState, or row 0 when none was saved.
      int scrollIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        layoutManager.scrollToPosition(scrollIndex);
      }
    }

    // If an auto-play track was requested, play it now
    if (playlist != null && audioService != null) {
      // Example: AutoPlayTrack was 3 and the service is stopped, so playTrack(3) runs and the
      // field resets to -1. A paused service starts the new track only when it is paused on a
      // different list.
      if (autoPlayTrack >= 0) {
        boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // The && binds tighter than ||, so this reads: stopped, or paused on a different list.
        if (audioService.isStopped() ||
            audioService.isPaused() && !isServicePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            audioService.isPaused() && !isServicePlaylist) {
          playTrack(0);
        }
      } else {
        // With no auto-play request, nothing more is done and the flags stay as they are.
        return;
      }
      autoPlayPending = false;
    }
  }

  private SharedPreferences getModePreferences() {
    // One fixed preferences file holds the PLAYLIST_MODE and REPEAT_MODE keys that the mode
    // getters and setters use.
    return getSharedPreferences("com.zallerel.yirumadanrichardpiano.AudioActivity", Context.MODE_PRIVATE);
  }

  private boolean isPlayingPlaylist() {
    // True only with a bound service whose list isSamePlaylist reports as ours. The seek bar, play
    // buttons and service broadcasts all depend on this check.
    return audioService != null && playlist != null &&
      playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // Only PHONE_TYPE_NONE counts as having no phone. A null manager counts as having one.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void playTrack(int position) {
    if (playlist != null) {
      // The local cursor moves even when no service is bound, so the list highlights the chosen
      // row either way.
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The item comes from the adapter. With no adapter, or no item at that position, nothing is
    // sent to the service.
    AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;

    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setPlayWhenReady(false);
      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      serviceIntent.putExtra("com.zallerel.yirumadanrichardpiano.extra.TRACK_INDEX", position);
      startService(serviceIntent);

      // Clearing the cached view makes the next setTrackTitle look it up again.
      this.titleView = null;

      // When the service is not bound yet, the same play intent is used to bind, and
      // refreshPlayerUi runs later from onServiceConnected.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlayerUi();
    }
  }

  private void setTrackTitle(String label) {
    statusText = label;
    // statusText is updated before the view check, so the text survives even when the title view
    // is absent.
    if (titleView == null) {
      this.titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(label);
    }
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private void resetProgress() {
    if (progressBar == null) {
      progressBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (progressBar != null) {
      progressBar.setProgress(0);
    }
    // Resets both the seek bar and the current-time label to the start.
    setCurrentTime("0:00");
  }

  private void startRefreshAnimation() {
    boolean saveForLater;
    // With the refresh item present, a progress view replaces its icon at once. Otherwise the
    // request is remembered in progressWhenReady for onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      saveForLater = false;
    } else {
      saveForLater = true;
    }

    // Start the animation later, when the options menu is created
    progressWhenReady = saveForLater;
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      // Removing the action view brings back the item's normal icon, and the flag is cleared so no
      // deferred start remains.
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    progressWhenReady = false;
  }

  private void updatePlayButtons(boolean playing) {
    // Play and pause are shown one at a time. Pause shows only when playing is true and the
    // service is on our list, and play shows in every other case.
    boolean playingPlaylist = playing && isPlayingPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playingPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playingPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // Update everything that depends on the current state of the audio service
  private void refreshPlayerUi() {
    this.progressBar = (SeekBar) findViewById(R.id.seekbar);
    if (progressBar != null) {
      if (this.audioService != null && isPlayingPlaylist()) {
        progressBar.setEnabled(true);
        // The bar's maximum is the service's duration, in the same unit as getCurrentPosition, so
        // progress and maximum stay comparable.
        if (audioService.isPrepared()) {
          progressBar.setMax(audioService.getDuration());
          // The now-playing text replaces the title only when there is no cached view, no stored
          // text, or just the no_track placeholder, so other text already shown is kept.
          if (titleView == null || statusText == null ||
              statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int currentTime = audioService.getCurrentPosition();
          // -1 from the service means the position is unknown, and it is shown as 0:00.
          if (currentTime != -1) {
            progressBar.setProgress(currentTime);
            setCurrentTime(TimeFormatter.format(currentTime));
          } else {
            progressBar.setProgress(0);
            setCurrentTime("0:00");
          }

          int totalTime = audioService.getDuration();
          if (totalTime != -1) {
            setTotalTime(TimeFormatter.format(totalTime));
          } else {
            setTotalTime("0:00");
          }

          // Request an update in a second if playing
          if (audioService.isPlaying()) {
            // While playing, progressUpdater runs again in 1000 ms and keeps rescheduling itself
            // for as long as playback continues.
            progressBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          progressBar.setProgress(0);
        }

        // The listener is attached again on each refresh. Only moves made by the user seek, and
        // moves made from code only update the bar.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar sb, int newPosition, boolean fromUser) {
            // Seeks only when the service is still on our list. The time label follows the thumb
            // in either case.
            if (fromUser && audioService != null) {
              // Set the audio service position
              if (isPlayingPlaylist()) {
                audioService.seekTo(newPosition);
              }
              // Update the time
              setCurrentTime(TimeFormatter.format(newPosition));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar sb) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar sb) {
          }
        });

        updatePlayButtons(audioService.isPlaying());
      } else {
        // The idle state: bar disabled and at 0, play button shown, both times 0:00, placeholder
        // title, blinking stopped.
        progressBar.setEnabled(false);
        progressBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTimeLabelBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private void applyThemeColors(int textColor) {

    // -1 means derive the color from the toolbar theme
    if (textColor == -1) {
      // With -1 and a toolbar theme attribute set, the accent becomes the theme's primary color.
      // With no theme, the accent keeps its earlier value.
      int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
      }
    } else {
      this.accentColor = textColor;
    }
    // The tint starts equal to the accent. When a toolbar theme exists it is replaced by the
    // theme's secondary color, with the accent passed as the second argument.
    this.tintColor = this.accentColor;

    int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), this.accentColor);
    }

    ImageView view;

    view = (ImageView) findViewById(R.id.play);
    if (view != null) {
      // Play, pause, previous, next and the text labels use the accent color. The shuffle and
      // repeat indicators use the tint, which the indicator updaters change to the accent when a
      // mode is on.
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView) findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView text;

    text = (TextView) findViewById(R.id.track_title);
    if (text != null) {
      text.setTextColor(accentColor);
    }

    text = (TextView) findViewById(R.id.time_current);
    if (text != null) {
      text.setTextColor(accentColor);
    }

    view = (ImageView) findViewById(R.id.prev);
    if (view != null) {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView) findViewById(R.id.next);
    if (view != null) {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView) findViewById(R.id.indicator_shuffle);
    if (view != null) {
      view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    text = (TextView) findViewById(R.id.time_total);
    if (text != null) {
      text.setTextColor(accentColor);
    }
  }

  private boolean isFileCached(String url) {
    // True only with a bound cache service, a non-empty argument, and an existing file at the path
    // getFilePath maps it to.
    return cacheService != null && url != null && url.length() > 0
      && new File(cacheService.getFilePath(url)).exists();
  }

  private static String getAnalyticsEventName() {
    // "Audio" in lower case plus "_event", which gives "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  private void setAsSoundWithPermission(int requestCode, int position) {
    // Stored first, so the rationale dialog and onRequestPermissionsResult can finish the request
    // after the user answers.
    pendingRequestCode = requestCode;
    pendingRequestPosition = position;

    // Check for permission
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // After an earlier denial, an explanation is shown first, and OK asks again with the stored
      // code. Cancel or back clears the request, and the method returns without setting a sound.
      if (ActivityCompat.shouldShowRequestPermissionRationale(
        this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        // Explain, then ask for permission again
        showConfirmDialog(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                  ActivityCompat.requestPermissions(Audio410653.this,
                    new String[]{
                      Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      pendingRequestCode);
                  break;
                }
                default: {
                  pendingRequestCode = -1;
                  pendingRequestPosition = -1;
                  break;
                }
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRequestCode = -1;
              pendingRequestPosition = -1;
            }
          });
        return;
      }
      // No explanation is needed, so the permission is requested directly. The answer arrives in
      // onRequestPermissionsResult with this code.
      ActivityCompat.requestPermissions(this,
        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode);
      return;
    }

    // The permission is already held, so the code picks the sound type immediately. Codes other
    // than 1 to 3 set nothing.
    switch (requestCode) {
      case REQUEST_RINGTONE: {
        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
        break;
      }
      case REQUEST_NOTIFICATION: {
        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      }
      case REQUEST_ALARM: {
        setAsSound(position, RingtoneManager.TYPE_ALARM);
        break;
      }
    }

    // Cleared after a direct assignment, so a later result can never run the same request twice.
    pendingRequestCode = -1;
    pendingRequestPosition = -1;
  }

  /**
   * Sets the track at position as a ringtone, notification or alarm sound by starting
   * SetRingtoneService. Refusals are reported with toasts: storage not mounted, invalid row, a
   * live stream, or a ringtone requested on a device without a phone.
   */
  private void setAsSound(int position, int ringtoneType) {
    // External storage must be in the MEDIA_MOUNTED state. Any other state stops here with a toast
    // naming the sound type.
    String status = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(status)) {
      Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(ringtoneType)),
        Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null) {
      // Get the selected item
      AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
      if (audioItem != null) {
        // A live stream has no file that could be saved, so it is refused.
        if (audioItem.type.isLiveStream()) {
          // Cannot save a live stream
          Toast.makeText(this,
            getString(R.string.unable_to_set_live_stream,
              getRingtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
        } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
          // The phone check applies only to ringtones. Notification and alarm sounds are still
          // allowed.
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
          // Start the ringtone set service.
          Intent ringtoneIntent =
            new Intent(this, SetRingtoneService.class);
          // The service gets the item, the playlist folder for resolving asset paths, and the
          // RingtoneManager type.
          ringtoneIntent.putExtra("com.zallerel.yirumadanrichardpiano.SetRingtoneService.AUDIO_ITEM", audioItem);
          ringtoneIntent.putExtra("com.zallerel.yirumadanrichardpiano.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          ringtoneIntent.putExtra("com.zallerel.yirumadanrichardpiano.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

          startService(ringtoneIntent);
        }
      } else {
        Toast.makeText(this,
          R.string.error_could_not_get_selected_item,
          Toast.LENGTH_LONG).show();
      }
    } else {
      // No playlist
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  // Stops the time label blinking and leaves it visible
  private void stopTimeLabelBlink() {
    // Acts only when the time label has been looked up. The label is left visible, whichever phase
    // the blink was in.
    if (blinkTimer != null) {
      if (currentTimeView != null) {
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode selected) {
    ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (indicatorShuffle != null) {
      // SEQUENTIAL and any unknown mode restore the plain shuffle icon with the tint color.
      // SHUFFLE keeps the icon and switches to the accent color.
      switch (selected) {
        case SEQUENTIAL: {
          Resources res = getResources();
          indicatorShuffle.setImageDrawable(
              res.getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicatorShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SHUFFLE: {
          indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          Resources res = getResources();
          indicatorShuffle.setImageDrawable(
              res.getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicatorShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode selected) {
    ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);

    // Show selected repeat mode
    if (indicatorRepeat != null) {
      // OFF and unknown modes show the plain repeat icon with the tint. ALL_TRACKS shows the plain
      // icon with the accent, and ONE_TRACK switches to the repeat-one icon with the accent.
      switch (selected) {
        case OFF: {
          Resources res = getResources();
          indicatorRepeat.setImageDrawable(
            res.getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS: {
          Resources res = getResources();
          indicatorRepeat.setImageDrawable(
            res.getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorRepeat.setColorFilter(
            ThemeUtils.getColor(this, R.attr.colorPrimary));
          // This accent filter, set last, is the one that stays in effect.
          indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK: {
          Resources res = getResources();
          indicatorRepeat.setImageDrawable(
            res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          Resources res = getResources();
          indicatorRepeat.setImageDrawable(
            res.getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  private String getRingtoneTypeName(int type) {
    int labelId;
    // Maps a RingtoneManager type to its display name for error toasts. Any other value throws
    // IllegalArgumentException, and the callers in this class pass only the three types listed
    // here.
    switch (type) {
      case RingtoneManager.TYPE_NOTIFICATION: {
        labelId = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_RINGTONE: {
        labelId = R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        labelId = R.string.alarm_sound;
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    return getString(labelId);
  }

  private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
    // Turning shuffle on reorders the local list right away. Turning it off only changes the mode
    // field.
    if (playlist != null) {
      playlist.shuffleMode = newMode;
      if (newMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // The service's list gets the same mode. It is shuffled only when hasSameTracks reports false,
    // so a list that matches ours is not reshuffled separately.
    Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;

    if (audioPlaylist != null) {
      boolean sameList = playlist != null ? audioPlaylist.hasSameTracks(playlist) : false;
      audioPlaylist.shuffleMode = newMode;
      if (newMode == Playlist.ShuffleMode.SHUFFLE) {
        if (!sameList) {
          audioPlaylist.shuffle();
        }
      }
    }

    // Update the UI
    updateShuffleIndicator(newMode);

    // Update our saved mode
    SharedPreferences prefs = getModePreferences();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        // The mode is stored by enum name, and getShuffleMode parses it back with valueOf.
        edit.putString("PLAYLIST_MODE", newMode.name());
        edit.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {

    // Set the mode on the audio service, which controls what happens
    // when it wants to advance to the next track.

    if (audioService != null) {
      // The service is updated first, since it decides what plays when a track ends. The local
      // list and the indicator follow.
      audioService.setRepeatMode(newMode);
    }

    if (playlist != null) {
      playlist.repeatMode = newMode;
    }

    // Update the UI
    updateRepeatIndicator(newMode);

    // Update our saved mode
    SharedPreferences prefs = getModePreferences();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", newMode.name());
        edit.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  private Playlist.ShuffleMode getShuffleMode() {

    Playlist.ShuffleMode selected = null;

    // Check for saved mode
    SharedPreferences prefs = getModePreferences();
    if (prefs != null) {
      // The saved preference takes precedence over the playlist and service modes, with SEQUENTIAL
      // as the default. valueOf throws IllegalArgumentException if the stored text is not a
      // ShuffleMode name.
      selected = Playlist.ShuffleMode.valueOf(
        prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if (selected == null) {
      if (playlist != null) {
        selected = playlist.shuffleMode;
      } else {
        // Get the current mode from the service, if it is alive
        if (audioService != null) {
          selected = audioService.getShuffleMode();
        } else {
          selected = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }

    return selected;
  }

  private Playlist.RepeatMode getRepeatMode() {

    Playlist.RepeatMode selected = null;

    // Check for saved mode
    SharedPreferences prefs = getModePreferences();
    if (prefs != null) {
      // Same rule as the shuffle getter: the saved name wins, OFF is the default, and an unknown
      // stored name throws IllegalArgumentException.
      selected = Playlist.RepeatMode.valueOf(
          prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    if (selected == null) {
      if (playlist != null) {
        selected = playlist.repeatMode;
      } else {
        if (audioService != null) {
          selected = audioService.getRepeatMode();
        } else {
          selected = Playlist.RepeatMode.OFF;
        }
      }
    }

    return selected;
  }

  /**
   * Builds share text for one track. Example: title "T", no album, artist "B", year "C" gives "T
   * (B, C)". A shareable item then gets a space and its uri. With no title, the text is the uri
   * alone.
   */
  private String buildTrackLabel(AudioItem audioItem) {
    // Build the text that identifies the track played
    String msg = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;

        // A null or empty value counts as absent. When all three are absent, no parentheses are
        // added.
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        msg = title;

        // Album comes first when present, then artist, then year, separated by ", ". For instance
        // album "A" plus year "C" gives "(A, C)".
        if (hasAlbum || hasArtist || hasYear) {
          msg += " (";
          if (hasAlbum) {
            msg += album;
            if (hasArtist) {
              msg += ", " + artist;
            }
            if (hasYear) {
              msg += ", " + year;
            }
          } else if (hasArtist) {
            msg += artist;
            if (hasYear) {
              msg += ", " + year;
            }
          } else if (hasYear) {
            msg += year;
          }
          msg += ")";
        }

        if (audioItem.isShareable()) {
          if (msg.length() > 0) {
            msg += " ";
          }
          msg += audioItem.uri;
        }
      } else {
        // Without a title, only the uri is used, and a null or empty uri leaves the text empty.
        String url = audioItem.uri;
        if (url != null && url.length() > 0) {
          msg = audioItem.uri;
        }
      }
    }
    // The result is always wrapped in the listening_to format string, even when msg is empty.
    return getString(R.string.listening_to, msg);
  }

  // Used to update the play timer
  private Runnable progressUpdater = new Runnable () {
    @Override
    public void run() {
      // Does nothing without a service or seek bar, which also ends the cycle after onStop nulls
      // progressBar. It reschedules itself every 1000 ms only while the service reports playing.
      if (audioService != null) {
        if (progressBar != null) {
          int pos = audioService.getCurrentPosition();
          if (pos != -1) {
            progressBar.setProgress(pos);
            setCurrentTime(TimeFormatter.format(pos));
          } else {
            progressBar.setProgress(pos);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            progressBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  private boolean isNewBadHtml(String url) {
    // False for a null url. Otherwise true whenever the url differs from lastBadHtml, including
    // while lastBadHtml is still null.
    return url != null && !url.equals(lastBadHtml);
  }

  private boolean canWriteSettings() {
    // From API 23 (M) on, writing system settings needs a grant from the user. On older versions
    // it is treated as granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private void requestWriteSettingsPermission(int requestCode, int position) {
    // Stored before the dialog opens, so onActivityResult knows which sound and row to set once
    // the system screen returns.
    pendingRequestCode = requestCode;
    pendingRequestPosition = position;

    // Ask for permission to write system settings
    showConfirmDialog(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
              // Opens the system write-settings screen for this package. RC_SAVE_RINGTONE routes
              // its result to onActivityResult.
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.zallerel.yirumadanrichardpiano"));
              startActivityForResult(intent, RC_SAVE_RINGTONE);
              break;
            }
            default: {
              pendingRequestCode = -1;
              pendingRequestPosition = -1;
              break;
            }
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingRequestPosition = -1;
        }
      });
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    // OK and Cancel share one listener, which tells them apart by the which argument. The cancel
    // listener handles back presses and taps outside the dialog.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  // Hand the incoming playlist to the audio service, keeping the current
  // track position of the playlist the service already has.
  private void mergePlaylist(Playlist incoming) {
    // Does nothing without a service or an incoming list. When the service has no list yet, the
    // incoming one is handed over as is.
    if (audioService != null && incoming != null) {
      Playlist existing = audioService.getPlaylist();
      if (existing != null) {
        // Called before the comparisons below.
        Playlist.prepareMerge();
        // Callers have already stored the incoming list in the playlist field, so this check asks
        // whether the service's list has the same content as the new one. When it does, the index
        // search is skipped.
        if (!existing.contentEquals(playlist)) {
          if (!existing.isSamePlaylist(incoming)) {
            return;
          }

          int currentTrack = existing.getCurrentIndex();
          // The service list's own index is kept only when its item matches what the service is
          // actually playing. Otherwise the playing item is searched for in the incoming list,
          // first as an item and then by its uri.
          if (currentTrack == -1 || !AudioItem.areSame(existing.getItem(currentTrack), audioService.getCurrentItem())) {
            AudioItem nowPlaying = audioService.getCurrentItem();
            if (nowPlaying != null) {
              // Example: the service's list has index 5, but the service plays item X, which sits
              // at position 7 of the incoming list, so the incoming list's index becomes 7.
              currentTrack = incoming.indexOf(nowPlaying);
              if (currentTrack == -1) {
                // Not found by item; try to match on URL
                currentTrack = incoming.indexOf(nowPlaying.uri);
              }
            } else {
              currentTrack = -1;
            }
          }

          if (incoming.isValidIndex(currentTrack)) {
            incoming.setCurrentIndex(currentTrack);
          }
        }

        // The service's player state is copied onto the incoming list so the row states stay
        // correct after the swap.
        incoming.playerState = audioService.getPlayerState();
      }

      // The service always ends with the incoming list and a start position of 0.
      audioService.setPlaylist(incoming);
      audioService.startPosition = 0;
    }
  }

  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        // One Toast is reused, so rapid mode changes replace its text instead of queuing separate
        // toasts.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private ServiceConnection playerConnection = new ServiceConnection() {
    // Stores the service, marks it bound, redraws the controls, starts the pause blink when
    // needed, reconciles our playlist with the service's list, and runs any pending auto-play. The
    // mode indicators are refreshed last.
    @Override public void onServiceConnected(ComponentName className, IBinder service) {
      LocalBinder binder = (LocalBinder) service;
      // The binder holds the service in a reference whose get() may return null, so every later
      // use checks audioService first.
      audioService = (AudioService) binder.service.get();
      serviceBound = true;
      refreshPlayerUi();

      // A service that is paused on our list starts the time label blinking at once, so the paused
      // state shows without waiting for a broadcast.
      if (audioService != null && isPlayingPlaylist()
          && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      // Configure the playlist
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A non-empty service list that isSamePlaylist does not match is neither adopted nor
        // replaced, so the service keeps playing its own list.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // The service's copy of our list is adopted, so its current index and player state drive
          // the rows shown.
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // Use the service's copy of our playlist
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setPlayWhenReady(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // Service playlist was empty, so give it ours
          audioService.setPlaylist(playlist);
          // An empty or missing service list is replaced by ours, with the start position reset
          // and playback not started.
          audioService.startPosition = 0;
          audioService.setPlayWhenReady(false);
        }

        // If a track was set for auto-play at launch, then
        // tell the service to start that track.
        if (autoPlayTrack >= 0) {
          // This is the other place where an auto-play request from the launch intent is used.
          // Both flags are cleared here so refreshPlaylistAdapter does not start it again.
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // Run last, so the indicators use the modes that apply after the playlist was reconciled.
      refreshModeIndicators();
    }

    @Override public void onServiceDisconnected(ComponentName className) {
      // Mark that we are no longer bound to the audio service
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    // The cache service first selects the shared cache file, then merges this screen's own cache
    // file into it, and the order matters.
    @Override public void onServiceConnected(ComponentName className, IBinder service) {
      LocalBinder binder = (LocalBinder) service;
      cacheService = (AudioCacheService) binder.service.get();
      cacheServiceBound = true;

      cacheService.selectCache("audio_cache.dat");
      cacheService.mergeCacheFile("Audio410653_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      // Any queued cache action is dropped together with the service connection.
      pendingAction = null;
    }
  };

  // Blinks the current time label while paused
  private BlinkController blinkTimer = new BlinkController(new Runnable() {
    @Override
    public void run() {
      // Only acts once the time label has been looked up. The visibility is applied before the
      // flag flips, so the label alternates hidden and shown.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(timeLabelBlinkOn ? View.VISIBLE : View.INVISIBLE);
        timeLabelBlinkOn = !timeLabelBlinkOn;
      }
    }
  });

  private void refreshModeIndicators() {
    // Refreshes both indicators from the saved modes, not from the playlist.
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  private void fillTrackInfo(AudioItem info, TrackMetadata metadata) {
    // Only a metadata object other than the one TrackMetadata.empty() returns counts as data,
    // because the comparison checks identity, not content.
    if (metadata != null && metadata != TrackMetadata.empty()) {
      // The system line separator joins the lines of the title and of the stream status block.
      String NL = System.getProperty("line.separator");

      String title = info.title;
      // Example: item title "T" and song title "S" give "T", a blank line, then "S". An empty song
      // title leaves just "T".
      trackInfoTitle = metadata.getSongTitle().length() > 0 ?
        title + NL + NL + metadata.getSongTitle() : title;

      // A non-zero status reads as online and 0 as offline. Lines for current and unique
      // listeners, peak listeners, maximum listeners and bitrate follow, one per line.
      String shoutcast = getString(metadata.status != 0
        ? R.string.metadata_status_online
        : R.string.metadata_status_offline);
      shoutcast += NL;
      shoutcast += getString(R.string.metadata_current_listeners,
        metadata.currentListeners, metadata.uniqueListeners);
      shoutcast += NL;
      shoutcast += getString(R.string.metadata_peak_listeners,
        metadata.peakListeners);
      shoutcast += NL;
      shoutcast += getString(R.string.metadata_max_listeners,
        metadata.maxListeners);
      shoutcast += NL;
      shoutcast += getString(R.string.metadata_bitrate,
        metadata.bitrate);
      trackInfoShoutcast = shoutcast;
    } else {
      trackInfoTitle = info.title;
      trackInfoShoutcast = "";
    }
    // Artist, album and year are always blanked here, so onPrepareDialog hides those sections. The
    // description still comes from the item.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = info.description;
  }

  // Shows the track info dialog for the given item and metadata
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    pendingTask = null;

    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          fillTrackInfo(item, metadata);

          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewBadHtml(item.uri);
        }
      });
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.zallerel.yirumadanrichardpiano.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.zallerel.yirumadanrichardpiano.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  // Used to track playlist loading and expansion
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED adopt the manager's current list with
     * the saved modes, NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING
     * stops the spinner.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.zallerel.yirumadanrichardpiano.Audio410653.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced: true when the service has no list or is
        // on the old one, which means the new list should go to the service.
        boolean playingPlaylist = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        // Read before the new list is adopted, so the new list takes the user's saved modes
        // instead of those stored in the file.
        Playlist.RepeatMode savedRepeat = getRepeatMode();
        Playlist.ShuffleMode savedShuffle = getShuffleMode();

        // The manager passes the list through a static slot rather than in the intent. A null slot
        // leaves the screen unchanged.
        Playlist newList = Audio410653_PlaylistManager.getCurrentPlaylist();
        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = savedRepeat;
          playlist.shuffleMode = savedShuffle;

          // The merge keeps the service's current track and player state, then the list is shown,
          // the indicators updated and the list saved again.
          mergePlaylist(playlist);
          refreshPlaylistAdapter();
          refreshModeIndicators();
          savePlaylist();
          // Handed over again, because mergePlaylist returns early when the service already holds
          // a different playlist.
          if (playingPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          refreshPlayerUi();
          // Restarts the blink for a service that is paused on the newly adopted list, since the
          // redraw above may have stopped it.
          if (audioService != null && isPlayingPlaylist()
              && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
        return;
      }

      // Nothing is saved yet, so the list is expanded from the resource arrays. The expand request
      // also asks the manager to save the result.
      if ("com.zallerel.yirumadanrichardpiano.Audio410653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing saved yet, so expand the playlist
        expandPlaylist();
        return;
      }

      // Same adoption as LOADED, without saving here, because expandPlaylist already asked the
      // manager to save after expanding. The spinner always stops, even when the slot is empty.
      if ("com.zallerel.yirumadanrichardpiano.Audio410653.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playingPlaylist = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode savedRepeat = getRepeatMode();
        Playlist.ShuffleMode savedShuffle = getShuffleMode();

        Playlist newList = Audio410653_PlaylistManager.getCurrentPlaylist();
        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = savedRepeat;
          playlist.shuffleMode = savedShuffle;

          mergePlaylist(playlist);
          refreshPlaylistAdapter();
          refreshModeIndicators();

          if (playingPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        stopRefreshAnimation();
        return;
      }

      // Only ERROR broadcasts with a status extra get this far. valueOf throws
      // IllegalArgumentException if the extra is not a PlaylistStatus name.
      if (!"com.zallerel.yirumadanrichardpiano.Audio410653.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.zallerel.yirumadanrichardpiano.Audio410653.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusExtra = intent.getStringExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.STATUS");
        if (statusExtra != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING: {
              break;
            }
            // Only an expansion error stops the spinner. Load and save errors leave the screen as
            // it is.
            case ERROR_EXPANDING: {
              stopRefreshAnimation();
              return;
            }
            default: {
              return;
            }
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  // Used to update our player UI
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Updates the controls from the service's broadcasts. Every broadcast is ignored unless the
     * service is playing our list, so another list's playback never changes this screen.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Ignore calls when we are not playing our playlist
      if (!isPlayingPlaylist()) {
        // This check runs before the action is even read.
        return;
      }

      if ("com.zallerel.yirumadanrichardpiano.broadcast.STATE_CHANGED".equals(action)) {
        String playerState = intent.getStringExtra("com.zallerel.yirumadanrichardpiano.extra.STATE");
        intent.getIntExtra("com.zallerel.yirumadanrichardpiano.extra.PLAYER_TYPE", 0);

        // valueOf throws if the state extra is missing or is not a PlayerState name.
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerState);
        switch (state) {
          // Preparing shows the new track's title and the pause button, and resets the bar and
          // time to 0.
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            stopTimeLabelBlink();
            if (progressBar != null) {
              progressBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          }

          // Stopped resets the progress and shows the play button. The title is blanked unless it
          // is just the placeholder.
          case Stopped: {
            resetProgress();
            updatePlayButtons(false);
            stopTimeLabelBlink();

            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }

          case Playing: {
            refreshPlayerUi();
            updatePlayButtons(true);
            stopTimeLabelBlink();
            break;
          }

          // Paused shows the play button and starts the time label blinking, which lasts until
          // Preparing, Stopped or Playing stops it.
          case Paused: {
            updatePlayButtons(false);

            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          }

          default: {
            break;
          }
        }

        // The track list shows the current track, which may have changed
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Every state change redraws the list, because the current row or its status icon may have
        // changed.
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      // The seek position extra defaults to 0 when missing. It updates the bar and label only
      // while the seek bar is cached.
      if ("com.zallerel.yirumadanrichardpiano.broadcast.POSITION_CHANGED".equals(action)) {
        if (progressBar != null) {
          int position = intent.getIntExtra("com.zallerel.yirumadanrichardpiano.extra.SEEK_POSITION", 0);
          progressBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }

      if ("com.zallerel.yirumadanrichardpiano.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.zallerel.yirumadanrichardpiano.extra.NOW_PLAYING_TEXT");

        // An empty or missing text shows the no_track placeholder. With the service stopped, real
        // text is replaced by a blank title whenever the title is not already the placeholder.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        } else if (audioService != null && audioService.getPlayerState() ==
            AudioService.PlayerState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
        }

        setTrackTitle(nowPlaying);
        return;
      }

      // TRACK_CHANGED is received but changes nothing here. ERROR puts the service's message in
      // the title, and a missing message leaves the title as it is.
      if (!"com.zallerel.yirumadanrichardpiano.broadcast.TRACK_CHANGED".equals(action)
          && "com.zallerel.yirumadanrichardpiano.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.zallerel.yirumadanrichardpiano.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Sync cache info with the recycler view
  final class CacheSyncTask extends AsyncTask {
    Audio410653 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      // The list is read once at the start. The loop checks isCancelled on every step, so onStop's
      // cancel ends it early.
      Playlist currentPlaylist = activity.playlist;
      boolean changes = false;
      if (currentPlaylist != null && activity.cacheService != null) {
        // Caching and auto-download preferences are read once per run, so a change mid-run applies
        // from the next run.
        boolean cachingEnabled = NetworkPrefs.isCachingEnabled();
        boolean autoCache = NetworkPrefs.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          boolean isPlaylistTrack =
              activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

          // The playing item counts only when the service is on this list. AudioItem.empty()
          // stands in for no current item otherwise.
          AudioItem item = isPlaylistTrack ?
            activity.audioService.getCurrentItem() : AudioItem.empty();

          int size = activity.playlist.size();
          // Each tracked uri is reconciled in three steps: the download flag against the file, the
          // queue and playback status, and the status of the current track.
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem info = activity.playlist.getItem(i);
            if (info != null) {

              String url = info.uri;
              boolean isCurrent = info.isSameItem(item);
              if (activity.cacheService.isTracked(url)) {
                CacheItem entry = activity.cacheService.getItem(url);

                // A record marked downloaded whose file is gone, or with caching off, loses the
                // flag. A DOWNLOADED status without the flag gains it when the file exists and is
                // reset to NONE otherwise.
                if (entry.downloaded) {
                  if (!(cachingEnabled && activity.isFileCached(entry.filePath))) {
                    activity.cacheService.setDownloaded(url, false);
                    changes = true;
                  }
                } else if (entry.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                  if (cachingEnabled && activity.isFileCached(entry.filePath)) {
                    activity.cacheService.setDownloaded(url, true);
                  } else {
                    // Reset download state to be clean
                    activity.cacheService.setStatus(url, CacheItem.CacheItemStatus.NONE);
                  }
                  changes = true;
                }

                // The status is read from the entry fetched before the updates above.
                CacheItem.CacheItemStatus cacheState = entry.status;
                // With auto-download on, a QUEUED item is queued again. A PLAYING or STREAMING
                // status on a row that is not the current one becomes STOPPED.
                if (autoCache && cacheState == CacheItem.CacheItemStatus.QUEUED) {
                  if (info.isCacheable() && !info.type.isLiveStream()) {
                    // Queue for download
                    activity.cacheService.queueDownload(info.uri);
                  }
                } else if ((cacheState == CacheItem.CacheItemStatus.PLAYING ||
                    cacheState == CacheItem.CacheItemStatus.STREAMING) && (!isPlaylistTrack || !isCurrent)) {
                  // Stop a track that is no longer current
                  activity.cacheService.setStatus(url, CacheItem.CacheItemStatus.STOPPED);
                  changes = true;
                }
              }

              // The current track's status mirrors the service: STREAMING or PLAYING while
              // playing, PAUSED while paused. Any other service state leaves it alone and does not
              // count as a change.
              if (isPlaylistTrack && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(url, CacheItem.CacheItemStatus.STREAMING);
                  } else {
                    activity.cacheService.setStatus(url, CacheItem.CacheItemStatus.PLAYING);
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(url, CacheItem.CacheItemStatus.PAUSED);
                } else {
                  continue;
                }
                changes = true;
              }
            }
          }
        } else {
          // Audio service not running, just update the cache
          // status of any downloaded items

          int size = activity.playlist.size();
          // Without a service only the download flags are reconciled, by the same file rules as
          // above. Items that already agree are skipped and not counted as changes.
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem info = activity.playlist.getItem(i);
            if (info != null) {
              String url = info.uri;
              if (activity.cacheService.isTracked(url)) {
                CacheItem entry = activity.cacheService.getItem(url);
                if (entry.downloaded) {
                  if (cachingEnabled && activity.isFileCached(entry.filePath)) {
                    continue;
                  }
                  activity.cacheService.setDownloaded(url, false);
                } else {
                  if (entry.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                    continue;
                  }

                  if (cachingEnabled && activity.isFileCached(entry.filePath)) {
                    activity.cacheService.setDownloaded(url, true);
                  } else {
                    activity.cacheService.setStatus(url, CacheItem.CacheItemStatus.NONE);
                  }
                }
                changes = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.cacheService;
      }
      return new Boolean(changes);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object o) {
      Boolean result = (Boolean) o;
      // A cancelled run and a run with no changes both leave the list as it is. Otherwise every
      // row is redrawn with its new status.
      if (!isCancelled() && result && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
