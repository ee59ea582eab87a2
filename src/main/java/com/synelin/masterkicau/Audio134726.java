/*
 * Shows one playlist of audio tracks with player controls, a seek bar and a per-track context
 * menu, and forwards every playback command as an intent to AudioService while it is bound. In
 * onStart it binds AudioService and AudioCacheService and registers four local broadcast
 * receivers; onStop undoes all of it, so the rest of the code must allow for either service
 * reference being null. The playlist is either built directly from resource arrays or, when it is
 * expandable, loaded, expanded and saved by Audio134726_PlaylistManager, and the result comes back
 * as a broadcast to PlaylistManagerReceiver. The service-connection callbacks and
 * syncServicePlaylist reconcile the activity's playlist with the player's, and CacheSyncTask
 * reconciles the cache states with the files on disk and with the player. Setting a sound,
 * fetching track info and the refresh spinner each span several callbacks and keep their progress
 * in fields.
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
 * Implements the button click listener and both adapter callbacks, so showPlaylist passes this one
 * instance three times to TrackListAdapter. Most callbacks first check that the player is working
 * on this activity's playlist through isPlayingCurrentPlaylist before they touch it.
 */
public class Audio134726 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.ContextMenuListener {
    private static boolean debug = true;
    /**
     * Static, so every instance of the activity uses the same checker; isParentReachable passes it
     * this activity and the literal "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means the station has not been looked up yet; onCreate fills it from AccentColors, and
     * the share actions use it for their fallback text when no track text is available.
     */
    int stationId = -1;
    /**
     * Set only when the toolbar swatch supplies a primary color other than -1, and used as the
     * background of the music_controls layout.
     */
    private int toolbarColor;
    /**
     * Together with permissionItemIndex this carries a pending "set as sound" request across the
     * permission dialog, the system settings screen and their callbacks; -1 in both means no
     * request is in progress, and every path that ends a request writes -1 back.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    /**
     * Replaced in onStart with the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Mirrors the text last given to setTrackTitle, even when the view could not be found, so it
     * can be saved in the instance state and compared against the no_track string before the title
     * is overwritten.
     */
    private String statusText;
    /**
     * accentColor and iconColor keep this initial value until applyToolbarColors runs at the end
     * of onCreate and again when the toolbar swatch arrives.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;

    /**
     * serviceBound becomes true only in onServiceConnected. bindPending covers the gap between
     * bindService and that callback, so onStart does not bind twice and onStop still unbinds a
     * connection that has not arrived yet.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    private boolean bindPending = false;

    /**
     * Holds the result of bindService from onStart until onServiceConnected sets it again; onStop
     * unbinds only when it is true, and a disconnect clears it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Each receiver is null while unregistered; onStart creates and registers one only when its
     * field is null, and onStop unregisters it and nulls the field, so registration always comes
     * in pairs.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * The context-menu switches are checked twice: when the menu is built and again when an item
     * is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // Track Info support
    private View trackInfoView;
    /**
     * These fields hold the content of the track info dialog (id 2). showTrackInfo fills them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation so the dialog can be rebuilt without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingItem is the track whose info is being fetched while the progress dialog (id 3) is
     * open; it is saved as a parcelable so the fetch can start again after recreation.
     * metadataTask is that fetch and is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    AudioItem pendingItem;
    MetadataTask metadataTask;

    /**
     * Flipped by each run of blinkTask to alternate the visibility of the current time.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted to it from showTrackInfo and onPrepareDialog
     * run on the thread that created it.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask cacheSyncTask;

    /**
     * Computed in onCreate from the track type and file arrays. When true, the playlist goes
     * through the PlaylistManager service (load, expand, save); when false, it is built directly
     * from resources.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * When true, track 0 is played once the player connects or the playlist is shown; each place
     * that acts on it resets it, so at most one play is started.
     */
    private boolean playFirstOnConnect;
    /**
     * Read from the launching intent's "AutoPlayTrack" extra only on first creation; -1 means
     * none, and onServiceConnected or showPlaylist clears it after use.
     */
    private int autoPlayTrack = -1; //play this track instead of resuming the one that was playing
    private int displayRotation = -1;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * progressPending records that the spinner was requested before the menu item existed, so
     * onCreateOptionsMenu can start it later; both survive recreation through the instance state.
     */
    private boolean needRefreshAction;
    private boolean progressPending;    // a refresh is pending
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item has
     * been removed.
     */
    private MenuItem refreshMenuItem;

    private AudioCacheApi pendingRequest;

    /**
     * The view fields are looked up lazily by their setters. onStop clears seekBar and
     * trackTitleView, and playTrack clears trackTitleView, so the next access looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True while the track info dialog should be on screen; the dialog's OK button and cancel
     * clear it, and it is saved so the dialog can be shown again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The URL of a stream whose metadata is treated as failing; isNewUrl compares against it so
     * the same stream is not queried again. It is volatile so a write from another thread is seen
     * by the UI thread.
     */
    volatile String lastBadUrl;

