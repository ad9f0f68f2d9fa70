/*
 * Drives a music screen that lists one playlist in a RecyclerView and controls its playback
 * through a bound AudioService, a cache service and a playlist manager service that loads, expands
 * and saves the list. onCreate either builds the playlist straight from array resources or asks
 * the manager to load a saved copy, and the manager's broadcasts then replace the activity's
 * playlist and hand it to the audio service. onStart binds the audio service and registers three
 * local broadcast receivers, and onStop unbinds and unregisters them again. Shuffle and repeat
 * choices live in shared preferences and are copied onto both the activity's and the service's
 * playlist. Setting a track as ringtone, notification or alarm goes through the write-settings and
 * storage permission checks before the item reaches SetRingtoneService.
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
import android.support.v7.app.AlertDialog;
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
 * Activity that displays the Audio413197 playlist together with the playback
 * controls.
 */
public class Audio413197 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {
  private static boolean initialized = true;
  /**
   * One checker shared by every instance; isParentReachable asks it whether a parent screen can be
   * reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Background color of the last toolbar swatch that wasn't -1; onToolbarSwatchReady also paints
   * it onto the music controls.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view can't be found. It is saved
   * under StatusText, and several paths compare it with R.string.no_track to decide whether the
   * service's now-playing text may overwrite the title.
   */
  private String statusText;

  // Services
  private AudioService audioService;
  /**
   * Each receiver field is non-null exactly while it is registered with broadcastManager: onStart
   * creates and registers it only when the field is null, and onStop unregisters it and sets it
   * back to null.
   */
  private AudioServiceReceiver audioReceiver;
  /**
   * Set and cleared by cacheConnection. Many context menu actions check cacheService and, when it
   * is null, reach AudioCacheService by starting it with an intent instead.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and cleared in onStop so its work doesn't outlive the visible screen.
   */
  private CacheSyncTask cacheSyncTask;

  // State for track info dialog
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog; onSaveInstanceState captures it while the dialog shows
   * and onPrepareDialog scrolls back to it after layout.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo texts feed the track info dialog (id 2). showTrackInfo fills them,
   * onPrepareDialog hides each heading, divider and text whose value is null or empty, and all of
   * them travel through the saved instance state so the dialog can be rebuilt after recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being looked up while the progress dialog (id 3) shows. It is saved as
   * GettingTrackInfo so onPrepareDialog can restart the lookup after recreation, and cleared when
   * the info arrives, the lookup fails or the user cancels.
   */
  AudioItem pendingItem;
  /**
   * The running lookup task, kept so that cancelling dialog 3 or destroying the activity can
   * cancel it.
   */
  TrackInfoTask pendingTask;
  /**
   * Stream uri for which isNewHtml answers false; onPrepareDialog then shows TrackMetadata.empty()
   * at once instead of starting a StreamInfoTask. Saved under the key LastBad7Html.
   */
  volatile String lastBadHtml;

  /**
   * True when the track resources can be expanded by the playlist manager. Only then does onStop
   * save the list, onRestart reload or re-expand it, and the options menu keep a refresh item.
   */
  private boolean playlistExpandable;
  /**
   * When set, the next onServiceConnected or refreshList that has both a playlist and a service
   * starts track 0; onCreate clears it.
   */
  private boolean refreshPending;
  private boolean retainingConfig;

  // Layout
  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;

  // Menu items
  private MenuItem refreshItem;
  /**
   * Remembers a refresh animation requested before the options menu, and so refreshItem, existed;
   * onCreateOptionsMenu starts it then. Saved as StartProgressWhenActionReady.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists and
   * the instance state preserves it.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is open; its OK button and cancel listener clear it, and onPrepareDialog
   * only fills the views while it is set.
   */
  boolean showingTrackInfo;

  // Content providers
  private Playlist playlist;
  private CacheLoader cacheController;

  // Controls
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Resource id of the app title, looked up once in onCreate; share text falls back to it when no
   * track text is available.
   */
  int appNameId = -1;

  // Settings permissions
  private int permissionRequest = -1;
  /**
   * permissionRequest and permissionTrackIndex hold one pending set-as-sound request: the sound
   * kind (1 ringtone, 2 notification, 3 alarm, as in setAsSound) and the track position. Both are
   * -1 when nothing is pending. They are stored before any permission prompt because
   * onActivityResult and onRequestPermissionsResult read them later to resume, and every outcome
   * resets them.
   */
  private int permissionTrackIndex = -1;

  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Created on the first showToast call and reused afterwards with new text.
   */
  private Toast toast = null;
  /**
   * Initial tint for the controls; applyColors overwrites it unless it is given -1 and finds no
   * toolbar theme, in which case this value stays.
   */
  private int activeColor = -536870913;
  /**
   * Tint for the shuffle and repeat indicators when their mode is off; applyColors derives it from
   * the toolbar theme's secondary color.
   */
  private int inactiveColor = -536870913;
  /**
   * bindRequested is set when bindService is called and serviceBound when the connection arrives.
   * onStart binds only when both are false, and onStop unbinds when either is true, so a bind
   * still in flight is undone as well.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  // Menu options
  private boolean ringtoneEnabled = true;
  /**
   * These flags gate the context menu entries and their handlers; shareActionEnabled decides
   * whether the toolbar share action is kept.
   */
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareActionEnabled = true;

  /**
   * Visibility to apply on the next blink tick; each tick applies it and then flips it.
   */
  private boolean blinkVisible = false;
  /**
   * A Handler built without a looper binds to the thread that creates the activity, so runnables
   * posted from the info lookup callbacks run on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read in onCreate.
   */
  private int rotation = -1;

  // Track to auto-play upon launch
  private int autoPlayTrack = -1;

