/*
 * Owns one MediaPlayer and the playlist it plays, and turns start commands into play, pause, stop,
 * previous and next. A track change releases the old player, broadcasts TRACK_CHANGED and
 * NOW_PLAYING_TEXT_CHANGED, and prepares a new player asynchronously. The prepared callback starts
 * playback only if playWhenReady is still set. Every state change is copied into the playlist's
 * playerState and broadcast as STATE_CHANGED.
 */
package com.zallerel.yirumadanrichardpiano;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the current item of its playlist with a MediaPlayer: a {@code file} item from the assets
 * in the playlist's folder, any other item from its URL. Started with the actions of the
 * get*Action() methods and bound (START) by the screens, which follow it through local broadcasts.
 */
public class AudioService extends Service {

  public enum PlayerState { Preparing, Playing, Paused, Stopped }

  private static final String PREFIX = "com.zallerel.yirumadanrichardpiano.";
  private static final String ACTION = PREFIX + "audio.action.";
  private static final String BROADCAST = PREFIX + "broadcast.";
  private static final String EXTRA = PREFIX + "extra.";

  /** The running service, for the playlist managers' static calls. */
  private static volatile AudioService instance;

  /** Where (ms) a newly prepared track starts. */
  public int startPosition;

  /**
   * Bound to the main looper, so playlist swaps from other threads run on the same thread as the
   * start commands.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private LocalBroadcastManager broadcastManager;
  private Playlist playlist;
  private MediaPlayer player;
  /**
   * True only between onPrepared and the next releasePlayer. Getters and seekTo check it before
   * they touch the player.
   */
  private boolean prepared;
  /**
   * Read by onPrepared to choose between Playing and Paused. pause, stop and setPlayWhenReady
   * clear it.
   */
  private boolean playWhenReady;
  private PlayerState state = PlayerState.Stopped;
  /** The data source of the loaded track (asset path or URL), null when none. */
  private String source;
  private AudioItem currentItem;
  private String nowPlayingText = "";
  /**
   * Kept from the last PLAY intent and repeated in every STATE_CHANGED broadcast.
   */
  private int playerType;

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    instance = this;
  }

  @Override
  public void onDestroy() {
    instance = null;
    releasePlayer();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new LocalBinder that wraps this service.
    return new LocalBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent matches no action, so nothing runs and the service returns START_NOT_STICKY.
    String action = intent != null ? intent.getAction() : null;
    if (getPlayAction().equals(action)) {
      playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
      // A missing TRACK_INDEX becomes -1, which play() treats as the current track.
      play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
    } else if (getPauseAction().equals(action)) {
      pause();
    } else if (getStopAction().equals(action)) {
      stop();
    } else if (getPrevAction().equals(action)) {
      // When previous() or next() returns false, nothing is played and the player is left as it
      // is.
      if (playlist != null && playlist.previous()) {
        play(playlist.getCurrentIndex());
      }
    } else if (getNextAction().equals(action)) {
      if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
        play(playlist.getCurrentIndex());
      }
    }
    // START_NOT_STICKY: if the process is killed, the service is not recreated until a new command
    // arrives.
    return START_NOT_STICKY;
  }

  /**
   * Called on a playlist manager's thread with a loaded (or expanded) list: it replaces the running
   * service's list of the same id, keeping the track that plays current.
   */
  public static void onPlaylistLoaded(Playlist playlist) {
    replacePlaylist(playlist);
  }

  public static void onPlaylistExpanded(Playlist playlist) {
    replacePlaylist(playlist);
  }

  private static void replacePlaylist(final Playlist loaded) {
    final AudioService service = instance;
    if (service != null) {
      service.handler.post(new Runnable() {
        @Override
        public void run() {
          Playlist old = service.playlist;
          // Only a different object for the same playlist replaces the current one. The same
          // object, or a different playlist, is ignored. The playing item is found again by uri:
          // if it sits at index 2 in the old list and 5 in the reloaded one, the new list's index
          // becomes 5. If the item is gone, the loaded list keeps its own index.
          if (old != null && old != loaded && old.isSamePlaylist(loaded)) {
            int index = service.currentItem != null ? loaded.indexOf(service.currentItem.uri) : -1;
            if (index != -1) {
              loaded.setCurrentIndex(index);
            }
            // The new list takes over the player state, so it matches the playback already in
            // progress.
            loaded.playerState = service.state;
            service.playlist = loaded;
          }
        }
      });
    }
  }

  /** Plays an index of the list (below 0: the current one, or 0); resumes it if it is loaded. */
  private void play(int index) {
    if (playlist == null) {
      return;
    }
    if (index < 0) {
      // For example, -1 with current index 3 plays 3, and with current index -1 it plays 0.
      index = Math.max(playlist.getCurrentIndex(), 0);
    }
    AudioItem item = playlist.getItem(index);
    // A null item changes neither the current index nor the player.
    if (item == null) {
      return;
    }
    // The index is set before the reload check, so selecting the same track still updates the
    // list's position.
    playlist.setCurrentIndex(index);
    playWhenReady = true;

    // Asset uris are relative to the playlist's folder: folder "songs" and uri "a.mp3" give
    // "songs/a.mp3".
    String src = item.isAsset() ? playlist.folder + "/" + item.uri : item.uri;
    // The same source is not reloaded. If it is still preparing, the playWhenReady set above makes
    // onPrepared start it.
    if (player != null && src.equals(source)) {
      if (prepared && !player.isPlaying()) {
        player.start();
        setState(PlayerState.Playing);
      }
      return;
    }

    // Order matters: releasePlayer clears source, so source is assigned after it.
    releasePlayer();
    source = src;
    currentItem = item;
    // An item without a title shows its uri.
    nowPlayingText = item.title != null ? item.title : item.uri;
    send(new Intent(BROADCAST + "TRACK_CHANGED"));
    send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
        .putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
    setState(PlayerState.Preparing);

    player = new MediaPlayer();
    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0) {
          mp.seekTo(startPosition);
        }
        // pause() or setPlayWhenReady(false) may have cleared the flag during preparation, in
        // which case the track waits in Paused.
        if (playWhenReady) {
          mp.start();
          setState(PlayerState.Playing);
        } else {
          setState(PlayerState.Paused);
        }
      }
    });
    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        onTrackEnded();
      }
    });
    player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
      }
    });
    try {
      if (item.isAsset()) {
        AssetFileDescriptor fd = getAssets().openFd(src);
        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // The player needs the descriptor only while setDataSource runs, so it is closed right
        // after.
        fd.close();
      } else {
        player.setDataSource(src);
      }
      player.prepareAsync();
    } catch (Exception e) {
      fail();
    }
  }

  /**
   * At a track's end the playlist advances under its repeat mode: ONE_TRACK stays (the loaded track
   * restarts), ALL_TRACKS wraps, OFF stops after the last track.
   */
  private void onTrackEnded() {
    if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
      play(playlist.getCurrentIndex());
    } else {
      stop();
    }
  }

  private void pause() {
    // Cleared even when nothing is playing, so a track still preparing waits in Paused once it is
    // ready.
    playWhenReady = false;
    // A pause during preparation changes no state here; onPrepared sets Paused later.
    if (player != null && prepared && player.isPlaying()) {
      player.pause();
      setState(PlayerState.Paused);
    }
  }

  private void stop() {
    playWhenReady = false;
    // Releasing clears source, so a later play of the same track prepares it again from the start.
    releasePlayer();
    setState(PlayerState.Stopped);
  }

  /** Stops with an ERROR broadcast for a track that cannot be played. */
  private void fail() {
    // stop() runs first, so the ERROR broadcast follows STATE_CHANGED Stopped. nowPlayingText
    // still holds the failed track's title.
    stop();
    send(new Intent(BROADCAST + "ERROR")
        .putExtra(EXTRA + "ERROR_MESSAGE", "Unable to play " + nowPlayingText));
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
    // Reset even when there is no player, so the next play() always builds a new one.
    prepared = false;
    source = null;
  }

  private void setState(PlayerState newState) {
    state = newState;
    if (playlist != null) {
      // The playlist keeps the same state, so it can be handed over in replacePlaylist.
      playlist.playerState = newState;
    }
    send(new Intent(BROADCAST + "STATE_CHANGED")
        .putExtra(EXTRA + "STATE", newState.name())
        .putExtra(EXTRA + "PLAYER_TYPE", playerType));
  }

  private void send(Intent intent) {
    // Every category of an intent must appear in a receiver's IntentFilter, so receivers must list
    // CATEGORY_DEFAULT.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.sendBroadcast(intent);
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist playlist) {
    // Changes no player state. The next PLAY picks its item from this list.
    this.playlist = playlist;
  }

  /** False clears a pending start of the track being prepared. */
  public void setPlayWhenReady(boolean playWhenReady) {
    this.playWhenReady = playWhenReady;
  }

  /** Seeks the loaded track and broadcasts POSITION_CHANGED. */
  public void seekTo(int ms) {
    // Ignored before preparation. The broadcast reports the requested position, not the position
    // the player reaches.
    if (prepared) {
      player.seekTo(ms);
      send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
    }
  }

  /** Position in ms, -1 when no track is loaded. */
  public int getCurrentPosition() {
    return prepared ? player.getCurrentPosition() : -1;
  }

  /** Duration in ms, -1 when unknown. */
  public int getDuration() {
    return prepared ? player.getDuration() : -1;
  }

  public boolean isPrepared() {
    return prepared;
  }

  public boolean isPlaying() {
    // Reads the tracked state, not player.isPlaying(), so Preparing counts as not playing.
    return state == PlayerState.Playing;
  }

  public boolean isPaused() {
    return state == PlayerState.Paused;
  }

  public boolean isStopped() {
    return state == PlayerState.Stopped;
  }

  /** True when the loaded track is a live stream. */
  public boolean isStreaming() {
    // The loaded item's type must be set, or this throws NullPointerException.
    return currentItem != null && currentItem.type.isLiveStream();
  }

  /** The loaded track's title, "" before any. */
  public String getNowPlayingText() {
    return nowPlayingText;
  }

  /** The loaded track, null before any. */
  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public PlayerState getPlayerState() {
    return state;
  }

  public Playlist.ShuffleMode getShuffleMode() {
    // Without a playlist, reports SEQUENTIAL.
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public Playlist.RepeatMode getRepeatMode() {
    // Without a playlist, reports OFF.
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(Playlist.RepeatMode mode) {
    // Without a playlist, the mode is dropped.
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
  }

  public String getPlayAction() {
    return ACTION + "PLAY";
  }

  public String getPauseAction() {
    return ACTION + "PAUSE";
  }

  public String getStopAction() {
    return ACTION + "STOP";
  }

  public String getPrevAction() {
    return ACTION + "PREV";
  }

  public String getNextAction() {
    return ACTION + "NEXT";
  }
}
