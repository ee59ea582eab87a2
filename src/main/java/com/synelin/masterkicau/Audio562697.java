/*
 * Shows a playlist of audio tracks with a player control bar. Playback runs through a bound
 * AudioService, downloads through a bound AudioCacheService, and loading, expanding and saving of
 * the playlist through a playlist manager service that is reached by intents. onStart binds both
 * services and registers four local broadcast receivers, and onStop unbinds and unregisters them,
 * so the service connections and receivers exist only between those two calls. Button clicks, row
 * taps and context menu picks become intents or calls to the services, and the services answer
 * with broadcasts that the receivers turn into seek bar, title and list updates. Shuffle and
 * repeat modes are kept in shared preferences and copied into both the local playlist and the
 * service's playlist whenever they change.
 */
package com.synelin.masterkicau;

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
 * Main activity that shows the audio playlist.
 */
public class Audio562697 extends AndromoActivity implements
    View.OnClickListener,
    TrackListAdapter.TrackClickListener,
    TrackListAdapter.ContextMenuListener {

  private static boolean enabled = true;

  /**
   * Name of the preferences file that getPrefs opens. Only the shuffle and repeat modes are kept
   * there; the scroll row, last track and player state go to the activity's own file from
   * getPreferences.
   */
  private static final String PREF_VERSION = "com.synelin.masterkicau.AudioActivity";
  private static final String PREF_SHUFFLE = "PLAYLIST_MODE";
  private static final String PREF_REPEAT = "REPEAT_MODE";
  /**
   * Written by savePlaybackState as the first fully visible row, and read back by refreshAdapter
   * to scroll the list to that row.
   */
  private static final String PREF_SCROLL = "listIndex";
  /**
   * Both are written by savePlaybackState from the playlist's current index and the name of its
   * playback state.
   */
  private static final String PREF_LAST_TRACK = "currentTrack";
  private static final String PREF_PLAYER_STATE = "playerState";

  /**
   * Ids of the two managed dialogs. onCreateDialog builds them, and onPrepareDialog fills the info
   * dialog or, for the progress dialog, starts the metadata fetch.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /** The key we will use to store our application-specific properties. */
  private static final String PLAYLIST_KEY = "Audio562697/playlist_595786_591227_562697";

  /**
   * Shared by all instances of the class; isParentReachable asks it whether the parent screen can
   * be reached.
   */
  private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();

  /** The playlist recycler view. */
  protected RecyclerView recyclerView;

  /** The recycler view layout manager. */
  protected LinearLayoutManager layoutManager;

  /** The refresh menu item. */
  private MenuItem refreshMenuItem;

  /** The music player seekbar. */
  private SeekBar seekBar;

  /** The current time TextView. */
  private TextView currentTimeView;

  /** The total time TextView. */
  private TextView totalTimeView;

  /** The "what is playing" TextView. */
  private TextView titleView;

  /** Dialog view for viewing metadata. */
  private View trackInfoView;

  /** Current status text, aka song name. */
  private String statusText;

  /** The Audio App playlist. */
  private Playlist playlist;

  /** The toolbar background color. */
  private int toolbarColor;

  /** The currently active accent color, for use in player controls. */
  private int accentColor = -536870913;

  /** The currently active icon color, for use in player controls. */
  private int iconColor = -536870913;

  /** Receives updates from the player services. */
  private AudioServiceReceiver audioServiceReceiver;

  /** Receives updates from the ringtone service. */
  private SetRingtoneReceiver setRingtoneReceiver;

  /** Receives updates from the playlist manager. */
  private PlaylistManagerReceiver playlistManagerReceiver;

  /** Receives updates from the cache service. */
  private AudioCacheServiceReceiver audioCacheServiceReceiver;

  /** Manages broadcasts sent by the player service. */
  private LocalBroadcastManager localBroadcastManager;

  /** Whether or not the player service is currently bound. */
  private boolean playerBound = false;

  /** Whether or not the player service is currently binding. */
  private boolean playerConnecting = false;

  /** True if ringtones can be set for this activity. */
  private boolean ringtoneEnabled = true;

  /** True if notifications can be set for this activity. */
  private boolean notificationEnabled = true;

  /** True if alarms can be set for this activity. */
  private boolean alarmEnabled = true;

  /** True if the current track can be shared. */
  private boolean shareEnabled = true;

  /** True if we can show the share action on the action bar. */
  private boolean showShareAction = true;

  /** The player service reference. */
  private AudioService audioService;

  /** Whether the current time is shown on the next blink. */
  private boolean blinkState = false;

  /** Posts UI updates to the main thread. */
  private final Handler handler = new Handler();

  /** Used to track screen rotations. */
  private int lastRotation = -1;

  /** The player type read in onStart. */
  private PlayerType playerType = PlayerType.STREAM;

  /** The play button view. */
  private ImageButton playButton;

  /** The pause button view. */
  private ImageButton pauseButton;

  /** Color used for the default share text. */
  int listeningColor = -1;

  /** Request code of a pending permission request. */
  private int pendingRequestCode = -1;

  /** Track position of a pending permission request. */
  private int pendingPermissionCode = -1;

  /** Service to cache audio files. */
  private AudioCacheService audioCacheService;

  /** Listener for the cache service. */
  private AudioCacheApi statusListener;

  /** The current toast our activity is showing. */
  private Toast toast = null;

  /** Whether the refresh action is shown. */
  private boolean needRefreshAction;

  /** If we are actively showing a refresh spinner. */
  private boolean showRefreshSpinner;

  /** Whether the playlist can be expanded. */
  private boolean playlistExpandable;

  /** If the activity is retaining instance state. */
  private boolean retainingInstance;

  /** True if the first track should play once the playlist is ready. */
  private boolean autoPlayPending;

  /** Track to play once the player service and playlist are ready. */
  private int autoPlayTrack = -1;

  /** The currently saved track info. */
  String trackInfoTitle;
  /**
   * fillTrackInfo sets these fields, onSaveInstanceState and onCreate carry them across a
   * rotation, and onPrepareDialog hides the heading, divider and value of each one that is null or
   * empty.
   */
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  /**
   * Holds the multi-line stream status block (online state, listeners, bitrate) that fillTrackInfo
   * builds; it is empty when no stream info came back.
   */
  String trackInfoShoutcast;
  /**
   * Copied from the item's description; when it is not empty, onPrepareDialog also restores
   * trackInfoScrollY in the dialog's scroll view.
   */
  String trackInfoDescription;

  /** The scroll position of the description view. */
  int trackInfoScrollY;

  /** True if we are currently showing track info. */
  boolean showingTrackInfo;

  /** The AudioItem we are fetching metadata for. */
  AudioItem pendingItem;

  /** The last bad HTML. */
  volatile String lastBadUrl;

  /** Task that updates the cache states of the playlist items. */
  private Audio562697.CacheSyncTask metadataTask;

  /** The running track info task. */
  MetadataTask pendingTask;

  /** State of the Audio cache service connection. */
  private boolean cacheServiceBound;

  /** The connection to the player service. */
  private ServiceConnection playerConnection = new ServiceConnection() {
    // Runs once the bind from onStart or playTrack completes. The service object is read from the
    // binder's serviceRef, so audioService can still be null here, and each use below checks it.
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      playerBound = true;

      // The controls are refreshed first so the seek bar and title match the service before any
      // playlist hand-over.
      refreshPlaybackUi();
      // A track that was paused before the activity came back gets its blinking time again here,
      // because onStop stops the blink.
      if (audioService != null && isPlayingCurrentPlaylist()
          && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startTitleBlink();
      }

      // Three cases. If the service has no playlist or an empty one, it gets this one. If it has a
      // non-empty one that matches, the activity adopts the service's object so both share one
      // current index. If it has a non-matching one, that one is left alone.
      if (playlist != null && audioService != null) {
        Playlist p = audioService.getPlaylist();
        if (p == null || p.size() == 0) {
          audioService.setPlaylist(playlist);
          // Resetting the start index and turning auto start off is the same pair of steps used
          // wherever this class hands the service a playlist.
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        } else {
          // Use the player service's playlist if it is the same one
          if (playlist.matches(p)) {
            playlist = p;
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // The adapter is switched to the adopted playlist so its rows read the same object
            // that the service advances.
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(p);
            }
          }
        }
        // A track asked for by the launching intent's AutoPlayTrack extra wins over
        // autoPlayPending. Both are cleared so that a reconnect after another onStop and onStart
        // does not play again. Example: AutoPlayTrack 3 plays track 3 and then sets autoPlayTrack
        // to -1.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // The icons are refreshed after the hand-over because the modes come from preferences,
      // whichever playlist ended up in use.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the bound flag is cleared; audioService keeps its old reference until onDestroy sets
      // it to null.
      playerBound = false;
    }
  };

  /** Connection to the cache service. */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // Asks the cache service to switch to the shared index file and then to load and merge this
      // screen's own file (Audio562697_cache.dat here), in that order, before the first sync pass.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.loadAndMerge(screenName() + "_cache.dat");
      // startCacheSync does nothing while audioCacheService is null, and this callback is where
      // that field is set, so the first pass after a bind starts here.
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // statusListener is dropped together with the connection; audioCacheService itself stays set
      // until onStop clears it.
      cacheServiceBound = false;
      statusListener = null;
    }
  };

  /** Blinks the current time view while paused. */
  private BlinkController titleBlinker = new BlinkController(new Runnable() {
    // Each tick flips the current time view between visible and invisible, with BlinkController
    // deciding the timing. Because the blink can stop in either state, stopTitleBlink forces the
    // view back to VISIBLE.
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkState) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkState = !blinkState;
      }
    }
  });

  /** The pending update runnable. */
  private Runnable progressUpdater = new Runnable() {
    // Polls the service's position once a second. It reposts itself only while the service plays,
    // so a pause or stop ends the loop at the next tick; refreshPlaybackUi starts it again.
    @Override
    public final void run() {
      if (audioService != null && seekBar != null) {
        int pos = audioService.getPosition();
        // A position of -1 is passed to the bar, which ProgressBar clamps to 0, and the label
        // shows 0:00.
        if (pos != -1) {
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormatter.format(pos));
        } else {
          seekBar.setProgress(pos);
          setCurrentTime("0:00");
        }

        if (audioService.isPlaying()) {
          // The next tick reads the seekBar field again, so after onStop sets it to null the loop
          // ends at the null check.
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  // What the screens built on this one (Audio134724) override: their playlist manager, resources,
  // file and playlist names, and track info helpers.
  String screenName() { return "Audio562697"; }
  String playlistName() { return PLAYLIST_KEY; }
  int titleRes() { return R.string.Audio562697_activity_title; }
  int filesRes() { return R.array.Audio562697_track_files; }
  int titlesRes() { return R.array.Audio562697_track_titles; }
  int descriptionsRes() { return R.array.Audio562697_track_descriptions; }
  int typesRes() { return R.array.Audio562697_track_types; }
  int rowLayout() { return R.layout.audio_list_row_audio562697; }
  Class<?> managerClass() { return Audio562697_PlaylistManager.class; }
  String actionPrefix() { return Audio562697_PlaylistManager.getActionPrefix(); }
  /**
   * Used by the download-and-play context action, which wraps this intent in a PendingIntent so
   * the play request carries a way to load this screen's playlist file.
   */
  Intent createLoadIntent(String filename) { return Audio562697_PlaylistManager.createLoadIntent(this, filename); }
  PlaylistStatus readStatus() { return Audio562697_PlaylistManager.readStatus(this); }
  boolean isLoading() { return Audio562697_PlaylistManager.isLoading(this); }
  boolean isExpanding() { return Audio562697_PlaylistManager.isExpanding(this); }
  boolean isSaving() { return Audio562697_PlaylistManager.isSaving(this); }
  Playlist getCurrentPlaylist() { return Audio562697_PlaylistManager.getCurrentPlaylist(); }
  void setCurrentPlaylist(Playlist pl) { Audio562697_PlaylistManager.setCurrentPlaylist(pl); }
  /**
   * Stream items get their info from a RemoteMetadataTask with this listener. Asset and file items
   * use tagCallback, and fallbackRunnable runs when an asset file cannot be opened.
   */
  RemoteMetadataTask.StreamInfoListener streamListener(AudioItem item) { return new ShoutcastInfoListener(this, item); }
  TrackInfoCallback tagCallback(AudioItem item) { return new TrackInfoLoadCallback(this, item); }
  Runnable fallbackRunnable(AudioItem item, TrackInfoCallback callback) { return new TrackInfoFallbackRunnable(callback); }

  /**
   * At most one of play and pause is visible. Pause shows only while playing and while the service
   * holds this activity's playlist, so playback started from another screen leaves the play button
   * showing here. Both views are looked up once and then cached.
   */
  private final void updatePlayPauseButtons(boolean playing) {
    playing = playing && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode,
      Intent data) {
    // 50 is the request code that requestWriteSettingsPermission uses for the system
    // write-settings screen. On return, if access was granted and a ringtone action is still
    // pending, the storage permission step continues with the same code and position; otherwise
    // the pending pair is cleared.
    switch (requestCode) {
      case 50: {
        // Called by system when returning from settings activity
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
            requestStoragePermission(pendingRequestCode, pendingPermissionCode);
          }
        } else {
          pendingPermissionCode = -1;
          pendingRequestCode = -1;
        }
        break;
      }
      default: {
        break;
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
    // Play, pause and stop work only with a bound service, but they do not check which playlist it
    // holds. Prev and next move the service's track only when it plays this playlist.
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        // Play hands the service this playlist and starts at the playlist's current index, or at 0
        // when there is no playlist.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          // The action string and the class both come from the service object, so the intent
          // reaches the class that is actually bound.
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int currentIndex = 0;
          if (playlist != null) {
            currentIndex = playlist.getCurrentIndex();
          }
          intent.putExtra("com.synelin.masterkicau.extra.TRACK_INDEX", currentIndex);
          intent.putExtra("com.synelin.masterkicau.extra.PLAYER_TYPE", 0);
          startService(intent);

          getEventAction();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // When the service is not playing this playlist, only the local current index moves and
        // the list is redrawn to show the new highlight; nothing starts playing.
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Any mode other than SEQUENTIAL counts as on, so a tap always ends in SHUFFLE or
        // SEQUENTIAL and toasts which one it is.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF, and
        // toasts the new mode.
        Playlist.RepeatMode rm = getRepeatMode();
        switch (rm) {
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
          default: {
            break;
          }
        }
      }
    }
  }

  /**
   * statusText is stored even when the view is missing, so onSaveInstanceState and
   * refreshPlaybackUi can still read the last title.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * The view is cached after the first lookup. Unlike titleView, onStop does not clear it.
   */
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

  private void startTitleBlink() {
    if (titleBlinker != null) {
      titleBlinker.start();
    }
  }

  /**
   * When currentTimeView was never looked up, the blinker is not stopped; its runnable does
   * nothing without the view.
   */
  private void stopTitleBlink() {
    if (titleBlinker != null && currentTimeView != null) {
      titleBlinker.stop();

      // Make sure the current time is visible again
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);

    getEventAction();
    getActivityTitleForAnalytics();
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // onCreateTrackContextMenu puts the track position in the item id and the action in the group
    // id; -1 carries no track.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    // Groups 1 to 3 are ringtone, notification and alarm; setRingtone later maps them to
    // RingtoneManager types 1, 2 and 4.
    switch (item.getGroupId()) {
      case 1: // ringtone
        // Ringtone, notification and alarm share one path. With write-settings access the request
        // goes straight to the storage permission step. Without it, the user is first sent to the
        // system settings screen, and onActivityResult resumes with the same code and position.
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
        }
        return true;
      case 2: // notification
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
        }
        return true;
      case 3: // alarm
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
        }
        return true;
      // Builds a plain-text ACTION_SEND intent describing the selected track. A missing playlist
      // or item shows a toast instead, and nothing is sent.
      case 4: { // share
        if (shareEnabled) {
          Intent share = null;
          if (playlist != null) {
            AudioItem selected = playlist.getItem(position);
            if (selected != null) {
              String txt = buildNowPlayingText(selected);
              if (txt.length() == 0) {
                txt = getString(R.string.listening_to, AccentColors.getStationName(this, listeningColor));
              }
              share = new Intent(Intent.ACTION_SEND);
              share.setType("text/plain");
              share.putExtra(Intent.EXTRA_TEXT, txt);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (share != null) {
            startActivity(share);
          }
        }
        return true;
      }
      // Stores the item in pendingItem and shows the progress dialog; that dialog's prepare step
      // then chooses and starts the metadata task.
      case 6: // track info
        if (playlist != null) {
          AudioItem selected = playlist.getItem(position);
          if (selected != null) {
            selected.type.isLive();
            pendingItem = selected;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        return true;
      case 11: { // download track and play
        if (playlist != null) {
          AudioItem selected = playlist.getItem(position);
          if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
            // Each PendingIntent gets its own request code from RequestCodes.next(). With flags
            // 0, a repeated code and an equal intent would return an existing PendingIntent still
            // holding its old extras, so a different track would play.
            int requestCode = RequestCodes.next();
            // The play intent names the track index, this playlist's id and the manager's prefix,
            // and carries a PendingIntent that loads this screen's playlist file. All of it is
            // given to the cache service as the intent to fire for autoplay.
            Playlist currentPlaylist = playlist;
            String title = selected.title;
            Intent playIntent = new Intent("com.synelin.masterkicau.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.synelin.masterkicau.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.synelin.masterkicau.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.synelin.masterkicau.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.synelin.masterkicau.extra.PLAYLIST_MANAGER_PREFIX",
                actionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.synelin.masterkicau.extra.TITLE", title);
            }
            Intent loadIntent = createLoadIntent(screenName() + "_playlist.json");
            playIntent.putExtra("com.synelin.masterkicau.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoPlayIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // A bound cache service gets the request directly. Otherwise the same uri and autoplay
            // intent go out in a DOWNLOAD intent that starts the service.
            if (audioCacheService != null) {
              audioCacheService.download(selected.uri, false, true, autoPlayIntent);
            } else {
              Intent downloadIntent = new Intent("com.synelin.masterkicau.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.synelin.masterkicau.extra.FROM_URI", selected.uri);
              // Download immediately as we need this to play
              downloadIntent.putExtra("com.synelin.masterkicau.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.synelin.masterkicau.extra.AUTOPLAY_INTENT", autoPlayIntent);
              startService(downloadIntent);
            }

            getEventAction();
            getActivityTitleForAnalytics();
          }
        }
        return true;
      }
      // Works like the action above but without autoplay. Live streams and items that cannot be
      // downloaded are skipped without a message.
      case 12: { // download track now
        if (playlist != null) {
          AudioItem selected = playlist.getItem(position);
          if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
            if (audioCacheService != null) {
              audioCacheService.downloadSimple(selected.uri);
            } else {
              // Start the default service
              Intent downloadIntent = new Intent("com.synelin.masterkicau.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.synelin.masterkicau.extra.FROM_URI", selected.uri);
              downloadIntent.putExtra("com.synelin.masterkicau.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        return true;
      }
      case 13: { // stop download
        // Cancelling needs the bound service; unlike downloading, there is no intent fallback.
        if (playlist != null && audioCacheService != null) {
          AudioItem selected = playlist.getItem(position);
          if (selected != null) {
            audioCacheService.cancelDownload(selected.uri);
          }
        }
        return true;
      }
      // Stream (14) and play (15) do the same thing here; addTrackActions only chooses the label
      // by whether the track is an asset or cached.
      case 14: // play now
      case 15: {
        playTrack(position);

        getEventAction();
        getActivityTitleForAnalytics();
        return true;
      }
      case 16: { // pause track
        // Pause and stop act only when the position is the current track of the service's playlist
        // and that playlist matches this one; otherwise the pick does nothing.
        if (audioService != null && playlist != null) {
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        return true;
      }
      case 17: { // stop track
        if (audioService != null && playlist != null) {
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        return true;
      }
      case 18: { // reset track
        // On the current track, the player seeks to 0 and, if the cache service is bound, the
        // saved progress is cleared. On any other track only the saved progress is cleared, which
        // needs the cache service. The list is redrawn only when one of these ran.
        if (audioService != null && playlist != null) {
          boolean handled = false;
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(position), 0);
            }
            handled = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(position), 0);
            handled = true;
          }
          if (handled) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      }
      case 19: { // delete download
        // Deletes the cached file directly through a bound service, or through a DELETE intent
        // that starts the service.
        if (playlist != null) {
          AudioItem selected = playlist.getItem(position);
          if (selected != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteFile(selected.uri);
            } else {
              // Start the default service
              Intent deleteIntent = new Intent("com.synelin.masterkicau.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.synelin.masterkicau.extra.FROM_URI", selected.uri);
              startService(deleteIntent);
            }
          }
        }
        return true;
      }
      default:
        return super.onContextItemSelected(item);
    }
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    // Each entry carries its action in the group id and the track position in the item id, which
    // onContextItemSelected decodes. An invalid position gives an empty menu. A null item still
    // gets the ringtone, notification, alarm and share entries, but no info or track actions.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry appears only on devices that report a phone type; see canSetRingtone.
      if (ringtoneEnabled && canSetRingtone()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
      if (item != null) {
        addTrackActions(menu, position, item, playlist, audioService, audioCacheService);
      }
    }
  }

  /**
   * Groups 11 to 19 are offered where their handlers in onContextItemSelected would act.
   * Audio562699 offers the same.
   */
  static void addTrackActions(ContextMenu menu, int position, AudioItem item, Playlist playlist, AudioService audioService, AudioCacheService audioCacheService) {
    // Computed once and used below for both the download entries and the delete entry.
    boolean cached = audioCacheService != null && audioCacheService.isCached(item.uri);
    // Download entries appear only for tracks that can be downloaded, are not live and are not
    // cached yet.
    if (item.isDownloadable() && !item.type.isLive() && !cached) {
      menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
      menu.add(12, position, 0, R.string.audio_context_menu_download);
    }
    // Cancel is offered only while the tracked item is QUEUED or DOWNLOADING.
    if (audioCacheService != null && audioCacheService.isTracked(item.uri)) {
      CacheItem.CacheState state = audioCacheService.getItem(item.uri).state;
      if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
      }
    }
    // Assets and cached files get the play label, and everything else gets stream; both groups run
    // the same action.
    if (!item.isAsset() && !cached) {
      menu.add(14, position, 0, R.string.audio_context_menu_stream);
    } else {
      menu.add(15, position, 0, R.string.audio_context_menu_play);
    }
    // Pause and stop appear only for the current track of the service's playlist, and only when
    // that playlist matches this one.
    boolean current = audioService != null && playlist.matches(audioService.getPlaylist())
        && playlist.isCurrentIndex(position);
    if (current) {
      menu.add(16, position, 0, R.string.audio_context_menu_pause);
      menu.add(17, position, 0, R.string.audio_context_menu_stop);
    }
    // Reset needs the service, and either the track is current or the cache service is there to
    // clear its saved progress, which matches the checks in the reset handler.
    if (audioService != null && (current || audioCacheService != null)) {
      menu.add(18, position, 0, R.string.audio_context_menu_restart);
    }
    if (cached) {
      menu.add(19, position, 0, R.string.audio_context_menu_delete);
    }
  }

  /**
   * Example: title "Song", album "A", no artist, year "Y" gives the name "Song (A, Y)". A remote
   * item then gets a space and its uri appended. An item without a title uses its uri alone, and a
   * null item gives an empty name. The result is always wrapped in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem item) {
    String name = "";
    if (item != null && item.title != null && item.title.length() > 0) {
      name = item.title;

      boolean hasAlbum = (item.album != null && item.album.length() > 0);
      boolean hasArtist = (item.artist != null && item.artist.length() > 0);
      boolean hasYear = (item.year != null && item.year.length() > 0);
      if (hasAlbum || hasArtist || hasYear) {
        name += " (";
        if (hasAlbum) {
          name += item.album;
          if (hasArtist) {
            name += ", " + item.artist;
          }
          if (hasYear) {
            name += ", " + item.year;
          }
        } else if (hasArtist) {
          name += item.artist;
          if (hasYear) {
            name += ", " + item.year;
          }
        } else if (hasYear) {
          name += item.year;
        }
        name += ")";
      }

      if (item.isRemote()) {
        if (name.length() > 0) {
          name += " ";
        }
        name += item.uri;
      }
    } else if (item != null && item.uri != null && item.uri.length() > 0) {
      name = item.uri;
    }

    String nowPlayingText = getString(R.string.listening_to, name);
    return nowPlayingText;
  }

  /**
   * Requests storage for writing and/or reading.
   *
   * @param requestCode the request code for the ringtone
   * @param id          the track number
   */
  private void requestStoragePermission(int requestCode, int id) {
    // The code and the position are stored first, because the rationale dialog and the permission
    // result carry only the code. If storage access is missing, a rationale dialog may come first;
    // its OK asks the system, and onRequestPermissionsResult finishes the job. If access is
    // already granted, the sound is set at once and the pending pair is cleared.
    pendingRequestCode = requestCode;
    pendingPermissionCode = id;

    int permissionCheck = ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The stored pendingRequestCode is used as the system request code, so
                    // onRequestPermissionsResult receives 1, 2 or 3.
                    ActivityCompat.requestPermissions(Audio562697.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default: {
                    pendingRequestCode = -1;
                    pendingPermissionCode = -1;
                    break;
                  }
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
              }
            }
        );
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // The last value is RingtoneManager.TYPE_
      switch (requestCode) {
        case 1: {
          setRingtone(id, 1);
          break;
        }
        case 2: {
          setRingtone(id, 2);
          break;
        }
        case 3: {
          // Group 3 (alarm) becomes type 4, RingtoneManager.TYPE_ALARM; groups 1 and 2 already
          // equal TYPE_RINGTONE and TYPE_NOTIFICATION.
          setRingtone(id, 4);
          break;
        }
        default: {
          break;
        }
      }
      pendingPermissionCode = -1;
      pendingRequestCode = -1;
    }
  }

  /**
   * Sets the track at the given position as ringtone, notification or alarm sound.
   *
   * @param position the track number
   * @param type     the RingtoneManager type
   */
  private void setRingtone(int position, int type) {
    // Checks run in this order: external storage mounted, playlist present, valid index with an
    // item, not a live stream, and for type 1 a phone type. Each failure shows its own toast. When
    // all pass, the item, the playlist folder and the type go to SetRingtoneService.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                Toast.LENGTH_LONG).show();
            return;
          }
          if (!canSetRingtone() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.synelin.masterkicau.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.synelin.masterkicau.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.synelin.masterkicau.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
        Toast.LENGTH_LONG).show();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Needed before onStart registers the receivers.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(titleRes());

    boolean showTrackInfoAfterOrientationChange = false;

    // The control bar is inflated from its stub. View.NO_ID leaves the inflated root with the id
    // from its own layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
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

    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    // improve performance if you know that changes in content do not change the layout size of the RecyclerView
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 means not fetched yet. The station id is later turned into a station name for the share
    // text fallback.
    if (listeningColor == -1) {
      listeningColor = AccentColors.getStationId(this);
    }

    // Restores the dialog fields after a rotation. A pendingItem that was saved while its info was
    // being fetched also counts as showing track info, which makes the load below use a maximum
    // age of 0.
    if (savedInstanceState != null) {
      showTrackInfoAfterOrientationChange = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = showTrackInfoAfterOrientationChange;
      // Restored so that isNewUrl keeps skipping the stream that last gave bad HTML.
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        showTrackInfoAfterOrientationChange = true;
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
      showRefreshSpinner = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Check for auto play
    Intent intent = getIntent();
    // The auto play extra is read only on a fresh start, not after a rotation, so a rotation does
    // not replay the track.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // While the manager is idle, an expandable playlist is loaded by the manager, whose answer
    // reaches PlaylistManagerReceiver, and a plain one is built at once from the resource arrays.
    // While the manager is busy nothing is started here and the receiver takes its result; the
    // spinner is shown only during an expansion.
    if (!isLoading()) {
      playlistExpandable = Playlist.isExpandable(this, typesRes(), filesRes());
      if (playlistExpandable) {
        needRefreshAction = true;
        // 60 * 1000 * 60 * 24 = 86,400,000 ms, one day, passed as the maximum age of the saved
        // playlist; it becomes 0 while track info is shown or being fetched.
        long time = 60 * 1000 * 60 * 24;
        if (showingTrackInfo || showTrackInfoAfterOrientationChange) {
          time = 0;
        }
        loadPlaylist(time);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = playlistName();
        builder = builder.withResources(this, filesRes(), titlesRes(), descriptionsRes(), typesRes());
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name becomes the playlist id, the same id that expandPlaylist gives the
        // playlist it builds.
        builder.id = (getClass().getName());
        playlist = builder.build();

        refreshAdapter();
      }
    } else { // the playlist is loading or saving or expanding or error
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, typesRes(), filesRes());
        needRefreshAction = playlistExpandable;
      }
      if (isExpanding()) {
        showRefreshSpinner();
      }
    }

    // Makes the volume keys change the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adLayout);

    // Get screen rotation
    Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
        getDefaultDisplay();
    if (d != null) {
      lastRotation = d.getRotation();
    }

    // -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies one.
    applyToolbarColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_TRACK_INFO: {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its fields and
        // scroll view; it is inflated again each time the dialog is created.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        return new AlertDialog.Builder(this).
            setCancelable(true).
            setView(trackInfoView).
            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                // Clearing the flag on OK or cancel makes onPrepareDialog and onSaveInstanceState
                // stop treating the dialog as open.
                showingTrackInfo = false;
              }
            }).
            setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).
            create();
      }
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        // Cancelling stops the running task and removes the dialog, so the next showDialog creates
        // a new one whose prepare step starts a new task. When no task is running, cancelling
        // changes nothing.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
        return dialog;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Get the share action
    if (showShareAction) {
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

    // NB needRefreshAction must be set to true to show the spinner
    if (needRefreshAction) {
      // The spinner may be requested before the menu exists; showRefreshSpinner then only sets the
      // flag, and this call shows it once refreshMenuItem is found.
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (showRefreshSpinner) {
        showRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Loads the banner into the same layout that onCreate uses.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adLayout);
  }

  @Override
  protected void onDestroy() {
    // Cancels a fetch still in flight so it does not report to a destroyed activity.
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
    boolean handled = true;
    final int id = item.getItemId();
    // Shuffle choices set the mode but leave handled false, so the item is also passed to the
    // superclass.
    if (id == R.id.shuffle_mode_off) {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
    } else if (id == R.id.shuffle_mode_on) {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
    } else if (id == R.id.repeat_mode_off) {
      // Repeat choices need a playlist; without one nothing changes and the item goes to the
      // superclass.
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      } else {
        handled = false;
      }
    } else if (id == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      } else {
        handled = false;
      }
    } else if (id == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      } else {
        handled = false;
      }
    } else if (id == R.id.goto_current_track) {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    } else if (id == R.id.refresh) {
      // Save playlist and current state
      savePlaybackState();

      // Start the playlist expander
      expandPlaylist();

      getEventAction();
      getActivityTitleForAnalytics();
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.share) {
      // With a prepared player, the text uses the service's title unless it is the no_track
      // placeholder, plus the uri for a remote item. Without one, the playlist's current item is
      // described. An empty text falls back to the station name.
      String txt = "";
      if (audioService != null && audioService.isPrepared()) {
        String title = audioService.getTitle();
        if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {
          txt = getString(R.string.listening_to, title);
        }
        AudioItem current = audioService.getCurrentItem();
        if (current != null && current.isRemote()) {
          if (txt.length() > 0) {
            txt += " ";
          }
          txt += current.uri;
        }
      } else {
        if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem current = playlist.getCurrentItem();
          txt = buildNowPlayingText(current);
        }
      }

      if (txt.length() == 0) {
        txt = getString(R.string.listening_to, AccentColors.getStationName(this, listeningColor));
      }

      Intent share = new Intent(Intent.ACTION_SEND);
      share.setType("text/plain");
      share.putExtra(Intent.EXTRA_TEXT, txt);
      startActivity(share);
    } else {
      handled = false;
    }

    if (handled) {
      return true;
    }

    return super.onOptionsItemSelected(item) ? true : false;
  }

  @Override
  protected void onPause() {
    // Saves the list position and state on every pause, so a later refreshAdapter can scroll back
    // to the row.
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Only filled while showingTrackInfo is set. Artist, album, year, stream and description each
    // have a heading, a divider and a value: all three are hidden when the field is null or empty,
    // and shown with the value otherwise.
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
          String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
          tv.setText(title);
        }

        View trackInfoArtistText = trackInfoView.findViewById(R.id.artist_heading);
        View trackInfoArtistDivider = trackInfoView.findViewById(R.id.artist_line);
        TextView trackInfoArtistValue = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
          if (trackInfoArtistText != null) {
            trackInfoArtistText.setVisibility(View.GONE);
          }
          if (trackInfoArtistDivider != null) {
            trackInfoArtistDivider.setVisibility(View.GONE);
          }
          if (trackInfoArtistValue != null) {
            trackInfoArtistValue.setVisibility(View.GONE);
          }
        } else {
          if (trackInfoArtistText != null) {
            trackInfoArtistText.setVisibility(View.VISIBLE);
          }
          if (trackInfoArtistDivider != null) {
            trackInfoArtistDivider.setVisibility(View.VISIBLE);
          }
          if (trackInfoArtistValue != null) {
            trackInfoArtistValue.setText(trackInfoArtist);
            trackInfoArtistValue.setVisibility(View.VISIBLE);
          }
        }

        View trackInfoAlbumText = trackInfoView.findViewById(R.id.album_heading);
        View trackInfoAlbumDivider = trackInfoView.findViewById(R.id.album_line);
        TextView trackInfoAlbumValue = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
          if (trackInfoAlbumText != null) {
            trackInfoAlbumText.setVisibility(View.GONE);
          }
          if (trackInfoAlbumDivider != null) {
            trackInfoAlbumDivider.setVisibility(View.GONE);
          }
          if (trackInfoAlbumValue != null) {
            trackInfoAlbumValue.setVisibility(View.GONE);
          }
        } else {
          if (trackInfoAlbumText != null) {
            trackInfoAlbumText.setVisibility(View.VISIBLE);
          }
          if (trackInfoAlbumDivider != null) {
            trackInfoAlbumDivider.setVisibility(View.VISIBLE);
          }
          if (trackInfoAlbumValue != null) {
            trackInfoAlbumValue.setText(trackInfoAlbum);
            trackInfoAlbumValue.setVisibility(View.VISIBLE);
          }
        }

        View trackInfoYearText = trackInfoView.findViewById(R.id.year_heading);
        View trackInfoYearDivider = trackInfoView.findViewById(R.id.year_line);
        TextView trackInfoYearValue = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear == null || trackInfoYear.length() == 0) {
          if (trackInfoYearText != null) {
            trackInfoYearText.setVisibility(View.GONE);
          }
          if (trackInfoYearDivider != null) {
            trackInfoYearDivider.setVisibility(View.GONE);
          }
          if (trackInfoYearValue != null) {
            trackInfoYearValue.setVisibility(View.GONE);
          }
        } else {
          if (trackInfoYearText != null) {
            trackInfoYearText.setVisibility(View.VISIBLE);
          }
          if (trackInfoYearDivider != null) {
            trackInfoYearDivider.setVisibility(View.VISIBLE);
          }
          if (trackInfoYearValue != null) {
            trackInfoYearValue.setText(trackInfoYear);
            trackInfoYearValue.setVisibility(View.VISIBLE);
          }
        }

        View scText = trackInfoView.findViewById(R.id.shoutcast_heading);
        View scDivider = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView scValue = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
          if (scText != null) {
            scText.setVisibility(View.GONE);
          }
          if (scDivider != null) {
            scDivider.setVisibility(View.GONE);
          }
          if (scValue != null) {
            scValue.setVisibility(View.GONE);
          }
        } else {
          if (scText != null) {
            scText.setVisibility(View.VISIBLE);
          }
          if (scDivider != null) {
            scDivider.setVisibility(View.VISIBLE);
          }
          if (scValue != null) {
            scValue.setText(trackInfoShoutcast);
            scValue.setVisibility(View.VISIBLE);
          }
        }

        View trackInfoDescriptionText = trackInfoView.findViewById(R.id.description_heading);
        View trackInfoDescriptionDivider = trackInfoView.findViewById(R.id.description_line);
        final TextView trackInfoDescriptionValue = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
          if (trackInfoDescriptionText != null) {
            trackInfoDescriptionText.setVisibility(View.GONE);
          }
          if (trackInfoDescriptionDivider != null) {
            trackInfoDescriptionDivider.setVisibility(View.GONE);
          }
          if (trackInfoDescriptionValue != null) {
            trackInfoDescriptionValue.setVisibility(View.GONE);
          }
        } else {
          if (trackInfoDescriptionText != null) {
            trackInfoDescriptionText.setVisibility(View.VISIBLE);
          }
          if (trackInfoDescriptionDivider != null) {
            trackInfoDescriptionDivider.setVisibility(View.VISIBLE);
          }
          if (trackInfoDescriptionValue != null) {
            trackInfoDescriptionValue.setText(trackInfoDescription);
            trackInfoDescriptionValue.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the new text is laid out; scrolling now
              // could be clamped to the height of the old content.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Each showing of the progress dialog starts a new fetch for pendingItem. A live stream uses
      // RemoteMetadataTask, unless its uri is the last one that gave bad HTML; then the info
      // dialog opens at once with empty stream data.
      final AudioItem ci = pendingItem;
      if (ci != null) {
        if (ci.type.isLive()) {

          if (isNewUrl(ci.uri) == false) {
            onTrackInfoReady(ci, ShoutcastInfo.empty());
            return;
          }

          pendingItem = ci;
          RemoteMetadataTask remoteTask = new RemoteMetadataTask(streamListener(ci));
          pendingTask = remoteTask;
          remoteTask.execute(new String[]{ci.uri});
          return;
        }

        pendingItem = ci;
        TrackInfoCallback listener = tagCallback(ci);

        // Assets are opened through the AssetManager under the playlist folder when there is one.
        // Example: folder "music" and uri "a.mp3" open "music/a.mp3", and with no folder just
        // "a.mp3".
        if (ci.isAsset()) {
          AssetMetadataTask assetTask = new AssetMetadataTask(listener);
          pendingTask = assetTask;
          try {
            String filename = ci.uri;
            // Right after a rotation the playlist may not be loaded yet.
            String folder = playlist != null ? playlist.folder : null;
            if (folder != null && "".equals(folder) == false) {
              filename = folder + "/" + filename;
            }
            AssetFileDescriptor afd = getAssets().openFd(filename);
            assetTask.execute(new AssetFileDescriptor[]{afd});
          } catch (IOException e) {
            e.printStackTrace();

            pendingTask = null;
            pendingItem = null;
            // The fallback is posted rather than run because this runs inside the prepare step of
            // the same dialog. It shows the item's title and description only.
            if (handler != null) {
              handler.post(fallbackRunnable(ci, listener));
            }
          }
          return;
        }

        // Items that are neither live nor assets are read from their uri by FileTrackInfoTask.
        FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
        pendingTask = fileTask;
        fileTask.execute(new String[]{ci.uri});
      } else {
        // With no pending item, for example when the dialog comes back without one, an error
        // runnable is posted.
        if (handler != null) {
          handler.post(new TrackInfoErrorRunnable(this));
        }
      }
    }
  }

  /**
   * Marks the metadata task as finished and shows the track info dialog.
   *
   * @param item the audio item
   * @param info the shoutcast info
   */
  void onTrackInfoReady(final AudioItem item, final ShoutcastInfo info) {
    // NB: this most likely happened inside a background task.
    pendingTask = null;
    // The pending fields are cleared at once. The dialog change is posted to the handler so it
    // runs on the main thread. The progress dialog is removed rather than dismissed, so showing it
    // again runs its prepare step anew.
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          fillTrackInfo(item, info);
          // A new item's description starts scrolled to the top.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewUrl(item.uri);
        }
      });
    }
  }

  /**
   * Fills the track info fields from the item and the shoutcast info.
   *
   * @param item the audio item
   * @param info the shoutcast info
   */
  private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
    String shoutcast;
    // ShoutcastInfo.empty() marks the absence of stream info. Only a real result adds the stream
    // title and the status block.
    if (info != null && info != ShoutcastInfo.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      // Example: item title "Radio" and stream title "Song" give "Radio", a blank line, then
      // "Song"; an empty stream title keeps just the item title.
      trackInfoTitle = (info.getTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + info.getTitle() : item.title;
      StringBuilder sb = new StringBuilder();
      // Any non-zero online value counts as online. Each following line adds one count: current
      // and unique listeners, peak, maximum and bitrate.
      sb.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
      sb.append(lineSeparator).append(getString(R.string.metadata_current_listeners,
          Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)));
      sb.append(lineSeparator).append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)));
      sb.append(lineSeparator).append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)));
      sb.append(lineSeparator).append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));
      shoutcast = sb.toString();
    } else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    // Artist, album and year are set to empty for every item here, so onPrepareDialog hides those
    // rows.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /** Requests write_settings permission. */
  private void requestWriteSettingsPermission(int requestCode, int id) {
    // OK opens the system write-settings screen for this package with request code 50, which
    // onActivityResult handles. Cancel, back, or any other button clears the pending pair.
    pendingRequestCode = requestCode;
    pendingPermissionCode = id;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                permissionIntent.setData(Uri.parse("package:com.synelin.masterkicau"));
                startActivityForResult(permissionIntent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default: {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
                break;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingPermissionCode = -1;
          }
        }
    );
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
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
        // OFF, and any other mode not listed, checks the off item.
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

  /**
   * Codes 1 to 3 are the context menu groups. On a grant, the track stored in
   * pendingPermissionCode is set with RingtoneManager type 1, 2 or 4. Any outcome clears the
   * pending pair, so a denial drops the request.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionCode, 1);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionCode, 2);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionCode, 4);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingRequestCode = -1;
    pendingPermissionCode = -1;
  }

  /**
   * Acts only for expandable playlists. EXPANDED status runs the expander again, and SAVED reloads
   * the saved file with a one-day maximum age; any other status leaves the current playlist.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus playlistStatus = readStatus();
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        // Start loading service to restore playlist from previous expanded state
        loadPlaylist(60 * 1000 * 60 * 24);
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

  /**
   * Set when the activity is kept across a configuration change; onPause clears it again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // A track whose info is still being fetched is saved as a parcel, so onCreate can count the
    // info dialog as open again.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll position is read from the live dialog view only while it is shown; otherwise no
    // TrackInfoScrollY is written, and onCreate reads 0.
    if (showingTrackInfo && trackInfoView != null) {
      View sv = trackInfoView.findViewById(R.id.scrollview);
      if (sv != null) {
        trackInfoScrollY = sv.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", showRefreshSpinner);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Read from the podcast preferences each time the activity starts.
    playerType = PodcastPreferences.getPlayerType(this);

    // playerConnecting prevents a second bind while the first is still pending; onStop unbinds in
    // either state.
    if (!playerBound && !playerConnecting) {
      playerConnecting = true;

      Intent intent = new Intent("com.synelin.masterkicau.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.synelin.masterkicau.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service is bound for each start; once connected it starts a CacheSyncTask.
    if (!cacheServiceBound) {
      // The flag takes bindService's return value, so a failed bind is tried again at the next
      // onStart.
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
          Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null, and onStop unregisters and clears
    // all four, so they stay registered between onStart and onStop.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.synelin.masterkicau.broadcast.STATE_CHANGED");
      filter.addAction("com.synelin.masterkicau.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.synelin.masterkicau.broadcast.POSITION_CHANGED");
      filter.addAction("com.synelin.masterkicau.broadcast.TRACK_CHANGED");
      filter.addAction("com.synelin.masterkicau.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.synelin.masterkicau.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.synelin.masterkicau.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      // The playlist manager's actions carry this screen's prefix, so only broadcasts from its own
      // manager arrive.
      IntentFilter filter = new IntentFilter(actionPrefix() + "broadcast.PLAYLIST_LOADED");
      filter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(actionPrefix() + "broadcast.PLAYLIST_SAVED");
      filter.addAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
      filter.addAction(actionPrefix() + "broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    if (audioCacheServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.synelin.masterkicau.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.synelin.masterkicau.AudioCache.broadcast.LOADED");
      filter.addAction("com.synelin.masterkicau.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.synelin.masterkicau.AudioCache.broadcast.DELETED");
      filter.addAction("com.synelin.masterkicau.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
    }

    // Brings the controls in line with a service that may already be bound from before.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist is saved on every stop unless a save is already running.
    if (playlistExpandable) {
      if (isSaving() == false) {
        savePlaylist();
      }
    }

    // The sync pass reads the service fields, which are cleared just below.
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }

    if (playerBound || playerConnecting) {
      unbindService(playerConnection);
      playerBound = false;
      playerConnecting = false;
    }

    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      audioCacheService = null;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    if (audioCacheServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    // The next refresh looks these views up again; with seekBar null, progressUpdater also stops
    // at its next tick.
    titleView = null;
    seekBar = null;

    hideRefreshSpinner();
    // The next connection starts the blink again if the track is still paused.
    stopTitleBlink();
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * A background of -1 leaves the control bar's color as it is. The accent, which may also be -1,
   * goes to applyToolbarColor.
   */
  @Override
  protected void onToolbarSwatchReady(
      final int background,
      final int accent) {
    if (background != -1) {
      toolbarColor = background;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(accent);
  }

  @Override
  protected void onUserLeaveHint() {
    // Nothing to do here
  }

  /**
   * Applies the requested color to UI elements.
   *
   * @param accent the accent color, or -1 to take it from the toolbar theme
   */
  private void applyToolbarColor(
      final int accent) {
    // With -1, the accent is the toolbar theme's foreground color, and it keeps its previous value
    // when the theme attribute is missing.
    if (accent == -1) {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        Context themedContext = ThemeUtils.getThemedContext(this, themeId);
        accentColor = ThemeUtils.getForegroundColor(themedContext);
      }
    } else {
      accentColor = accent;
    }

    iconColor = accentColor;

    // Inactive shuffle and repeat indicators get a color derived from the accent through the
    // theme; without a theme the icon color equals the accent.
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      Context themedContext = ThemeUtils.getThemedContext(this, themeId);
      iconColor = ThemeUtils.getInactiveColor(themedContext, accentColor);
    }

    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView listeningTo = (TextView) findViewById(R.id.track_title);
    if (listeningTo != null) {
      listeningTo.setTextColor(accentColor);
    }

    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(accentColor);
    }

    ImageView prevButton = (ImageView) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextButton = (ImageView) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(accentColor);
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(titleRes());
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return sActivityHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Returns the event action name used for analytics.
   */
  private static String getEventAction() {
    // Example: "Audio" lowercased gives "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Returns the shared preferences object used by this activity.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences(PREF_VERSION, Context.MODE_PRIVATE);
  }

  /**
   * Gets the current repeat mode.
   *
   * @return the repeat mode
   */
  private Playlist.RepeatMode getRepeatMode() {
    // The stored name decides, with OFF when nothing is stored; valueOf throws on a name that is
    // not a RepeatMode constant. The playlist and service fallbacks apply only when the
    // preferences object is null.
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode repeatMode = null;
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT, Playlist.RepeatMode.OFF.name()));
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
   * Sets the current repeat mode.
   *
   * @param repeatMode the repeat mode
   * @param msg        the optional string to toast
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
    // The mode goes to the service and the local playlist, the icon is updated, and the name is
    // committed to preferences, so getRepeatMode returns it from then on. A null msg is the silent
    // path that the options menu uses.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString(PREF_REPEAT, repeatMode.name());
        edit.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * Gets the current shuffle mode.
   *
   * @return the shuffle mode
   */
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode shuffleMode = null;
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Sets the current shuffle mode.
   *
   * @param shuffleMode the shuffle mode
   * @param msg         the optional string to toast
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
    // Turning shuffle on reshuffles the local playlist. Turning it off changes only the mode, not
    // the order.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist p = null;
    if (audioService != null) {
      p = audioService.getPlaylist();
    }
    // The service's playlist gets the same mode. When shuffle is turned on, it is reshuffled only
    // if there is no local playlist or hasSameOrder reports a different order from the local one.
    if (p != null) {
      p.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null || playlist.hasSameOrder(p) == false) {
          p.shuffle();
        }
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString(PREF_SHUFFLE, shuffleMode.name());
        edit.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * Shows a message, reusing the activity's toast.
   *
   * @param msg the message
   */
  private void showToast(String msg) {
    // One Toast is reused, so quick toggles replace the shown text instead of queuing more toasts.
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * Updates the control bar shuffle icon
   *
   * @param shuffleMode the shuffle mode
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    // SHUFFLE keeps the current drawable and only tints it with the accent; any other mode resets
    // the drawable and uses the inactive icon color.
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      switch (shuffleMode) {
        case SEQUENTIAL: {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SHUFFLE: {
          indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Updates the control bar repeat icon.
   *
   * @param repeatMode the repeat mode
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    // ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and OFF both use the plain repeat
    // drawable and differ only in accent versus inactive color.
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      switch (repeatMode) {
        case OFF: {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK: {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS: {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Shows a confirmation dialog.
   */
  private void showConfirmDialog(
      String msg,
      DialogInterface.OnClickListener handler,
      DialogInterface.OnCancelListener cancelHandler) {
    // Both buttons go to the same listener, which tells them apart by its which value.
    new AlertDialog.Builder(this)
        .setMessage(msg)
        .setPositiveButton(android.R.string.ok, handler)
        .setNegativeButton(android.R.string.cancel, handler)
        .setOnCancelListener(cancelHandler)
        .create().show();
  }

  /**
   * Starts playing the specified track number.
   *
   * @param index the track number
   */
  private void playTrack(int index) {
    // The playlist index is set first, and the item is then read from the adapter; without an item
    // or a service nothing is sent. The service gets this playlist and a PLAY action with the
    // index. If it is not bound yet, it is bound with the same intent and onServiceConnected
    // refreshes the controls; otherwise they are refreshed at once.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    AudioItem item = null;
    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(index);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.synelin.masterkicau.extra.TRACK_INDEX", index);
      startService(intent);

      // Force the title view to be looked up again
      titleView = null;

      if (playerBound == false) {
        playerConnecting = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  /**
   * Convert ringtone type to label.
   *
   * @param type the ringtone type
   */
  private String getTypeLabel(int type) {
    // setRingtone passes only types 1, 2 and 4; any other value throws.
    int resId = 0;

    // the RingtoneManager.TYPE_ are different
    // from the context menu group ids.
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        resId = R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        resId = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        resId = R.string.alarm_sound;
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }

    return getString(resId);
  }

  /**
   * Checks whether write settings may be changed.
   */
  private boolean canWriteSettings() {
    // WRITE_SETTINGS needs the runtime check only from API level 23 (M); on earlier levels the
    // method answers true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Checks to see if we can set the ringtone based on the phone type.
   */
  private boolean canSetRingtone() {
    // A missing telephony service counts as able; only PHONE_TYPE_NONE, as on a device without a
    // phone radio, turns the ringtone option off.
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Returns true if the player service is playing this activity's playlist.
   */
  private boolean isPlayingCurrentPlaylist() {
    // The test uses matches, not identity, so a service playlist loaded separately still counts
    // when it matches this one.
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Starts a background pass that matches the cache states to the files and the player. It needs
   * the bound cache service.
   */
  private void startCacheSync() {
    // A running pass is cancelled before the new one starts, so the newest pass replaces the old
    // one. Without a bound cache service there is no pass.
    if (audioCacheService != null) {
      if (metadataTask != null) {
        metadataTask.cancel(true);
      }
      metadataTask = new CacheSyncTask();
      metadataTask.activity = this;
      metadataTask.execute();
    }
  }

  /**
   * Returns true if the cached file exists.
   *
   * @param path the cached file name
   */
  private boolean isCachedFileAvailable(String path) {
    // Asks the cache service for the full path of the cached file name and checks that the file
    // exists on disk; a null or empty name counts as missing.
    return audioCacheService != null && path != null && path.length() > 0
        && new File(audioCacheService.getFilePath(path)).exists();
  }

  /**
   * Sets or updates the list adapter and starts a pending auto play.
   */
  private void refreshAdapter() {
    // The first call creates the adapter, with this activity as click and menu listener, and later
    // calls only swap its playlist. Then the saved scroll row is restored and a pending auto play
    // is settled.
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, rowLayout()));
    } else {
      TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // A new playlist gets its cache states matched when the cache service is bound.
    startCacheSync();
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt(PREF_SCROLL, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
    // Auto play starts only when the service is stopped, or paused on another playlist; a paused
    // track of this playlist stays paused. Example: AutoPlayTrack 2 with the service stopped plays
    // track 2, but with the service paused on this playlist nothing plays. The request is cleared
    // in both cases.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) {
          return;
        }
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Saves the list position and the playlist state.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1, meaning no row is fully visible, is stored as 0.
      if (position == -1) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putInt(PREF_SCROLL, position);
          if (playlist != null) {
            edit.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
            edit.putInt(PREF_LAST_TRACK, playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }

  /**
   * Hands a newly loaded playlist to the player service, keeping the current track.
   *
   * @param newPlaylist the loaded playlist
   */
  private void updateChangedItems(Playlist newPlaylist) {
    // When the service's playlist is not identical to the activity's playlist, the new one must
    // match it, or nothing is handed over. A service with no playlist simply receives the new one.
    if (audioService != null && newPlaylist != null) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        Playlist.prepare();
        if (!current.isIdenticalTo(playlist)) {
          if (!current.matches(newPlaylist)) {
            return;
          }
          int index = current.getCurrentIndex();
          // The service's index is kept if its item is still the playing one. Otherwise the
          // playing item is looked for, then its uri. Example: index 4 holds another track and the
          // playing item is at 6 in the new list, so 6 becomes current; if nothing is found, -1
          // fails isValidIndex and the loaded index stays.
          if (index == -1 || !AudioItem.sameTrack(current.getItem(index), audioService.getCurrentItem())) {
            AudioItem playing = audioService.getCurrentItem();
            if (playing != null) {
              index = newPlaylist.indexOf(playing);
              if (index == -1) {
                index = newPlaylist.indexOfUri(playing.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Runs the playlist expander.
   */
  private void expandPlaylist() {
    // A playlist built with this screen's name, modes and id, but without the track resources, is
    // stored as the manager's current playlist before EXPAND is sent. The resource ids say what to
    // expand and the file name where to save afterwards. The result arrives in
    // PlaylistManagerReceiver as PLAYLIST_EXPANDED.
    Intent intent = new Intent(actionPrefix() + "action.EXPAND", null,
        getApplicationContext(), managerClass());
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = playlistName();
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = (getClass().getName());
    setCurrentPlaylist(builder.build());

    intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILES_RES_ID", filesRes());
    intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.TITLES_RES_ID", titlesRes());
    intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsRes());
    intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesRes());
    intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", screenName() + "_playlist.json");
    intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    // Show spinning progress bar
    showRefreshSpinner();
  }

  /**
   * Start loading service to restore playlist from previous expanded state.
   *
   * @param maxAgeInMillis maximum age of playlist in milliseconds
   */
  private void loadPlaylist(long maxAgeInMillis) {
    // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
    // receiver run the expander.
    Intent intent = new Intent(actionPrefix() + "action.LOAD", null, this, managerClass());
    intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", screenName() + "_playlist.json");
    intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
    startService(intent);
  }

  /**
   * Tells the playlist manager to save the playlist.
   */
  private void savePlaylist() {
    // The playlist is handed over through setCurrentPlaylist before SAVE is sent, because the
    // intent carries only the file name.
    Intent saveIntent = new Intent(actionPrefix() + "action.SAVE", null, this, managerClass());
    saveIntent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", screenName() + "_playlist.json");
    setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Hides the spinning circle.
   */
  private void hideRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    // Clearing the flag stops onCreateOptionsMenu from showing the spinner again.
    showRefreshSpinner = false;
  }

  /**
   * Shows the spinning circle.
   */
  private void showRefreshSpinner() {
    // With the menu item present, the progress view replaces it at once and the flag is cleared.
    // Before the menu exists, the flag is set so onCreateOptionsMenu shows the spinner later.
    boolean delayedStart;
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      delayedStart = false;
    } else {
      delayedStart = true;
    }
    showRefreshSpinner = delayedStart;
  }

  /**
   * Refreshes the playback controls to match what the player service is currently doing.
   */
  private void refreshPlaybackUi() {
    // The seek bar is looked up on every call; without it nothing is updated.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }

    // When the service is missing or plays another playlist, the controls reset to 0:00, the play
    // button and the no_track title, the blink stops, and the rows are redrawn.
    if (audioService == null || isPlayingCurrentPlaylist() == false) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTitleBlink();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }

      return;
    }

    seekBar.setEnabled(true);
    if (audioService.isPrepared()) {
      int max = audioService.getDuration();
      seekBar.setMax(max);
      // The service's title replaces the shown one only when no title view is cached or the shown
      // title is unset or the no_track placeholder, so text from a broadcast is kept.
      if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
        setTrackTitle(audioService.getTitle());
      }
      int pos = audioService.getPosition();
      if (pos != -1) {
        seekBar.setProgress(pos);
        setCurrentTime(TimeFormatter.format(pos));
      } else {
        seekBar.setProgress(0);
        setCurrentTime("0:00");
      }

      int dur = audioService.getDuration();
      setTotalTime((dur != -1 ? TimeFormatter.format(dur) : "0:00"));

      // The progress loop starts only while playing, and its first tick comes one second later.
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    } else {
      seekBar.setProgress(0);
    }

    // The listener is set again on each refresh. Only user drags seek, and only while the service
    // plays this playlist; the time label follows any user drag while a service is bound.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && audioService != null) {
          if (isPlayingCurrentPlaylist()) {
            audioService.seekTo(progress);
          }
          setCurrentTime(TimeFormatter.format(progress));
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    updatePlayPauseButtons(audioService.isPlaying());
  }

  /**
   * Returns true if the URI is not the one that last gave bad HTML.
   *
   * @param filename the URI
   */
  private boolean isNewUrl(String url) {
    // null counts as not new, so a null uri never starts a stream fetch.
    return url != null && !url.equals(lastBadUrl);
  }

  /**
   * Registered in onStart for the cache service's status change, loaded, downloaded, deleted and
   * error broadcasts.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // An index read in after the service connected is checked against the files again.
      if ("com.synelin.masterkicau.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
        startCacheSync();
      }
      // The rows show the cache states, so every cache change redraws the list.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Receives updates from the player service and updates our UI accordingly.
   *
   * @see AudioService
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are dropped unless the service plays this activity's playlist, so playback from
      // another screen leaves these controls untouched.
      if (isPlayingCurrentPlaylist() == false) {
        return;
      }

      if ("com.synelin.masterkicau.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.synelin.masterkicau.extra.STATE");
        intent.getIntExtra("com.synelin.masterkicau.extra.PLAYER_TYPE", 0);

        // valueOf throws when the STATE extra is missing or not a PlaybackState name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // While preparing, the title and pause button show and the time is zeroed before the
          // player reports any position.
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getTitle());
            }
            updatePlayPauseButtons(true);
            stopTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          }
          case Playing: {
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;
          }
          case Paused: {
            updatePlayPauseButtons(false);
            startTitleBlink();
            break;
          }
          // The seek bar is looked up again here because onStop may have cleared it.
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopTitleBlink();

            // A real title is blanked on stop, but the no_track placeholder is kept.
            if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
              setTrackTitle("");
            }
            break;
          }
          default: {
            break;
          }
        }

        // The rows are redrawn after every state change, so their state markers follow the player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("com.synelin.masterkicau.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int pos = intent.getIntExtra("com.synelin.masterkicau.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormatter.format(pos));
        }
      } else if ("com.synelin.masterkicau.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String txt = intent.getStringExtra("com.synelin.masterkicau.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. While the player is stopped with a real title on screen, new
        // text is replaced by an empty title; when the screen shows no_track, the new text is
        // shown.
        if (txt == null || txt.length() == 0) {
          txt = getString(R.string.no_track);
        } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          txt = "";
        }
        setTrackTitle(txt);
      } else if ("com.synelin.masterkicau.broadcast.ERROR".equals(action)) {
        String msg = intent.getStringExtra("com.synelin.masterkicau.extra.ERROR_MESSAGE");
        if (msg != null) {
          setTrackTitle(msg);
        }
      }

    }
  }

  /**
   * Receives updates from the ringtone service.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.synelin.masterkicau.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.synelin.masterkicau.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Receives updates from the playlist manager and updates our UI accordingly.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ((actionPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
        // Computed before the playlist is replaced: the service counts as playing this screen's
        // audio when it has no playlist, or one that matches the old local playlist.
        final boolean isPlayingAudio = (audioService != null) &&
            ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The manager delivers the loaded playlist through its static current playlist, not
        // through the intent.
        Playlist pl = getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          // The modes from preferences override whatever the loaded file held.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updateChangedItems(playlist);
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // Force the playlist manager to save our state to disk
          savePlaylist();
          if (isPlayingAudio) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          refreshPlaybackUi();

          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startTitleBlink();
          }
        }
      } else if ((actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
        // No saved playlist could be loaded, so the expander builds one; its result arrives as
        // PLAYLIST_EXPANDED.
        expandPlaylist();
      } else if ((actionPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
        // Handled like PLAYLIST_LOADED, but without a save, since the EXPAND intent already asked
        // the manager to save. The spinner is hidden even when no playlist came back.
        final boolean isPlayingAudio = (audioService != null) &&
            ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist pl = getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updateChangedItems(playlist);
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (isPlayingAudio) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshSpinner();
      } else if (!(actionPrefix() + "broadcast.PLAYLIST_SAVED").equals(action)
          && (actionPrefix() + "broadcast.ERROR").equals(action)) {
        // Saved broadcasts need no action. For errors, only ERROR_EXPANDING changes the screen, by
        // hiding the spinner; valueOf throws on an unknown status name.
        String txt = intent.getStringExtra("com.synelin.masterkicau.PlaylistManager.extra.STATUS");
        if (txt != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(txt);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING: {
              break;
            }
            case ERROR_EXPANDING: {
              hideRefreshSpinner();
              break;
            }
            default: {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Updates the cache states of the playlist items in the background.
   */
  final class CacheSyncTask extends AsyncTask {

    /** The activity instance we are currently working from. */
    Audio562697 activity;

    /**
     * The activity field must be set before execute. The pass reads the activity's playlist,
     * services and files from a background thread, and reports whether any cache state changed.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      // Without a playlist or a cache service, the pass reports no change.
      if (currentPlaylist != null && activity.audioCacheService != null) {
        boolean storageAvailable = NetworkState.isStorageAvailable();
        boolean canDownload = NetworkState.isConnected();
        if (activity.audioService != null) {
          // The service's current item is used only when it plays this playlist; otherwise current
          // is AudioItem.empty(), and isCurrent is only acted on together with samePlaylist.
          boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          // The loop stops early once the task is cancelled, for example by a newer pass or by
          // onStop.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              boolean isCurrent = audioItem.matches(current);
              if (activity.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // A downloaded flag is cleared when storage is unavailable or the file is gone. A
                // DOWNLOADED state without the flag is confirmed when the file is present, or
                // reset to NONE. Example: flag set but file deleted leads to setDownloaded(false).
                if (cacheItem.downloaded) {
                  if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setDownloaded(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With a connection, QUEUED items are started again if they can be downloaded and
                // are not live. A PLAYING or STREAMING state on a track that is not the service's
                // current one becomes STOPPED.
                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                    activity.audioCacheService.downloadSimple(audioItem.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!samePlaylist || !isCurrent)) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's state follows the player: STREAMING or PLAYING while it plays
              // and PAUSED while it is paused; in any other player state it is left as it was.
              if (samePlaylist && isCurrent) {
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without a player, only the downloaded flag and the DOWNLOADED state are reconciled, as
          // in the branch above.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              if (activity.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setDownloaded(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setDownloaded(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // The list is redrawn only for a pass that was not cancelled, that changed something, and
      // while the list view still exists.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