    // --------------------------------
    // AUDIO PLAYER
    // --------------------------------

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs after bindService from onStart or playTrack succeeds. It takes the service, redraws
        // the controls, reconciles the two playlists and then performs at most one pending
        // auto-play.
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The service object is fetched from the binder's serviceRef; a null result leaves
            // audioService null, and the null checks that follow skip the playlist work.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            // The controls are redrawn first, so the seek bar and the buttons already show the
            // player's state before the playlist is reconciled.
            refreshPlaybackUi();

            // If the service is paused on this playlist when the activity connects, the current
            // time starts blinking, just as a Paused broadcast would make it.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                // Configure playlist
                final Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty player playlist that matches ours is adopted, so the activity and
                // the player share one object and its current index. A player with no playlist
                // gets ours. A non-empty player playlist that does not match is left playing and
                // ours is not handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every place in this activity that hands a playlist to the player also
                        // sets startIndex to 0, and most also turn auto-start off, so the player
                        // does not start by itself when it receives a list.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        TrackListAdapter adapter = ((TrackListAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the launch intent takes precedence over playing the first
                // track; both flags are cleared after one play so a later reconnection does not
                // start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false; //only allow one at a time
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false; //only allow one at a time
                }
            }
            // The icons are drawn from the saved preferences, because the adopted player playlist
            // may carry different modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference stays set until onDestroy.
            serviceBound = false;
        }
    };

    // --------------------------------
    // PODCAST CACHE SERVICE
    // --------------------------------

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // switchFile runs before loadAndMerge, so the merge of this activity's own cache file
            // applies to the file that switchFile selected. The sync started next then works on
            // the merged state.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio134726_cache.dat");
            // Bring the cache states in line with the files and the player
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The pending cache request is dropped together with the connection.
            pendingRequest = null;
        }
    };

    // Makes the current time flash while playback is paused
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        // Each run flips one step: when blinkOn is false the time is hidden and blinkOn becomes
        // true, and the next run shows it again. BlinkController decides when the runs happen.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and the current time once, then posts itself again after 1000 ms only
     * while the player is still playing, so the loop ends by itself when playback pauses or stops.
     * refreshPlaybackUi starts it.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // getPosition returns -1 when no position is known; the bar then receives -1,
                    // which SeekBar clamps to its minimum, and the time shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. A title with any of artist, album or year gets them in
     * parentheses, joined by commas, in that order. For example, title "Song", artist "A" and
     * album "B" give "Song (A, B)", and title "Song" with only album "B" gives "Song (B)". A
     * remote item then gets a space and its URI added. With no title, the URI alone is used. The
     * final text is passed into the listening_to string resource.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo = title + " (";
                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackInfo += album;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                } else {
                    trackInfo = title;
                }
                // Only remote items get their URI added, because a local or asset URI would mean
                // nothing to whoever receives the share.
                if (item.isRemote()) {
                    if (trackInfo.length() > 0 ) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }
        // The text is always wrapped in the listening_to resource, even when trackInfo is empty.
        return getString(R.string.listening_to, trackInfo);
    }


    /**
     * requestCode is 1, 2 or 3 (ringtone, notification, alarm) and doubles as the permission
     * request code. itemIndex is the playlist position. Both are kept in fields because the
     * answer arrives later in onRequestPermissionsResult, and they are reset to -1 on every path
     * that ends the request.
     */
    private void setSoundWithStoragePermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;

        // When the permission is missing, the request either goes through an explanation dialog or
        // is sent at once; the answer comes back to onRequestPermissionsResult under the same
        // request code, which maps it to a sound type there. When the permission is already held,
        // the sound is set immediately.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The field is read rather than the parameter because this
                                        // listener runs later; the value is the same unless a
                                        // newer request has overwritten it.
                                        ActivityCompat.requestPermissions(Audio134726.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel and any other button end the request, so
                                    // onRequestPermissionsResult will not run and the pending
                                    // fields must be cleared here.
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        }
                );
            } else {
                // no explanation needed, simply request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to the ringtone, notification and alarm types. Any other code
            // sets nothing, but the fields are still cleared below.
            switch (requestCode) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }


    /**
     * Launch the Playlist Manager to load the list of episodes.
     */
    private void startPlaylistLoad(long maxAgeMsecs) {
        // maxAgeMsecs is passed through unchanged; onCreate passes 0 while track info is being
        // restored, and one day (86400000 ms) otherwise. The service answers with PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED, and the second leads PlaylistManagerReceiver to expandPlaylist.
        final Intent intent = new Intent("com.synelin.masterkicau.Audio134726.PlaylistManager.action.LOAD", null,
                Audio134726.this, Audio134726_PlaylistManager.class);
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", "Audio134726_playlist.json");
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
        startService(intent);
    }


    /**
     * Ends a track-info fetch. It clears the fetch state at once, then on the handler closes the
     * progress dialog (3), fills the dialog fields from the item and the optional stream info, and
     * opens the info dialog (2). Pass ShoutcastInfo.empty() or null to show only the item's own
     * title and description.
     */
    void showTrackInfo(final AudioItem mediaItem, final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // The check against ShoutcastInfo.empty() compares references, so only that
                    // exact instance counts as "no stream info".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");

                        if (info.getTitle().length() > 0) {
                            // Two line separators leave a blank line between the item title and
                            // the stream's title; for example, item "T" and stream title "X" give
                            // "T", an empty line, then "X".
                            trackInfoTitle = mediaItem.title + lineSeparator
                                    + lineSeparator + info.getTitle();
                        } else {
                            trackInfoTitle = mediaItem.title;
                        }

                        // Any non-zero online value counts as online. Each later statistic goes on
                        // its own line, formatted through its string resource.
                        shoutcast = (info.online != 0) ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        shoutcast += lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = mediaItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those three sections for info shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = mediaItem.description;
                    trackInfoScrollY = 0;

                    // The fields and the flag are set before showDialog, because showDialog calls
                    // onPrepareDialog, which reads them.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(mediaItem.uri);
                }
            });
        }
    }


    /**
     * SHUFFLE keeps the current drawable and tints it with the accent color. SEQUENTIAL resets the
     * drawable and uses the muted icon color. Any other mode resets both and returns before the
     * shared tint below.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageButton shuffleButton = (ImageButton) Audio134726.this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Applies a shuffle mode to the activity's playlist and the player's playlist, redraws the
     * icon, saves the mode under "PLAYLIST_MODE" for getShuffleMode and shows an optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {

        // Update UI
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reorders the tracks at once; switching back to SEQUENTIAL
                // only changes the flag here.
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            // Update Player playlist, if same
            servicePlaylist.shuffleMode = shuffleMode;
            // The player's list is reshuffled only when its order differs from the activity's.
            // When the two are the same object, as after onServiceConnected adopts the player's
            // list, the shuffle above already changed it and a second shuffle is skipped.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && !(playlist != null && servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        //save to preferences
        final SharedPreferences prefs = Audio134726.this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the next
                // getShuffleMode call reads it.
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }


    /**
     * OFF uses the plain repeat drawable with the muted color. ONE_TRACK and ALL_TRACKS use the
     * accent color, with the repeat-one drawable for ONE_TRACK. Any other mode resets the drawable
     * and tint and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView repeatButton = (ImageView) Audio134726.this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;

            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Applies a repeat mode to the player and to the local playlist, redraws the icon, saves the
     * mode under "REPEAT_MODE" for getRepeatMode and shows an optional toast. A null or empty
     * message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        //save to preferences
        final SharedPreferences prefs = Audio134726.this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * OK and Cancel share one listener, which must switch on the button id; dismissing by back or
     * touching outside goes only to cancelListener. The permission flows clear their pending
     * fields in both places.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }


    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playback counts only when the player is on this activity's playlist, so a player busy
        // with another list still shows the play button here.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the
     * service turns the name into a full path and the file is checked on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }


    /**
     * False for a null URL and for the URL last recorded as failing; onPrepareDialog then skips
     * the remote fetch and shows the item without stream info.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }


    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text still reaches the saved
        // instance state and later comparisons.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }


    /**
     * Give the player a newly loaded playlist, keeping the player's current track selected in it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless the player is bound and a new list is given. When the player has
        // no playlist yet, it receives the new one without index matching.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The index search runs only when the player holds a different list. If that list
                // does not match the new one at all, the method returns and the player keeps its
                // list untouched.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The player's own index is kept only while it still points at the item the
                    // player is on. Otherwise the item is looked up in the new list, first as an
                    // item and then by URI; for example, a current item that moved from row 3 to
                    // row 5 yields 5.
                    if (trackIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Find the track on the playlist
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the player's playback state, so rows render the same
                // state as before the reload.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }


    /**
     * Null and empty messages are ignored. The single Toast is created on first use with empty
     * text and then only has its text replaced.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio134726.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }


    /**
     * Works out the accent and icon colors and tints the player controls. -1 means no swatch
     * color: the accent then comes from the foreground of the toolbar theme, if that attribute
     * resolves, and otherwise keeps its previous value. The icon color is derived from the accent
     * through the toolbar theme, or equals the accent when no theme resolves.
     */
    private void applyToolbarColors(int swatchTitleColor) {
        if (swatchTitleColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = swatchTitleColor;
        }
        iconColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        // Play, pause, previous, next and the three texts get the accent color; the shuffle and
        // repeat icons get the muted icon color, which updateShuffleIcon and updateRepeatIcon
        // replace with the accent when a mode is on.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }


    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * gives an item, that the item is not a live stream and that a ringtone is only set on a
     * device with a phone. The first failing check shows a long toast and stops. When all pass,
     * SetRingtoneService is started with the item, the playlist folder and the sound type, and its
     * outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int itemIndex, int type) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(Audio134726.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                } else {
                    Toast.makeText(Audio134726.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!(hasCellularPhone()) && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio134726.this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.synelin.masterkicau.SetRingtoneService.AUDIO_ITEM", item);
                // The folder is sent along with the item because the service needs it to find
                // asset tracks that sit in a subfolder.
                intent.putExtra("com.synelin.masterkicau.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.synelin.masterkicau.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(Audio134726.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio134726.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }


    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    /**
     * The playlist's current index is set first, so the playlist handed to the player already
     * points at the chosen track. The item itself is read from the adapter, and nothing is sent
     * unless both that item and the player exist.
     */
    private void playTrack(int index) {
        // Set the current track for the Playlist.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // The track index travels in the intent; the play action and the service class are
            // taken from the bound service instance.
            final Intent intent = new Intent(audioService.getPlayAction(), null, Audio134726.this, audioService.getClass());
            intent.putExtra("com.synelin.masterkicau.extra.TRACK_INDEX", index);
            startService(intent);

            // Update the status text
            trackTitleView = null;

            // If the player is not bound yet, it is bound with the same intent and the method
            // returns; onServiceConnected then redraws the controls.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }


    /**
     * Produces "audio_event" by lower-casing the literal and adding the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Maps the three RingtoneManager types used in this activity to their labels; any other type
     * throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }


    /**
     * Attach the playlist to the track list and start a requested auto-play.
     */
    private void showPlaylist() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as its listeners; later calls only give
        // it the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio134726));
        } else {
            final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the row saved under "listIndex" in the activity's own preferences by
        // savePlaybackState, or to row 0 when none was saved.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean matches = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads "stopped, or paused on another
                // playlist". A player that is playing, or paused on this same list, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when it was not played, so it cannot start
                // later by surprise.
                autoPlayTrack = -1;
            } else {
                // With no pending request, the method returns here and leaves the flag untouched.
                if (!playFirstOnConnect) {
                    return;
                }
                final boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }


    /**
     * This named file holds the shuffle and repeat modes. It is separate from the activity's
     * getPreferences file, which holds the scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.synelin.masterkicau.AudioActivity", MODE_PRIVATE);
    }


    /**
     * Reads the saved repeat mode, defaulting to OFF. Enum.valueOf throws IllegalArgumentException
     * for a stored name that is not a constant. The fallbacks to the playlist and then the player
     * apply only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }


    /**
     * Reads the saved shuffle mode, defaulting to SEQUENTIAL. It has the same valueOf behavior and
     * the same fallback order as getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }


    /**
     * Counts the device as a phone when no TelephonyManager is returned or its phone type is
     * anything but PHONE_TYPE_NONE; a device without a phone returns false, which hides the
     * ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasCellularPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    // --------------------
    // UI Callbacks
    // --------------------

    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * The group id picks the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info,
     * 11 to 19 download and playback), and the item id carries the playlist position.
     * onContextItemSelected decodes both.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Nothing is added for an invalid position. Each entry's item id is the row position,
        // which onContextItemSelected reads back as getItemId.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its switch and a device with a phone; the other sound
            // entries need only their switch.
            if (ringtoneMenuEnabled && hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                // The download and playback entries in groups 11 to 19 come from
                // Audio134725.addTrackActions, which receives the playlist and both services; any
                // of them may be null.
                Audio134725.addTrackActions(menu, position, item, playlist, audioService, audioCacheService);
            }
        }
    }


    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        // Play hands the activity's playlist to the player and asks it to play that list's current
        // index, or 0 when there is no playlist. Without a bound player the tap does nothing.
        if (id == R.id.play) {
            if (audioService != null) {
                // Update the player
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                // Trigger the play action
                final Intent intent = new Intent(audioService.getPlayAction(), null, Audio134726.this, audioService.getClass());
                intent.putExtra("com.synelin.masterkicau.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.synelin.masterkicau.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, Audio134726.this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, Audio134726.this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.next) {
            // When the player is on this playlist, next and previous go to the player. Otherwise
            // they only move the local current index and redraw the rows without starting
            // playback; with no playlist at all a toast reports it.
            if (isPlayingCurrentPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, Audio134726.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio134726.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                final Intent intent = new Intent(audioService.getPrevAction(), null, Audio134726.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio134726.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, starting from
            // the saved mode.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateTrackContextMenu; -1 marks an item
        // that is not one of this activity's and goes to the base class.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch (groupId) {
            // The three sound actions first need permission to write system settings, through the
            // settings screen and onActivityResult code 50, and then storage permission in
            // setSoundWithStoragePermission. The group id doubles as the request code for both
            // steps.
            case 1:     // Ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(1, position);
                    } else {
                        setSoundWithSettingsPermission(1, position);
                    }
                    return true;
                }
                // A case that breaks instead of returning still reaches the final return true
                // below, so a disabled or failed action is still reported as handled.
                break;

            case 2:     // Notification
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(2, position);
                    } else {
                        setSoundWithSettingsPermission(2, position);
                    }
                    return true;
                }
                break;

            case 3:     // Alarm
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(3, position);
                    } else {
                        setSoundWithSettingsPermission(3, position);
                    }
                    return true;
                }
                break;

            case 4:     // Share
                if (shareMenuEnabled) {
                    final Intent intent;
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Shares the chosen track as plain text through the system chooser;
                            // the station name is the fallback text.
                            String trackInfo = buildNowPlayingText(selectedItem);
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to, AccentColors.getStationName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        intent = null;
                        Toast.makeText(Audio134726.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 6:     // Track Info
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.type.isLive();
                        // The item is parked in pendingItem before showDialog(3), because the
                        // fetch itself starts in onPrepareDialog for that dialog.
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;

            case 14:         // Stream
            case 15:         // Play
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:         // Pause
                // Pause and Stop act only when the player is on this playlist and the chosen row
                // is its current track, so another row's menu cannot pause what is playing.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, Audio134726.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17:         // Stop
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, Audio134726.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Restart seeks the player to 0 when the chosen row is the track it is on. In every
            // case it also resets the saved progress in the cache when the cache is bound, and
            // then redraws the rows. With neither the player on that row nor the cache bound,
            // nothing changes.
            case 18:         // Restart
                if (audioService != null && playlist != null) {
                    boolean playerStarted = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    boolean processSeek = false;
                    if (playerStarted) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        processSeek = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        processSeek = true;
                    }
                    if (processSeek) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 11:         // Download and Play
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                        // A fresh request code is used for each PendingIntent, because
                        // PendingIntents that differ only in extras would otherwise resolve to the
                        // same one and overwrite each other.
                        final int requestId = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String trackTitle = selectedItem.title;

                        final Intent playIntent = new Intent("com.synelin.masterkicau.audio.action.PLAY", null, Audio134726.this, AudioService.class);
                        playIntent.putExtra("com.synelin.masterkicau.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.synelin.masterkicau.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.synelin.masterkicau.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.synelin.masterkicau.extra.PLAYLIST_MANAGER_PREFIX", Audio134726_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.synelin.masterkicau.extra.TITLE", trackTitle);
                        }
                        // A pending load intent goes along with the play intent, so the playlist
                        // can be reloaded when the autoplay intent is used outside this activity.
                        final Intent loadIntent = Audio134726_PlaylistManager.createLoadIntent(Audio134726.this,
                                "Audio134726_playlist.json");
                        final PendingIntent pendingLoadIntent = PendingIntent.getService(Audio134726.this,
                                RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.synelin.masterkicau.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        final PendingIntent pendingIntent = PendingIntent.getService(Audio134726.this,
                                requestId, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service gets the download with the pending play intent
                            // directly. Otherwise the same request goes out as a DOWNLOAD intent
                            // with the autoplay flag and intent, which also starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.synelin.masterkicau.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.synelin.masterkicau.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.synelin.masterkicau.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.synelin.masterkicau.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when PendingIntent.getService returned null; the item is
                        // still reported as handled.
                        Toast.makeText(Audio134726.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 12:        // Download
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                        // A plain download without autoplay; it takes the same bound-or-intent
                        // route as Download and Play.
                        if (audioCacheService != null) {
                            audioCacheService.downloadSimple(selectedItem.uri);
                        } else {
                            final Intent intent = new Intent("com.synelin.masterkicau.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.synelin.masterkicau.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.synelin.masterkicau.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            case 13:        // Cancel Download
                // Cancelling needs a bound cache service, because there is no intent fallback for
                // it.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;

            case 19:        // Delete
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Delete uses the bound cache when there is one; otherwise a DELETE intent
                        // carries the URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(selectedItem.uri);
                        } else {
                            final Intent intent = new Intent("com.synelin.masterkicau.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.synelin.masterkicau.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    // START KEEP TOOLBAR

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        // The parent check is delegated to the shared checker with this activity and the literal
        // "material".
        return parentChecker.isReachable(Audio134726.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleTextColor) {
        // -1 means the swatch gave no primary color; the controls background then keeps its layout
        // color, but the title color is still applied below.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            final LinearLayout layout = (LinearLayout) Audio134726.this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names of possible parent activities come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // END KEEP TOOLBAR

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio134726_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched first, because onStart registers every receiver with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio134726_activity_title);

        // The controls layout is inflated into the stub; NO_ID lets the inflated root keep its own
        // id from the layout. If inflation returns null, the stub is hidden.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Every control button sends its clicks to onClick, which tells them apart by view id.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view is dereferenced without a null check, here and in later methods, so
        // the audio_main layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AccentColors.getStationId(this);
        }

        boolean trackInfoPending;
        // After recreation, track info counts as pending when the dialog was showing or a fetch
        // was in progress. A pending state makes the playlist load below use a max age of 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        final Intent intent = getIntent();
        // The auto-play request is read only on first creation, so a rotation does not start the
        // same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;

        // When no load is running, an expandable playlist is loaded through the manager service,
        // and a fixed one is built from the resource arrays and shown at once. When a load is
        // already running, its broadcast will deliver the playlist, so only the flags and the
        // spinner are set up here.
        if (!Audio134726_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio134726_track_types,
                    R.array.Audio134726_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload a saved playlist up to a day old, unless track info is being restored
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio134726/playlist_595786_591227_134726";
                Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this, R.array.Audio134726_track_files,
                        R.array.Audio134726_track_titles,
                        R.array.Audio134726_track_descriptions,
                        R.array.Audio134726_track_types);
                // The fixed playlist starts with the saved shuffle and repeat modes, and its id is
                // this activity's class name.
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                showPlaylist();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio134726_track_types,
                        R.array.Audio134726_track_files);
            }
            // The spinner is restarted when the manager is still expanding from before; it stops
            // on the EXPANDED or ERROR_EXPANDING broadcast.
            if (Audio134726_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Lets the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies real
        // ones.
        applyToolbarColors(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save current settings, so that they can be restored later.
        savePlaybackState();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when the
        // activity is being kept across a configuration change.
        retainingInstance = false;
    }


    /**
     * Save current position to SharedPreferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, with -1 (none visible) turned into 0, and
            // showPlaylist scrolls back to it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state is stored by enum name, and the current track index is
                        // stored as the playlist reports it, including -1 for none.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * True only when the player is bound, a playlist exists and the player's list matches it. It
     * is the gate for the transport controls, for the player broadcasts and for the playback UI.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded into the same container as in onCreate.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The running fetch is cancelled and the pending item dropped, so no track-info dialog is
        // opened for this instance after it is destroyed.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Save the playlist back to storage.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.synelin.masterkicau.Audio134726.PlaylistManager.action.SAVE", null,
                Audio134726.this, Audio134726_PlaylistManager.class);
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", "Audio134726_playlist.json");

        // The playlist itself goes through the manager's static current-playlist holder before the
        // service starts, because the intent carries only the file name.
        Audio134726_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are checked on restart. EXPANDED starts a new expansion, SAVED
        // reloads a copy up to one day old, and any other status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio134726_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Expand the playlist from the track resources and save it afterwards.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.synelin.masterkicau.Audio134726.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio134726_PlaylistManager.class);
        // The builder is given no tracks, only the name, id and modes. The track resource ids go
        // to the manager in the intent, and the manager fills the list from them.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio134726/playlist_595786_591227_134726";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio134726_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILES_RES_ID", R.array.Audio134726_track_files);
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio134726_track_titles);
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio134726_track_descriptions);
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio134726_track_types);
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", "Audio134726_playlist.json");

        // Asks the manager to save the expanded list to the same JSON file that startPlaylistLoad
        // reads.
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PlaylistManagerReceiver gets EXPANDED or an ERROR_EXPANDING
        // status.
        startRefreshAnimation();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate under the same name; a renamed key
        // silently restores a default.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            // The scroll offset is read from the live dialog view only while it is showing;
            // otherwise the last stored offset is not written.
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code setSoundWithSettingsPermission uses for the system write-settings
        // screen. The result code is ignored and the permission is checked again; when it is
        // granted, the pending request moves on to the storage permission step, and otherwise it
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    setSoundWithStoragePermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending blocks a second bind while the first is still connecting, including one
        // started by playTrack.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            final Intent intent = new Intent("com.synelin.masterkicau.audio.action.START", null, Audio134726.this, AudioService.class);
            intent.putExtra("com.synelin.masterkicau.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Keeps bindService's result, so onStop unbinds only a connection that was actually
            // requested.
            cacheBound = bindService(new Intent(Audio134726.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Register Broadcast Intent receivers
        if (audioServiceReceiver == null) {
            // Receives the player's state, text, position, track and error broadcasts;
            // AudioServiceReceiver ignores them unless the player is on this playlist.
            final IntentFilter filter = new IntentFilter("com.synelin.masterkicau.broadcast.STATE_CHANGED");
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
            // Receives the outcome of SetRingtoneService.
            final IntentFilter filter = new IntentFilter("com.synelin.masterkicau.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.synelin.masterkicau.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Receives the outcome of the manager's load, save and expand requests for this
            // activity's playlist file.
            final IntentFilter filter = new IntentFilter("com.synelin.masterkicau.Audio134726.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.synelin.masterkicau.Audio134726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.synelin.masterkicau.Audio134726.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.synelin.masterkicau.Audio134726.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.synelin.masterkicau.Audio134726.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            // Receives cache status, index-loaded, download, delete and error broadcasts.
            final IntentFilter filter = new IntentFilter("com.synelin.masterkicau.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.synelin.masterkicau.AudioCache.broadcast.LOADED");
            filter.addAction("com.synelin.masterkicau.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.synelin.masterkicau.AudioCache.broadcast.DELETED");
            filter.addAction("com.synelin.masterkicau.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // Runs even before the player connects, so the controls start in their idle state and
        // onServiceConnected redraws them later.
        refreshPlaybackUi();
    }

    /**
     * Redraws the seek bar, the times, the title and the play/pause buttons from the player. When
     * the player is not on this playlist, everything resets to zero and the no_track title.
     * Otherwise the values come from the player once it is prepared, and the one-second progress
     * loop starts while it plays.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (!(audioService != null && isPlayingCurrentPlaylist())) {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the player only when the title view had to be looked
                    // up again, nothing is set yet, or it still says no_track, so other text such
                    // as an error message is not overwritten on every refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    final int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // Total time
                    final int duration = audioService.getDuration();

                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000); //1 second in milliseconds
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on each refresh. Only user drags react: the
                // current time always follows the thumb, and the player seeks only while it is on
                // this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
        }
    }


    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving it.
        if (playlistExpandable && !Audio134726_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Kill the background syncing task, if any
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, even if the connection never arrived, and clears
        // both flags so the next onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // The cache reference is dropped at once; isCachedFilePresent and the menu actions
            // then take their null paths.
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
        // Cleared so the next start looks the views up again.
        trackTitleView = null;
        seekBar = null;

        // Stop the Refresh animation, if any.
        stopRefreshAnimation();
        // The next connection starts the blink again if the track is still paused.
        stopTitleBlink();
    }

    /**
     * Stop the animation for the Refresh icon (put up in onCreateOptionsMenu()).
     */
    private void stopRefreshAnimation() {
        // Removing the action view restores the plain refresh icon; progressPending is cleared so
        // onCreateOptionsMenu does not start the spinner again.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Starts the BlinkController that flashes the current time while playback is paused.
     */
    private void startTitleBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    private void stopTitleBlink() {
        // Needs the current-time view; stopping also makes the time visible, so it cannot stay
        // hidden in the middle of a blink.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the seek bar to 0, looking the view up first when the field was cleared, and sets the
     * current time to 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // START KEEP DIALOG

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds dialog 2 (track info) and dialog 3 (fetch progress). The activity keeps a created
        // dialog and calls onPrepareDialog before each show, so the content is filled there;
        // removeDialog(3) discards the progress dialog so the next show builds a new one.
        final Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(Audio134726.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            } })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }  })
                        .create();

                break;

            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with a fetch in progress stops that fetch and discards the
                        // dialog. Without a fetch, only the dialog's own cancel happens.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);

        }

        return dialog;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each section (artist, album, year, stream info, description) together with its
            // heading and rule is shown only when its field is non-empty, and is hidden otherwise.
            // An empty title shows the track_has_no_title text.
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {

                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        final String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll location (needs to be posted)
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3:
                // Preparing dialog 3 starts the fetch for pendingItem. A live stream is queried
                // remotely unless its URL is the last one that failed, in which case the info
                // opens at once without stream data. A recorded track is read from the app's
                // assets or from its URI.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (isNewUrl(item.uri)) {
                            // A live Shoutcast stream:  get the Shoutcast metadata
                            pendingItem = item;

                            // The listener marks the URL as failing on a bad or non-Shoutcast
                            // reply. The dialog still opens with the title that is known.
                            RemoteMetadataTask task = new RemoteMetadataTask(new Audio134726StreamInfoListener(this, item));
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }
                    // This is a recorded track
                    pendingItem = item;
                    final TrackInfoCallback callback = new Audio134726TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        final AssetMetadataTask task = new AssetMetadataTask(callback);
                        metadataTask = task;
                        try {
                            String url = item.uri;
                            // Right after a rotation the playlist may not be loaded yet.
                            String folder = playlist != null ? playlist.folder : null;
                            // An asset path is the playlist folder plus the URI when a folder is
                            // set; for example, folder "a" and URI "b.mp3" give "a/b.mp3".
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            // The dialog opens with only the item's title and description.
                            if (handler != null) {
                                handler.post(new Audio134726TrackInfoFallbackRunnable(this, item));
                            }
                            return;
                        }
                    }
                    // Tracks that are not assets are read by FileTrackInfoTask from their URI.
                    final FileTrackInfoTask task = new FileTrackInfoTask(callback);
                    metadataTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item the progress dialog is closed again and the failure is
                // reported. The removal is posted because this runs while showDialog is still
                // preparing the dialog.
                if (handler != null) {
                    handler.post(new Audio134726TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    // END KEEP DIALOG

    private boolean canWriteSettings() {
        // Before API 23 (M) this permission cannot be asked for at run time, so it always counts
        // as granted.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }


    /**
     * Stores the request and asks through a dialog; OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult picks it up from there. Cancel, any
     * other button and dismissal clear the pending request.
     */
    private void setSoundWithSettingsPermission(int menuId, int itemIndex) {
        permissionRequestCode = menuId;
        permissionItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.synelin.masterkicau"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                }
        );

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Codes 1 to 3 come from setSoundWithStoragePermission and use the stored row index. A
        // denial or an empty result array does nothing visible. Other codes go to the base class.
        // The pending fields are cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is always shown as an action with the share
        // icon; when it is disabled, the item is removed from the menu.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists. A spinner requested before the
        // menu existed is started here, now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved shuffle and repeat modes each time the
        // menu opens.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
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
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position and player state before the expansion replaces the
                // playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries act only when a playlist exists; otherwise the item goes to
                // the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String trackInfo = "";
                // Share text comes from the player's title when the player is prepared and has a
                // real title, followed by the URI of a remote item. Otherwise it comes from the
                // playlist's current item. When neither gives text, the station name is used.
                if (audioService != null && audioService.isPrepared()) {
                    final String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfo = buildNowPlayingText(playlist.getCurrentItem());
                }
                final String shareText = trackInfo.length() == 0
                        ? getString(R.string.listening_to, AccentColors.getStationName(this, stationId)) : trackInfo;
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle entries change the mode here and are still passed on to the base
                // class.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            return super.onOptionsItemSelected(item);
        }
        return true;
    }


    /**
     * Initiate refresh icon animation.  After calling this function, the animation will
     * be initiated the next time the ActionBar/Toolbar has a refresh item to display.
     *
     **/
    private void startRefreshAnimation() {
        // The local variable stays true unless the spinner could be attached now; when it stays
        // true, onCreateOptionsMenu starts the spinner once the refresh item exists.
        boolean progressPending = true;
        // Start the progress indicator animation
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        this.progressPending = progressPending;
    }


    /**
     * Acts on the PlaylistManager results for this activity. A loaded or expanded list replaces
     * the current one and keeps the saved modes, is handed to the player when it was on the old
     * list, and is shown. A list that could not be loaded is expanded instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.synelin.masterkicau.Audio134726.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Note whether to update the Player Playlist or not
                boolean playing = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // Preserve the playback settings of the old Playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read from preferences before the playlist is replaced, because the
                // loaded list carries its own modes, which are overwritten right after.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Now obtain the new Playlist
                final Playlist loadedPlaylist = Audio134726_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before showPlaylist, so an auto-play decision in
                    // showPlaylist sees the player already holding the new list.
                    syncServicePlaylist(playlist);
                    showPlaylist();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved back at once, which keeps the stored file in step
                    // with the modes just applied.
                    savePlaylist();

                    // playing was worked out against the old list before the swap, so the player
                    // is moved to the new list only if it had no list or was on the old one.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.synelin.masterkicau.Audio134726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.synelin.masterkicau.Audio134726.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Note whether to update the Player Playlist or not
                final boolean playing = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // Preserve the playback settings of the old Playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist expandedPlaylist = Audio134726_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    showPlaylist();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();

            } else if ("com.synelin.masterkicau.Audio134726.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.synelin.masterkicau.Audio134726.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusExtra = intent.getStringExtra("com.synelin.masterkicau.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING stops the spinner; load and
                    // save errors change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }

            }
        }
    }


    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.synelin.masterkicau.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.synelin.masterkicau.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    // Brings the cache states in line with the files and the player, replacing a sync that still runs.
    private void startCacheSync() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        // The activity is set before execute, because doInBackground reads the playlist and the
        // services through it.
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Registered in onStart for the cache's status, loaded, downloaded, deleted and error
     * broadcasts, and unregistered in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // An index read in after the service connected is checked against the files again.
            if ("com.synelin.masterkicau.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            }
            // A download, deletion or status change redraws the rows.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Updates the controls from the player's broadcasts. State changes switch the buttons, the
     * blink and the title; position updates move the seek bar; text updates set the title; errors
     * show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about another playlist are ignored
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.synelin.masterkicau.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.synelin.masterkicau.extra.STATE");
                intent.getIntExtra("com.synelin.masterkicau.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state name, so the player must
                // always send the STATE extra with this action.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        // Preparing already shows the pause button and resets the time, before the
                        // player reports Playing.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // A stopped player blanks the title, unless the title is still the
                        // no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing refreshes the whole UI, which sets the maximum and total time
                        // and starts the one-second progress loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows, so each row's play state follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.synelin.masterkicau.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.synelin.masterkicau.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.synelin.masterkicau.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.synelin.masterkicau.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the player is stopped and the title is not
                // no_track, the incoming text is replaced by an empty string; for example, a
                // stopped player sending "Song" blanks the title instead of showing it.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.synelin.masterkicau.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes are handled through STATE_CHANGED
            } else if ("com.synelin.masterkicau.broadcast.ERROR".equals(action)) {
                final String msg = intent.getStringExtra("com.synelin.masterkicau.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }


    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Brings the cache state of the playlist's tracks in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground and onPostExecute read everything through
         * this reference.
         */
        Audio134726 activity;

        @Override
        protected final Object doInBackground(Object[] objectArray) {
            final Playlist playlist = activity.playlist;
            boolean updated = false;

            if (playlist != null && activity.audioCacheService != null) {
                final boolean storageAvailable = NetworkState.isStorageAvailable();
                final boolean storageWritable = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // When the player is on another list, serviceItem is AudioItem.empty(), so no
                    // row counts as the current item and every row takes the non-current path
                    // below.
                    final boolean matchesServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem serviceItem = matchesServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String mediaUrl = item.uri;
                            final boolean isCurrentItem = item.matches(serviceItem);

                            // See if this track is tracked
                            if (activity.audioCacheService.isTracked(mediaUrl)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(mediaUrl);

                                // A downloaded flag stays set only while storage is available and
                                // the file exists; otherwise it is cleared.
                                if (cacheItem.downloaded) {
                                    // The same downloaded-flag rule as the loop without a player:
                                    // a set flag is cleared when storage is unavailable or the
                                    // file is gone, and a DOWNLOADED state becomes a set flag when
                                    // the file is there, or NONE when it is not.
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(mediaUrl, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(mediaUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(mediaUrl, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED item starts downloading here only while storage is
                                // writable. An item still marked PLAYING or STREAMING that is
                                // not the player's current item is set to STOPPED.
                                if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadSimple(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!matchesServicePlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(mediaUrl, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // Set state according to player if item's URL matches the player URL
                            if (matchesServicePlaylist && isCurrentItem) {
                                final CacheItem.CacheState playerState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playerState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playerState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playerState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(mediaUrl, playerState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the downloaded flags are checked. Entries that
                    // are already consistent are skipped by continue, so updated is set only for
                    // an entry that was actually changed.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String mediaUrl = item.uri;
                            // See if this track is tracked
                            if (activity.audioCacheService.isTracked(mediaUrl)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(mediaUrl);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(mediaUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(mediaUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(mediaUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            // The rows are redrawn only when the task was not cancelled and at least one cache
            // entry changed.
            final Boolean updated = (Boolean) object;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
