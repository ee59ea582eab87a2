package com.synelin.masterkicau;

import android.Manifest;
import android.app.AlarmManager;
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

// Implementation of audio stream player

public class Audio562700 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio562700_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";
    }

    boolean showingTrackInfo;
    /**
     * ARGB ints: alpha 0xdf is 223 of 255, about 87 percent opaque white, until applyThemeColors
     * sets theme colors.
     */
    private int defaultIconColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    private static boolean enabled = true;

    // Checks whether the parent activity can be reached
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Bound to playback service
    private AudioService audioService;

    // True if can receive playback status broadcasts
    private boolean serviceBound = false;

    // True if bindService() was called
    private boolean bindRequested = false;

    // How this stream is played
    private PlayerType playerType = PlayerType.STREAM;

    // Reference to cache media file service
    private AudioCacheService cacheService;

    // Whether we are bound to the cache service
    private boolean cacheBound;

    // Reference to caching service connection
    private AudioCacheApi cacheConnectionRef;

    // Whether the "set ringtone" menu item can be shown (default is true which means show)
    private boolean ringtoneEnabled = true;

    // Whether the "set notification" menu item can be shown (default is true which means show)
    private boolean notificationEnabled = true;

    // Whether the "set alarm" menu item can be shown (default is true which means show)
    private boolean alarmEnabled = true;

    // Whether the "share this stream" menu item can be shown (default is true which means show)
    private boolean shareEnabled = true;

    // Whether the "share this stream" menu item can be seen in the toolbar
    private boolean shareMenuVisible = true;

    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    private LocalBroadcastManager localBroadcastManager;

    private ImageButton playButton;
    private ImageButton pauseButton;

    // Index of track to automatically start playing in activity's playlist
    private int autoPlayTrack = -1;

    /**
     * Set while the progress dialog loads track info; cleared by the task callbacks, by
     * cancelling, or in onDestroy.
     */
    MetadataTask pendingTrackInfoTask;
    AudioItem pendingTrackInfoItem;
    /**
     * Written by task callbacks and read on the UI thread; volatile makes each write visible
     * across threads.
     */
    volatile String lastBadUrl;
    private String statusText;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Connection to the playback service. On connect it either adopts the service's playlist (same
     * playlist, so state and history are kept) or pushes this activity's playlist into an empty
     * service, then runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get a reference to our audio service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Must be set before playTrack below, which calls bindService again while serviceBound
            // is false.
            serviceBound = true;
            updatePlaybackUi();
            isLoggingEnabled();

            // Blink the progress if this activity's playlist is paused
            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A paused service on this playlist shows a blinking time so the paused position
                // stands out.
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                // When the lists match, the playlist field is replaced by the service's object, so
                // later changes to playlist (shuffle, repeat, index) are made on the very list the
                // service plays.
                Playlist servicePlaylist = audioService.getPlaylist();

                // See if the audio service has any entries
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // See if playlists are the same
                    if (playlist.matches(servicePlaylist)) {
                        // Use the playlist from the media player service, which contains state/history
                        playlist = servicePlaylist;

                        // Set service to start with current track, but wait in paused state
                        audioService.startIndex = 0;
                        audioService.setAutoStart(isAutoPlayEnabled());
                        isAutoPlayEnabled();

                        // Attach to the the recycler view
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        // The adapter may not exist yet if the playlist arrived after the
                        // connection; it then picks up the playlist in refreshPlaylistView.
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // If this is our inital start just set the playlist and don't start playback
                    audioService.setPlaylist(playlist);

                    // Set service to start with current track, but wait in paused state
                    audioService.startIndex = 0;
                    // This branch runs only when the service has no entries, so an existing
                    // service playlist of another activity is never overwritten here.
                    audioService.setAutoStart(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();

                // See if we have a track to auto-play
                if (autoPlayTrack >= 0) {
                    // An explicit track index from the launching intent wins over the first-track
                    // auto-play; both are cleared so a later reconnect does not start playback
                    // again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                // See if we are waiting to autoplay after service connection established
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Set initial shuffle/repeat icons
            updateShuffleIcon(getSavedShuffleMode());
            // Icons follow the saved preferences, not the service, so they match the menu checks
            // in onPrepareOptionsMenu.
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so code
            // testing audioService for null still sees the old service.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get a reference to our service
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // Set before loading so cache state reads as bound during the load.
            cacheBound = true;

            // Load our cache when we connect
            cacheService.switchFile("audio_cache.dat");
            // The shared cache file is selected first, then the activity's own cache file is
            // loaded and merged.
            cacheService.loadAndMerge("Audio562700_cache.dat");
            isAutoPlayEnabled();

            // Bring the cache status of the playlist's tracks up to date
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The cache service reference is kept; only the flag and connection reference are
            // cleared.
            cacheBound = false;
            cacheConnectionRef = null;
            isAutoPlayEnabled();
        }
    };

    // Blinks the current time to attract user's attention
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Without a time view the flag is not flipped, so blinking resumes in the same phase.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                progressBlinkVisible = !progressBlinkVisible;
            }
        }
    });

    // True if the time is to be shown on the next blink step
    private boolean progressBlinkVisible = false;
    /**
     * Created during construction on the UI thread, so posted runnables run there.
     */
    private final Handler uiHandler = new Handler();

    // Playlist we're playing (NOTE: audio service playlist may be different)
    private Playlist playlist;

    // Tracks display rotation so we can detect screen orientation changes
    private int displayRotation = -1;

    // Updates track position when playing
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every 1000 ms while the service plays and stops by itself once playback
        // stops or the seek bar is gone.
        @Override
        public final void run() {
            // Return immediately if service isn't bound (has been destroyed)
            if (audioService == null) {
                return;
            }

            // Return immediately if seek bar isn't available
            if (seekBar == null) {
                isLoggingEnabled();
                return;
            }

            // Get the current track position
            int position = audioService.getPosition();

            // Update the seek bar
            if (position != -1) {
                // Position -1 means unknown; setProgress clamps it to 0 while the label shows
                // 0:00.
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // Update progress periodically
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * -1 marks the station name as unset until onCreate fills it.
     */
    int stationNameId = -1;
    private int toolbarColor;

    // Fixed switches of this build
    private static boolean isProgressUpdateEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isAutoPlayEnabled() {
        return false;
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws.
     */
    private String getSoundTypeName(int type) {
        int resourceId;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    // Sets and indicates the current track title
    private void setTrackTitle(String title) {
        // Remember the title
        statusText = title;

        // Look for title view if we don't have one yet
        if (titleView == null) {
            // Looked up lazily; playTrack and onStop clear the field so it is found again.
            titleView = (TextView)Audio562700.this.findViewById(R.id.track_title);
        }

        // Set the title
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // Sets and indicates the current progress step
    private void setCurrentTimeText(String timeText) {
        // Look for text view if we don't have one yet
        if (currentTimeView == null) {
            currentTimeView = (TextView)Audio562700.this.findViewById(R.id.time_current);
        }

        // Set the time
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    // Sets and indicates the total time
    private void setTotalTimeText(String timeText) {
        // Look for text view if we don't have one yet
        if (totalTimeView == null) {
            totalTimeView = (TextView)Audio562700.this.findViewById(R.id.time_total);
        }

        // Set the time
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    // Current toast, reused for each message
    private Toast toast = null;

    // Shows a short toast
    private void showToast(String message) {
        // Return immediately if there is no message
        if (message == null || message.length() <= 0) {
            return;
        }

        // Create the toast if we haven't already
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        // Show the toast
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Before API 23 write-settings access is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        // Assume it can write settings
        boolean canWriteSettings = true;

        // See if system permits the activity to write settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        // Return the result
        return canWriteSettings;
    }

    // True unless the device is known to have no phone
    private boolean hasPhone() {
        // A missing telephony service counts as a phone; only PHONE_TYPE_NONE rules a phone out.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // True if playlist can be expanded and saved
    private boolean playlistExpandable;

    // True if the refresh progress is to be shown once the menu exists
    private boolean refreshInProgress;

    // True if the refresh action is shown
    private boolean needRefresh;

    // Refresh menu item
    private MenuItem refreshMenuItem;

    /**
     * Until the options menu exists the request is only remembered; onCreateOptionsMenu replays
     * it.
     */
    private void startRefreshAnimation() {
        // Wait until the options menu has been created before modifying refresh icon
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        }

        // Remember the user wanted to update the track listing
        else {
            refreshInProgress = true;
        }
    }

    /**
     * The flag is cleared even when the menu does not exist, so a later menu does not start the
     * animation.
     */
    private void stopRefreshAnimation() {
        // Wait until the options menu has been created before modifying refresh icon
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        // Forget that the user wants to update the track listing
        refreshInProgress = false;
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        // See if the index is valid
        if (position < 0) {
            return;
        }

        // Play the track
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // Shoutcast metadata for track info dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track info view for track info dialog
    private View trackInfoView;

    /**
     * Managed dialogs: id 2 is the track info dialog, id 3 the progress dialog shown while track
     * info loads. A managed dialog is created once per id and refilled in onPrepareDialog each
     * time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retVal = null;

        switch (id) {
            // Track info dialog
            case 2: {
                // Create a view to fill in
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Create the dialog
                retVal = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        // Forget the dialog was showing
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Forget the dialog was showing
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            // Show progress dialog to avoid appearance that app is locked up
            case 3:
                // The progress dialog's onPrepareDialog starts the loading task, so the pending
                // item must be set before showDialog(3).
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface thisDialog) {
                        // See if we can cancel the task getting the track info
                        if (pendingTrackInfoTask != null) {
                            // Cancelling interrupts the task and drops the pending item, so
                            // onSaveInstanceState no longer records a load in progress.
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // removeDialog, not dismissDialog, so the next showDialog(3) builds a
                            // fresh dialog and runs onPrepareDialog again.
                            removeDialog(3);
                        }
                    }
                });

                retVal = dialog;
                break;

            // Can't create the dialog
            default:
                retVal = super.onCreateDialog(id);
                break;
        }

        return retVal;
    }

    /**
     * Id 2 refills the track info views from the trackInfo fields; id 3 starts loading the info
     * for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // Do any default processing
        super.onPrepareDialog(id, dialog);

        // See if its the track info dialog
        if (id == 2) {
            // See if we have a view
            if (showingTrackInfo && trackInfoView != null) {
                // Update the title
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String trackTitle;
                    // A null or empty title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackTitle = trackInfoTitle;
                    } else {
                        trackTitle = getString(R.string.track_has_no_title);
                    }

                    titleTextView.setText(trackTitle);
                }

                // Update artist
                View nameHeading = trackInfoView.findViewById(R.id.artist_heading);
                View nameLine = trackInfoView.findViewById(R.id.artist_line);
                TextView nameTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each of the five sections hides its heading, divider line and text when the
                // value is null or empty, and shows all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (nameHeading != null) {
                        nameHeading.setVisibility(View.VISIBLE);
                    }
                    if (nameLine != null) {
                        nameLine.setVisibility(View.VISIBLE);
                    }
                    if (nameTextView != null) {
                        nameTextView.setText(trackInfoArtist);
                        nameTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (nameHeading != null) {
                        nameHeading.setVisibility(View.GONE);
                    }
                    if (nameLine != null) {
                        nameLine.setVisibility(View.GONE);
                    }
                    if (nameTextView != null) {
                        nameTextView.setVisibility(View.GONE);
                    }
                }

                // Update album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Update year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Update shoutcast info
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Update description info
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        // Scroll to the control's remembered vertical position
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; scrolling
                            // before layout is limited to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }

        // See if we need to get track info
        else if (id == 3) {
            // The pending item is read into a final local so the callbacks below keep the item
            // even after the field is cleared.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // See if its a live stream
                if (item.type.isLive()) {
                    // See if this address hasn't failed before
                    if (isNewUrl(item.uri)) {
                        pendingTrackInfoItem = item;

                        // Create a new task to load the HTML; its listener remembers an
                        // address that could not be read
                        RemoteMetadataTask task = new RemoteMetadataTask(new Audio562700StreamInfoListener(this, item));
                        pendingTrackInfoTask = task;

                        // Start loading the HTML
                        task.execute(new String[]{item.uri});
                        // The HTML callback calls showTrackInfo, which closes the progress dialog
                        // and opens the info dialog.
                        return;
                    } else {
                        // Use empty shoutcast info
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }
                }

                // Use the track metadata for local files
                else {
                    // Non-live items read the file's own metadata instead of station HTML.
                    pendingTrackInfoItem = item;

                    // Create a callback
                    TrackInfoCallback trackInfoCallback = new Audio562700TrackInfoCallback(this, item);

                    // See if loading a file from the assets directory
                    if (item.isAsset()) {
                        // Get a task to give a file descriptor to the metadata retriever
                        AssetMetadataTask task = new AssetMetadataTask(trackInfoCallback);
                        pendingTrackInfoTask = task;

                        // Run the metadata retriever on a file in the assets directory
                        try {
                            // Asset tracks live in the playlist's folder: folder "sounds" and
                            // address "a.mp3" give "sounds/a.mp3"; a null or empty folder uses the
                            // address alone.
                            String url = item.uri;
                            // Right after a rotation the playlist may not be loaded yet.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }

                            // openFd fails with an IOException for assets stored compressed in the
                            // package; that path shows the title and description without tags.
                            AssetFileDescriptor fd = getAssets().openFd(url);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException exception) {
                            // Report that there was a problem
                            exception.printStackTrace();
                            pendingTrackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Audio562700TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    }

                    // Just handle a file name string
                    else {
                        // Any address that is not an asset is passed to the file task as a plain
                        // string.
                        FileTrackInfoTask task = new FileTrackInfoTask(trackInfoCallback);
                        pendingTrackInfoTask = task;

                        // Run the metadata retriever
                        task.execute(new String[]{item.uri});
                    }
                }
            }

            // There is no track to get info for
            else {
                // With no track there is nothing to load, so the progress dialog is closed on the
                // next UI turn.
                if (uiHandler != null) {
                    uiHandler.post(new Audio562700TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    // Checks if this address has not failed to load before
    private boolean isNewUrl(String url) {
        // Initialize to not new HTML
        boolean retVal = false;

        // See if the address is valid and not the last one that failed
        if (url != null && !url.equals(lastBadUrl)) {
            retVal = true;
        }

        return retVal;
    }

    // Vertical scroll position of track info dialog description text view
    int trackInfoScrollY;

    // Displays information about a track
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Called from background callbacks; the pending fields are cleared at once and all view
        // work is posted to the UI thread.
        pendingTrackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    String doubleLineBreak;
                    String linefeed;

                    // Close the progress dialog
                    removeDialog(3);

                    // Initialize artist/album/year
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // See if we have shoutcast metadata
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // Split metadata into multiple lines
                        linefeed = System.getProperty("line.separator");
                        // Layout of the title with metadata: title, a blank line, then the station
                        // description, e.g. "Jazz" and "Live set" become "Jazz", empty line, "Live
                        // set".
                        doubleLineBreak = linefeed + linefeed;

                        // See if we have any description text
                        String metadataText;
                        if (info.getTitle().length() > 0) {
                            metadataText = item.title + doubleLineBreak + info.getTitle();
                        } else {
                            metadataText = item.title;
                        }

                        trackInfoTitle = metadataText;

                        // Add current shoutcast info
                        metadataText = (info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        // The five status lines are joined with the platform line separator; the
                        // formatted strings take the listener and bitrate numbers as arguments.
                        metadataText += linefeed + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        metadataText += linefeed + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        metadataText += linefeed + getString(R.string.metadata_max_listeners, info.maxListeners);
                        metadataText += linefeed + getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoShoutcast = metadataText;
                    } else {
                        // Only a description
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Set description
                    trackInfoDescription = item.description;

                    // Show the track info dialog
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Context menu encoding: the group id names the action and the item id carries the track
     * position, which onContextItemSelected decodes. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Create a context menu
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when an item exists at the position.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }

            // Set the default title
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone, as judged by hasPhone.
            if (ringtoneEnabled && hasPhone()) {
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
                Audio134725.addTrackActions(menu, position, item, playlist, audioService, cacheService);
            }
        }
    }

    // Playlist manager receiver (for loading/expanding/saving playlist)
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Item id is the track position and group id the action; onCreateTrackContextMenu adds groups
     * 11 to 19 where they apply.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the track index from the item ID
        int trackIndex = item.getItemId();

        // See if the index is valid
        if (trackIndex == -1) {
            // Id -1 carries no track, so the super class handles it.
            return super.onContextItemSelected(item);
        }

        // Perform an action based on the group ID
        switch (item.getGroupId()) {
            // Show track info
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        // Must be set before showDialog(3); that dialog's onPrepareDialog starts
                        // loading from this field.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            // Set ringtone
            case 1:
                // Make sure it's enabled
                if (ringtoneEnabled) {
                    // See if the system will permit the app to write settings
                    if (canWriteSettings()) {
                        // Write-settings permission is checked first; the storage permission is
                        // obtained afterwards in handleSoundPermission.
                        handleSoundPermission(1, trackIndex);
                    } else {
                        handleWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;

            // Set notification sound
            case 2:
                // Make sure it's enabled
                if (notificationEnabled) {
                    // See if the system will permit the app to write settings
                    if (canWriteSettings()) {
                        handleSoundPermission(2, trackIndex);
                    } else {
                        handleWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;

            // Set alarm sound
            case 3:
                // Make sure it's enabled
                if (alarmEnabled) {
                    // See if the system will permit the app to write settings
                    if (canWriteSettings()) {
                        handleSoundPermission(3, trackIndex);
                    } else {
                        handleWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;

            // Share this track
            case 4:
                // Make sure it's enabled
                if (shareEnabled) {
                    Intent shareIntent = null;

                    // See if there is a playlist ready
                    if (playlist != null) {
                        // Get the selected track
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        // See if we could get the selected track
                        if (audioItem != null) {
                            // Share text comes from the item's title, artist, album, year and,
                            // where shown, its address.
                            String streamText = buildNowPlayingText(audioItem);
                            if (streamText.length() == 0) {
                                streamText = getString(R.string.listening_to, AccentColors.getStationName(this, stationNameId));
                            }

                            // Create an intent to share this track
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, streamText);
                        }

                        // Post an error message if we couldn't get the item
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }

                    // Post an error message if there is no playlist
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;

            // Download track and play it
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    // Make sure we have an item that we can download (not live streaming)
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Separate request codes keep the two PendingIntents distinct;
                        // PendingIntents with the same code and equal intents would be treated as
                        // one.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;

                        // Intent that plays the track once it's downloaded
                        Intent playIntent = new Intent("com.synelin.masterkicau.audio.action.PLAY", null, this, AudioService.class);
                        // Player type 0 and the playlist id and manager prefix tell the service
                        // which playlist the index refers to.
                        playIntent.putExtra("com.synelin.masterkicau.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.synelin.masterkicau.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.synelin.masterkicau.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.synelin.masterkicau.extra.PLAYLIST_MANAGER_PREFIX", Audio562700_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.synelin.masterkicau.extra.TITLE", title);
                        }
                        // The load intent names the same JSON file as loadPlaylist, so the service
                        // can reload this playlist when the download finishes.
                        Intent loadIntent = Audio562700_PlaylistManager.createLoadIntent(this, "Audio562700_playlist.json");
                        playIntent.putExtra("com.synelin.masterkicau.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // getService returns null only when no matching PendingIntent can be made;
                        // the user is then told the download could not start.
                        if (intent != null) {
                            // See if the cache service is bound
                            if (cacheService != null) {
                                // Download the file directly if so
                                cacheService.download(audioItem.uri, false, true, intent);
                            } else {
                                // Invoke download command for cache service
                                Intent startIntent = new Intent("com.synelin.masterkicau.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                // Without a bound cache service the same download is sent as a
                                // start command, with AUTOPLAY and the PendingIntent to run
                                // afterwards.
                                startIntent.putExtra("com.synelin.masterkicau.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.synelin.masterkicau.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.synelin.masterkicau.extra.AUTOPLAY_INTENT", intent);
                                startService(startIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }

                        // Tell user that we were unable to start the download
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            // Download track without playing
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    // Make sure we have an item that we can download (not live streaming)
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Plain download without playing: no PendingIntent, AUTOPLAY false.
                        if (cacheService != null) {
                            // Download the file directly if so
                            cacheService.downloadSimple(audioItem.uri);
                        } else {
                            // Invoke download command for cache service
                            Intent startIntent = new Intent("com.synelin.masterkicau.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.synelin.masterkicau.extra.FROM_URI", audioItem.uri);
                            startIntent.putExtra("com.synelin.masterkicau.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                }
                return true;

            // Cancel caching
            case 13:
                // Cancelling needs a bound cache service; without one the selection is ignored.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            // Play track
            case 14:
            // Both groups play the track at the given position.
            case 15:
                // Play the selected track in the playlist
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause track
            case 16:
                // See if the audio service is bound and pausing is possible
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service plays this playlist and the
                    // selected row is its current track; otherwise the selection is ignored.
                    boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (playing) {
                        // Start position 0 and auto-play off before the command, so the service
                        // stays paused or stopped afterwards.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                return true;

            // Stop track
            case 17:
                // See if the audio service is bound and stopping is possible
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (playing) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;

            // Mark this track as already heard
            case 18:
                if (audioService != null && playlist != null) {
                    // changed records whether any position was reset, so the list is redrawn only
                    // when needed.
                    boolean changed = false;
                    boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (playing) {
                        // Keep the audio service from starting playback
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // Go to the beginning of the track
                        audioService.seekTo(0);
                        // The current track is also sought to 0 in the player, not just in the
                        // cache's stored position.
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        // A track that is not current only has its stored position reset, and only
                        // with a bound cache service.
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }

                    // Update UI if there was a change
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Delete downloaded track
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent startIntent = new Intent("com.synelin.masterkicau.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.synelin.masterkicau.extra.FROM_URI", audioItem.uri);
                            startService(startIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Named file shared by every activity using this name; shuffle and repeat modes live here,
     * while scroll and playback state use getPreferences, which is private to this activity class.
     */
    private SharedPreferences getAudioPrefs() {
        // Obtain prefs for this AudioActivity
        return getSharedPreferences("com.synelin.masterkicau.AudioActivity", MODE_PRIVATE);
    }

    // Updates the button states for currently playing track
    private void updatePlayButtons(boolean playing) {
        // Change the visible button if this playlist is playing
        playing = playing && isPlaylistPlaying();

        // Get the play button
        if (playButton == null) {
            // Lookup is lazy because the buttons come from the inflated music controls stub.
            playButton = (ImageButton)findViewById(R.id.play);
        }

        // Update the state of the play button
        if (playButton != null) {
            // Exactly one of play and pause is visible; playing counts only while this activity's
            // playlist is in the service.
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Get the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        // Update the state of the pause button
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Stops blinking and shows the current time
    private void showBlinkIndicator() {
        // See if they've been loaded yet
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // True if we need to automatically start playing the first track
    private boolean pendingAutoPlay;

    // Starts playing the track
    private void playTrack(int index) {
        // Set the playlist's index
        if (playlist != null) {
            // The index is set on this list even when the service is not bound, so the selection
            // is kept for later.
            playlist.setCurrentIndex(index);
        }

        // Get the track at the index
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // The item is read through the adapter; with no adapter nothing is sent.
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            // Make sure the audio service has the latest playlist
            audioService.setPlaylist(playlist);

            // Set the service to play from the beginning
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // The track index travels in the intent; the service was given this playlist just
            // above.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.synelin.masterkicau.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Forget the title view so it is looked up again
            titleView = null;

            // Bind to the service to start the player if we haven't already
            if (!serviceBound) {
                // Binding with the play intent starts the service if needed; the UI is updated in
                // onServiceConnected, hence the early return.
                bindRequested = true;
                bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
                return;
            }

            // Reached only when already bound, so the UI can read the service's state at once.
            updatePlaybackUi();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create the menu from the XML spec file
        MenuInflater inflater = getMenuInflater();
        // The share and refresh items exist in the XML and are removed here when not wanted.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Configure the share menu action
        if (shareMenuVisible) {
            // Share is forced into the toolbar whenever shareMenuVisible is true.
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionItem != null) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove it from the menu
            menu.removeItem(R.id.share);
        }

        // Update the refresh icon
        if (needRefresh) {
            // The refresh item is kept in a field so the animation methods can reach it later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh that started before the menu existed is replayed now that the item is
            // there.
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            // Clearing the field makes the animation methods treat the menu as absent.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Show the menu
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the shuffle mode menu item
        MenuItem actionItem = menu.findItem(R.id.shuffle_mode);
        // Checks follow the saved preferences each time the menu opens, not the playlist.
        if (actionItem != null) {
            SubMenu subMenu = actionItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                actionItem = subMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (actionItem != null) {
                    actionItem.setChecked(true);
                }
            }
        }

        // Check the repeat mode menu item
        actionItem = menu.findItem(R.id.repeat_mode);
        if (actionItem != null) {
            SubMenu subMenu = actionItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // Unknown repeat modes check the "off" item.
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                actionItem = subMenu.findItem(menuItemId);
                if (actionItem != null) {
                    actionItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true; cases that set it false let the super class see the event as well.
        boolean consumed = true;

        // Handle item selection
        switch (item.getItemId()) {
            // Set shuffle mode to sequential
            case R.id.shuffle_mode_off:
                // Shuffle items apply the mode and still pass the event to the super class.
                consumed = false;
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Set shuffle mode to shuffled
            case R.id.shuffle_mode_on:
                consumed = false;
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Set replay mode to no repeat
            case R.id.repeat_mode_off:
                // Repeat items do nothing without a playlist, not even saving the preference, and
                // the event goes to the super class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;

            // Set replay mode to repeat this track
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;

            // Set replay mode to repeat all tracks in the playlist
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.refresh:
                // Scroll and state are saved before the list is replaced by the expanded one.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                // Share text: the service's title unless empty or equal to no_track, plus the
                // current address where the item shows it; otherwise the playlist's current track;
                // otherwise a generic line.
                String streamText = "";

                // See if the audio service is ready
                if (audioService != null && audioService.isPrepared()) {
                    // Get the current title from the audio service
                    String title = audioService.getTitle();
                    // The no_track string is the placeholder title and is never shared as a song
                    // name.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        streamText = getString(R.string.listening_to, title);
                    }

                    // Add the address of the current item if it is shown
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (streamText.length() > 0) {
                            streamText += " ";
                        }
                        streamText += audioItem.uri;
                    }
                }

                // Use the playlist's current track
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service is not ready and the playlist has a current
                    // index.
                    streamText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Last fallback when neither the service nor the playlist gives any text.
                if (streamText.length() == 0) {
                    streamText = getString(R.string.listening_to, AccentColors.getStationName(this, stationNameId));
                }

                // Create an intent to share this stream
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, streamText);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                // Stop the player service
                if (audioService != null) {
                    // Stop is sent only with a bound service; without one the item does nothing.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                consumed = false;
                break;
        }

        // See if we can handle this menu event locally
        if (!consumed) {
            // Let the super class handle the menu event
            boolean result = super.onOptionsItemSelected(item);
            if (result) {
                consumed = true;
            }
        }

        return consumed;
    }

    private SetRingtoneReceiver ringtoneReceiver;

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL and unknown modes reset the shuffle drawable and use the inactive tint;
        // SHUFFLE keeps the drawable and uses the active icon color.
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Sets shuffle mode
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        // The activity's own list is shuffled whenever shuffle is turned on.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE){
                playlist.shuffle();
            }
        }

        // The service list gets the same mode even when it belongs to another playlist.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE){
                // A service list holding the same tracks as ours is not shuffled a second time.
                if(playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Remember the setting
        SharedPreferences settings = getAudioPrefs();
        // Stored by enum name; getSavedShuffleMode reads it back with valueOf, so the stored text
        // must stay a constant name.
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is saved before the method returns.
                editor.commit();
            }
        }

        // Show a message if requested
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF and unknown modes use the plain repeat drawable with the inactive tint; ONE_TRACK
        // and ALL_TRACKS use the active icon color.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Only ONE_TRACK switches to the repeat-one drawable.
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Sets replay mode
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // Update the audio service
        if (audioService != null) {
            // Service first, then the playlist, icon and preferences; without a service only the
            // local side changes.
            audioService.setRepeatMode(mode);
        }

        // Update the repeat mode on the playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the icon
        updateRepeatIcon(mode);

        // Remember the setting
        SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored by enum name and read back with valueOf in getSavedRepeatMode.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show a message if requested
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    // Track waiting for a permission before being set as a sound
    private int pendingTrackIndex = -1;

    // Sets this item as a mobile device sound (ringtone/notification/alarm)
    private void setAsSound(int trackIndex, int ringtoneType) {
        // Verify external storage is mounted
        boolean sdCardPresent = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        // Checks run in order: storage mounted, playlist present, valid index, not live, and a
        // phone only for ringtones; each failure shows its own message.
        if (sdCardPresent) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    // Make sure it's not a live stream
                    if (!audioItem.type.isLive()) {
                        // A ringtone needs a device with a phone
                        if (hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The item, folder and type are handed to SetRingtoneService; the
                            // activity does not wait for a result.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.synelin.masterkicau.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.synelin.masterkicau.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.synelin.masterkicau.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // getSoundTypeName throws for types other than alarm, notification and
                        // ringtone, so only those three may reach here.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }

                // Handle not finding the selected item
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the ringtone service's result broadcasts registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.synelin.masterkicau.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }

            else if ("com.synelin.masterkicau.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Request code waiting for a permission
    private int pendingRequestCode = -1;

    // Obtains needed permission and sets the sound
    private void handleSoundPermission(int requestCode, int trackIndex) {
        // Remember the request code for when we're called back
        pendingRequestCode = requestCode;
        // The code and track are kept in fields because the answer arrives later in
        // onRequestPermissionsResult, which reads them and then resets both to -1.
        pendingTrackIndex = trackIndex;

        // See if required permission is granted
        int sdCardPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage write permission is needed before the sound can be set; setAsSound is reached
        // either right away or from the permission callback.
        if (sdCardPermission != PackageManager.PERMISSION_GRANTED) {
            // See if we need to show the request explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog is shown only when the system reports the user declined
                // before; cancelling it or pressing the negative button forgets the pending
                // request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Handle the result
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio562700.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Request the needed permission
                ActivityCompat.requestPermissions(Audio562700.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
            }
        } else {
            // Set the sound now that we have permission
            switch (pendingRequestCode) {
                // Switches on the field just set from the argument, so the request code passed
                // in picks the sound type.
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after use so a stale index can never be applied by a later callback.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Asks the user to allow the app to change system settings
    private void handleWriteSettingsPermission(int requestCode, int trackIndex) {
        // Remember the request code for when we're called back
        pendingRequestCode = requestCode;
        // The write-settings screen returns through onActivityResult with request code 50, which
        // then re-enters handleSoundPermission to get the storage permission next.
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Handle the result
                switch (which) {
                    // User approved permission request
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system screen that grants the permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the system screen open on this application; it has
                        // to match the application id.
                        intent.setData(Uri.parse("package:com.synelin.masterkicau"));
                        // Request code 50 must match the check in onActivityResult.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons; it tells them apart by the which argument.
     */
    private void showConfirmDialog(String description, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Create and show an alert dialog
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(description).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Callback for permission requests
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handle the result
        switch (requestCode) {
            // Set ringtone was called
            case 1:
                // An empty grantResults array is how an interrupted request arrives, and it counts
                // as a denial here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            // Set notification sound was called
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            // Set alarm sound was called
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Codes other than 1, 2 and 3 go to the super class, yet the pending fields below
                // are still reset.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the pending request code
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The settings screen's result code is not used; whether the app may now write settings is
     * read again from the system.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            // See if the system will permit the app to write settings
            if (canWriteSettings()) {
                // Perform the pending action if any
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Both fields must still be set; a missing code or index means there is
                    // nothing to resume.
                    handleSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Declining on the settings screen drops the pending action entirely.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, dataIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds to the playback and cache services and registers the four local receivers; onStop
     * undoes each of them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Use the preferences value to control how we play the audio
        playerType = PodcastPreferences.getPlayerType(this);

        // Start our audio service
        if (!serviceBound && !bindRequested) {
            // bindRequested blocks a second bind between the request and onServiceConnected.
            bindRequested = true;
            // START action with player type 0; the UI waits for the connection callback.
            Intent playIntent = new Intent("com.synelin.masterkicau.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.synelin.masterkicau.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
        }

        // Bind to the cache service; onStop unbinds it
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Create a filter for our broadcast message
        if (audioReceiver == null) {
            // localBroadcastManager is set in onCreate, which always runs before onStart.
            IntentFilter messageFilter = new IntentFilter("com.synelin.masterkicau.broadcast.STATE_CHANGED");
            messageFilter.addAction("com.synelin.masterkicau.broadcast.NOW_PLAYING_TEXT_CHANGED");
            messageFilter.addAction("com.synelin.masterkicau.broadcast.POSITION_CHANGED");
            messageFilter.addAction("com.synelin.masterkicau.broadcast.TRACK_CHANGED");
            messageFilter.addAction("com.synelin.masterkicau.broadcast.ERROR");
            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a new broadcast receiver to receive information from the audio player
            audioReceiver = new AudioServiceReceiver();

            // Register to receive messsages
            if (audioReceiver != null) {
                // Registered once per start; the field is cleared in onStop so the next onStart
                // registers again.
                localBroadcastManager.registerReceiver(audioReceiver, messageFilter);
            }
        }

        // Create a receiver for the set ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter messageFilter = new IntentFilter("com.synelin.masterkicau.SetRingtoneService.RINGTONE_SET");
            messageFilter.addAction("com.synelin.masterkicau.SetRingtoneService.ERROR");
            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            // Register to receive messages
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, messageFilter);
            }
        }

        // Create a filter for our playlist manager broadcast message
        if (playlistReceiver == null) {
            // Action names carry this activity's prefix, so broadcasts for other playlists never
            // arrive here.
            IntentFilter messageFilter = new IntentFilter("com.synelin.masterkicau.Audio562700.PlaylistManager.broadcast.PLAYLIST_LOADED");
            messageFilter.addAction("com.synelin.masterkicau.Audio562700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            messageFilter.addAction("com.synelin.masterkicau.Audio562700.PlaylistManager.broadcast.PLAYLIST_SAVED");
            messageFilter.addAction("com.synelin.masterkicau.Audio562700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            messageFilter.addAction("com.synelin.masterkicau.Audio562700.PlaylistManager.broadcast.ERROR");
            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            // Register to receive messages
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, messageFilter);
            }
        }

        // Create a receiver for the cache service
        if (cacheReceiver == null) {
            IntentFilter messageFilter = new IntentFilter("com.synelin.masterkicau.AudioCache.broadcast.STATUS_CHANGE");
            messageFilter.addAction("com.synelin.masterkicau.AudioCache.broadcast.LOADED");
            messageFilter.addAction("com.synelin.masterkicau.AudioCache.broadcast.DOWNLOADED");
            messageFilter.addAction("com.synelin.masterkicau.AudioCache.broadcast.DELETED");
            messageFilter.addAction("com.synelin.masterkicau.AudioCache.broadcast.ERROR");
            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, messageFilter);
        }

        // Configure the user interface
        updatePlaybackUi();
    }

    // Broadcast receiver to track audio player service messages
    private AudioServiceReceiver audioReceiver;

    /**
     * Builds an empty playlist with saved modes and passes it to the manager through
     * setCurrentPlaylist before starting it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.synelin.masterkicau.Audio562700.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio562700_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Name and id must stay in step with the non-expandable build in onCreate, since both
        // describe the same playlist.
        builder.name = "Audio562700/playlist_595786_591227_562700";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        // The id is the class name, so each activity class has its own playlist identity.
        builder.id = getClass().getName();
        // The hand-off is static and must be set before startService, because the manager reads it
        // while handling the command.
        Audio562700_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILES_RES_ID", R.array.Audio562700_track_files);
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio562700_track_titles);
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio562700_track_descriptions);
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio562700_track_types);
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", "Audio562700_playlist.json");
        // The manager saves after expanding, so the expanded branch of the receiver does not save
        // itself.
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Animation starts after the request is sent and ends when PLAYLIST_EXPANDED or an expand
        // error arrives.
        startRefreshAnimation();
    }

    // Sets the bound UI elements to use the current playlist
    private void refreshPlaylistView() {
        // Called from onCreate and the playlist receiver; nothing happens before the list view
        // exists.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist so the view keeps its
        // state.
        if (recyclerView.getAdapter() == null) {
            // Create an adapter for the playlist
            TrackListAdapter adapter = new TrackListAdapter(Audio562700.this, Audio562700.this, Audio562700.this, playlist, R.layout.audio_list_row_audio562700);

            recyclerView.setAdapter(adapter);
        } else {
            // Update adapter's playlist
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore saved scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scroll index comes from savePlaybackState; 0 when never saved.
            int index = prefs.getInt("listIndex", 0);

            // Set the scroll position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // See if we have a playlist and an audio service
        if (playlist != null && audioService != null) {
            // See if the user request an auto-play
            if (autoPlayTrack >= 0) {
                // See if the service playlist is the same as our playlist
                boolean sameList = playlist.matches(audioService.getPlaylist());

                // A requested track plays only if the service is stopped, or paused on a different
                // list; otherwise it is dropped.
                boolean stopped = audioService.isStopped();
                boolean paused = audioService.isPaused();

                // The service is stopped or it's paused on a different list
                if (stopped || (paused && !sameList)) {
                    // Play the selected track
                    playTrack(autoPlayTrack);
                }

                // Forget the auto play track index value
                autoPlayTrack = -1;
            }
            // See if we autoplay the first track
            else {
                // Without a pending first-track auto-play there is nothing else to do.
                if (!pendingAutoPlay) {
                    return;
                }

                // See if the service playlist is the same as our playlist
                boolean sameList = playlist.matches(audioService.getPlaylist());

                boolean stopped = audioService.isStopped();
                boolean paused = audioService.isPaused();

                // The service is stopped or it's paused on a different list
                if (stopped || (paused && !sameList)) {
                    // Play the first track
                    playTrack(0);
                }
            }

            // Forget that we have a pending auto play
            pendingAutoPlay = false;
        }
    }

    /**
     * Saves the first fully visible row plus the playlist's playback state and current index into
     * this activity's private preferences.
     */
    private void savePlaybackState() {
        // Remember the first visible track index
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION occurs when no row is fully visible; 0 is stored instead.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    // Remember the first visible track position and the player's state
                    editor.putInt("listIndex", index);

                    // See if we have any playlist
                    if (playlist != null) {
                        // Stored by enum name; the current index may be -1 when no track is
                        // selected.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Save the settings
                    editor.commit();
                }
            }
        }
    }

    /**
     * With the SEQUENTIAL default passed to getString, mode stays null only when the preferences
     * cannot be opened; then the playlist, the service and SEQUENTIAL are tried in that order.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        // The value is saved in the shared preferences
        SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            // valueOf throws for a stored value that is not a ShuffleMode constant name.
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // See if there's no saved setting
        if (mode == null) {
            // See if we have a local playlist
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }

            // Try the audio service
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }

            // Use the default value
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        // Return the result
        return mode;
    }

    /**
     * Same order as getSavedShuffleMode: preferences, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        // The value is saved in the shared preferences
        SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            // valueOf throws for a stored value that is not a RepeatMode constant name.
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // See if there's no saved setting
        if (mode == null) {
            // See if we have a local playlist
            if (playlist != null) {
                mode = playlist.repeatMode;
            }

            // Try the audio service
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }

            // Use the default value
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        // Return the mode
        return mode;
    }

    // Copies the audio service's position into the new playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list. When the service has no playlist,
        // the new one is handed over as it stands.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Position is carried over only when the service list differs from the current one
                // but is the same playlist as the new one; a service playing some other playlist
                // is returned from untouched and never receives the new list.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Find the track the service is on
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while the item at that index is the one
                    // the service reports as current; otherwise the current item is looked up in
                    // the new list, first by item and then by address.
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state should match the service
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Assign the playlist to the service
            audioService.setPlaylist(newPlaylist);
            // Start position 0 keeps the service from jumping into the track when it next starts.
            audioService.startIndex = 0;
        }
    }

    // Receives notification when the playlist has been loaded
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both the loaded and the expanded branches compute the playingPlaylist flag and
            // read the saved modes before the playlist field is replaced, so they describe the old
            // playlist; moving those reads below the assignment would compare the service against
            // the new list instead.
            String action = intent.getAction();

            // See if the playlist was loaded
            if ("com.synelin.masterkicau.Audio562700.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // See if the audio service plays our playlist
                boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Modes are taken from the preferences rather than from the file, so the user's
                // last shuffle and repeat choice overrides whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // See if we loaded the playlist
                Playlist newPlaylist = Audio562700_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // From here on the activity works on the object owned by the playlist
                    // manager's static hand-off, not on a copy.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs after the assignment above, so inside syncServicePlaylist the playlist
                    // field and the argument are the same object.
                    syncServicePlaylist(playlist);

                    // Attach to the the recycler view
                    refreshPlaylistView();

                    // Set initial shuffle/repeat icons
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Only the loaded branch saves; the expand request already asks the manager to
                    // save after expanding.
                    savePlaylist();

                    // Update the audio service's playlist as well (if it's the same)
                    if (playingPlaylist) {
                        // The service gets the new list when it had no playlist or was playing the
                        // old version of this one; a different playlist in the service is left
                        // alone.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isProgressUpdateEnabled();
                    updatePlaybackUi();
                    isLoggingEnabled();

                    // Blink the progress if this playlist is paused
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                    isAutoPlayEnabled();
                }
            }

            // Otherwise expand this playlist
            else if ("com.synelin.masterkicau.Audio562700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the list from the track resources.
                expandPlaylist();
            }

            // Playlist was expanded
            else if ("com.synelin.masterkicau.Audio562700.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // See if the audio service plays our playlist
                boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // See if we loaded the playlist
                Playlist newPlaylist = Audio562700_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Attach to the the recycler view
                    refreshPlaylistView();

                    // Set initial shuffle/repeat icons
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Update the audio service's playlist as well (if it's the same)
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isAutoPlayEnabled();
                }

                // Stop the progress animation no matter what
                stopRefreshAnimation();
            }

            // See if there was an error
            else if (!"com.synelin.masterkicau.Audio562700.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.synelin.masterkicau.Audio562700.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus constant name, since valueOf throws
                // for anything else; a missing extra is ignored.
                String value = intent.getStringExtra("com.synelin.masterkicau.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Stop the progress indicator if the playlist couldn't be expanded
                        case ERROR_EXPANDING:
                            // Only an expand failure ends the refresh animation; save and load
                            // failures leave the UI as it is.
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Receives the audio service's broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * All broadcasts are ignored while the service plays another playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore if not playlist in question
            if (!isPlaylistPlaying()) {
                return;
            }

            // See if the state changed
            if ("com.synelin.masterkicau.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name an AudioService.PlaybackState constant; valueOf throws
                // otherwise.
                String valueName = intent.getStringExtra("com.synelin.masterkicau.extra.STATE");
                intent.getIntExtra("com.synelin.masterkicau.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(valueName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }

                        // Preparing shows the pause button and a reset time at 0:00 before audio
                        // starts.
                        updatePlayButtons(true);
                        showBlinkIndicator();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up again here because onStop clears the field.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        showBlinkIndicator();

                        // Clear the title unless it already shows "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // The title is cleared unless it already shows the no_track text.
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        isProgressUpdateEnabled();
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        showBlinkIndicator();
                        break;

                    case Paused:
                        // While paused the time blinks until another state calls
                        // showBlinkIndicator.
                        updatePlayButtons(false);

                        // Blink the time while paused
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Update the view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the rows so the playing mark follows the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // Position changed
            else if ("com.synelin.masterkicau.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Missing extras count as position 0.
                    int seekPosition = intent.getIntExtra("com.synelin.masterkicau.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    isLoggingEnabled();
                }
            }

            // Song metadata changed
            else if ("com.synelin.masterkicau.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String nowPlayingText = intent.getStringExtra("com.synelin.masterkicau.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }

                else {
                    // If stopped and the text wasn't the default state already, clear it
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        // While stopped, non-default text is blanked so the last song does not
                        // stay on screen.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                // Update UI of now playing text
                setTrackTitle(nowPlayingText);
            }

            // Show an error reported by the service
            else if (!"com.synelin.masterkicau.broadcast.TRACK_CHANGED".equals(action)
                    && "com.synelin.masterkicau.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place.
                String errorMessage = intent.getStringExtra("com.synelin.masterkicau.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states in line with the files and the player, replacing a sync that still runs.
    private void startCacheSync() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    // Broadcast receiver to track cache service messages
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();

            // An index read in after the service connected is checked against the files again.
            if ("com.synelin.masterkicau.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            }

            // Redraw the rows for the new cache state
            if (recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Broadcast receiver to track cache service messages
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Saves, cancels the cache task, unbinds and unregisters the receivers registered in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save an expandable playlist unless the playlist manager is busy with it
        if (playlistExpandable && !Audio562700_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped while the manager is already saving, so two writes of the same
            // file never overlap from here.
            savePlaylist();
        }

        // Cancel the cache sync task if possible
        if (cacheSyncTask != null) {
            // Cancelling with interrupt stops the loop at its next cancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clean up service connection if we're connected or a bind was requested
        if (serviceBound || bindRequested) {
            // Both flags reset so onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unbind the cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister local receivers
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        titleView = null;
        // With seekBar null the progress runnable returns early and is not reposted.
        seekBar = null;

        // Stop refresh animation
        stopRefreshAnimation();
        // The next connection starts the blink again if the track is still paused.
        showBlinkIndicator();
    }

    // Saves the state of the playlist that was in use when the activity ends
    private void savePlaylist() {
        // Saves the current playlist to the shared JSON file via the manager's static hand-off.
        Intent intent = new Intent("com.synelin.masterkicau.Audio562700.PlaylistManager.action.SAVE", null, this, Audio562700_PlaylistManager.class);

        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", "Audio562700_playlist.json");
        // The hand-off must be set before startService so the manager saves this list.
        Audio562700_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Task to get the cache status of the files in the playlist
    private CacheSyncTask cacheSyncTask;

    // Updates the cache status of the playlist's tracks in the background
    final class CacheSyncTask extends AsyncTask {
        // Activity whose playlist is checked
        Audio562700 activity;

        /**
         * Walks this activity's playlist on a background thread and brings the cache service's
         * status of each track in line with the files and the playback service. The activity field
         * must be set before execute, and the result says whether the list needs redrawing.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Initialize to no changes
            boolean updateNeeded = false;

            // See if there is a playlist and a cache service
            if (activity.playlist != null && activity.cacheService != null) {
                // Obtain the network state
                boolean storageAvailable = NetworkState.isStorageAvailable();
                // Network state is read once per run, so a change during the loop is seen only on
                // the next run.
                boolean networkAvailable = NetworkState.isConnected();

                // See if there is an audio service
                if (activity.audioService != null) {
                    // See if the playlist and the audio service are playing the same thing
                    boolean listPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item so that no row is treated as playing.
                    AudioItem currentItem = listPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Look at all the files in our playlist
                    int itemCount = activity.playlist.size();
                    // The cancelled check lets onStop end the loop between items.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            // See if the item is in the cache
                            String uri = item.uri;
                            boolean itemIsCurrent = item.matches(currentItem);
                            // Untracked addresses are skipped, so only items the cache service
                            // knows about are changed.
                            if (activity.cacheService.isTracked(uri)) {
                                // See if it's been fully downloaded
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A file counts only when storage is available, the stored path is
                                // not empty and the file exists; otherwise the item is marked as
                                // not downloaded.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = storageAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updateNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An item left in the DOWNLOADED state without the downloaded
                                    // flag is either confirmed by the same file test or reset to
                                    // NONE.
                                    boolean fileExists = storageAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }

                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updateNeeded = true;
                                }

                                // Download queued items when online, stop items no longer playing
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when online, and only if
                                // downloadable and not live.
                                if (networkAvailable && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.downloadSimple(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!listPlaying || !itemIsCurrent)) {
                                    // A PLAYING or STREAMING mark is kept only on the item the
                                    // service is playing from this list; any other is moved to
                                    // STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateNeeded = true;
                                }
                            }

                            // Store the current item's playback status
                            if (listPlaying && itemIsCurrent) {
                                // The current item's status follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and unchanged while
                                // stopped.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateNeeded = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                }

                // No audio player service
                else {
                    // Look at all the files in our playlist
                    int itemCount = activity.playlist.size();
                    // Without a playback service only the file checks run; no playing states are
                    // changed.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            // See if the item is in the cache
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                // See if it's been fully downloaded
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = storageAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updateNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = storageAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }

                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                }
            }

            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // Indicate if the list needs updating
            return new Boolean(updateNeeded);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Refresh the list if anything changed
            boolean updateNeeded = ((Boolean) result).booleanValue();
            // onPostExecute runs on the UI thread, so the adapter is touched there; a cancelled
            // task never redraws.
            if (!isCancelled() && updateNeeded) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private boolean retainingInstance;

    /**
     * Called during configuration changes before the activity is recreated.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Remember that we are retaining instance
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Playback state is saved on every pause, so it survives even if onStop never runs.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the state
        savePlaybackState();

        // Remember that we're not retaining the instance
        retainingInstance = false;
    }

    /**
     * Keys saved here must match those read in onCreate, including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Remember which track the user was getting track info for
        if (pendingTrackInfoItem != null) {
            // A load in progress is saved so the recreated activity can mark the playlist load as
            // urgent.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // Remember the last address that failed to load
        outState.putString("LastBad7Html", lastBadUrl);

        // Remember whether the track info dialog is showing
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Remember the scroll position so it can be restored
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll position is read from the view only here; it is not tracked while
                // scrolling.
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

        // Remember if the refresh progress should be shown
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);

        // Remember if the refresh button should be shown
        outState.putBoolean("NeedRefreshAction", needRefresh);

        // Remember whether the playlist is expandable
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Remember the status text
        outState.putString("StatusText", statusText);
    }

    /**
     * Cancels any metadata task so its callback does not open dialogs on a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        // Cancel any pending task loading track metadata
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        // Nulling the service stops the progress runnable, which checks for it first.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Play, pause, stop, previous, next, shuffle and repeat all arrive here; the service commands
     * need a bound service.
     */
    @Override
    public void onClick(View view) {
        // See if there is a valid view instance
        if (view != null) {
            // Get the view's ID
            int viewID = view.getId();

            // See if this is the play button
            if (viewID == R.id.play) {
                // See if the audio service is bound
                if (audioService != null) {
                    // Make sure the audio service has the latest playlist
                    audioService.setPlaylist(playlist);

                    // Set the service to play from the beginning
                    audioService.startIndex = 0;

                    // Play pushes this playlist into the service and starts at its current index,
                    // or 0 without a playlist.
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.synelin.masterkicau.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.synelin.masterkicau.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }

            // See if this is the pause button
            else if (viewID == R.id.pause) {
                // Pause and stop go to whatever the service is playing, even another playlist.
                if (audioService != null) {
                    // Tell the audio service to pause playback
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }

            // See if this is the stop button
            else if (viewID == R.id.stop) {
                if (audioService != null) {
                    // Tell the audio service to stop playback
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }

            // See if this is the previous button
            else if (viewID == R.id.prev) {
                // See if we're already playing this list
                if (isPlaylistPlaying()) {
                    // Tell the audio service to skip to the previous track
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    // isPlaylistPlaying guarantees audioService is not null here.
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        // When another list plays, only this list's index moves and the rows are
                        // redrawn; no audio starts.
                        playlist.previous();

                        // Update the display
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio562700.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            // See if this is the next button
            else if (viewID == R.id.next) {
                // See if we're already playing this list
                if (isPlaylistPlaying()) {
                    // Tell the audio service to skip to the next track
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        // Same as previous: the index moves locally with MANUAL as the reason and
                        // nothing plays.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        // Update the display
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio562700.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            // Shuffle button
            else if(viewID == R.id.indicator_shuffle){
                // Toggles between SEQUENTIAL and SHUFFLE from the saved mode and shows a toast.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            // Repeat button
            else if(viewID == R.id.indicator_repeat){
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; unknown modes are left
                // unchanged.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // True if the audio service is managing this activity's playlist
    private boolean isPlaylistPlaying() {
        // True only with a bound service, a playlist and the service playing the same playlist.
        boolean retVal = false;

        // See if the playlist in the audio service is our playlist
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
            retVal = true;
        }

        return retVal;
    }

    /**
     * Builds the "listening to" text. Title "Song", artist "Ann", album "Live" gives "Song (Ann,
     * Live)"; album only gives "Song (Live)"; without a title the address is used, and a null
     * address becomes empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Initialize to empty string
        String display = "";

        // See if there is a valid item
        if (item != null) {
            // See if there is a valid title
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Remember we have a title to display
                display = title;

                // Obtain the artist, album and year strings
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // See if we have any artist, album or year
                if (haveArtist || haveAlbum || haveYear) {
                    // Bracket is opened only when at least one of artist, album or year is
                    // present.
                    title += " (";
                    if (haveArtist) {
                        title += artist;

                        // See if we have an album name
                        if (haveAlbum) {
                            title += ", " + album;
                        }

                        // See if we have a year
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }

                    // No need to add the artist if we don't have one
                    else {
                        // See if we have an album name
                        if (haveAlbum) {
                            title += album;

                            // See if we have a year
                            if (haveYear) {
                                title += ", " + year;
                            }
                        }

                        // Just add the year
                        else if (haveYear) {
                            title += year;
                        }
                    }

                    // Close the bracketed text
                    title += ")";

                    // Remember the title with the bracketed text
                    display = title;
                }

                // Add the address if the item shows it
                if (item.isRemote()) {
                    // The address is appended after a space only when the item shows it and a
                    // title exists.
                    String separator = " ";
                    if (display.length() > 0) {
                        display += separator;
                    }

                    display += item.uri;
                }
            }

            // Just use the address as the title then
            else {
                // No-title items never get the bracket or the extra address.
                display = item.uri;
                if (display == null || display.length() <= 0) {
                    display = "";
                }
            }
        }

        // Return the display
        return getString(R.string.listening_to, display);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: the controls stub must be inflated before the buttons are looked up, and the
     * list view must exist before any playlist is shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the action bar title
        setToolbarTitle(R.string.Audio562700_activity_title);

        // Get the "music controls" view stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the root id set in the inflated layout instead of replacing it.
            stub.setInflatedId(View.NO_ID);

            // Replace the stub with the controls
            if (stub.inflate() == null) {
                // Hide the stub if there is an error
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null){
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null){
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null){
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null){
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleBtn != null){
            shuffleBtn.setOnClickListener(this);
        }

        ImageButton repeatBtn = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatBtn != null){
            repeatBtn.setOnClickListener(this);
        }

        // Get our list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring when rows change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no station name chosen yet.
        if (stationNameId == -1) {
            stationNameId = AccentColors.getStationId(this);
        }

        // Restore track info and other settings
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A showing info dialog or a pending info load marks that the playlist should be
            // reloaded immediately.
            restoringTrackInfo = showingTrackInfo;
            // The failing address survives recreation so it is not retried at once.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Default 0 keeps the info dialog at the top when nothing was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved title is shown at once, before the service connects.
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if there is a request to auto play a track
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load or expand the playlist if the playlist manager isn't in the process of doing it
        pendingAutoPlay = false;
        // When the manager is already loading or expanding, its result arrives through the
        // playlist receiver and no second request is sent.
        if (!Audio562700_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio562700_track_types, R.array.Audio562700_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The age limit is 86400000 ms (24 hours), or 0 when a track info dialog is being
                // restored.
                loadPlaylist(!(showingTrackInfo || restoringTrackInfo) ? AlarmManager.INTERVAL_DAY : 0L);
            }

            // Playlist is not expandable: build it from the resources
            else {
                // A non-expandable playlist is built straight from the track arrays and shown at
                // once; nothing is loaded from a file.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio562700/playlist_595786_591227_562700";
                builder = builder.withResources(this, R.array.Audio562700_track_files, R.array.Audio562700_track_titles, R.array.Audio562700_track_descriptions, R.array.Audio562700_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();

                // Display the playlist
                refreshPlaylistView();
            }
        }

        // Playlist manager is busy with the playlist
        else {
            // See if this is the first time we've run
            if (savedInstanceState == null) {
                // On a first run the flags are computed here; on recreation they come from the
                // saved state.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio562700_track_types, R.array.Audio562700_track_files);
                needRefresh = playlistExpandable;
            }

            // Show progress indicator if playlist is expanding
            if (Audio562700_PlaylistManager.isExpanding(this)) {
                // A running expansion shows the refresh animation, replayed when the menu exists.
                startRefreshAnimation();
            }
        }

        // Configure the volume hardware buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Try loading the ad so we can display it
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the screen rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // -1 stays when no display is available.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply theme colors
        applyThemeColors(-1);
    }

    // Loads the JSON playlist via the playlist manager
    private void loadPlaylist(long maximumAgeInMilliseconds) {
        // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled in
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.synelin.masterkicau.Audio562700.PlaylistManager.action.LOAD", null, this, Audio562700_PlaylistManager.class);
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", "Audio562700_playlist.json");
        // The age limit is handed to the manager as is; the caller decides its value in
        // milliseconds.
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Runs when the activity returns from stopped, before onStart.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed when the activity comes back.
        if (playlistExpandable) {
            AdManager.refresh();

            // Expand or reload the playlist depending on its last state
            PlaylistStatus status = Audio562700_PlaylistManager.readStatus(this);
            // An expanded list is expanded again; other statuses than EXPANDED and SAVED cause no
            // request.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // A saved list is reloaded with the 24-hour limit.
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    // Updates the seek bar, times and buttons for the current play state
    private void updatePlaybackUi() {
        // Obtain the seek bar
        seekBar = (SeekBar) Audio562700.this.findViewById(R.id.seekbar);
        // The seek bar is looked up on every call because onStop clears the field.
        if (seekBar != null) {
            // See if the audio service isn't bound or this playlist isn't playing
            if (audioService == null || !isPlaylistPlaying()) {
                // Disable and reset the seek bar
                seekBar.setEnabled(false);
                // Without a service or with another list playing, the controls are reset to a
                // stopped look.
                seekBar.setProgress(0);

                updatePlayButtons(false);

                // Set the default time indicator values
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                // The no_track string marks the placeholder title; other code compares against it.
                setTrackTitle(getString(R.string.no_track));

                showBlinkIndicator();

                // Update the selection in the recycler view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // This playlist is in the audio service
            else {
                // Enable the seek bar
                seekBar.setEnabled(true);

                // See if the audio is ready
                if (audioService.isPrepared()) {
                    // Set the maximum track position value
                    int maxPosition = audioService.getDuration();
                    // The duration is the seek bar's maximum, so progress and position share the
                    // same unit.
                    seekBar.setMax(maxPosition);

                    // Show the title of the current track if we're not already doing that
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // The title is replaced only when there is no title view yet or it shows
                        // nothing or the placeholder.
                        setTrackTitle(audioService.getTitle());
                    }

                    int position = audioService.getPosition();
                    String currentTimeString = "0:00";
                    // -1 means the position is unknown; the bar and time then show 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeString = TimeFormatter.format(position);
                    }

                    else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(currentTimeString);

                    // Show the total time
                    int duration = audioService.getDuration();
                    String totalTimeString = "0:00";
                    // A duration of -1 shows 0:00 as the total.
                    if (duration != -1) {
                        totalTimeString = TimeFormatter.format(duration);
                    }

                    setTotalTimeText(totalTimeString);

                    // Keep the position updated while playing
                    if (audioService.isPlaying()) {
                        // Starts the self-repeating progress runnable while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                // Audio service isn't ready yet
                else {
                    seekBar.setProgress(0);
                }

                // Watch for the user to drag the slider
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // The listener is set again on each call; the last one replaces the earlier.
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; programmatic progress changes are ignored.
                        if (fromUser && audioService != null) {
                            // Move the track if this audio service is managing our playlist
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            // Show the current time string
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update the play/pause button accordingly
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTitleColor) {
        // -1 means no toolbar color; the controls keep their background.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            // Give the music controls the toolbar color
            LinearLayout musicCtrlLayout = (LinearLayout) findViewById(R.id.music_controls);
            // The controls are found by the id of the inflated music controls root.
            if (musicCtrlLayout != null) {
                musicCtrlLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        // The toolbar title color becomes the icon color, or the theme's accent when -1.
        applyThemeColors(toolbarTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Applies the icon and text colors to the player controls
    private void applyThemeColors(int accentColor) {
        // Use the toolbar theme's color if none is given
        if (accentColor == -1) {
            int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResourceId));

                // When the theme cannot be resolved, defaultIconColor keeps its previous value.
                defaultIconColor = accentColor;
            }
        }
        else {
            defaultIconColor = accentColor;
        }

        int themeResourceId;

        // Get the color used for inactive icons from the theme
        tintColor = defaultIconColor;
        themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            // The inactive tint is derived from the toolbar theme and the active color; shuffle
            // and repeat use it, the other controls use the active color.
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResourceId), defaultIconColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(defaultIconColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(defaultIconColor);
        }

        ImageView previousButton = (ImageView) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat buttons use the tint color
        ImageView shuffleBtn = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleBtn != null) {
            shuffleBtn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatBtn = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatBtn != null) {
            repeatBtn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if(totalTimeTextView != null){
            totalTimeTextView.setTextColor(defaultIconColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        // The "material" argument selects the style used for the reachability check.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
