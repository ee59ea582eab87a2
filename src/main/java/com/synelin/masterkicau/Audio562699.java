/*
 * Shows a playlist of audio tracks as a scrolling list with play, pause, seek, previous, next,
 * shuffle and repeat controls, and keeps it in step with a bound AudioService that plays and a
 * bound AudioCacheService that downloads and tracks cached files. onStart binds both services and
 * registers four local broadcast receivers, and onStop unbinds and unregisters them; the receivers
 * turn service broadcasts into title, time, button and list updates. The playlist is either built
 * straight from resource arrays or, when those arrays make it expandable, loaded or expanded by
 * Audio562699_PlaylistManager, whose result comes back as a broadcast and is pushed into the
 * service. CacheSyncTask runs off the main thread to match each tracked cache entry with the files
 * on disk and with the player. The long-press menu routes per-track actions by menu group id, and
 * some go through permission steps that carry the request in pendingRequestCode and
 * pendingTrackIndex.
 */
package com.synelin.masterkicau;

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
 * The activity is its own click listener for the transport and mode buttons. It implements both
 * adapter listener interfaces through onItemClick and onCreateTrackContextMenu, and
 * refreshPlaylistView passes it three times to the TrackListAdapter constructor.
 */
public class Audio562699 extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * Registered in onStart for the cache service's STATUS_CHANGE, LOADED, DOWNLOADED, DELETED and
     * ERROR broadcasts and unregistered in onStop, so it runs only while the screen is started.
     * Any of these actions redraws the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An index read in after the service connected is checked against the files again.
            if ("com.synelin.masterkicau.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                // startCacheSync does nothing while audioCacheService is null, and it cancels a
                // pass that is already running, so several LOADED broadcasts in a row leave only
                // the newest pass referenced in cacheSyncTask.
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
     * Receives the audio service's state, position, now-playing text, track-changed and error
     * broadcasts while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is dropped unless the service holds a playlist that matches this
            // screen's, so playback started from another playlist never changes these controls.
            // While audioService is still null, nothing is processed.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.synelin.masterkicau.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.synelin.masterkicau.extra.STATE");
                intent.getIntExtra("com.synelin.masterkicau.extra.PLAYER_TYPE", 0);
                // The state arrives as the enum constant's name. PlaybackState.valueOf throws if
                // the extra is missing or names no constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        // The receiver has already checked isPlaylistPlaying, so passing true here
                        // hides the play button and shows pause while the track prepares.
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Stopped clears the title unless it already shows the no_track text,
                        // which then stays. statusText holds whatever setTrackTitle last showed.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing re-reads duration and position through updatePlaybackUi, which
                        // also schedules progressUpdater to tick once a second.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused makes the current time blink. A later Preparing, Stopped or
                        // Playing state stops the blink and makes the time visible again.
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Rows draw their state from the playlist and cache, so any state change redraws
                // the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.synelin.masterkicau.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same value feeds the seek bar and the time label. The seek bar's maximum
                    // comes from getDuration in updatePlaybackUi, so position and duration share
                    // units. A missing extra gives 0.
                    int position = intent.getIntExtra("com.synelin.masterkicau.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.synelin.masterkicau.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.synelin.masterkicau.extra.NOW_PLAYING_TEXT");
                // Missing or empty text falls back to the no_track string. Non-empty text is
                // blanked when the service is stopped and the title shows something other than
                // no_track, which matches the Stopped case above. Example: service stopped and
                // title "Song" leads to "" being shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.synelin.masterkicau.broadcast.TRACK_CHANGED".equals(action)
                    && "com.synelin.masterkicau.broadcast.ERROR".equals(action)) {
                // Only the ERROR action does work in this branch. Its message replaces the title,
                // and without a message the title stays.
                String errorMessage = intent.getStringExtra("com.synelin.masterkicau.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track entries for the screen's playlist on a background
     * thread, reading owner's fields directly and calling the cache service's setters from there.
     * doInBackground returns whether any entry changed, and onPostExecute redraws the list on the
     * main thread only when one did.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute. doInBackground dereferences it at once, so a task
         * run without an owner throws.
         */
        Audio562699 owner;

        @Override
        protected final Object doInBackground(Object[] objs) {
            Playlist playlist = owner.playlist;
            boolean changed = false;
            // With no playlist or no bound cache service, the pass changes nothing and returns
            // false, so no redraw follows.
            if (playlist != null && owner.audioCacheService != null) {
                // Both NetworkState checks are taken once per run, so a change during a run is
                // only seen by the next run.
                boolean wifiConnected = NetworkState.isStorageAvailable();
                boolean anyConnected = NetworkState.isConnected();
                // With the audio service bound, entries are also matched to what the player is
                // doing. Without it, the else branch below only checks the downloaded flags.
                if (owner.audioService != null) {
                    boolean isCurrent = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    // The service's current item is used only when the service plays this
                    // playlist. Otherwise the isCurrent test further down keeps every row out of
                    // the player-state step.
                    if (isCurrent) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int size = owner.playlist.size();
                    changed = false;

                    // The cancel check runs once per item, so a cancelled pass stops between
                    // items, and setters that already ran stay applied.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        boolean isCurrentItem = audioItem.matches(currentItem);
                        if (owner.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                            // Downloaded entries keep the flag only while storage is available and
                            // the cached file exists. Otherwise they are marked not downloaded,
                            // even when the file is present.
                            if (cacheItem.downloaded) {
                                if (!(wifiConnected && owner.cachedFileExists(cacheItem.fileName))) {
                                    owner.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifiConnected && owner.cachedFileExists(cacheItem.fileName)) {
                                    owner.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading when NetworkState.isConnected() allows
                            // it, but only when they are downloadable and not live.
                            if (anyConnected && state == CacheItem.CacheState.QUEUED) {
                                // QUEUED entries start a download only while some connection
                                // exists. A live or non-downloadable item stays queued.
                                if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                    owner.audioCacheService.downloadSimple(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrent || !isCurrentItem)) {
                                // A row still marked PLAYING or STREAMING that is not the player's
                                // current item is set to STOPPED. When the service plays another
                                // playlist, every such row is set to STOPPED.
                                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The player's current item takes the player's state: playing while
                        // streaming gives STREAMING, playing without streaming gives PLAYING, and
                        // paused gives PAUSED. When the service is neither playing nor paused,
                        // continue leaves the entry as it is and counts no change.
                        if (isCurrent && isCurrentItem) {
                            AudioCacheService cacheService;
                            CacheItem.CacheState newState;
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    cacheService = owner.audioCacheService;
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheService = owner.audioCacheService;
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!owner.audioService.isPaused()) {
                                    continue;
                                }
                                cacheService = owner.audioCacheService;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            cacheService.setStatus(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded flag is reconciled, by the
                    // same rules as above. Entries that already agree with the disk are skipped
                    // through continue and do not set changed.
                    int size = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (owner.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (wifiConnected && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiConnected && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            // The Boolean is unboxed in onPostExecute. A pass that found nothing to fix returns
            // false.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // AsyncTask calls onCancelled instead of this method for a cancelled pass, so the
            // partial changes of such a pass appear only at the next redraw.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns the playlist manager's broadcasts into screen state. LOADED and EXPANDED install the
     * new playlist, NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            boolean pushToService = true;
            if ("com.synelin.masterkicau.Audio562699.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s)) {
                // pushToService is computed before playlist is replaced. The loaded list is pushed
                // into the service only when the service exists and holds either no playlist or this
                // screen's playlist. A different playlist already in the service is left alone.
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist))
                    pushToService = false;
                // The saved shuffle and repeat modes are read before the playlist is replaced.
                // They are then written onto the loaded list, overriding whatever modes it
                // carried.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist loaded = Audio562699_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    // syncServicePlaylist copies the service's current index and playback state
                    // onto the new list. It also hands the list to the service, unless the
                    // service's playlist is neither identical to nor a match for the new one.
                    // refreshPlaylistView then rebinds the adapter and may start a pending
                    // auto-play.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The loaded list is written back at once. savePlaylist passes it to the
                    // manager through setCurrentPlaylist before starting the save.
                    savePlaylist();
                    // pushToService was computed against the previous playlist, so a service that
                    // held this screen's old list gets the new instance here.
                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // updatePlaybackUi does not start the blink, so it is restarted here for a
                    // paused track.
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlink();
                }

            } else if ("com.synelin.masterkicau.Audio562699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s)) {
                // A playlist that could not be loaded from its file is rebuilt from the resource
                // arrays, and the spinner starts.
                expandPlaylist();
            } else if ("com.synelin.masterkicau.Audio562699.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s)) {
                // Same rule as in the LOADED case. Unlike that case, the list is not saved here,
                // because expandPlaylist already asked the manager to save after expanding, and
                // the playback controls are not refreshed.
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist))
                    pushToService = false;
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist expanded = Audio562699_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager handed back no playlist.
                stopRefreshProgress();
            } else if (!"com.synelin.masterkicau.Audio562699.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s)
                    && "com.synelin.masterkicau.Audio562699.PlaylistManager.broadcast.ERROR".equals(s)) {
                // The status extra names a PlaylistStatus constant, and valueOf throws for any
                // other name. Only ERROR_EXPANDING changes the screen, by stopping the spinner.
                // Saving errors, loading errors and other statuses leave the screen as it is.
                String status = intent.getStringExtra("com.synelin.masterkicau.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if (!"com.synelin.masterkicau.SetRingtoneService.RINGTONE_SET".equals(s)) {
                "com.synelin.masterkicau.SetRingtoneService.ERROR".equals(s);
            }
        }
    }

    private static boolean useDefaults = true;
    /**
     * Shared by all instances. isParentReachable asks it with "material".
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the dialog's
     * scroll view while the dialog shows, onPrepareDialog scrolls back to it when a description is
     * shown, and showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * These six strings hold the track info dialog's contents and survive recreation through the
     * saved bundle. A null or empty title shows track_has_no_title, and any other null or empty
     * value hides its section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched behind progress dialog 3. It is saved as a parcelable
     * so the fetch survives recreation. It is cleared when showTrackInfo shows the result, when
     * the fetch is cancelled, and in onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch. The progress dialog's cancel listener and onDestroy cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Last live-stream URL whose HTML fetch gave no info. isNewUrl uses it to skip fetching that
     * URL again.
     */
    volatile String lastBadUrl;
    /**
     * -1 means unset. onCreate fills it from AccentColors.getStationId, and the share text passes
     * it to AccentColors.getStationName.
     */
    int accentColor;
    private int toolbarColor;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null before the menu exists and when the menu has no refresh
     * action. startRefreshProgress needs it to show the spinner.
     */
    private MenuItem refreshItem;
    private boolean playlistExpandable;
    /**
     * Set when the spinner was asked for before refreshItem existed, so that onCreateOptionsMenu
     * starts the spinner once the item is found. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 is meant to be shown. The dialog's OK and cancel handlers
     * clear it, and onSaveInstanceState keeps it.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist. After onServiceConnected finds a matching list in the service, this
     * field and the service hold the same instance, so index and state changes made on either side
     * show on both.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * audioServiceStarted is set when a bind has been asked for, and audioServiceBound only once
     * the connection arrives. onStart binds only when both are false.
     */
    private boolean audioServiceBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * The latest cache pass. startCacheSync cancels the previous one, and onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;

    /**
     * -1 means no pending request. These two carry a ringtone, notification or alarm request for
     * one track through the write-settings screen and the storage permission dialog. The grant,
     * denial and cancel paths reset them to -1.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    private Toast toast;
    private int activeColor;
    private int inactiveColor;
    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing. It is saved
     * and restored, and it is compared with the no_track text to decide whether a new title may
     * replace it.
     */
    private String statusText;
    private boolean audioServiceStarted;
    private boolean cacheServiceBound;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;

    /**
     * All five feature switches start true in the constructor. The first four gate the ringtone,
     * notification, alarm and share entries of the long-press menu, and shareAsAction puts share
     * on the toolbar.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareAsAction;
    /**
     * Flipped on each blink tick. The tick shows the time when it is true and hides it when it is
     * false.
     */
    private boolean blinkVisible;
    private BlinkController blinker;
    /**
     * Built in the constructor, so it posts to the thread that creates the activity, the main
     * thread. showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler;
    /**
     * Updates the seek bar and current time each second while the service plays.
     */
    private Runnable progressUpdater;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 when there is none.
     * onServiceConnected or refreshPlaylistView, whichever first has both playlist and service,
     * plays it once and resets it.
     */
    private int autoPlayTrack;
    /**
     * When true, index 0 plays once both playlist and service are present. onCreate sets it to
     * false.
     */
    private boolean autoPlayFirst;
    private AudioCacheApi cacheLoader;

    /**
     * Sets defaults and builds the two service connections, the blink runnable and the progress
     * ticker, all of which act on this activity's fields.
     */
    public  Audio562699(){
        accentColor = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        // Both colors start equal. applyThemeColor replaces them from the toolbar theme in
        // onCreate and again when the toolbar swatch is ready.
        activeColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;
        audioServiceBound = false;
        audioServiceStarted = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareAsAction = true;
        blinkVisible = false;
        handler = new Handler();
        lastRotation = -1;
        autoPlayTrack = -1;

        // Runs when the bind from onStart or playTrackAt connects, and settles which playlist
        // instance the screen and the service share.
        audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder ibinder) {
                // audioService can still be null after this line, and every use below checks for
                // that.
                audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
                audioServiceBound = true;
                updatePlaybackUi();
                if (audioService != null && isPlaylistPlaying()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
                Playlist playlist1;
                // A non-empty service playlist that matches this one is adopted, so screen and
                // service share one instance and one current index. An absent or empty service
                // playlist is replaced with this screen's playlist. A different non-empty playlist
                // is left in the service.
                if (playlist != null && audioService != null) {
                    playlist1 = audioService.getPlaylist();
                    if (playlist1 != null && playlist1.size() != 0) {
                        if (playlist.matches(playlist1)) {
                            playlist = playlist1;
                            // Each push or adoption in this class sets startIndex to 0 and
                            // auto-start to false.
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist1);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    }
                    // A pending auto-play fires now that the service exists. A specific track wins
                    // over autoPlayFirst, and the request is reset so that it happens once.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrackAt(0);
                        autoPlayFirst = false;
                    }
                }
                // The icons follow the saved preferences, not the service's modes.
                updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag drops. audioService keeps its last reference until onDestroy
                // clears it.
                audioServiceBound = false;
            }
        };

        // Connects the cache service, selects its index file and runs a first cache pass.
        cacheServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder ibinder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
                cacheServiceBound = true;
                // The cache service is pointed at audio_cache.dat, Audio562699_cache.dat is merged
                // in, and then a pass starts checking the entries against files and the player.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Audio562699_cache.dat");
                startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheServiceBound = false;
                // With cacheServiceBound false, the next onStart binds again.
                cacheLoader = null;
            }
        };
        // Each tick flips the current-time label. With blinkVisible false it hides the label and
        // sets the flag, so the next tick shows it. A tick before currentTimeView is found does
        // nothing.
        blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    int visibility;
                    if (blinkVisible) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }
                    currentTimeView.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Reads the position from the service and shows it on the seek bar and label. It posts
        // itself again after 1000 ms while the service plays, and stops once playback stops or the
        // seek bar is gone.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    int j;
                    if (seekBar != null) {
                        j = audioService.getPosition();
                        // A position of -1 shows 0:00. SeekBar clamps the negative progress to 0.
                        if (j != -1) {
                            seekBar.setProgress(j);
                            setCurrentTime(TimeFormatter.format(j));
                        } else {
                            seekBar.setProgress(j);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                        return;
                    }
                }
            }
        };
    }
    @Override
    public final void onItemClick(int i) {
        // A negative index, such as -1, is ignored.
        if (i < 0) {
            return;
        } else {
            playTrackAt(i);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            return;
        }
    }

    /**
     * The menu item id carries the track index and the group id carries the action: 6 is track
     * info, 1 ringtone, 2 notification, 3 alarm and 4 share; 11 to 19 are the download and
     * playback actions, offered where their handlers in onContextItemSelected would act. An
     * invalid index gets no items.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextmenu, int i) {
        AudioItem audioitem;
        if (playlist != null && playlist.isValidIndex(i)) {
            audioitem = playlist.getItem(i);
            if (audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                // A missing item still gets the sound and share entries, but no track info entry
                // and no download or playback actions.
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as reported by hasTelephony.
            if (ringtoneEnabled && hasTelephony()) {
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
            if (audioitem != null) {
                // The remaining entries come from Audio562697.addTrackActions, given the service
                // references as they stand; either reference may be null.
                Audio562697.addTrackActions(contextmenu, i, audioitem, playlist, audioService, audioCacheService);
            }
            return;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio562699_activity_title);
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
    public String []getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsAndSet. If the permission is now granted, the saved request moves on to
     * the storage permission step; otherwise it is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSetAs(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * All transport and mode buttons land here and are told apart by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int i = view.getId();
            if (i == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's playlist to the service even if the service was
                    // playing another one. It then sends the play action for the playlist's
                    // current index, or for 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.synelin.masterkicau.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.synelin.masterkicau.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (i == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (i == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (i == R.id.prev) {
                // With the service on this playlist, previous and next are sent to the service.
                // Otherwise only the local current index moves and the list redraws, without
                // starting playback.
                if (isPlaylistPlaying()) {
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
            } else if (i == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                    if (adapter1 != null) {
                        adapter1.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.indicator_shuffle) {

                // The button toggles between SEQUENTIAL and SHUFFLE, deciding from the saved
                // preference rather than from the playlist.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (i == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each step.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                switch (repeatmode) {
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

    /**
     * Context actions are chosen by group id, and the item id carries the track index.
     * onCreateTrackContextMenu adds groups 1, 2, 3, 4 and 6, and groups 11 to 19 where they apply.
     * An item id of -1 carries no track and goes to super.
     */
    public boolean onContextItemSelected(MenuItem menuitem) {
        int itemId = menuitem.getItemId();

        if(itemId == -1)
        {
            return super.onContextItemSelected(menuitem);
        }
        int groupId = menuitem.getGroupId();
        // Group 6 keeps the item and shows progress dialog 3. onPrepareDialog for that dialog
        // starts the fetch, and showTrackInfo later replaces it with dialog 2.
        if(groupId == 6)
        {
            if(playlist != null)
            {
                AudioItem currentTrack =playlist.getItem(itemId);
                if(currentTrack != null)
                {
                    currentTrack.type.isLive();
                    pendingTrackInfoItem = currentTrack;
                    showDialog(3);
                }
            }
            return true;
        }
        switch(groupId)
        {
            default:
                return super.onContextItemSelected(menuitem);

            // Each sound entry first needs permission to write system settings on API 23 and up,
            // then storage permission. Request codes 1 to 3 here become sound types 1, 2 and 4 in
            // setTrackAs.
            case 1:
                if(ringtoneEnabled) {
                    if(canWriteSettings())
                        requestStorageAndSetAs(1, itemId);
                    else
                        requestWriteSettingsAndSet(1, itemId);
                }
                return true;

            case 2:
                if(notificationEnabled) {
                    if(canWriteSettings())
                        requestStorageAndSetAs(2, itemId);
                    else
                        requestWriteSettingsAndSet(2, itemId);
                }
                return true;

            case 3:
                if(alarmEnabled) {
                    if(canWriteSettings())
                        requestStorageAndSetAs(3, itemId);
                    else
                        requestWriteSettingsAndSet(3, itemId);
                }
                return true;

            // Share sends a text/plain SEND intent carrying the track label, or the station name
            // when the label is empty.
            case 4:
                if(shareEnabled) {
                    Intent intent = null;
                    if(playlist != null) {
                        AudioItem currentTrack = playlist.getItem(itemId);
                        if(currentTrack != null) {
                            String s = buildTrackLabel(currentTrack);
                            String text = s.length() == 0
                                    ? getString(R.string.listening_to, AccentColors.getStationName(this, accentColor)) : s;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null)
                        startActivity(intent);
                }
                return true;

            // Download followed by playback, for downloadable non-live tracks. A play intent for
            // this index is wrapped in a PendingIntent for the cache service to fire. It carries
            // the playlist id, the manager prefix, the title, and a PendingIntent that reloads the
            // saved playlist file.
            case 11:
                if(playlist != null)
                {
                    AudioItem currentTrack;
                    currentTrack =playlist.getItem(itemId);
                    if(currentTrack != null && currentTrack.isDownloadable() &&
                            !currentTrack.type.isLive()){
                        // Extras do not count when Android matches PendingIntents, so only the
                        // request code from RequestCodes.next() can tell two such play intents
                        // apart.
                        int id = RequestCodes.next();
                        String title = currentTrack.title;
                        PendingIntent servicePendingIntent;
                        Intent segPlayIntent = new Intent("com.synelin.masterkicau.audio.action.PLAY", null, this, AudioService.class);
                        segPlayIntent.putExtra("com.synelin.masterkicau.extra.TRACK_INDEX", itemId);
                        segPlayIntent.putExtra("com.synelin.masterkicau.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            segPlayIntent.putExtra("com.synelin.masterkicau.extra.PLAYLIST_ID", playlist.id);
                        }
                        segPlayIntent.putExtra("com.synelin.masterkicau.extra.PLAYLIST_MANAGER_PREFIX", Audio562699_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            segPlayIntent.putExtra("com.synelin.masterkicau.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio562699_PlaylistManager.createLoadIntent(this, "Audio562699_playlist.json");
                        segPlayIntent.putExtra("com.synelin.masterkicau.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        servicePendingIntent = PendingIntent.getService(this, id, segPlayIntent, 0);
                        if (servicePendingIntent != null) {
                            // A bound cache service takes the request directly. Otherwise the same
                            // download goes out as a DOWNLOAD service intent with the autoplay
                            // PendingIntent as an extra.
                            if (audioCacheService != null) {
                                audioCacheService.download(currentTrack.uri, false, true, servicePendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.synelin.masterkicau.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.synelin.masterkicau.extra.FROM_URI", currentTrack.uri);
                                downloadIntent.putExtra("com.synelin.masterkicau.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.synelin.masterkicau.extra.AUTOPLAY_INTENT", servicePendingIntent);
                                startService(downloadIntent);
                            }
                            // break, unlike return, runs the analytics calls after the switch
                            // before returning true.
                            break;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                return true;

            // Group 12 downloads without playback, either directly or through a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12:
                if(playlist != null)
                {
                    AudioItem currentTrack;
                    currentTrack =playlist.getItem(itemId);
                    if(currentTrack != null && currentTrack.isDownloadable() && !currentTrack.type.isLive())
                    {
                        if(audioCacheService  != null) {
                            audioCacheService.downloadSimple(currentTrack.uri);
                        }
                        else{
                            Intent downloadIntent = new Intent("com.synelin.masterkicau.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.synelin.masterkicau.extra.FROM_URI", currentTrack.uri);
                            downloadIntent.putExtra("com.synelin.masterkicau.extra.AUTOPLAY", false);
                            startService(downloadIntent);

                        }
                    }
                }
                return true;

            // Cancelling needs the bound cache service; no service-intent path exists for it here.
            case 13:
                if(playlist != null && audioCacheService  != null){
                    AudioItem currentTrack;
                    currentTrack =playlist.getItem(itemId);
                    if(currentTrack != null) {
                        audioCacheService.cancelDownload(currentTrack.uri);
                    }
                }
                return true;

            // Groups 14 and 15 both play the track at this index and then fall through to the
            // analytics calls.
            case 14:
            case 15:
                playTrackAt(itemId);
                break;

            // Pause and stop, groups 16 and 17, act only when this row is the current track of the
            // playlist the service holds.
            case 16:
                if(audioService != null && playlist != null){
                    if(playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)){
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                return true;

            case 17:
                if(audioService != null && playlist != null){
                    if(playlist.matches(audioService.getPlaylist())  &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;

            // Restart. For the service's current track it seeks to 0 and clears the cached
            // progress. For any other track it only clears the cached progress, which needs the
            // bound cache service. The list redraws when either of these ran.
            case 18:
                if(audioService != null && playlist != null){
                    boolean changed = false;
                    if(playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    else
                    if(audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if(changed){
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null){
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Group 19 deletes the cached file, either directly or through a DELETE service
            // intent.
            case 19:
                if(playlist != null){
                    AudioItem currentTrack;
                    currentTrack =playlist.getItem(itemId);
                    if(currentTrack != null) {
                        if(audioCacheService  != null) {
                            audioCacheService.deleteFile(currentTrack.uri);
                        }
                        else{
                            Intent deleteIntent = new Intent("com.synelin.masterkicau.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.synelin.masterkicau.extra.FROM_URI", currentTrack.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;

        }
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Wires the controls, restores saved state, and then either builds the playlist or asks the
     * manager for it. The services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio562699_activity_title);
        // The controls are inflated from the stub. -1 is View.NO_ID, so the inflated root keeps
        // the id from its own layout.
        final ViewStub stubView = (ViewStub)findViewById(R.id.music_controls);
        if(stubView != null){
            stubView.setLayoutResource(R.layout.music_controls);
            stubView.setInflatedId(-1);
            View view = stubView.inflate();
            if (view == null)
                stubView.setVisibility(View.GONE);
        }
        // The buttons are cached here. updatePlayPauseButtons looks them up again if they are
        // still null.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null){
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null){
            pauseButton.setOnClickListener(this);
        }

        ImageButton imagebutton = (ImageButton)findViewById(R.id.prev);
        if(imagebutton != null)
            imagebutton.setOnClickListener(this);
        imagebutton = (ImageButton)findViewById(R.id.next);
        if(imagebutton != null)
            imagebutton.setOnClickListener(this);

        imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imagebutton != null)
            imagebutton.setOnClickListener(this);
        imagebutton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(imagebutton != null)
            imagebutton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Filled from AccentColors.getStationId while it is still -1.
        if(accentColor == -1)
            accentColor = AccentColors.getStationId(this);
        boolean restoringTrackInfo = false;
        // restoringTrackInfo becomes true when the saved state had the track info dialog open or a
        // track info fetch in progress.
        if(bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The saved title is shown again straight away.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreation after a rotation does
        // not play the track again.
        if(intent != null && bundle == null){
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // While the manager is idle, an expandable playlist is loaded from its saved file, and any
        // other playlist is built here from the resource arrays.
        if(!Audio562699_PlaylistManager.isLoadingOrExpanding(this)){
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio562699_track_types, R.array.Audio562699_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                long l;
                // The max age is normally 86,400,000 ms, which is one day, and 0 when the track
                // info dialog or its fetch is being restored.
                if(!showingTrackInfo && !restoringTrackInfo) {
                    l = 0x5265c00L;
                }
                else {
                    l = 0L;
                }
                loadPlaylist(l);

            }
            else {
                // Without expandable resources, the playlist is built directly and its id is the
                // class name.
                Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
                playlistbuilder.name = "Audio562699/playlist_595786_591227_562699";
                Playlist.PlaylistBuilder builder = playlistbuilder.withResources(this, R.array.Audio562699_track_files, R.array.Audio562699_track_titles, R.array.Audio562699_track_descriptions, R.array.Audio562699_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }else{
            // While the manager is busy, a fresh start recomputes the refresh flags, and on
            // recreation they come from the bundle. The broadcast that ends the manager's work
            // installs the playlist.
            if(bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio562699_track_types, R.array.Audio562699_track_files);
                needRefreshAction = playlistExpandable;

            }
            // An expansion in progress shows the spinner. If the menu does not exist yet,
            // startProgressWhenReady defers the spinner until it does.
            if(Audio562699_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }
        // The volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();
        // -1 takes the colors from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows the track info, and dialog 3 shows progress while that info is fetched. Both
     * are managed dialogs that onPrepareDialog fills in.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default:
                return super.onCreateDialog(id);

            case 2:
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog2, int which) {
                        // Closing the dialog with OK or cancel clears showingTrackInfo, so the
                        // dialog is not shown again after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface cancelDialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) builds it anew. With no task running, cancel only closes the
                // dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface cancelDialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;

        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareAsAction, the share item shows on the toolbar with its icon; otherwise it is
        // removed.
        if(shareAsAction) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null) {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(menuitem != null) {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }else{
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A spinner asked for before the
        // menu existed starts now.
        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                startRefreshProgress();
        }else{
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and drops the references to it and to the service before the
     * activity goes.
     */
    protected void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here return true. Unhandled items, and repeat items chosen with no playlist,
     * go to super.
     */
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled;
        switch(menuitem.getItemId())
        {
            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved before the expansion so that refreshPlaylistView scrolls
            // the rebuilt list back to the same row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Menu choices pass a null message, so no toast appears.
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else
                    handled = false;
                break;

            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else
                    handled = false;
                break;

            // The share text is chosen in order. With a prepared service, it is "listening to"
            // plus the service's title, with the item's URI added when the item is remote.
            // Otherwise it is the label of the playlist's current track. Failing both, it is the
            // station name.
            case R.id.share: {
                String s = "";
                if(audioService != null && audioService.isPrepared()) {
                    String title = audioService.getTitle();
                    // A title equal to the no_track text is treated as no title.
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        s = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(s.length() > 0)
                            s = s + " ";
                        s = s + currentItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    s = buildTrackLabel(playlist.getCurrentItem());
                }
                String text = s.length() == 0
                        ? getString(R.string.listening_to, AccentColors.getStationName(this, accentColor)) : s;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // Shuffle items leave handled false, so the item also goes to super after the mode
                // changes.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop is sent to the service when one is bound, and the item counts as handled either
            // way.
            case R.id.stop:
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        if(!handled)
            handled = super.onOptionsItemSelected(menuitem);
        return handled;
    }

    /**
     * Saves the list position and current track on every pause.
     */
    protected void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields. For dialog 3, it starts the fetch for
     * pendingTrackInfoItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            if(!showingTrackInfo || trackInfoView == null)
                return;
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            String title;
            if (textView != null)
            {
                // An empty or missing title shows track_has_no_title instead of hiding the line.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                {
                    title = trackInfoTitle;
                } else
                {
                    title = getString(R.string.track_has_no_title);
                }
                textView.setText(title);
            }
            // Each section's heading, divider and text are VISIBLE when its value is non-empty, GONE otherwise.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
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
            } else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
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
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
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
            } else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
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
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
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
            } else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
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
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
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
            } else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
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
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll back is posted so it runs after the dialog lays out. It happens
                    // only when the description section is shown.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        scrollView.post(new Runnable() {

                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
                return;
            } else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
                return;
            }
        }
        else if(id == 3){
            // Read from the field before any fetch starts, and the callbacks receive this item.
            final AudioItem audioitem = pendingTrackInfoItem;
            if(audioitem != null) {
                if (audioitem.type.isLive()) {
                    // For live items, the HTML is fetched only when the URL differs from
                    // lastBadUrl. A URL that already returned no info shows the dialog at once
                    // with empty info.
                    if(isNewUrl(audioitem.uri)){
                        pendingTrackInfoItem = audioitem;
                        // The fetch result reaches this activity through
                        // Audio562699StreamInfoListener, and trackInfoTask keeps the task so it
                        // can be cancelled.
                        RemoteMetadataTask streamInfoTask = new RemoteMetadataTask(new Audio562699StreamInfoListener(this, audioitem));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{
                                audioitem.uri
                        });
                        return;
                    }
                    showTrackInfo(audioitem, ShoutcastInfo.empty());
                    return;
                }
                // Non-live items read their metadata from the audio data itself, reporting through
                // Audio562699TrackInfoCallback.
                pendingTrackInfoItem = audioitem;
                Audio562699TrackInfoCallback callback = new Audio562699TrackInfoCallback(this, audioitem);
                // Packaged assets are opened through an AssetFileDescriptor. Any other item is
                // read by FileTrackInfoTask from its URI.
                if(audioitem.isAsset()){
                    AssetMetadataTask assetmetadatatask = new AssetMetadataTask(callback);
                    trackInfoTask = assetmetadatatask;
                    try{
                        String path = audioitem.uri;
                        // Asset paths get the playlist folder as a prefix when one is set. For
                        // example, folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                        // Right after a rotation the playlist may not be loaded yet.
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                            path = folder + "/" + path;
                        assetmetadatatask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(path)
                        });
                        return;
                    }
                    catch (IOException ioexc) {
                        // A missing asset still shows the dialog, with only the item's title and
                        // description, posted to the handler.
                        ioexc.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if(handler != null)
                            handler.post(new Audio562699TrackInfoFallbackRunnable(this, audioitem));
                        return;
                    }
                }
                FileTrackInfoTask metadatatask = new FileTrackInfoTask(callback);
                trackInfoTask = metadatatask;
                metadatatask.execute(new String[] {
                        audioitem.uri
                });
                return;
            }
            // With no pending item, the error runnable is posted instead.
            if(handler != null)
                handler.post(new Audio562699TrackInfoErrorRunnable(this));
        }
    }

    /**
     * Checks the submenu entry for the saved shuffle and repeat modes each time the menu opens.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        if(menuitem != null) {
            SubMenu submenu = menuitem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                int i;
                if (shufflemode == Playlist.ShuffleMode.SEQUENTIAL) {
                    i = R.id.shuffle_mode_off;
                } else {
                    i = R.id.shuffle_mode_on;
                }
                menuitem = submenu.findItem(i);
                if (menuitem != null) {
                    menuitem.setChecked(true);
                }
            }
        }

        menuitem = menu.findItem(R.id.repeat_mode);
        if(menuitem != null) {
            SubMenu submenu = menuitem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                int i = R.id.repeat_mode_off;
                switch (repeatmode) {
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuitem = submenu.findItem(i);
                if (menuitem != null) {
                    menuitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }



    /**
     * The request codes are the ones requestStorageAndSetAs passes, 1 to 3, and they map to sound
     * types 1, 2 and 4. Only a grant sets the sound.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingTrackIndex, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingTrackIndex, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingTrackIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is dropped on every result, whether or not the permission was
        // granted.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }



    /**
     * Back from the background, an expandable playlist is refreshed according to the manager's
     * last saved status. EXPANDED expands again, and SAVED reloads the file with a one-day max
     * age. Other statuses change nothing.
     */
    protected void onRestart() {
        PlaylistStatus playliststatus;

        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.refresh();
            playliststatus = Audio562699_PlaylistManager.readStatus(this);
            if(playliststatus == PlaylistStatus.EXPANDED){
                expandPlaylist();
                return;
            }
            if(playliststatus == PlaylistStatus.SAVED) {
                long l = 0x5265c00L;
                loadPlaylist(l);

            }
            return;
        }
    }

    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress before the activity is rebuilt.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the title and the refresh flags for onCreate to read back.
     */
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if(pendingTrackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read and saved only while dialog 2 shows.
        if(showingTrackInfo && trackInfoView !=  null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);


    }

    /**
     * Reads the player type, binds the services, registers the four receivers and redraws the
     * controls.
     */
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // audioServiceStarted is set before binding, so a second onStart before the connection
        // arrives does not bind twice.
        if(!audioServiceBound && !audioServiceStarted) {
            audioServiceStarted = true;
            Intent audioIntent = new Intent("com.synelin.masterkicau.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.synelin.masterkicau.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound for each start; once connected it starts a CacheSyncTask.
        if(!cacheServiceBound) {
            // bindService returns false when binding fails. The flag then stays false, so the next
            // onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.synelin.masterkicau.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.synelin.masterkicau.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.synelin.masterkicau.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.synelin.masterkicau.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.synelin.masterkicau.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcast.registerReceiver(audioServiceReceiver, intentfilter);
        }
        if(setRingtoneReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.synelin.masterkicau.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.synelin.masterkicau.SetRingtoneService.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver  != null)
                localBroadcast.registerReceiver(setRingtoneReceiver , intentfilter);
        }

        if(playlistManagerReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.synelin.masterkicau.Audio562699.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction("com.synelin.masterkicau.Audio562699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction("com.synelin.masterkicau.Audio562699.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction("com.synelin.masterkicau.Audio562699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction("com.synelin.masterkicau.Audio562699.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver  != null)
                localBroadcast.registerReceiver(playlistManagerReceiver , intentfilter);
        }
        if(audioCacheServiceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.synelin.masterkicau.AudioCache.broadcast.STATUS_CHANGE");
            intentfilter.addAction("com.synelin.masterkicau.AudioCache.broadcast.LOADED");
            intentfilter.addAction("com.synelin.masterkicau.AudioCache.broadcast.DOWNLOADED");
            intentfilter.addAction("com.synelin.masterkicau.AudioCache.broadcast.DELETED");
            intentfilter.addAction("com.synelin.masterkicau.AudioCache.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcast.registerReceiver(audioCacheServiceReceiver, intentfilter);
        }
        // The service may not be connected yet. In that case the controls show the no-track state
        // until onServiceConnected redraws them.
        updatePlaybackUi();

    }

    /**
     * Saves the playlist, cancels the cache pass, unbinds both services, unregisters the receivers
     * and forgets cached views.
     */
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding it.
        if(playlistExpandable && !Audio562699_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind that was asked for but never connected is also undone, since audioServiceStarted
        // alone is enough here.
        if(audioServiceBound || audioServiceStarted) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }
        // audioCacheService is cleared here, so code that runs after onStop sees null.
        if(cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if(audioServiceReceiver != null){
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver  != null){
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver  = null;
        }
        if(playlistManagerReceiver  != null){
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver  = null;
        }
        if(audioCacheServiceReceiver != null){
            localBroadcast.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Clearing the cached views makes setTrackTitle and updatePlaybackUi look them up again
        // after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
        // The next connection starts the blink again if the track is still paused.
        stopBlink();

    }

    /**
     * -1 means there is no dark swatch color. The primary color goes to applyThemeColor either
     * way.
     */
    protected void onToolbarSwatchReady(int primaryDarkColor, int primaryColor) {
        if(primaryDarkColor != -1) {
            toolbarColor = primaryDarkColor;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(primaryColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long millsec) {

        Intent intent = new
                Intent("com.synelin.masterkicau.Audio562699.PlaylistManager.action.LOAD", null, this, Audio562699_PlaylistManager.class);
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", "Audio562699_playlist.json");
        // Given in milliseconds, as the extra's name says. Callers pass one day or 0.
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.MAX_AGE_MILLISECS", millsec);
        startService(intent);
    }

    /**
     * Remembers the request, then asks for storage permission, through a rationale dialog when
     * Android advises one. With the permission already held, the sound is set at once.
     */
    private void requestStorageAndSetAs(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")){
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which){
                        switch (which){
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from pendingRequestCode at click time, so
                                // onRequestPermissionsResult sees the same value from 1 to 3.
                                ActivityCompat.requestPermissions(Audio562699.this,
                                        new String[] {
                                                "android.permission.WRITE_EXTERNAL_STORAGE"
                                        }, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface cancelDialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }else{
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }else {
            // Request code 3 means alarm, which is sound type 4.
            switch (requestCode) {
                case 1:
                    setTrackAs(trackIndex, 1);
                    break;
                case 2:
                    setTrackAs(trackIndex, 2);
                    break;
                case 3:
                    setTrackAs(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;

        }

    }

    /**
     * The manager reads the playlist through setCurrentPlaylist, so the playlist is handed over
     * before the save intent starts.
     */
    private void savePlaylist(){
        Intent intent = new Intent("com.synelin.masterkicau.Audio562699.PlaylistManager.action.SAVE", null, this, Audio562699_PlaylistManager.class);
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", "Audio562699_playlist.json");
        Audio562699_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A null URL counts as not new, so no fetch starts for it.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Starts a background pass that matches the cache states to the files and the player. It needs
     * the bound cache service.
     */
    private void startCacheSync() {
        if(audioCacheService != null) {
            if(cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * False for a missing or empty name, or when no cache service is bound. The path comes from
     * the cache service.
     */
    private boolean cachedFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Remembers the request and offers to open the system screen for this app's write-settings
     * permission. The return from that screen comes to onActivityResult with code 50.
     */
    private void requestWriteSettingsAndSet(final int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which){
                switch (which){
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex= -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.synelin.masterkicau"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface cancelDialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Mirrors the service playlist's position and state onto a freshly loaded copy of the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs only with both a service and a new list. A service with no playlist simply receives
        // the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service holds a list that is not identical to this.playlist and does not
                // match the new one, the method returns without pushing. If the lists match, the
                // current index carries over.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is reused in the new list while it still points
                    // at the playing item. Otherwise the playing item is looked up in the new
                    // list, first as an item and then by URI. Example: index 3 no longer holds the
                    // playing item, and the new list has that item at 5, so the new index is 5.
                    int j = servicePlaylist.getCurrentIndex();
                    if (j == -1 ||
                            !AudioItem.sameTrack(servicePlaylist.getItem(j), audioService.getCurrentItem())) {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if (audioitem != null) {
                            j = newPlaylist.indexOf(audioitem);
                            if (j == -1)
                                j = newPlaylist.indexOfUri(audioitem.uri);
                        } else {
                            j = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's index as it is.
                    if (newPlaylist.isValidIndex(j))
                        newPlaylist.setCurrentIndex(j);
                }
                // The playback state is copied for an identical list as well as for a matching
                // one.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so the check passes.
     */
    private boolean canWriteSettings(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when no TelephonyManager is returned or the phone type is anything other than
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony(){
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;
        else
            return false;
    }

    /**
     * The same listener serves both buttons, and callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {

        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();

    }

    /**
     * Shows a spinner in place of the refresh item. If that item does not exist yet, it sets
     * startProgressWhenReady so that onCreateOptionsMenu shows the spinner.
     */
    private void startRefreshProgress() {
        boolean waitingForItem = true;
        if(refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            waitingForItem = false;
        }
        startProgressWhenReady = waitingForItem;
    }

    /**
     * One Toast is reused, so a new mode message replaces one still showing. Empty or null
     * messages show nothing.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void stopRefreshProgress() {
        if(refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Of the two buttons found, pause is shown and play hidden only when anyPlaying is true and
     * the service holds this playlist; otherwise it is the reverse.
     */
    private void updatePlayPauseButtons(boolean anyPlaying) {
        boolean isPlaying;
        if(anyPlaying && isPlaylistPlaying())
            isPlaying = true;
        else
            isPlaying = false;
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null){
            if(isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null){
            if(isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The seek bar is looked up on every call. Without a matching service playlist, the controls
     * reset to the no-track state; otherwise they take duration, position and title from the
     * service.
     */
    private void updatePlaybackUi(){
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null){
            if(audioService == null || !isPlaylistPlaying())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }else{
                seekBar.setEnabled(true);
                if(audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when no title view is cached
                    // yet, nothing has been shown, or the no_track text is showing, so an error
                    // message set by the receiver can stay.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTitle());
                    int j = audioService.getPosition();
                    String s;
                    // A position of -1 shows 0:00 and zero progress, and the same -1 rule applies
                    // to the duration below.
                    if(j != -1) {
                        seekBar.setProgress(j);
                        s = TimeFormatter.format(j);
                    }else{
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTime(s);
                    j = audioService.getDuration();
                    if(j !=  -1)
                        s = TimeFormatter.format(j);
                    else
                        s = "0:00";
                    setTotalTime(s);
                    // The first tick of progressUpdater comes 1000 ms later.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 0x3e8L);
                }else{
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only moves made by the user seek, and only
                // while the service holds this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser){
                        if(fromUser && audioService != null){
                            if(isPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar){

                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar){

                    }
                });
                // Whether or not the track is prepared, the buttons follow isPlaying.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode){
        ImageButton imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imagebutton != null) {
            switch (shuffleMode) {
                default:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE only changes the tint and keeps whatever drawable the button already
                // has.
                case SHUFFLE:
                    imagebutton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service playlist is reshuffled only when it is not already in this playlist's order (a
     * shared instance was shuffled above), or when this screen has no playlist. The mode is saved
     * with commit(), so getShuffleMode reads it back at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Switching to SEQUENTIAL only sets the mode; neither list is put back in order here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK gets its own drawable. ALL_TRACKS and OFF share the plain repeat icon and differ
     * by tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode){
        ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageview != null){
            switch (repeatMode) {
                default:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the local list, redraws the icon, and commits the mode
     * to preferences so that getRepeatMode reads it back at once.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both icons follow the saved preferences.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Hands the manager a playlist built without resources that carries the name, id and saved
     * modes, plus the resource array ids to fill it from. The manager saves the result and
     * broadcasts PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.synelin.masterkicau.Audio562699.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio562699_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        playlistbuilder.name = "Audio562699/playlist_595786_591227_562699";
        playlistbuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistbuilder.shuffleMode = getShuffleMode();
        playlistbuilder.repeatMode = getRepeatMode();
        // The id is the class name, the same id the non-expandable path in onCreate gives, so
        // lists from either path carry it.
        playlistbuilder.id = getClass().getName();
        Audio562699_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());

        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILES_RES_ID", R.array.Audio562699_track_files);
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio562699_track_titles);
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio562699_track_descriptions);
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio562699_track_types);
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", "Audio562699_playlist.json");
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the EXPANDED broadcast or an ERROR_EXPANDING status stops it.
        startRefreshProgress();
    }

    /**
     * -1 derives the active color from the foreground of the toolbar theme, and the inactive color
     * is derived from the active one when the theme resolves. Play, pause, previous, next, the
     * title and the times take the active color. Shuffle and repeat take the inactive color until
     * their icons are redrawn.
     */
    private void applyThemeColor(int color)
    {
        TextView textView;
        ImageView imageView;
        // If the theme attribute does not resolve, activeColor keeps its previous value, which on
        // the first call is the constructor's starting value.
        if (color == -1)
        {
            int i = ThemeUtils.resolveResourceId(this, com.synelin.masterkicau.R.attr.toolbar_theme);
            if (i != 0)
            {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, i));
                this.activeColor = color;
            }
        }
        else
        {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, com.synelin.masterkicau.R.attr.toolbar_theme);
        if (themeId != 0)
        {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
        }
        imageView = (ImageView)findViewById(com.synelin.masterkicau.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.synelin.masterkicau.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(com.synelin.masterkicau.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView)findViewById(com.synelin.masterkicau.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = (ImageView)findViewById(com.synelin.masterkicau.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.synelin.masterkicau.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.synelin.masterkicau.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.synelin.masterkicau.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(com.synelin.masterkicau.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names; any other type throws.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        switch (type)
        {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 1:
                resId = com.synelin.masterkicau.R.string.ringtone;
                break;
            case 2:
                resId = com.synelin.masterkicau.R.string.notification_sound;
                break;
            case 4:
                resId = com.synelin.masterkicau.R.string.alarm_sound;
                break;
        }
        return getString(resId);
    }

    /**
     * True whenever the service holds a matching playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlaylistPlaying()
    {
        return this.audioService != null && this.playlist != null
                && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Reuses the adapter when there is one, and scrolls back to the row saved by saveListPosition.
     * Auto-play fires only with both playlist and service, when the service is stopped or paused
     * on another playlist, that is isStopped() || (isPaused() && !samePlaylist).
     */
    private void refreshPlaylistView() {
        int i;
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio562699));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // A new playlist gets its cache states matched when the cache service is bound.
        startCacheSync();
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if(sharedpreferences != null) {
            // listIndex is written by saveListPosition. With no saved value, the list starts at
            // row 0.
            i = sharedpreferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
        if(playlist != null && audioService != null){
            boolean samePlaylist;

            if(autoPlayTrack >= 0){
                samePlaylist = playlist.matches(audioService.getPlaylist());
                // Example: a service paused on another playlist lets auto-play run. A service
                // paused on this playlist does not, and the request is still cleared.
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;

            }
            else {
                // Without a pending request, the method returns and leaves autoPlayFirst as it is.
                if(!autoPlayFirst) {
                    return;
                }
                else
                    samePlaylist = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);
            }
            autoPlayFirst = false;
            return;
        }

    }

    /**
     * The shuffle and repeat modes live in this named file, separate from the per-activity file
     * behind getPreferences that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.synelin.masterkicau.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Moves the local current index first. When the adapter has an item there and the service
     * exists, it hands the playlist to the service and sends the play action; without the service,
     * only the local index changes.
     */
    private void playTrackAt(int songIndex) {

        AudioItem item;
        Intent segPlayIntent;
        if(playlist != null)
            playlist.setCurrentIndex(songIndex);
        TrackListAdapter adapter1 = (TrackListAdapter)recyclerView.getAdapter();
        if(adapter1 != null)
            item = (AudioItem)adapter1.getItem(songIndex);
        else
            item = null;
        // A row the adapter cannot return, or a missing service, stops the method here.
        if(item == null || audioService == null)
            return;
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
        segPlayIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        segPlayIntent.putExtra("com.synelin.masterkicau.extra.TRACK_INDEX", songIndex);
        startService(segPlayIntent);

        // Dropping the cached title view lets updatePlaybackUi replace the shown title with the
        // new track's title.
        trackTitleView = null;

        // Without a connection, the play intent is also used to bind; otherwise the controls
        // redraw at once.
        if(!audioServiceBound)
        {
            audioServiceStarted = true;
            bindService(segPlayIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updatePlaybackUi();
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playback
     * state name and the current index.
     */
    private void saveListPosition() {

        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1)
                listIndex = 0;
            SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
            if(sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor  != null) {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads the saved mode, which is OFF when none is saved. valueOf throws for a name that is not
     * a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {

        SharedPreferences sharedpreferences = getPrefs();
        Playlist.RepeatMode repeatMode;
        if(sharedpreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        // These fallbacks apply only when no preferences object is returned: first the playlist's
        // mode, then the service's, then OFF.
        if(repeatMode == null) {
            if(playlist != null)
                return playlist.repeatMode;
            if(audioService != null)
                return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Uses the same order as getRepeatMode: the saved preference with SEQUENTIAL as its default,
     * then the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null) {

            String s = sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            Playlist.ShuffleMode shufflemode = Playlist.ShuffleMode.valueOf(s);
            return shufflemode;
        }
        if(playlist != null)
        {
            return playlist.shuffleMode;

        }
        else{
            if(audioService != null)
            {
                Playlist.ShuffleMode shuffleMode = audioService.getShuffleMode();
                return shuffleMode;
            }
            else
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                return shuffleMode;
            }
        }
    }

    /**
     * Called with the fetched info. It clears the fetch state, then, on the handler, closes the
     * progress dialog, fills the trackInfo fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable()
            {

                public final void run()
                {
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    String shoutcast;
                    // The info block is built only for a result other than the
                    // ShoutcastInfo.empty() instance, compared by reference.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        if (info.getTitle().length() > 0)
                        {
                            // Example: item title "Radio" and stream title "Song" give "Radio",
                            // two line separators, then "Song".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getTitle();
                        } else
                        {
                            trackInfoTitle = item.title;
                        }
                        String status;
                        if (info.online != 0)
                        {
                            status = getString(R.string.metadata_status_online);
                        } else
                        {
                            status = getString(R.string.metadata_status_offline);
                        }
                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners, and bitrate.
                        shoutcast = (new StringBuilder()).append(status).append(lineSeparator).append(getString(R.string.metadata_current_listeners, new Object[] {
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)
                        })).append(lineSeparator).append(getString(R.string.metadata_peak_listeners, new Object[] {
                            Integer.valueOf(info.peakListeners)
                        })).append(lineSeparator).append(getString(R.string.metadata_max_listeners, new Object[] {
                            Integer.valueOf(info.maxListeners)
                        })).append(lineSeparator).append(getString(R.string.metadata_bitrate, new Object[] {
                            Integer.valueOf(info.bitrate)
                        })).toString();
                    } else
                    {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for this result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }

            });
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The label is looked up once and cached; onStop does not clear it.
     */
    private void setCurrentTime(String s){
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(s);
    }

    private void resetProgress() {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Checks external storage, the playlist, the index, that the track is not live, and telephony
     * for ringtones. It then passes the item, the folder and the type to SetRingtoneService.
     */
    private void setTrackAs(int index, int type) {
        // The external storage state must be "mounted"; otherwise a toast names the sound type.
        if(!"mounted".equals(Environment.getExternalStorageState())){
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
            return;
        }

        if(playlist != null)
        {
            AudioItem item;
            if(playlist.isValidIndex(index))
                item = playlist.getItem(index);
            else
                item = null;
            if(item != null)
            {
                if(item.type.isLive())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                       getSoundTypeName(type)
                    }), Toast.LENGTH_LONG).show();
                    return;
                }
                // Type 1, the ringtone, needs telephony; the other types do not.
                if(!hasTelephony() && type == 1)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.synelin.masterkicau.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.synelin.masterkicau.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.synelin.masterkicau.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
                return;
            }else{
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        }else{
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * statusText is set even when the view cannot be found.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(s);
    }

    private void setTotalTime(String s) {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(s);
    }

    private void startBlink() {
        if(blinker != null)
            blinker.start();
    }

    /**
     * Stops the blink only when the time label has been found. The label is then made visible, so
     * stopping during a hidden tick does not leave it blank.
     */
    private void stopBlink(){
        if(blinker != null && currentTimeView != null){
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
            return;
        }
    }

    /**
     * Example: title "Song", artist "A" and album "B" give "Song (A, B)", and title "Song" with
     * only album "B" gives "Song (B)". A remote item adds a space and its URI. Without a title,
     * the URI alone is used. The result is always passed through listening_to.
     */
    private String buildTrackLabel(AudioItem item) {
        AudioItem currentItem;
        String s = "";
        if(item != null)
        {
            currentItem = item;
            String title = currentItem.title;
            if(title != null && title.length() > 0)
            {
                s = title;
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean haveArtist=false;
                boolean haveAlbum=false;
                boolean haveYear=false;
                if(artist != null && artist.length() > 0)
                haveArtist = true;
                if(album != null && album.length() > 0)
                haveAlbum = true;
                if(year != null && year.length() > 0)
                haveYear = true;
                // The bracket is added only when at least one of artist, album and year is
                // non-empty.
                if(haveArtist || haveAlbum || haveYear)
                {
                    s = (new StringBuilder()).append(s).append(" (").toString();
                    if(haveArtist)
                    {
                        s = (new StringBuilder()).append(s).append(artist).toString();
                        if(haveAlbum)
                            s = (new StringBuilder()).append(s).append(", ").append(album).toString();
                        if(haveYear)
                            s = (new StringBuilder()).append(s).append(", ").append(year).toString();
                    } else
                    if(haveAlbum)
                    {
                        s = (new StringBuilder()).append(s).append(album).toString();
                        if(haveYear)
                            s = (new StringBuilder()).append(s).append(", ").append(year).toString();
                    } else
                    if(haveYear)
                        s = (new StringBuilder()).append(s).append(year).toString();
                    s = (new StringBuilder()).append(s).append(")").toString();
                }
                if(currentItem.isRemote())
                {
                    if(s.length() > 0)
                        s = (new StringBuilder()).append(s).append(" ").toString();
                    s = (new StringBuilder()).append(s).append(currentItem.uri).toString();
                }
            } else
            {
                // With an empty title and an empty URI, the label stays empty before formatting.
                String uri = currentItem.uri;
                if(uri != null && uri.length() > 0)
                    s = currentItem.uri;
            }
        }
        return getString(R.string.listening_to, new Object[] {
            s
        });
    }

}