  /**
   * Bound in onStart and playTrack and unbound in onStop; the binder is a LocalBinder whose
   * service reference yields the AudioService instance.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // On connect the activity and service agree on one playlist. If the service already holds a
      // non-empty list that matches ours, the service's instance is adopted, so both share one
      // current index and state. If the service has no list or an empty one, ours is handed over.
      // A non-empty service list that doesn't match ours is left in the service untouched.
      audioService = (AudioService) ((LocalBinder) binder).service.get();
      // Set before updatePlaybackUi so that the controls, and playTrack calls made further down,
      // see a live connection.
      serviceBound = true;
      // Now that the service can be read, show its position, duration and title if it plays this
      // playlist, or reset the bar to the no-track state.
      updatePlaybackUi();
      // A paused service that plays this list makes the time blink straight away, the same as a
      // Paused broadcast would.
      if (audioService != null && isPlayingThisPlaylist()
          && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
        startBlink();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            // The adopted list keeps its state; startPosition and play-when-ready are reset each
            // time a list is handed over or adopted here.
            audioService.startPosition = 0;
            audioService.setPlayWhenReady(false);
            // Point the rows at the adopted instance, so the list shows the same current index
            // that the service advances.
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // The service had no usable list, so it takes ours; a later play action then plays from
          // this list.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setPlayWhenReady(false);
        }
        // An auto-play request wins over a pending refresh, and both flags are cleared so a later
        // reconnect doesn't start playback again. E.g. AutoPlayTrack 3 runs playTrack(3) and
        // leaves autoPlayTrack at -1.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          refreshPending = false;
        } else if (refreshPending) {
          playTrack(0);
          refreshPending = false;
        }
      }
      // Refresh the shuffle and repeat icons from the stored modes once the connection has
      // settled.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder's service is first pointed at the shared audio_cache.dat and then told to merge
      // this screen's own cache file, so the merge goes into the selected cache.
      cacheService = (AudioCacheService) ((LocalBinder) binder).service.get();
      cacheBound = true;
      cacheService.selectCache("audio_cache.dat");
      cacheService.mergeCacheFile("Audio413197_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // cacheController is cleared together with the flag.
      cacheController = null;
    }
  };

  // Blinks the current time while playback is paused
  private BlinkController blinkHelper = new BlinkController(new Runnable() {
    @Override
    public final void run() {
      // Each run flips currentTimeView between visible and invisible; stopBlink forces it visible
      // again afterwards so it doesn't stay hidden.
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      // Polls the service once a second: sets the seek bar and time label from the current
      // position, where -1 shows as 0:00, and re-posts itself on the seek bar only while the
      // service is still playing, so the loop ends on its own after a pause or stop.
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Return a label that describes the item currently playing or that the user
   * wants to share
   * 
   * @param item
   *          The item to describe
   */
  private String describeItem(AudioItem item) {
    String description = "";

    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        // Each part counts only when it is non-null and non-empty.
        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveYear = (year != null && year.length() > 0);

        // Parts are joined inside brackets after the title. E.g. title Song with album A and
        // artist B gives "Song (A, B)"; with only artist B it gives "Song (B)"; with no parts at
        // all it is just "Song".
        if (haveAlbum || haveArtist || haveYear) {
          description = item.title + " (";

          if (haveAlbum) {
            description += album;
            if (haveArtist) {
              description += ", " + artist;
            }
            if (haveYear) {
              description += ", " + year;
            }
          } else if (haveArtist) {
            description += artist;
            if (haveYear) {
              description += ", " + year;
            }
          } else if (haveYear) {
            description += year;
          }

          description += ")";
        } else {
          description = item.title;
        }

        // Shareable items append their uri after one space, e.g. "Song (A) " followed by the uri.
        if (item.isShareable()) {
          description = (description.length() > 0 ? description + " " : description) + item.uri;
        }
      } else {
        // Without a title the uri alone describes the item; with neither, the text stays empty.
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          description = item.uri;
        }
      }
    }

    // The text, even an empty one, is wrapped in the listening_to format string.
    description = getString(R.string.listening_to, description);

    return description;
  }

  /**
   * Type 1, 2 and 3 stand for ringtone, notification and alarm. The request is stored first
   * because, without storage permission, this method returns and the answer arrives later in
   * onRequestPermissionsResult, which receives type as its request code and reads the stored track
   * index. With the permission granted it starts the ringtone job at once and clears the pending
   * request.
   */
  private void setAsSound(int type, int trackIndex) {
    permissionRequest = type;
    permissionTrackIndex = trackIndex;

    // Need permission to write to external storage
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When a rationale should be shown, a confirm dialog explains first; OK asks for permission
      // using the stored type as request code, while Cancel or dismissal drops the pending
      // request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response!
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Audio413197.this,
                      new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                      permissionRequest);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  permissionRequest = -1;
                  permissionTrackIndex = -1;
                  break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                permissionRequest = -1;
                permissionTrackIndex = -1;
              }
            });
      } else {
        // No rationale needed, so ask directly; the pending fields stay set for the result
        // callback.
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
      }

      return;
    }

    // Other types do nothing, but the pending request is still cleared below.
    switch (type) {
    case 1:
      startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }

    permissionRequest = -1;
    permissionTrackIndex = -1;
  }

  private void startPlaylistLoad(long maxAgeMS) {
    // Asks the playlist manager to load the saved Audio413197_playlist.json, passing maxAgeMS
    // along as the allowed age. onCreate passes one day normally and 0 while track info is
    // pending; onRestart passes one day. The outcome arrives at PlaylistManagerReceiver, where
    // PLAYLIST_NOT_LOADED falls back to expandPlaylist.
    Intent intent = new Intent(
        "com.zallerel.yirumadanrichardpiano.Audio413197.PlaylistManager.action.LOAD", null, this,
        Audio413197_PlaylistManager.class);
    intent.putExtra(
        "com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.FILENAME", "Audio413197_playlist.json");
    intent.putExtra(
        "com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
    startService(intent);
  }

  void showTrackInfo(final AudioItem item, final TrackMetadata info) {
    // The lookup is over, so a later onSaveInstanceState or progress cancel no longer sees it.
    pendingTask = null;
    pendingItem = null;

    // The dialog work is posted to handler so it runs on the UI thread.
    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
          // Remove "Getting Track Info..." dialog
          removeDialog(3);

          String description = item.description;
          String shoutcast = "";

          // TrackMetadata.empty() is compared by identity. The empty info used for streams whose uri
          // matches lastBadHtml therefore shows only the title.
          if (info != null && info != TrackMetadata.empty()) {
            String lineSeparator = System
                .getProperty("line.separator");
            // With a song title from the stream, the title becomes the item title, a blank line,
            // then the song title.
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + lineSeparator
                  + lineSeparator + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }

            // A status of 0 reads as offline and any other value as online.
            shoutcast = getString((info.status == 0) ? R.string.metadata_status_offline
                : R.string.metadata_status_online);

            // Stream figures follow, one per line: current and unique listeners, peak, maximum and
            // bitrate.
            shoutcast += lineSeparator
                + getString(
                    R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            shoutcast += lineSeparator
                + getString(
                    R.string.metadata_peak_listeners,
                    info.peakListeners);
            shoutcast += lineSeparator
                + getString(
                    R.string.metadata_max_listeners,
                    info.maxListeners);

            shoutcast += lineSeparator
                + getString(R.string.metadata_bitrate,
                    info.bitrate);
          } else {
            trackInfoTitle = item.title;
          }

          // Artist, album and year are always blank here, so onPrepareDialog hides those rows;
          // only title, stream figures and the item's own description can show.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoShoutcast = shoutcast;
          trackInfoDescription = description;
          // A new info dialog starts scrolled to the top.
          trackInfoScrollY = 0;
          showingTrackInfo = true;

          // Dialog 2 is built once by onCreateDialog and refreshed from the trackInfo fields by
          // onPrepareDialog on every showDialog.
          showDialog(2);
          isNewHtml(item.uri);
        }

      });
    }
  }

  /**
   * SEQUENTIAL resets the drawable and uses inactiveColor; SHUFFLE keeps the current drawable and
   * uses activeColor. Any other value resets the drawable, tints it inactive and returns before
   * the shared tint step.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode playbackOrder) {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      int color;
      switch (playbackOrder) {
      case SEQUENTIAL:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_shuffle_black_24dp));
        color = inactiveColor;
        break;
      case SHUFFLE:
        color = activeColor;
        break;
      default:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(inactiveColor,
            PorterDuff.Mode.SRC_IN);
        return;
      }
      shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies one shuffle mode to the activity's playlist, the service's playlist, the icon and the
   * PLAYLIST_MODE preference, then toasts message when it is non-empty. The options menu passes
   * null, so only the control bar button shows a toast.
   */
  private void setPlaybackOrder(Playlist.ShuffleMode playbackOrder, String message) {
    if (playlist != null) {
      playlist.shuffleMode = playbackOrder;

      // Every switch to SHUFFLE reshuffles the activity's list.
      if (playbackOrder == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = playbackOrder;

      // The service list is shuffled only when its tracks differ from ours, or when we have no
      // list; with the same tracks it just takes the new mode.
      if (playbackOrder == Playlist.ShuffleMode.SHUFFLE
          && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIcon(playbackOrder);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", playbackOrder.name());
        // commit writes synchronously, so the next getPlaybackOrder already reads the new mode.
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF shows the plain repeat icon tinted inactive, ONE_TRACK the repeat-one icon tinted active,
   * ALL_TRACKS the plain icon tinted active. Unknown values reset to the plain inactive icon and
   * return early.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      int color;
      switch (repeatMode) {
      case OFF:
        repeatIndicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
        color = inactiveColor;
        break;
      case ONE_TRACK:
        repeatIndicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_one_black_24dp));
        color = activeColor;
        break;
      case ALL_TRACKS:
        repeatIndicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(
            ThemeUtils.getColor(this, R.attr.colorPrimary));
        color = activeColor;
        break;
      default:
        repeatIndicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(inactiveColor,
            PorterDuff.Mode.SRC_IN);
        return;
      }
      repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    // The service gets the mode through its setter and our playlist through its field; the icon
    // and the REPEAT_MODE preference follow, and message is toasted only when non-empty.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIcon(repeatMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void showConfirmDialog(String message,
      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    // OK and Cancel share one listener, which tells them apart by the button id; cancelListener
    // handles back presses and taps outside.
    new AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener).create().show();
  }

  private void updatePlayButtons(boolean playing) {
    // A playing service counts only when it plays this playlist, so playback of another list still
    // shows the play button here. The buttons are looked up on first use and then cached.
    playing = playing && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = ((ImageButton) findViewById(R.id.play));
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = ((ImageButton) findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean isCachedFilePresent(String path) {
    // True only when the cache service is bound, path is non-empty and the file the service maps
    // path to exists.
    return cacheService != null && path != null && path.length() > 0
        && new File(cacheService.getFilePath(path)).exists();
  }

  private boolean isNewHtml(String url) {
    // True for any non-null url other than lastBadHtml; a null url counts as not new.
    return (url != null && !url.equals(lastBadHtml));
  }

  private void requestWriteSettings(int type, int trackIndex) {
    // Stores the pending request, then asks the user to open the system write-settings screen for
    // this package. That screen is started with request code 50, and onActivityResult resumes
    // setAsSound if writing is allowed by then, or drops the request otherwise.
    permissionRequest = type;
    permissionTrackIndex = trackIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            switch (id) {
            case DialogInterface.BUTTON_POSITIVE:
              // Open the settings screen where the user can allow writing
              // system settings for this package
              Intent intent = new Intent(
                  Settings.ACTION_MANAGE_WRITE_SETTINGS);
              Uri uri = Uri.parse("package:com.zallerel.yirumadanrichardpiano");
              intent.setData(uri);
              startActivityForResult(intent, 50);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              permissionRequest = -1;
              permissionTrackIndex = -1;
              break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            permissionRequest = -1;
            permissionTrackIndex = -1;
          }
        });
  }

  /**
   * Point the service at the given playlist, keeping the current track when
   * the service is already playing the same list.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Nothing happens without a service or a new list; when the service holds no list at all,
    // newPlaylist is handed over as it is.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepareMerge();
        // When the service list already has the same content as the activity's list, only the
        // player state below is copied before newPlaylist is handed over.
        if (!servicePlaylist.contentEquals(playlist)) {
          // A service playing an unrelated list keeps it, and newPlaylist isn't handed over.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The current track is carried over: keep the service list's index if it still points at
          // the service's current item, else find that item in newPlaylist, first as an item and
          // then by uri. No current item gives -1.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOf(current.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index that isn't valid in newPlaylist leaves its current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's player state, so rows show the same playing or paused
        // state as before.
        newPlaylist.playerState = audioService.getPlayerState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  private void showToast(String message) {
    // Null or empty messages are skipped.
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void applyColors(int toolbarTextColor) {
    // Active (e.g., play button)
    if (toolbarTextColor == -1) {
      int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        activeColor = toolbarTextColor;
      }
    } else {
      activeColor = toolbarTextColor;
    }

    // Inactive (e.g., shuffle indicator when off)
    inactiveColor = activeColor;

    int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
    }

    // Play, pause, title, times, prev and next take activeColor; the shuffle and repeat indicators
    // take inactiveColor until updateModeIndicators tints them by mode.
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(activeColor);
    }

    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(activeColor);
    }

    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(activeColor);
    }
  }

  private void startSetRingtone(int trackIndex, int ringtoneType) {
    // Make sure we can save to external storage
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(
          this,
          getString(
              R.string.unable_to_set_no_external_storage,
              getSoundTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null) {
      Toast.makeText(this,
          R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem item = null;

    // Live streams can't be used as a sound
    boolean isStream = false;
    // An invalid index leaves item null and ends at the could-not-get-item toast below.
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      item = playlist.getItem(trackIndex);
      if (item != null && item.type.isLiveStream()) {
        isStream = true;
      }
    }

    if (item != null) {
      if (isStream) {
        // Can't set live streams for anything
        Toast.makeText(
            this,
            getString(R.string.unable_to_set_live_stream,
                getSoundTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
        return;
      }
    } else {
      Toast.makeText(this,
          R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
          .show();
      return;
    }

    // Only the ringtone needs a phone; notification and alarm sounds are allowed on devices
    // without one.
    if (!hasTelephony()
        && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
      Toast.makeText(
          this,
          R.string.unable_to_set_ringtone_on_wifi,
          Toast.LENGTH_LONG).show();
      return;
    }

    // SetRingtoneService gets the item, the playlist folder and the RingtoneManager type; its
    // result comes back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra(
        "com.zallerel.yirumadanrichardpiano.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra(
        "com.zallerel.yirumadanrichardpiano.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra(
        "com.zallerel.yirumadanrichardpiano.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(intent);
  }

  private void setTotalTime(String text) {
    // The view is looked up on first use and cached.
    if (totalTimeView == null) {
      totalTimeView = ((TextView) findViewById(R.id.time_total));
    }

    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void playTrack(int trackIndex) {
    // trackIndex becomes current in the activity's list even when no row exists for it.
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    AudioItem item = null;

    // The adapter's item is used only to check that the index names a track; without one, or
    // without a service reference, nothing is sent.
    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
    if (adapter != null) {
      item = adapter.getItem(trackIndex);
    }

    if (item != null) {
      if (audioService != null) {
        // The whole list is handed over with the play action and the index, so tapping a row
        // always switches the service to this screen's list.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setPlayWhenReady(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
        intent.putExtra(
            "com.zallerel.yirumadanrichardpiano.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Dropped so the next setTrackTitle looks the view up again.
        trackTitleView = null;
        // Without a live connection the play intent doubles as the bind intent; otherwise the
        // controls refresh right away.
        if (!serviceBound) {
          bindRequested = true;
          bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
          updatePlaybackUi();
        }
      }
    }
  }

  private void setCurrentTime(String text) {
    // Looked up on first use and cached; onStop doesn't clear this one.
    if (currentTimeView == null) {
      currentTimeView = ((TextView) findViewById(R.id.time_current));
    }

    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private static String getAnalyticsEventName() {
    // Yields audio_event.
    return "Audio".toLowerCase() + "_event";
  }

  private String getSoundTypeName(int ringtoneType) {
    // Maps a RingtoneManager type to its display name; any other value throws
    // IllegalArgumentException, so callers must pass one of the three types.
    int resId;
    switch (ringtoneType) {
    case RingtoneManager.TYPE_RINGTONE:
      resId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      resId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      resId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }

  private void setTrackTitle(String text) {
    // statusText changes even when the view is missing, so the text still reaches
    // onSaveInstanceState.
    statusText = text;

    if (trackTitleView == null) {
      trackTitleView = ((TextView) findViewById(R.id.track_title));
    }

    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void expandPlaylist() {
    // To expand, we want to start the expansion in the PlaylistManager
    Intent intent = new Intent(
        "com.zallerel.yirumadanrichardpiano.Audio413197.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio413197_PlaylistManager.class);

    // The manager receives an empty playlist that already has this screen's path, order and repeat
    // mode before the service starts. The expanded result keeps those settings. The path
    // must match the one used in onCreate.
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    // Same base name as the resource-built list in onCreate; the stored shuffle and repeat modes
    // are copied in so the expanded list starts with them.
    builder.baseName = "Audio413197/playlist_849219_686881_413197";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaybackOrder();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Playlist emptyPlaylist = builder.build();

    Audio413197_PlaylistManager.setCurrentPlaylist(emptyPlaylist);

    // The manager builds tracks from these four parallel arrays and, since SAVE_AFTER_EXPANDING is
    // set, writes the result to the json file that startPlaylistLoad reads.
    intent.putExtra(
        "com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.FILES_RES_ID", R.array.Audio413197_track_files);
    intent.putExtra(
        "com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio413197_track_titles);
    intent.putExtra(
        "com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio413197_track_descriptions);
    intent.putExtra(
        "com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio413197_track_types);
    intent.putExtra(
        "com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.FILENAME", "Audio413197_playlist.json");
    intent.putExtra(
        "com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    // The animation stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, and in
    // onStop.
    startRefreshAnimation();
  }

  private void refreshList() {
    // Pushes playlist into the adapter, creating the adapter on first use, restores the saved
    // scroll row and then handles pending auto-play. Before onCreate has set up the recycler
    // nothing happens.
    if (recycler == null) {
      return;
    }

    if (recycler.getAdapter() == null) {
      recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio413197));
    } else {
      PlaylistAdapter myAdapter = (PlaylistAdapter) recycler.getAdapter();
      if (myAdapter != null) {
        myAdapter.setPlaylist(playlist);
      }
    }

    // Get the first visible row so we can maintain the position in the list
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    // listIndex is written by savePreferences; getPreferences keys this store to the activity,
    // apart from the getPrefs store.
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // Without a service or playlist the pending flags stay for onServiceConnected.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // Auto-play starts only when the service is stopped, or paused on another list; a service
        // that is playing, or paused on this list, isn't interrupted. autoPlayTrack is consumed
        // either way.
        if (audioService.isStopped()
            || (audioService.isPaused() && !playingPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // A pending refresh follows the same rule but starts track 0.
        if (refreshPending) {
          boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped()
              || (audioService.isPaused() && !playingPlaylist)) {
            playTrack(0);
          }
        } else {
          // Nothing pending, so refreshPending is left as it is.
          return;
        }
      }
      refreshPending = false;
    }
  }

  private SharedPreferences getPrefs() {
    // Preferences file holding REPEAT_MODE and PLAYLIST_MODE; savePreferences writes to the
    // activity's own getPreferences store instead.
    return getSharedPreferences("com.zallerel.yirumadanrichardpiano.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.RepeatMode getRepeatMode() {
    // Reads REPEAT_MODE, defaulting to OFF. valueOf never returns null, so the playlist and
    // service fallbacks below apply only when the preferences file is null, and a stored name that
    // isn't a RepeatMode constant throws.
    Playlist.RepeatMode repeatMode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String repeatModeStr = prefs.getString("REPEAT_MODE",
          Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /**
   * Same lookup as getRepeatMode, with SEQUENTIAL as the default. The stored name must be a
   * ShuffleMode constant or valueOf throws.
   */
  private Playlist.ShuffleMode getPlaybackOrder() {
    Playlist.ShuffleMode order = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String orderStr = prefs.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name());
      order = Playlist.ShuffleMode.valueOf(orderStr);
    }
    if (order == null) {
      if (playlist != null) {
        order = playlist.shuffleMode;
      } else if (audioService != null) {
        order = audioService.getShuffleMode();
      } else {
        order = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return order;
  }

  private void savePreferences() {
    // Records the first fully visible row as listIndex, 0 when none is fully visible, plus the
    // playlist's player state and current index. Runs from onPause and before a manual refresh;
    // without a layout manager nothing is written.
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == RecyclerView.NO_POSITION) {
        firstVisible = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean isPlayingThisPlaylist() {
    // Holds when the service's playlist is the same list as ours by isSamePlaylist. The controls,
    // seek bar and service broadcasts all act only while this is true.
    if (audioService != null && playlist != null
        && playlist.isSamePlaylist(audioService.getPlaylist())) {
      return true;
    }

    return false;
  }

  private boolean canWriteSettings() {
    // Before API level M no runtime grant is needed to write system settings, so the answer is
    // true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  private boolean hasTelephony() {
    // A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE means
    // no phone.
    boolean hasTelephony = false;
    TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      hasTelephony = true;
    }
    return hasTelephony;
  }

  private void startRefreshAnimation() {
    // Replaces the refresh item with a progress view. Before the menu exists the request is
    // remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void resetProgress() {
    // Zeroes the seek bar and time label, looking the bar up first when onStop has cleared it.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private void stopRefreshAnimation() {
    // Restores the plain refresh item and cancels any deferred start.
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    startProgressWhenReady = false;
  }

  private void updatePlaybackUi() {
    // Looked up on every call because onStop clears seekBar. For this playlist the bar is enabled
    // and, once the service is prepared, gets the duration as max, the current position and both
    // time labels; otherwise everything resets to 0:00 with the no_track title.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // An existing title other than no_track is kept, so an error message or a blank set by a
          // broadcast isn't overwritten here.
          if (trackTitleView == null || statusText == null
              || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          String time;
          if (position != -1) {
            seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTime(time);
          int duration = audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          // While playing, progressUpdater takes over the once-a-second updates.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Only user drags act: they seek the service when it plays this list, and the time label
        // follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayButtons(audioService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      // The no-track state also stops the blink and redraws the rows so no row stays marked as
      // current.
      setTrackTitle(getString(R.string.no_track));
      stopBlink();
      RecyclerView.Adapter adapter = recycler.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  private void savePlaylist() {
    // Hands the current playlist to the manager through its static holder, then asks it to write
    // Audio413197_playlist.json.
    Intent intent = new Intent("com.zallerel.yirumadanrichardpiano.Audio413197.PlaylistManager.action.SAVE", null,
        this, Audio413197_PlaylistManager.class);
    intent.putExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.FILENAME", "Audio413197_playlist.json");
    Audio413197_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startBlink() {
    if (blinkHelper != null) {
      blinkHelper.start();
    }
  }

  private void stopBlink() {
    // Only stops when the time view exists, and then forces it visible so a stop during the hidden
    // phase doesn't leave the time blank.
    if (blinkHelper != null && currentTimeView != null) {
      blinkHelper.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void updateModeIndicators() {
    // Both icons follow the stored modes, not the playlists' own fields.
    updateShuffleIcon(getPlaybackOrder());
    updateRepeatIcon(getRepeatMode());
  }

  @Override
  public final void onItemClick(int position) {
    // Row tap from the adapter; negative positions are ignored, any other plays that track.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Each entry's item id is the track position and its group id picks the action in
    // onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. Nothing
    // is added for an invalid position, and track info needs a non-null item.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs a phone, matching the check in startSetRingtone.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio413197_activity_title);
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

  @Override
  protected boolean isParentReachable() {
    // Reachability is checked against the material style.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 is the write-settings screen opened by requestWriteSettings. When writing is
    // now allowed and a request is still pending, setAsSound resumes it, which may in turn ask for
    // storage permission.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (permissionRequest != -1 && permissionTrackIndex != -1) {
          setAsSound(permissionRequest, permissionTrackIndex);
        }
      } else {
        permissionRequest = -1;
        permissionTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      // Dispatches control bar buttons by view id. Play, pause and stop need a service reference;
      // without one the tap does nothing.
      if (id == R.id.play) {
        if (audioService != null) {
          // The list is handed over even when the service plays another one, so the play button
          // always switches to this screen's list, at its current index or at 0 without a
          // playlist.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.zallerel.yirumadanrichardpiano.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.zallerel.yirumadanrichardpiano.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          return;
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return;
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return;
        }
      } else {
        // Prev and next go to the service only when it plays this list; otherwise they just move
        // the activity's current index and redraw the rows without starting playback.
        if (id == R.id.prev) {
          if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.next) {
          if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.indicator_shuffle) {
          // Shuffle toggles between SEQUENTIAL and SHUFFLE, each with its own toast.
          if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
            setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
          }
          setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          return;
        }
        if (id == R.id.indicator_repeat) {
          // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
          Playlist.RepeatMode repeatMode = getRepeatMode();
          switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            return;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            return;
          default:
            return;
          }
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The menu item id is the track position (see onCreateItemContextMenu). An id of -1 is not a track
    // and goes to the superclass.
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    // Track info opens the progress dialog; onPrepareDialog for id 3 then starts the lookup for
    // pendingItem.
    if (groupId == 6) {
      // Track info
      if (playlist != null) {
        AudioItem trackItem = playlist.getItem(itemId);
        if (trackItem != null) {
          trackItem.type.isLiveStream();
          pendingItem = trackItem;
          showDialog(3);
        }
      }
      return true;
    }

    // Groups 1 to 3 share one path: with write-settings access setAsSound runs now, otherwise the
    // settings screen is requested and setAsSound resumes from onActivityResult.
    switch (groupId) {
    case 1:
      if (ringtoneEnabled) {
        if (canWriteSettings()) {
          setAsSound(1, itemId);
          return true;
        }
        requestWriteSettings(1, itemId);
        return true;
      }
      break;
    case 2:
      if (notificationEnabled) {
        if (canWriteSettings()) {
          setAsSound(2, itemId);
          return true;
        }
        requestWriteSettings(2, itemId);
        return true;
      }
      break;
    case 3:
      if (alarmEnabled) {
        if (canWriteSettings()) {
          setAsSound(3, itemId);
          return true;
        }
        requestWriteSettings(3, itemId);
        return true;
      }
      break;
    case 4:
      // The share text is describeItem's text, or the app-title variant when that text is empty;
      // errors show a toast and fall through without starting the chooser.
      if (shareEnabled) {
        Intent intent = null;
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(itemId);
          if (trackItem != null) {
            String description = describeItem(trackItem);
            String shareText = description.length() == 0
                ? getString(R.string.listening_to, TitleHelper.getTitle(this, appNameId)) : description;
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
          startActivity(intent);
          return true;
        }
      }
      break;
    default:
      switch (groupId) {
      // Download and play, only for cacheable tracks that aren't live streams. A PLAY intent for
      // AudioService carries the track index, the playlist id, the manager prefix, the title and a
      // pending intent that reloads the saved playlist; the whole intent is wrapped as the
      // autoplay pending intent of the download.
      case 11:
        // Download and play
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(itemId);
          if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
            // Each pending intent gets a fresh request code from UniqueIds, so one built for an
            // earlier track isn't matched and reused.
            int requestCode = UniqueIds.next();
            Playlist list = playlist;
            String title = trackItem.title;
            Intent playIntent = new Intent("com.zallerel.yirumadanrichardpiano.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.zallerel.yirumadanrichardpiano.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.zallerel.yirumadanrichardpiano.extra.PLAYER_TYPE", 0);
            if (list != null) {
              playIntent.putExtra("com.zallerel.yirumadanrichardpiano.extra.PLAYLIST_ID", list.id);
            }
            playIntent.putExtra("com.zallerel.yirumadanrichardpiano.extra.PLAYLIST_MANAGER_PREFIX",
                Audio413197_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.zallerel.yirumadanrichardpiano.extra.TITLE", title);
            }
            Intent loadIntent = Audio413197_PlaylistManager.createLoadIntent(this, "Audio413197_playlist.json");
            playIntent.putExtra("com.zallerel.yirumadanrichardpiano.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoplayIntent != null) {
              // A bound cache service takes the download directly; otherwise the same request is
              // started as a DOWNLOAD intent with AUTOPLAY set.
              if (cacheService != null) {
                cacheService.download(trackItem.uri, false, true, autoplayIntent);
                break;
              }
              Intent downloadIntent = new Intent("com.zallerel.yirumadanrichardpiano.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.zallerel.yirumadanrichardpiano.extra.FROM_URI", trackItem.uri);
              downloadIntent.putExtra("com.zallerel.yirumadanrichardpiano.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.zallerel.yirumadanrichardpiano.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(downloadIntent);
              break;
            }
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        return true;
      case 12:
        // Download
        if (playlist != null) {
          // Download only: queue it on the bound cache service, or start a DOWNLOAD intent with
          // AUTOPLAY false.
          AudioItem trackItem = playlist.getItem(itemId);
          if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.queueDownload(trackItem.uri);
              return true;
            }
            Intent downloadIntent = new Intent("com.zallerel.yirumadanrichardpiano.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.zallerel.yirumadanrichardpiano.extra.FROM_URI", trackItem.uri);
            downloadIntent.putExtra("com.zallerel.yirumadanrichardpiano.extra.AUTOPLAY", false);
            startService(downloadIntent);
            return true;
          }
        }
        return true;
      case 13:
        // Cancel download
        if (playlist != null && cacheService != null) {
          AudioItem trackItem = playlist.getItem(itemId);
          if (trackItem != null) {
            cacheService.cancelDownload(trackItem.uri);
            return true;
          }
        }
        return true;
      case 14:
      case 15:
        // Plays the selected track exactly like a row tap.
        playTrack(itemId);
        break;
      case 16:
        // Pause
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          // Pause and stop act only when the row is the current track of the list the service
          // plays; any other row is consumed without effect.
          audioService.startPosition = 0;
          audioService.setPlayWhenReady(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return true;
        }
        return true;
      case 17:
        // Stop
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.startPosition = 0;
          audioService.setPlayWhenReady(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return true;
        }
        return true;
      case 18:
        // Rewind
        if (audioService != null && playlist != null) {
          // For the service's current track, seek to 0 and reset its stored cache progress; for
          // any other track only the cache progress is reset. Rows redraw when either happened.
          boolean rewound = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.startPosition = 0;
            audioService.setPlayWhenReady(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress(playlist.getCacheKey(itemId), 0);
            }
            rewound = true;
          } else if (cacheService != null) {
            cacheService.setProgress(playlist.getCacheKey(itemId), 0);
            rewound = true;
          }
          if (rewound) {
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        return true;
      case 19:
        // Delete downloaded file
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(itemId);
          if (trackItem != null) {
            // Deletes the cached file through the bound service, or with a DELETE intent when none
            // is bound.
            if (cacheService != null) {
              cacheService.deleteCache(trackItem.uri);
              return true;
            }
            Intent deleteIntent = new Intent("com.zallerel.yirumadanrichardpiano.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.zallerel.yirumadanrichardpiano.extra.FROM_URI", trackItem.uri);
            startService(deleteIntent);
            return true;
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
      }
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      return true;
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Wires the controls and list and restores the saved state, then gets the playlist in one of
    // three ways: wait for the manager's broadcast when it is already loading or expanding, start
    // a load from the saved json when the resources can be expanded, or build the list from the
    // resource arrays at once. Colors are applied last with -1, so theme colors hold until a
    // toolbar swatch arrives.
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio413197_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // View.NO_ID lets the inflated layout keep its own root id. onToolbarSwatchReady looks
      // the controls up by that id.
      stub.setInflatedId(View.NO_ID);
      // A stub that inflates nothing is hidden.
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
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
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    recycler = (RecyclerView) findViewById(R.id.recycler);
    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);
    if (appNameId == -1) {
      appNameId = TitleHelper.getTitleResId(this);
    }

    // True when the track info dialog or its lookup was showing before recreation; the playlist
    // load then gets a max age of 0.
    boolean dialogPending;
    if (savedInstanceState != null) {
      dialogPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = dialogPending;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        dialogPending = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      dialogPending = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      // Track to auto-play, -1 when absent; consumed by refreshList or onServiceConnected,
      // whichever first sees both a playlist and a service.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    refreshPending = false;

    if (!Audio413197_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio413197_track_types,
          R.array.Audio413197_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // E.g. a plain launch passes one day, while a recreation with dialog 2 open passes 0.
        startPlaylistLoad(!showingTrackInfo && !dialogPending ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.baseName = "Audio413197/playlist_849219_686881_413197";
        Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio413197_track_files,
            R.array.Audio413197_track_titles,
            R.array.Audio413197_track_descriptions,
            R.array.Audio413197_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getPlaybackOrder();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        // The resource-built list is complete at once, so refreshList can fill the adapter and
        // handle auto-play now.
        playlist = resourceBuilder.build();
        refreshList();
      }
    } else {
      // A recreation already restored these flags; only a fresh start recomputes them here.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio413197_track_types,
            R.array.Audio413197_track_files);
      }
      // Resume the refresh animation for an expansion that is still running.
      if (Audio413197_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      rotation = defaultDisplay.getRotation();
    }
    applyColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialog 2 is the track info view that onPrepareDialog fills; OK or cancel clears
    // showingTrackInfo. Dialog 3 is an indeterminate progress dialog shown during the lookup;
    // cancelling it cancels pendingTask, forgets the item and removes the dialog so the next
    // showDialog(3) builds a fresh one.
    switch (id) {
    case 2:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          showingTrackInfo = false;
        }
      }).create();
    case 3: {
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.getting_track_info));
      dialog.setIndeterminate(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialogInterface) {
          if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
            pendingItem = null;
            removeDialog(3);
          }
        }
      });
      return dialog;
    }
    default:
      return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Share becomes an always-shown action with its icon, or is removed. The refresh item stays
    // only when needRefreshAction is set, and refreshItem is captured then so a deferred refresh
    // animation can start.
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // Cancels any running lookup and drops the service reference; unbinding was done in onStop.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    // goto_current_track only toasts. Refresh saves the scroll row and re-expands. Repeat items
    // need a playlist and toast nothing. Shuffle items apply the mode but still report unhandled,
    // so the superclass also sees them.
    switch (item.getItemId()) {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      savePreferences();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share: {
      String text = "";
      // Share text comes from the prepared service's now-playing text plus its current item's uri
      // when shareable, else from describeItem on our current item, else from the app-title
      // variant. E.g. now-playing Song on a shareable item gives listening_to(Song), a space and
      // the uri.
      if (audioService != null && audioService.isPrepared()) {
        String nowPlaying = audioService.getNowPlayingText();
        if (nowPlaying != null && nowPlaying.length() > 0
            && !nowPlaying.equals(getString(R.string.no_track))) {
          text = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem current = audioService.getCurrentItem();
        if (current != null && current.isShareable()) {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + current.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        text = describeItem(playlist.getCurrentItem());
      }
      String shareText = text.length() == 0
          ? getString(R.string.listening_to, TitleHelper.getTitle(this, appNameId)) : text;
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(intent);
      handled = true;
      break;
    }
    case R.id.shuffle_mode_off:
      setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  protected void onPause() {
    // Saves the scroll row and playback state each time the screen leaves the foreground.
    super.onPause();
    savePreferences();
    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 is refilled from the trackInfo fields each time it is shown; each section's
    // heading, divider and text show only when its value is non-empty.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty title falls back to track_has_no_title.
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // Restore the previous scroll position
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // The scroll is posted so it runs after layout, once the new text has a height to
            // scroll through.
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    } else if (id == 3) {
      // Dialog 3 starts the info lookup for pendingItem; without one it just closes again.
      final AudioItem item = pendingItem;
      if (item != null) {
        // Live streams use StreamInfoTask on their uri unless it equals lastBadHtml, in which case
        // the empty metadata is shown at once.
        if (item.type.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            pendingItem = item;
            StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {
              @Override
              public void onInfoReady(TrackMetadata info) {
                showTrackInfo(item, info);
              }
            };
            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
            pendingTask = streamTask;
            streamTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, TrackMetadata.empty());
          return;
        }
        pendingItem = item;
        // Asset and file lookups report through this listener, which passes null metadata, so the
        // dialog shows the item's own title and description.
        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
          @Override
          public void onInfoReady(AudioItem info) {
            showTrackInfo(item, null);
          }
        };
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          pendingTask = assetTask;
          try {
            String fileName = item.uri;
            // A lookup restored with the activity runs before the list is loaded again; the folder
            // is then that of the list's base name.
            String folder = playlist != null ? playlist.folder : "Audio413197";
            // E.g. folder Audio413197 and uri x.mp3 open Audio413197/x.mp3; a null or empty folder
            // opens the uri as it is.
            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          } catch (IOException e) {
            e.printStackTrace();
            pendingTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(3);
                }
              });
            }
            return;
          }
        }
        // Anything that is neither a stream nor an asset is read by FileInfoTask from its uri.
        FileInfoTask remoteTask = new FileInfoTask(listener);
        pendingTask = remoteTask;
        remoteTask.execute(new String[] { item.uri });
        return;
      }
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(3);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Each time the menu opens, the submenu entries matching the stored shuffle and repeat modes
    // are checked.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode) {
        case ONE_TRACK:
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          checkedId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1 to 3 come from setAsSound; on a grant the stored track is set as the
    // matching sound. The pending request is cleared whatever the outcome, also for codes handled
    // by the superclass.
    switch (requestCode) {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    permissionRequest = -1;
    permissionTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // For expandable lists the manager's saved status is read again when the screen returns:
    // EXPANDED starts a new expansion, SAVED a reload with a one-day max age, and other statuses
    // do nothing.
    if (playlistExpandable) {
      AdHelper.reset();
      PlaylistStatus status = Audio413197_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Saves the track info state and the flags that onCreate reads back.
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is captured only while dialog 2 is showing; otherwise the last value stays
    // in the field.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Binds AudioService with a START action unless a bind exists or is pending, then registers
    // receivers for service, ringtone and playlist manager broadcasts, creating each only while
    // its field is null so a second onStart can't register twice.
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.zallerel.yirumadanrichardpiano.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.zallerel.yirumadanrichardpiano.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.zallerel.yirumadanrichardpiano.broadcast.STATE_CHANGED");
      filter.addAction("com.zallerel.yirumadanrichardpiano.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.zallerel.yirumadanrichardpiano.broadcast.POSITION_CHANGED");
      filter.addAction("com.zallerel.yirumadanrichardpiano.broadcast.TRACK_CHANGED");
      filter.addAction("com.zallerel.yirumadanrichardpiano.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.zallerel.yirumadanrichardpiano.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.zallerel.yirumadanrichardpiano.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.zallerel.yirumadanrichardpiano.Audio413197.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.zallerel.yirumadanrichardpiano.Audio413197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.zallerel.yirumadanrichardpiano.Audio413197.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.zallerel.yirumadanrichardpiano.Audio413197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.zallerel.yirumadanrichardpiano.Audio413197.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // Refresh the controls from whatever service reference is held; onServiceConnected refreshes
    // them again once the connection arrives.
    updatePlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // The playlist is saved only for expandable lists, and only while the manager is neither saving
    // nor expanding, so a save doesn't collide with another save or a running expansion.
    if (playlistExpandable && !Audio413197_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    // A running cache sync is cancelled so it doesn't outlive the visible screen.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinding also covers a bind still in flight, and resets both flags so the next onStart
    // binds again.
    if (serviceBound || bindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cached views are dropped so they are looked up again after a restart.
    trackTitleView = null;
    seekBar = null;
    // The refresh item goes back to normal and any deferred start is dropped.
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    // A background of -1 leaves the controls' background as it is, but the text color is still
    // applied.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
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

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Handles the manager's results. LOADED and EXPANDED replace the activity's playlist with
      // the manager's current one, reapply the stored modes, sync the service and refresh the
      // list; LOADED also saves the list back and updates the controls, EXPANDED stops the refresh
      // animation. NOT_LOADED starts an expansion.
      String action = intent.getAction();
      boolean updateService = true;
      if ("com.zallerel.yirumadanrichardpiano.Audio413197.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Decided against the old list before playlist is replaced: the service gets the new list
        // directly when it has none or plays the list this screen showed, and is left alone when
        // it plays another one.
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
        Playlist loaded = Audio413197_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playbackOrder;
          // syncServicePlaylist runs before the direct hand-over so the current track is carried
          // over into the new list first.
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updatePlaybackUi();
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            // A paused service on this list makes the time blink, as onServiceConnected does.
            startBlink();
          }
        }
        return;
      }
      if ("com.zallerel.yirumadanrichardpiano.Audio413197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        expandPlaylist();
        return;
      }
      if ("com.zallerel.yirumadanrichardpiano.Audio413197.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
        Playlist expanded = Audio413197_PlaylistManager.getCurrentPlaylist();
        if (expanded != null) {
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playbackOrder;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshAnimation();
        return;
      }
      // Only an ERROR broadcast with the ERROR_EXPANDING status has an effect, stopping the
      // refresh animation. A status name that isn't a PlaylistStatus constant makes valueOf throw.
      if (!"com.zallerel.yirumadanrichardpiano.Audio413197.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.zallerel.yirumadanrichardpiano.Audio413197.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusExtra = intent.getStringExtra("com.zallerel.yirumadanrichardpiano.PlaylistManager.extra.STATUS");
        if (statusExtra != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status) {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            stopRefreshAnimation();
            return;
          default:
            return;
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

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every service broadcast is ignored while the service plays another list, so another
      // screen's playback doesn't touch these controls.
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.zallerel.yirumadanrichardpiano.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.zallerel.yirumadanrichardpiano.extra.STATE");
        intent.getIntExtra("com.zallerel.yirumadanrichardpiano.extra.PLAYER_TYPE", 0);
        // valueOf throws when the STATE extra is missing or isn't a PlayerState constant, so the service
        // must always send it.
        switch (AudioService.PlayerState.valueOf(state)) {
        // Preparing shows the new title and the pause button at once and clears the time.
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayButtons(true);
          stopBlink();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;
        // Stopped resets the bar and blanks a real title, keeping no_track as it is.
        case Stopped:
          resetProgress();
          updatePlayButtons(false);
          stopBlink();
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }
          break;
        // Playing refreshes duration and position and restarts progressUpdater.
        case Playing:
          updatePlaybackUi();
          updatePlayButtons(true);
          stopBlink();
          break;
        // Paused shows the play button and blinks the time.
        case Paused:
          updatePlayButtons(false);
          startBlink();
          break;
        default:
          break;
        }
        // Rows redraw after every state change so the current row reflects it.
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.zallerel.yirumadanrichardpiano.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing SEEK_POSITION extra reads as 0.
          int position = intent.getIntExtra("com.zallerel.yirumadanrichardpiano.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.zallerel.yirumadanrichardpiano.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.zallerel.yirumadanrichardpiano.extra.NOW_PLAYING_TEXT");
        // An empty text becomes no_track; a non-empty one is blanked while the service is stopped
        // and a real title is showing.
        if (nowPlaying != null && nowPlaying.length() != 0) {
          if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
              && statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
        } else {
          nowPlaying = getString(R.string.no_track);
        }
        setTrackTitle(nowPlaying);
        return;
      }
      // TRACK_CHANGED needs nothing here; ERROR shows its message, when present, in the title
      // line.
      if (!"com.zallerel.yirumadanrichardpiano.broadcast.TRACK_CHANGED".equals(action)
          && "com.zallerel.yirumadanrichardpiano.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.zallerel.yirumadanrichardpiano.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Brings the cache state of the playlist's items in line with the files on
   * storage and with what the audio service is playing.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio413197 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist list = activity.playlist;
      boolean changed = false;
      // Runs only with a playlist and a cache service. storageAvailable comes from the caching
      // switch and networkAvailable from the auto-download switch.
      if (list != null && activity.cacheService != null) {
        boolean storageAvailable = NetworkPrefs.isCachingEnabled();
        boolean networkAvailable = NetworkPrefs.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another playlist, no item may count as current.
          // AudioItem.empty() stands in so that isSameItem is never asked to match a real track.
          AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          // With a service, tracked items get their downloaded flag checked against storage and
          // their play status matched with the service.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem trackItem = activity.playlist.getItem(i);
            if (trackItem != null) {
              String uri = trackItem.uri;
              boolean isCurrent = trackItem.isSameItem(currentItem);
              // Only tracks the cache service already knows are reconciled; others are left
              // untracked.
              if (activity.cacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // A downloaded item whose file is gone, or with caching off, is marked not
                // downloaded.
                if (cacheItem.downloaded) {
                  if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.filePath))) {
                    activity.cacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                  if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath)) {
                    activity.cacheService.setDownloaded(uri, true);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheItemStatus status = cacheItem.status;
                // Queued items are queued again when auto-download is on, but only cacheable
                // tracks that aren't live streams.
                if (networkAvailable && status == CacheItem.CacheItemStatus.QUEUED) {
                  if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                    activity.cacheService.queueDownload(trackItem.uri);
                  }
                } else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
                    && (!playingThisPlaylist || !isCurrent)) {
                  // A PLAYING or STREAMING mark on any track that isn't the service's current one
                  // becomes STOPPED.
                  activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                  changed = true;
                }
              }
              // The current track's status mirrors the service: STREAMING or PLAYING while
              // playing, PAUSED while paused; any other state leaves it as it is.
              if (playingThisPlaylist && isCurrent) {
                CacheItem.CacheItemStatus newStatus;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    newStatus = CacheItem.CacheItemStatus.STREAMING;
                  } else {
                    newStatus = CacheItem.CacheItemStatus.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newStatus = CacheItem.CacheItemStatus.PAUSED;
                }
                activity.cacheService.setStatus(uri, newStatus);
                changed = true;
              }
            }
          }
        } else {
          // Without a service only the downloaded flags are reconciled, with the same rules as
          // above.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem trackItem = activity.playlist.getItem(i);
            if (trackItem != null) {
              String uri = trackItem.uri;
              if (activity.cacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath)) {
                    continue;
                  }
                  activity.cacheService.setDownloaded(uri, false);
                } else {
                  if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath)) {
                    activity.cacheService.setDownloaded(uri, true);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }
      // The Boolean tells onPostExecute whether rows need redrawing.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // A cancelled task or one that changed nothing doesn't redraw.
      if (!isCancelled() && changed && activity.recycler != null) {
        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
