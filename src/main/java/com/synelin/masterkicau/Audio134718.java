/*
 * Runs one Android screen that lists a playlist of audio tracks above a player bar. Playback goes
 * through a bound AudioService and downloads through a bound AudioCacheService. On creation the
 * playlist is either built straight from resource arrays or requested from a playlist manager
 * service. The manager sends its result back by local broadcast to PlaylistManagerReceiver, which
 * installs the playlist, hands it to the audio service and redraws the list. onStart binds both
 * services and registers four receivers, and onStop saves the playlist, cancels the cache sync,
 * unbinds and unregisters, pairing each registration. Shuffle and repeat modes live in shared
 * preferences and are mirrored onto this screen's playlist, the service's playlist and the tinted
 * control icons.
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

public class Audio134718 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener
{
    private static boolean initialized = true;
    /**
     * A single checker held statically for all instances; isParentReachable asks it about the
     * "material" theme.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * Set only by onToolbarSwatchReady when a real swatch arrives, and then painted behind the
     * music control bar.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists yet. It is saved
     * as "StatusText" across recreation and compared with the no_track string to decide whether a
     * title may be replaced.
     */
    private String statusText;
    /**
     * The four receivers are null while unregistered. onStart creates and registers only the null
     * ones, and onStop unregisters and nulls them again, so each one is registered at most once.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioService audioService;
    /**
     * True once bindService for the cache service succeeded. It stops onStart from binding twice
     * and tells onStop there is a binding to release.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Obtained first thing in onCreate; onStart and onStop register and unregister the receivers
     * through it, so they depend on onCreate having run.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The running cache sync, if any. startCacheSync cancels it before starting a new one, and
     * onStop cancels it and drops it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root of the track info dialog's layout, inflated when dialog 2 is created. onPrepareDialog
     * fills its children and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is restored after rotation through the bundle and
     * reapplied in onPrepareDialog by a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings fill the sections of dialog 2. A null or empty string hides that
     * section's heading, divider and text. They are saved to and restored from the bundle so a
     * recreated screen shows the same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being fetched for dialog 3. It is saved as the
     * "GettingTrackInfo" parcelable, so a fetch interrupted by rotation is started again.
     * showTrackInfo and cancellation clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * The fetch started by onPrepareDialog for dialog 3. Cancelling the progress dialog or
     * destroying the activity cancels it.
     */
    MetadataTask metadataTask;
    /**
     * Compared in isNewUrl. A live stream whose location equals this value is not fetched again.
     * Being volatile, a write made on any thread is visible to the main-thread read.
     */
    volatile String lastBadUrl;
    /**
     * Whether the resource track list needs the playlist manager to expand it. It decides between
     * loading and building in onCreate, saving in onStop and reloading in onRestart, and it
     * survives recreation in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the service and the playlist are ready;
     * onServiceConnected and refreshTrackList consume and clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a non-configuration instance, meaning the activity is being
     * recreated, and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * Non-null only while the options menu keeps its refresh entry. The spinner action view is
     * attached to this item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was asked for before the menu existed. onCreateOptionsMenu starts it,
     * and the flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh entry stays in the options menu. It is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 should be showing. The dialog's OK button and its cancel clear it, and
     * onCreate uses it to choose a playlist max age.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It stays null until it is built from resources or delivered by the
     * manager, and most handlers return early or show error_no_playlist while it is null.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingConnection;
    /**
     * Cached views found lazily by id. onStop and playTrackAt null some of them so the next use
     * looks them up again from the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // What the screens built on this one (Audio134719) override: their playlist manager,
    // resources, file and playlist names, and track info helpers.
    String screenName() { return "Audio134718"; }
    /**
     * Set as the name of every playlist built here, both directly in onCreate and as the
     * placeholder in expandPlaylist.
     */
    String playlistName() { return "Audio134718/playlist_595786_591227_134718"; }
    int titleRes() { return R.string.Audio134718_activity_title; }
    int filesRes() { return R.array.Audio134718_track_files; }
    int titlesRes() { return R.array.Audio134718_track_titles; }
    int descriptionsRes() { return R.array.Audio134718_track_descriptions; }
    int typesRes() { return R.array.Audio134718_track_types; }
    int rowLayout() { return R.layout.audio_list_row_audio134718; }
    /**
     * The service component that receives the LOAD, SAVE and EXPAND intents.
     */
    Class<?> managerClass() { return Audio134718_PlaylistManager.class; }
    /**
     * The prefix starts each manager action and broadcast name, so "broadcast.PLAYLIST_LOADED" is
     * matched as prefix + "broadcast.PLAYLIST_LOADED".
     */
    String actionPrefix() { return Audio134718_PlaylistManager.getActionPrefix(); }
    Intent createLoadIntent(String filename) { return Audio134718_PlaylistManager.createLoadIntent(this, filename); }
    PlaylistStatus readStatus() { return Audio134718_PlaylistManager.readStatus(this); }
    boolean isLoadingOrExpanding() { return Audio134718_PlaylistManager.isLoadingOrExpanding(this); }
    boolean isExpanding() { return Audio134718_PlaylistManager.isExpanding(this); }
    boolean isSavingOrExpanding() { return Audio134718_PlaylistManager.isSavingOrExpanding(this); }
    /**
     * A static slot on the manager class. expandPlaylist and savePlaylist put a playlist there
     * before starting the manager, and the loaded and expanded handlers read the result back from
     * it.
     */
    Playlist getCurrentPlaylist() { return Audio134718_PlaylistManager.getCurrentPlaylist(); }
    void setCurrentPlaylist(Playlist playlist) { Audio134718_PlaylistManager.setCurrentPlaylist(playlist); }
    /**
     * Factories for the callbacks used by the track info fetch. Each one is built with this
     * activity and the item being described.
     */
    RemoteMetadataTask.StreamInfoListener streamListener(AudioItem item) { return new TrackLoadListener(this, item); }
    TrackInfoCallback tagCallback(AudioItem item) { return new TrackTagCallback(this, item); }
    Runnable fallbackRunnable(AudioItem item) { return new TrackReadyRunnable(this, item); }
    Runnable errorRunnable() { return new TrackErrorRunnable(this); }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * The analytics title is the same string resource that titles the toolbar.
     */
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(this.titleRes());
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * audio_main supplies the music_controls stub, the recycler, the seek bar and the ad container
     * that onCreate looks up.
     */
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }
        
    /**
     * A toolbar color of -1 means no swatch, so the control bar keeps its color. The status bar
     * color goes to applyThemeColor, where -1 means the colors are resolved from the toolbar theme
     * instead.
     */
    protected void onToolbarSwatchReady(int nToolbarColor, int nStatusBarColor)
    {
        if (nToolbarColor != -1)
        {
            this.toolbarColor = nToolbarColor;
            final LinearLayout controlBar = (LinearLayout)this.findViewById(R.id.music_controls);

            if (controlBar != null)
                controlBar.setBackgroundColor(this.toolbarColor);
        }

        this.applyThemeColor(nStatusBarColor);
    }

    /**
     * The class names that this screen may treat as its parent, read from a string array resource.
     */
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable()
    {
        return Audio134718.themeChecker.isReachable(this, "material");
    }

    /**
     * -1 until onCreate asks AccentColors for it. It picks the station name used when share text
     * would otherwise be empty.
     */
    int stationIndex;
    /**
     * Hold a sound request while permission dialogs or the settings screen are open. The request
     * code is 1 for ringtone, 2 for notification and 3 for alarm, next to the track index. -1 in
     * both means nothing is pending, and each end of the chain resets them.
     */
    private int permissionRequestCode;
    private int permissionItemIndex;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamType;
    /**
     * One toast is reused, so a new shuffle or repeat message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast statusToast;
    /**
     * activeColor tints the play, pause, previous and next icons and the time and title texts.
     * inactiveColor tints shuffle and repeat when they are off.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * Gate the context menu entries and their handlers. The constructor turns all four on.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    /**
     * Chooses between showing share as an always-visible action and removing it from the options
     * menu.
     */
    private boolean shareActionVisible;
    /**
     * bindRequested is set as soon as bindService is called, and serviceBound only once the
     * connection arrives. onStop unbinds when either is set, so a bind still in flight is also
     * released.
     */
    private boolean bindRequested;
    private boolean serviceBound;
    /**
     * Toggled on each blinker tick to alternate the current-time text between shown and hidden.
     */
    private boolean blinkVisible;
    private final Handler mainHandler;
    /**
     * Screen rotation read in onCreate.
     */
    private int displayRotation;
    /**
     * Track index from the "AutoPlayTrack" launch extra, or -1 for none. It is consumed once by
     * refreshTrackList or onServiceConnected.
     */
    private int autoPlayTrackIndex;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private BlinkController blinker;
    private Runnable progressUpdater;

    public Audio134718() {
        this.stationIndex = -1;
        this.permissionRequestCode = -1;
        this.permissionItemIndex = -1;
        this.streamType = PlayerType.STREAM;
        this.statusToast = null;
        // Both tint colors start from the same constant and are replaced in applyThemeColor when a
        // theme color resolves or a swatch color is passed in.
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionVisible = true;
        this.bindRequested = false;
        this.serviceBound = false;
        this.blinkVisible = false;
        // A Handler made without a Looper binds to the constructing thread's looper, which for an
        // activity is the main thread, so the runnables posted from showTrackInfo and
        // onPrepareDialog run there.
        this.mainHandler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrackIndex = -1;
        // On connection it takes the service, refreshes the player bar, and resumes the paused
        // blink if the service is paused on this playlist. It then settles which playlist both
        // sides use and runs any pending auto-play.
        this.audioConnection = new ServiceConnection() {
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The service reached through the binder may be null, which is why each later use
                // checks audioService again.
                Audio134718.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio134718.this.serviceBound = true;
                Audio134718.this.refreshPlaybackUi();
                // A paused track of this playlist is shown by blinking the elapsed time, restarted
                // here because onStop stopped it.
                if (Audio134718.this.audioService != null && Audio134718.this.isPlayingThisPlaylist() && Audio134718.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio134718.this.blinker != null) {
                    Audio134718.this.blinker.start();
                }
                if (Audio134718.this.playlist != null && Audio134718.this.audioService != null) {
                    final Playlist playlist = Audio134718.this.audioService.getPlaylist();
                    // If the service already holds a non-empty playlist that matches ours, its
                    // instance is adopted, so the list and the service share current index and
                    // order. If it holds nothing, ours is handed over. A non-empty playlist that
                    // does not match is left alone.
                    if (playlist != null && playlist.size() != 0) {
                        if (Audio134718.this.playlist.matches(playlist)) {
                            Audio134718.this.playlist = playlist;
                            // startIndex reset to 0 and autoStart off, as in playTrackAt and the
                            // other hand-offs, so passing the playlist over is not meant to start
                            // playback by itself.
                            Audio134718.this.audioService.startIndex = 0;
                            Audio134718.this.audioService.setAutoStart(false);
                            final TrackListAdapter audioListAdapter = (TrackListAdapter)Audio134718.this.trackList.getAdapter();
                            if (audioListAdapter != null) {
                                audioListAdapter.setPlaylist(playlist);
                            }
                        }
                    }
                    else {
                        Audio134718.this.audioService.setPlaylist(Audio134718.this.playlist);
                        Audio134718.this.audioService.startIndex = 0;
                        Audio134718.this.audioService.setAutoStart(false);
                    }
                    // An explicit launch index wins over the generic pending flag. Both are
                    // cleared once used, so a later reconnection does not replay. Example:
                    // AutoPlayTrack 3 plays index 3 and leaves the index at -1.
                    if (Audio134718.this.autoPlayTrackIndex >= 0) {
                        Audio134718.this.playTrackAt(Audio134718.this.autoPlayTrackIndex);
                        Audio134718.this.autoPlayTrackIndex = -1;
                        Audio134718.this.autoPlayPending = false;
                    }
                    else if (Audio134718.this.autoPlayPending) {
                        Audio134718.this.playTrackAt(0);
                        Audio134718.this.autoPlayPending = false;
                    }
                }
                // The icons follow the saved preferences, not the service, so they match the
                // options menu checks.
                Audio134718.this.updateShuffleIcon(Audio134718.this.getSavedShuffleMode());
                Audio134718.this.updateRepeatIcon(Audio134718.this.getSavedRepeatMode());
            }
            
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag drops; audioService keeps its last reference until onDestroy
                // clears it.
                Audio134718.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            // The shared cache index is switched to first and the per-screen file is merged in.
            // The sync starts only after that, so it checks the merged entries. For this screen
            // the merged file is "Audio134718_cache.dat".
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio134718.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio134718.this.cacheBound = true;
                Audio134718.this.cacheService.switchFile("audio_cache.dat");
                Audio134718.this.cacheService.loadAndMerge(Audio134718.this.screenName() + "_cache.dat");
                Audio134718.this.startCacheSync();
            }
            
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio134718.this.cacheBound = false;
                Audio134718.this.pendingConnection = null;
            }
        };
        // Each tick flips the elapsed-time text. Starting from blinkVisible false, a tick sets 4
        // (INVISIBLE) and sets the flag true; the next tick sets 0 (VISIBLE). BlinkController
        // decides the timing.
        this.blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (Audio134718.this.currentTimeView != null) {
                    int visibility;
                    if (Audio134718.this.blinkVisible) {
                        visibility = 0;
                    }
                    else {
                        visibility = 4;
                    }
                    Audio134718.this.currentTimeView.setVisibility(visibility);
                    Audio134718.this.blinkVisible = !Audio134718.this.blinkVisible;
                }
            }
        });
        // Posted on the seek bar, so it runs on the UI thread. It reschedules itself every 1000 ms
        // only while the service reports playing, so it stops by itself on pause or stop. A
        // position of -1 is written to the bar as is and the time shows "0:00".
        this.progressUpdater = new Runnable() {
            public final void run() {
                if (Audio134718.this.audioService == null) {
                    return;
                }
                if (Audio134718.this.seekBar != null) {
                    final int position = Audio134718.this.audioService.getPosition();
                    if (position != -1) {
                        Audio134718.this.seekBar.setProgress(position);
                        Audio134718.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Audio134718.this.seekBar.setProgress(position);
                        Audio134718.this.setCurrentTimeText("0:00");
                    }
                    if (Audio134718.this.audioService.isPlaying()) {
                        Audio134718.this.seekBar.postDelayed(Audio134718.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(final int trackIndex) {
        // Negative indexes from the adapter are ignored; any other index starts that track through
        // playTrackAt.
        if (trackIndex < 0) {
            return;
        }
        this.playTrackAt(trackIndex);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The group ids encode the action: 6 is info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * The ringtone entry appears only on devices with a phone radio. Groups 11 to 19 are the
     * download and playback actions, each added only where its handler in onContextItemSelected
     * applies.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int trackIndex) {
        // Nothing is added when there is no playlist or the index is out of range, so the menu
        // stays empty.
        if (this.playlist == null || !this.playlist.isValidIndex(trackIndex)) {
            return;
        }
        // A track that resolves gets its own title as header and the info entry. Otherwise the
        // header is the generic title and only the sound and share entries can appear.
        final AudioItem item = this.playlist.getItem(trackIndex);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
            contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled) {
            contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareMenuEnabled) {
            contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
        if (item != null) {
            // current is the condition of the pause, stop and restart handlers.
            addTrackActions(contextMenu, trackIndex, item, this.isPlayingThisPlaylist() && this.playlist.isCurrentIndex(trackIndex), this.audioService, this.cacheService);
        }
    }

    /**
     * The download and playback actions (groups 11 to 19) of a track. Audio134722 offers the same.
     */
    static void addTrackActions(final ContextMenu contextMenu, final int trackIndex, final AudioItem item, final boolean current, final AudioService audioService, final AudioCacheService cacheService) {
        // tracked says the cache index knows the location. cached needs tracked plus a cached
        // file, and state is NONE for untracked items. For example, an untracked remote
        // downloadable track that is not current gets Download and play, Download and Stream, and
        // no Restart or Delete.
        final boolean tracked = cacheService != null && cacheService.isTracked(item.uri);
        final boolean cached = tracked && cacheService.isCached(item.uri);
        final CacheItem.CacheState state = tracked ? cacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
        final boolean downloading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
        if (item.isDownloadable() && !item.type.isLive() && !cached && !downloading) {
            contextMenu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
            contextMenu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            contextMenu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
        }
        // When current is true, audioService is non-null, because the caller derives current from
        // isPlayingThisPlaylist, which requires a service. When current is false the && stops
        // before audioService is touched, so a null service is allowed there.
        if (!(current && audioService.isPlaying())) {
            if (item.isRemote() && !cached) {
                contextMenu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
            }
            else {
                contextMenu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
            }
        }
        // For the current track while playing, Play or Stream is replaced by Pause. Stop is
        // offered whenever the service is not stopped, which includes a paused current track.
        if (current && audioService.isPlaying()) {
            contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
        }
        if (current && !audioService.isStopped()) {
            contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
        }
        // Restart is offered for non-live tracks that are current or tracked, because its handler
        // resets the stored progress through the cache service and seeks the current track to 0.
        if (audioService != null && !item.type.isLive() && (current || tracked)) {
            contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_restart);
        }
        if (cached) {
            contextMenu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Wires the player bar and list, restores saved state, then gets the playlist in one of three
     * ways. It waits when the manager is already busy, asks the manager to load when the playlist
     * is expandable, and otherwise builds it at once from resources.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Taken before anything else because onStart, which follows onCreate, registers every
        // receiver through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(this.titleRes());
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);

        if ( viewStub != null)
        {
            // setInflatedId(-1) passes View.NO_ID, so the inflated controls keep the ids from
            // music_controls. If inflation yields nothing, the stub is hidden.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            final View inflate = viewStub.inflate();
            if (inflate == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The screen itself is the click listener for play, pause, previous, next, shuffle and
        // repeat, and onClick tells them apart by view id. Missing buttons are skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        (this.trackList = (RecyclerView)this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.listLayoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.listLayoutManager);
        // The station index is looked up only once per instance.
        if (this.stationIndex == -1) {
            this.stationIndex = AccentColors.getStationId(this);
        }
        boolean showingTrackInfo = false;
        // A bundle means recreation, for example after rotation. The local showingTrackInfo is
        // also true when a fetch was pending, because dialog 3 will lead to dialog 2.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // The restored title is written back right away, so the bar does not flash the
                // placeholder.
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, so rotating the screen does not trigger
        // the same auto-play again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is still loading or expanding, its broadcast will deliver the
        // playlist. Only a fresh start recomputes whether it is expandable, and an expansion in
        // progress gets the spinner.
        if (this.isLoadingOrExpanding()) {
            if (savedInstanceState == null) {
                this.refreshNeeded = (this.playlistExpandable = Playlist.isExpandable(this, this.typesRes(), this.filesRes()));
            }
            if (this.isExpanding()) {
                this.startRefreshSpinner();
            }
        }
        else {
            this.playlistExpandable = Playlist.isExpandable(this, this.typesRes(), this.filesRes());
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Max age for the saved playlist file: 0 when track info was open or being
                // fetched, otherwise 86400000 ms, which is 24 hours.
                long n;
                if (this.showingTrackInfo || showingTrackInfo) {
                    n = 0L;
                }
                else {
                    n = 86400000L;
                }
                this.loadPlaylist(n);
            }
            else {
                // A playlist that does not need expansion is built synchronously from the four
                // resource arrays with the saved modes. Its id is the runtime class name, so each
                // screen class gets its own id, and it is shown at once.
                final Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.name = this.playlistName();
                final Playlist.PlaylistBuilder trackExpander = expander.withResources(this, this.filesRes(), this.titlesRes(), this.descriptionsRes(), this.typesRes());
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = this.getSavedShuffleMode();
                trackExpander.repeatMode = this.getSavedRepeatMode();
                trackExpander.id = this.getClass().getName();
                this.playlist = trackExpander.build();
                this.refreshTrackList();
            }
        }
        // The volume keys then adjust the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, linearLayout);
        // Reads the current rotation through the window service.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // Tinting runs last, after the stub has been inflated, so the controls exist when the
        // colors are applied.
        this.applyThemeColor(-1);
    }

    /**
     * Loads the banner again once the base class signals a delayed ad load.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Decides the two tint colors and paints the controls. n == -1 takes activeColor from the
     * toolbar theme's foreground; any other n is used directly. inactiveColor is derived from
     * activeColor through the theme, and equals it when the toolbar theme attribute does not
     * resolve.
     */
    private void applyThemeColor(final int n) {
        if (n == -1) {
            final int resolveThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resolveThemeId != 0) {
                this.activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, resolveThemeId));
            }
        }
        else {
            this.activeColor = n;
        }
        this.inactiveColor = this.activeColor;
        final int resolveThemeId2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resolveThemeId2 != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resolveThemeId2), this.activeColor);
        }
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.activeColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start tinted inactive here, and updateShuffleIcon and
        // updateRepeatIcon retint them by mode.
        final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.activeColor);
        }
    }
    
    /**
     * trackIndex picks the track. soundType 1 is a ringtone, 2 a notification sound, 4 an alarm
     * sound. The work is done by SetRingtoneService, which reports back by broadcast. External
     * storage must be mounted, and live streams are refused.
     */
    private void setItemAsSound(final int trackIndex, final int soundType) {
        // Checks run in order: storage mounted, playlist present, valid item, not live, then phone
        // capability. Each failure shows its own toast, and only a full pass starts
        // SetRingtoneService.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
                    }
                    else if (this.hasPhoneService() || soundType != 1) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service gets the item, the playlist's folder used to locate it, and
                        // the sound type number.
                        intent.putExtra("com.synelin.masterkicau.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.synelin.masterkicau.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.synelin.masterkicau.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Moves the playlist's current index even when nothing can play. Playback starts only when the
     * adapter yields an item and the service is connected, so with no adapter or no service only
     * the selection changes.
     */
    private void playTrackAt(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final TrackListAdapter audioListAdapter = (TrackListAdapter)this.trackList.getAdapter();
        AudioItem item;
        if (audioListAdapter != null) {
            item = (AudioItem)audioListAdapter.getItem(currentIndex);
        }
        else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            // The play intent goes to the service's own class with TRACK_INDEX. startService keeps
            // it running past unbinding, and the same intent is used to bind if no connection
            // exists yet.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.synelin.masterkicau.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // The cached title view is dropped so the next setTrackTitle finds it again.
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }
    
    /**
     * Maps the sound type to its display name: 1 ringtone, 2 notification, 4 alarm. Any other
     * value throws, so callers must turn request code 3 into type 4 first, as the permission
     * handlers do.
     */
    private String getSoundTypeName(final int soundType) {
        int nameRes = 0;
        Label_0065: {
            switch (soundType) {
                case 1:
                    nameRes = R.string.ringtone;
                    break Label_0065;
                case 2:
                    nameRes = R.string.notification_sound;
                    break Label_0065;
                case 4:
                    nameRes = R.string.alarm_sound;
                    break Label_0065;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return this.getString(nameRes);
    }
    
    /**
     * Clears the fetch state at once, so a later cancel of the progress dialog finds no task. It
     * then posts the UI work to mainHandler, which runs on the main thread whichever thread calls
     * this.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.metadataTask = null;
        this.pendingTrackItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog so the next info request creates a fresh one
                    // before dialog 2 replaces it.
                    Audio134718.this.removeDialog(3);
                    String shoutcastText;
                    // Station details are used only when real info came back; the shared empty
                    // instance is recognised by identity.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        final String line_separator = System.getProperty("line.separator");
                        // A stream title is appended after a blank line. Example: item "Radio"
                        // with stream title "Song" gives "Radio", an empty line, then "Song".
                        if (shoutcastInfo.getTitle().length() > 0) {
                            Audio134718.this.trackInfoTitle = audioItem.title + line_separator + line_separator + shoutcastInfo.getTitle();
                        }
                        else {
                            Audio134718.this.trackInfoTitle = audioItem.title;
                        }
                        int n3;
                        // A non-zero online value counts as online.
                        if (shoutcastInfo.online != 0) {
                            n3 = R.string.metadata_status_online;
                        }
                        else {
                            n3 = R.string.metadata_status_offline;
                        }
                        // Builds five lines: status, current and unique listeners, peak, maximum,
                        // and bitrate, each from a formatted resource string.
                        shoutcastText = new StringBuilder().append(Audio134718.this.getString(n3)).append(line_separator).append(Audio134718.this.getString(R.string.metadata_current_listeners, new Object[] { shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners })).append(line_separator).append(Audio134718.this.getString(R.string.metadata_peak_listeners, new Object[] { shoutcastInfo.peakListeners })).append(line_separator).append(Audio134718.this.getString(R.string.metadata_max_listeners, new Object[] { shoutcastInfo.maxListeners })).append(line_separator).append(Audio134718.this.getString(R.string.metadata_bitrate, new Object[] { shoutcastInfo.bitrate })).toString();
                    }
                    else {
                        Audio134718.this.trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }
                    Audio134718.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked here, so those sections stay hidden. The
                    // scroll starts at the top.
                    Audio134718.this.trackInfoArtist = "";
                    Audio134718.this.trackInfoAlbum = "";
                    Audio134718.this.trackInfoYear = "";
                    Audio134718.this.trackInfoDescription = audioItem.description;
                    Audio134718.this.trackInfoScrollY = 0;
                    Audio134718.this.showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // views.
                    Audio134718.this.showDialog(2);
                    Audio134718.this.isNewUrl(audioItem.uri);
                }
            });
        }
    }
    
    /**
     * False for a null location or one equal to lastBadUrl; true otherwise.
     */
    private boolean isNewUrl(final String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * Both buttons share one listener, which tells them apart by the button value: -1 is positive
     * and -2 negative. The cancel listener covers back presses and touches outside.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * Stores the pending request, then asks the user to open the system write-settings screen for
     * this package. The answer arrives in onActivityResult under request code 50; declining or
     * cancelling drops the request.
     */
    private void requestWriteSettingsPermission(final int permissionRequestCode, final int permissionItemIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionItemIndex = permissionItemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.synelin.masterkicau"));
                        Audio134718.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case -2:
                    default: {
                        Audio134718.this.permissionRequestCode = -1;
                        Audio134718.this.permissionItemIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio134718.this.permissionRequestCode = -1;
                Audio134718.this.permissionItemIndex = -1;
            }
        });
    }
    
    /**
     * Second step of the sound chain. If storage writing is not yet granted, the user is asked,
     * with a rationale dialog first when the platform suggests one. The system answer comes to
     * onRequestPermissionsResult under the same code. If it is already granted, the sound is set
     * at once.
     */
    private void requestStoragePermission(final int permissionRequestCode, final int permissionItemIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionItemIndex = permissionItemIndex;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when held, so any other value means
        // it must still be requested.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        switch (n) {
                            case -1: {
                                // Reads the stored field, which still holds the code passed in
                                // because nothing clears it until a button or cancel does.
                                ActivityCompat.requestPermissions(Audio134718.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio134718.this.permissionRequestCode);
                                return;
                            }
                            case -2:
                            default: {
                                Audio134718.this.permissionRequestCode = -1;
                                Audio134718.this.permissionItemIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio134718.this.permissionRequestCode = -1;
                        Audio134718.this.permissionItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
        }
        else {
            // Request code 3 becomes sound type 4, the alarm value getSoundTypeName accepts. The
            // pending fields are then cleared since the request is complete.
            switch (permissionRequestCode) {
                case 1: {
                    this.setItemAsSound(this.permissionItemIndex, 1);
                    break;
                }
                case 2: {
                    this.setItemAsSound(this.permissionItemIndex, 2);
                    break;
                }
                case 3: {
                    this.setItemAsSound(this.permissionItemIndex, 4);
                    break;
                }
            }
            this.permissionRequestCode = -1;
            this.permissionItemIndex = -1;
        }
    }
    
    /**
     * Before API 23 there is no write-settings gate, so this is true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }
    
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Back from the write-settings screen: with permission now held and a request pending, the
        // chain goes on to the storage step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionItemIndex != -1) {
                    this.requestStoragePermission(this.permissionRequestCode, this.permissionItemIndex);
                }
            }
            else {
                this.permissionRequestCode = -1;
                this.permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    /**
     * Null or empty text shows nothing. Otherwise the single toast is reused, so rapid mode
     * changes replace each other.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(text);
                this.statusToast.show();
            }
        }
    }
    
    /**
     * Asks the manager to load the saved playlist file, for this screen
     * "Audio134718_playlist.json", with the given max age. The answer comes as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent(this.actionPrefix() + "action.LOAD", null, this, this.managerClass());
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", this.screenName() + "_playlist.json");
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * Applies a shuffle mode to this screen's playlist, shuffling it when the mode is SHUFFLE, and
     * to the service's playlist. It then updates the icon, persists the mode name under
     * "PLAYLIST_MODE" and may toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when there is no screen playlist or its
            // order differs from the screen's, so a playlist whose order already matches is not
            // shuffled again.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getSavedShuffleMode reads the new value right
                // away.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * SEQUENTIAL is tinted inactive and SHUFFLE active; any other mode gets the shuffle drawable
     * tinted inactive and returns early.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int n = 0;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    n = this.inactiveColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SHUFFLE: {
                    n = this.activeColor;
                    break;
                }
            }
            imageButton.setColorFilter(n, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Sends the repeat mode to the service and to this screen's playlist, updates the icon and
     * persists the name under "REPEAT_MODE". A message is toasted only when it is non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * OFF shows the repeat drawable inactive. ONE_TRACK shows repeat-one active. ALL_TRACKS shows
     * repeat and ends with the activeColor tint set at the bottom. Other values fall to default,
     * which tints inactive and returns.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int n = 0;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    n = this.inactiveColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    n = this.activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    n = this.activeColor;
                    break;
                }
            }
            imageView.setColorFilter(n, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Dialog 2 is the track info view, inflated here and filled in onPrepareDialog. Dialog 3 is
     * the indeterminate progress shown while a fetch runs; removeDialog(3) discards it so each
     * request builds a new one.
     */
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            default: {
                return super.onCreateDialog(n);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops
                // recording the scroll and a recreated screen does not reopen the dialog.
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        Audio134718.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio134718.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling while a fetch runs stops the task and forgets the item, so
                        // showTrackInfo will not be reached for it.
                        if (Audio134718.this.metadataTask != null) {
                            Audio134718.this.metadataTask.cancel(true);
                            Audio134718.this.metadataTask = null;
                            Audio134718.this.pendingTrackItem = null;
                            Audio134718.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }
    
    /**
     * For dialog 2, each section (title aside) is a heading, a divider line and a text that are
     * shown together when the field has text and hidden together when it is empty. For dialog 3,
     * preparing the dialog is what starts the fetch.
     */
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text;
                        // An empty title falls back to the track_has_no_title string instead of
                        // leaving the line blank.
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            text = this.trackInfoTitle;
                        }
                        else {
                            text = this.getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }
                    final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                    final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                    final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (viewById != null) {
                            viewById.setVisibility(View.VISIBLE);
                        }
                        if (viewById2 != null) {
                            viewById2.setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setText(this.trackInfoArtist);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (viewById != null) {
                            viewById.setVisibility(View.GONE);
                        }
                        if (viewById2 != null) {
                            viewById2.setVisibility(View.GONE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }
                    final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                    final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                    final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (viewById3 != null) {
                            viewById3.setVisibility(View.VISIBLE);
                        }
                        if (viewById4 != null) {
                            viewById4.setVisibility(View.VISIBLE);
                        }
                        if (textView3 != null) {
                            textView3.setText(this.trackInfoAlbum);
                            textView3.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (viewById3 != null) {
                            viewById3.setVisibility(View.GONE);
                        }
                        if (viewById4 != null) {
                            viewById4.setVisibility(View.GONE);
                        }
                        if (textView3 != null) {
                            textView3.setVisibility(View.GONE);
                        }
                    }
                    final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                    final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                    final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (viewById5 != null) {
                            viewById5.setVisibility(View.VISIBLE);
                        }
                        if (viewById6 != null) {
                            viewById6.setVisibility(View.VISIBLE);
                        }
                        if (textView4 != null) {
                            textView4.setText(this.trackInfoYear);
                            textView4.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (viewById5 != null) {
                            viewById5.setVisibility(View.GONE);
                        }
                        if (viewById6 != null) {
                            viewById6.setVisibility(View.GONE);
                        }
                        if (textView4 != null) {
                            textView4.setVisibility(View.GONE);
                        }
                    }
                    final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (viewById7 != null) {
                            viewById7.setVisibility(View.VISIBLE);
                        }
                        if (viewById8 != null) {
                            viewById8.setVisibility(View.VISIBLE);
                        }
                        if (textView5 != null) {
                            textView5.setText(this.trackInfoShoutcast);
                            textView5.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (viewById7 != null) {
                            viewById7.setVisibility(View.GONE);
                        }
                        if (viewById8 != null) {
                            viewById8.setVisibility(View.GONE);
                        }
                        if (textView5 != null) {
                            textView5.setVisibility(View.GONE);
                        }
                    }
                    final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                    final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                    final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (viewById9 != null) {
                            viewById9.setVisibility(View.VISIBLE);
                        }
                        if (viewById10 != null) {
                            viewById10.setVisibility(View.VISIBLE);
                        }
                        if (textView6 != null) {
                            textView6.setText(this.trackInfoDescription);
                            textView6.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so it runs after the dialog lays out the text, when the
                                // saved offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio134718.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (viewById9 != null) {
                            viewById9.setVisibility(View.GONE);
                        }
                        if (viewById10 != null) {
                            viewById10.setVisibility(View.GONE);
                        }
                        if (textView6 != null) {
                            textView6.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (n == 3) {
            // The item is read into a local, because showTrackInfo and the error path clear the
            // field while it is still needed here.
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            if (pendingTrackItem != null) {
                if (pendingTrackItem.type.isLive()) {
                    // A live stream whose location equals lastBadUrl is not fetched again; it
                    // opens the dialog with empty station info. A null location also takes that
                    // path, since isNewUrl is false for null.
                    if (this.isNewUrl(pendingTrackItem.uri)) {
                        this.pendingTrackItem = pendingTrackItem;
                        // A live stream is described from its station data by fetching the stream
                        // location.
                        final RemoteMetadataTask remoteTask = new RemoteMetadataTask(this.streamListener(pendingTrackItem));
                        this.metadataTask = remoteTask;
                        remoteTask.execute(new String[] { pendingTrackItem.uri });
                    }
                    else {
                        this.showTrackInfo(pendingTrackItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    this.pendingTrackItem = pendingTrackItem;
                    // Non-live tracks read their tags. Assets are opened from the app's assets;
                    // other locations go to the file reader by string.
                    final TrackInfoCallback infoTask = this.tagCallback(pendingTrackItem);
                    if (pendingTrackItem.isAsset()) {
                        final AssetMetadataTask assetTask = new AssetMetadataTask(infoTask);
                        this.metadataTask = assetTask;
                        try {
                            final String location = pendingTrackItem.uri;
                            // Right after a rotation the playlist may not be loaded yet; without its
                            // folder the asset is not found and the fallback shows the title and
                            // description. An empty or null folder means the
                            // location is used as the asset path unchanged. Example: folder "a"
                            // and location "b.mp3" give "a/b.mp3".
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            String s;
                            if (folder != null && !"".equals(folder)) {
                                s = folder + "/" + location;
                            }
                            else {
                                s = location;
                            }
                            // openFd throws IOException when no asset exists at that path. The
                            // catch then clears the fetch state and posts the fallback, which
                            // shows the basic details.
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(s) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.metadataTask = null;
                            this.pendingTrackItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(this.fallbackRunnable(pendingTrackItem));
                            }
                        }
                    }
                    else {
                        final FileTrackInfoTask streamTask = new FileTrackInfoTask(infoTask);
                        this.metadataTask = streamTask;
                        streamTask.execute(new String[] { pendingTrackItem.uri });
                    }
                }
            }
            else if (this.mainHandler != null) {
                // With no pending item the request cannot be served, and the error runnable is
                // posted instead of starting a task.
                this.mainHandler.post(this.errorRunnable());
            }
        }
    }
    
    /**
     * Share becomes an always-visible action with its icon, or is removed. Refresh is kept only
     * when the playlist can be refreshed, and a spinner asked for earlier starts on it now.
     */
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshSpinner();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    /**
     * Checks the submenu entries that match the saved modes each time the menu opens, so they
     * reflect changes made with the bar buttons.
     */
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int n;
                if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    n = R.id.shuffle_mode_off;
                }
                else {
                    n = R.id.shuffle_mode_on;
                }
                final MenuItem item2 = subMenu.findItem(n);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int n2 = R.id.repeat_mode_off;
                // OFF and unknown modes leave the default repeat_mode_off checked.
                switch (this.getSavedRepeatMode()) {
                    case ONE_TRACK: {
                        n2 = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n2 = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(n2);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * b says whether the item was fully handled here; false passes it on to the base class as
     * well.
     */
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
            case R.id.refresh: {
                // Records scroll position and playback state before the manager replaces the
                // playlist.
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                b = true;
                break;
            }
            // The repeat entries need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.share: {
                String string = "";
                // With a prepared service the text comes from what it plays: "listening to" the
                // title unless that is the no_track placeholder, followed by the location for
                // remote items. Otherwise it comes from the playlist's current item. As a last
                // resort it uses the station name.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String title = this.audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        string = this.getString(R.string.listening_to, new Object[] { title });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (string.length() > 0) {
                            string += " ";
                        }
                        string += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    string = this.buildListeningText(this.playlist.getCurrentItem());
                }
                if (string.length() == 0) {
                    string = this.getString(R.string.listening_to, new Object[] { AccentColors.getStationName(this, this.stationIndex) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", string);
                this.startActivity(intent);
                b = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // Shuffle entries apply the mode but return false, so the base class also sees the
                // selection.
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    // Stop works only with a service; the entry still counts as handled without
                    // one.
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        if (!b) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }
    
    /**
     * Builds "title (artist, album, year)", leaving out empty parts and the brackets when all
     * three are empty, and appends the location for remote items. Example: title "Song", artist
     * "A", no album, year "1999" gives "Song (A, 1999)". Without a title only the location is
     * used. The result is wrapped in the listening_to string.
     */
    private String buildListeningText(final AudioItem audioItem) {
        final StringBuilder sb = new StringBuilder();
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                sb.append(audioItem.title);
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                }
                if (audioItem.isRemote()) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(audioItem.uri);
                }
            }
            else {
                final String location = audioItem.uri;
                if (location != null && location.length() > 0) {
                    sb.append(audioItem.uri);
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { sb.toString() });
    }
    
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    protected void onUserLeaveHint() {
    }
    
    protected void onResume() {
        super.onResume();
    }
    
    protected void onPause() {
        super.onPause();
        // Stores the list position and playback state whenever the screen leaves the foreground.
        this.savePlaybackState();
        this.retainingInstance = false;
    }
    
    /**
     * Coming back to an expandable screen refreshes the ad and then acts on the manager's last
     * status. EXPANDED runs the expansion again, SAVED reloads the file with a one-day max age,
     * and any other status leaves things as they are.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus readStatus = this.readStatus();
            if (readStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (readStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    protected void onStart()
    {
        super.onStart();
        // The player type is read fresh each start, since the preference may have changed while
        // the screen was away.
        this.streamType = PodcastPreferences.getPlayerType(this);
        // Binds only when no connection exists and none is pending. The START intent carries
        // player type 0, and BIND_AUTO_CREATE starts the service if needed.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.synelin.masterkicau.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.synelin.masterkicau.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside; its connection starts the cache sync.
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            // The player broadcasts handled by AudioServiceReceiver: state, now-playing text,
            // position, track change and error.
            final IntentFilter intentFilter = new IntentFilter("com.synelin.masterkicau.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.synelin.masterkicau.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.synelin.masterkicau.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.synelin.masterkicau.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.synelin.masterkicau.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.synelin.masterkicau.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.synelin.masterkicau.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            // The manager broadcasts carry this screen's action prefix, so broadcasts meant for
            // another screen's playlist are not matched.
            final IntentFilter intentFilter3 = new IntentFilter(this.actionPrefix() + "broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction(this.actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction(this.actionPrefix() + "broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction(this.actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction(this.actionPrefix() + "broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        if (this.cacheReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter("com.synelin.masterkicau.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter4.addAction("com.synelin.masterkicau.AudioCache.broadcast.LOADED");
            intentFilter4.addAction("com.synelin.masterkicau.AudioCache.broadcast.DOWNLOADING");
            intentFilter4.addAction("com.synelin.masterkicau.AudioCache.broadcast.DOWNLOADED");
            intentFilter4.addAction("com.synelin.masterkicau.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter4.addAction("com.synelin.masterkicau.AudioCache.broadcast.DELETED");
            intentFilter4.addAction("com.synelin.masterkicau.AudioCache.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, intentFilter4);
        }
        // Draws the bar right away with what is known; the connection callback draws it again once
        // the service arrives.
        this.refreshPlaybackUi();
    }
    
    protected void onStop()
    {
        super.onStop();
        // The playlist is handed to the manager for saving unless the manager is already saving or
        // expanding, which would write the file itself.
        if (this.playlistExpandable && !this.isSavingOrExpanding()) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding covers a bind that never connected too, and both flags reset so the next
        // onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // Views cached from this layout are dropped, and the next use looks them up again.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
        // The next connection starts the blink again if the track is still paused.
        this.stopTimeBlink();
    }
    
    protected void onDestroy() {
        // A fetch still running is cancelled, so its callback does not reach a destroyed screen.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves what onCreate restores. The scroll offset is taken from the live view only while the
     * info dialog is showing; otherwise the last known value is saved.
     */
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                final int scrollY = viewById.getScrollY();
                this.trackInfoScrollY = scrollY;
                bundle.putInt("TrackInfoScrollY", scrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Codes 1, 2 and 3 set the sound only when the first result is PERMISSION_GRANTED, with code 3
     * becoming alarm type 4. Other codes go to the base class. The pending fields are cleared in
     * every case.
     */
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.permissionItemIndex, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.permissionItemIndex, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.permissionItemIndex, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.permissionItemIndex = -1;
    }
    
    /**
     * The text is remembered even when the view is missing, so it can be restored or compared
     * later.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }
    
    /**
     * The time views are found on first use and then reused.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * Puts an empty, already configured playlist in the manager's slot, then asks the manager to
     * expand the four resource arrays. SAVE_AFTER_EXPANDING makes it write the result to this
     * screen's JSON file. The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        // Addressed with the application context, so the request is not bound to this activity
        // instance.
        final Intent intent = new Intent(this.actionPrefix() + "action.EXPAND", null, this.getApplicationContext(), this.managerClass());
        final Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.name = this.playlistName();
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getSavedShuffleMode();
        expander.repeatMode = this.getSavedRepeatMode();
        expander.id = this.getClass().getName();
        this.setCurrentPlaylist(expander.build());
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILES_RES_ID", this.filesRes());
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.TITLES_RES_ID", this.titlesRes());
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.DESCRIPTIONS_RES_ID", this.descriptionsRes());
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.TRACK_TYPES_RES_ID", this.typesRes());
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", this.screenName() + "_playlist.json");
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }
    
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressPending = false;
        }
        else {
            // The menu is not ready yet; start the spinner once it is created.
            this.progressPending = true;
        }
    }
    
    /**
     * Removes the spinner view and clears any pending start, so a later menu creation does not
     * revive it.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressPending = false;
    }
    
    /**
     * Shows the current playlist by creating the adapter or swapping its playlist, and scrolls to
     * the row saved by savePlaybackState. With a service connected it then runs any pending
     * auto-play.
     */
    private void refreshTrackList() {
        if (this.trackList == null) {
            return;
        }
        if (this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(new TrackListAdapter(this, this, this, this.playlist, this.rowLayout()));
        }
        else {
            final TrackListAdapter audioListAdapter = (TrackListAdapter)this.trackList.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int int1 = preferences.getInt("listIndex", 0);
            if (this.listLayoutManager != null) {
                this.listLayoutManager.scrollToPosition(int1);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                final boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so it does not interrupt this list's own paused track. Example: index
                // 3 while the service is paused on this playlist plays nothing, but the index is
                // still cleared.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrackAt(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            }
            else {
                // With no explicit index and no pending flag there is nothing to start.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean matches2 = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches2)) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }
    
    /**
     * A fixed file name, not one per screen, so every screen using these methods shares one
     * shuffle and one repeat setting.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.synelin.masterkicau.AudioActivity", Context.MODE_PRIVATE);
    }
    
    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            // The stored name must be a constant of the enum, since valueOf throws
            // IllegalArgumentException otherwise. With nothing stored the default is SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        // If no preferences are available, the mode comes from the playlist, then from the
        // service, and finally falls back to SEQUENTIAL.
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            // Same pattern as the shuffle mode, defaulting to OFF and falling back through the
            // playlist and the service.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    private void savePlaybackState() {
        if (this.listLayoutManager == null) {
            return;
        }
        // Uses the first fully visible row. -1, which the layout manager returns when no row is
        // fully visible, is saved as 0.
        int firstCompletelyVisibleItemPosition = this.listLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstCompletelyVisibleItemPosition == -1) {
            firstCompletelyVisibleItemPosition = 0;
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                // Playback state and current index are stored only when a playlist exists; the
                // list position is always stored when the editor is available.
                if (this.playlist != null) {
                    edit.putString("playerState", this.playlist.playbackState.name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }
    
    /**
     * The playlist goes into the manager's slot before the SAVE intent starts, since the manager
     * saves from that slot into this screen's JSON file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(this.actionPrefix() + "action.SAVE", null, this, this.managerClass());
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", this.screenName() + "_playlist.json");
        this.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this exact playlist, only the playback state is
                // copied. A playlist that matches neither ours nor the new one is left with the
                // service by returning here.
                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when its item is the track actually playing.
                    // Otherwise it looks for the playing item in the new playlist, first by item
                    // and then by location. Example: the service holds index 2 but plays a track
                    // now at 5 in the new list, so 5 is selected.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found (-1) is not applied, leaving the new playlist's own
                    // selection.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes over the service's playback state before it is handed
                // over, so row states match the player.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * A sync still running is cancelled, so only one pass writes statuses at a time.
     */
    private void startCacheSync() {
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }
        this.cacheTask = new CacheSyncTask();
        this.cacheTask.audio = this;
        this.cacheTask.execute();
    }

    /**
     * True only with a connected cache service, a non-empty file name and an existing file at the
     * path the service gives for it.
     */
    private boolean isCachedFilePresent(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }
    
    /**
     * Redraws the player bar. When the service is missing or plays another playlist, everything
     * resets to "0:00", the play button and the no_track title. Otherwise it shows the duration,
     * position and title and installs the seek listener.
     */
    private void refreshPlaybackUi()
    {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService == null || !this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTimeBlink();
            final RecyclerView.Adapter adapter = this.trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        this.seekBar.setEnabled(true);
        // Duration and position are read only after the service reports prepared; before that only
        // the progress is reset.
        if (this.audioService.isPrepared()) {
            this.seekBar.setMax(this.audioService.getDuration());
            // The title is replaced only when it is missing or still the placeholder, so
            // now-playing text from a broadcast is not overwritten.
            if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                this.setTrackTitle(this.audioService.getTitle());
            }
            final int position = this.audioService.getPosition();
            String time;
            if (position != -1) {
                this.seekBar.setProgress(position);
                time = TimeFormatter.format(position);
            }
            else {
                this.seekBar.setProgress(0);
                time = "0:00";
            }
            this.setCurrentTimeText(time);
            final int duration = this.audioService.getDuration();
            String time2;
            if (duration != -1) {
                time2 = TimeFormatter.format(duration);
            }
            else {
                time2 = "0:00";
            }
            this.setTotalTimeText(time2);
            if (this.audioService.isPlaying()) {
                // Starts the once-a-second progress updater while playing.
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        }
        else {
            this.seekBar.setProgress(0);
        }
        // A new listener replaces the old one on each refresh. Only user drags seek, and only
        // while this playlist is playing, while the time label follows the drag either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public final void onStartTrackingTouch(final SeekBar seekBar) {
            }
        
            public final void onStopTrackingTouch(final SeekBar seekBar) {
            }
        
            public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                if (fromUser && Audio134718.this.audioService != null) {
                    if (Audio134718.this.isPlayingThisPlaylist()) {
                        Audio134718.this.audioService.seekTo(progress);
                    }
                    Audio134718.this.setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
        });
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing this playlist, play
     * otherwise.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean showPause;
        if (playing && this.isPlayingThisPlaylist()) {
            showPause = true;
        }
        else {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Leaves the elapsed time visible after stopping the blink. Nothing happens when the time view
     * was never looked up.
     */
    private void stopTimeBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * True only with a service and a playlist whose contents match the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }
    
    /**
     * A device with no telephony service object counts as having a phone; only an explicit
     * PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService == null) {
                return;
            }
            // Play hands the playlist to the service and starts its current index, or 0 with no
            // playlist, with player type 0.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            if (this.playlist != null) {
                intent.putExtra("com.synelin.masterkicau.extra.TRACK_INDEX", this.playlist.getCurrentIndex());
            }
            else {
                intent.putExtra("com.synelin.masterkicau.extra.TRACK_INDEX", 0);
            }
        
            intent.putExtra("com.synelin.masterkicau.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
        else if (id == R.id.pause) {
            if (this.audioService == null) {
                return;
            }
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        else if (id == R.id.stop) {
            if (this.audioService == null) {
                return;
            }
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        else if (id == R.id.prev) {
            // Previous and next go to the service while it plays this playlist. Otherwise they
            // only move the playlist's selection and redraw rows, so the next Play starts from
            // there.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            }
            else {
                if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else {
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.trackList.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode and announces
            // the result.
            if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode savedRepeatMode = this.getSavedRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, toasting each new mode.
            switch (savedRepeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    return;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }
    
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id holds the track index, because onCreateTrackContextMenu passes trackIndex as
        // the item id. The group id picks the action.
        final int order = menuItem.getItemId();
        if (order == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Info requests set the pending item and show the progress dialog; preparing that dialog
        // starts the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item5 = this.playlist.getItem(order);
                if (item5 != null) {
                    item5.type.isLive();
                    this.pendingTrackItem = item5;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    // When settings can already be written the chain goes straight to the storage
                    // step; otherwise it starts with the write-settings screen. Code 3 is turned
                    // into alarm type 4 later.
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, order);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, order);
                }
                return true;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, order);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, order);
                }
                return true;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, order);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, order);
                }
                return true;
            }
            case 4: {
                if (this.shareMenuEnabled) {
                    // Shares the chosen row's text, with the station name as fallback, or toasts
                    // why it could not.
                    Intent intent5 = null;
                    if (this.playlist != null) {
                        final AudioItem item6 = this.playlist.getItem(order);
                        if (item6 != null) {
                            String listeningText = this.buildListeningText(item6);
                            if (listeningText.length() == 0) {
                                listeningText = this.getString(R.string.listening_to, new Object[] { AccentColors.getStationName(this, this.stationIndex) });
                            }
                            intent5 = new Intent("android.intent.action.SEND");
                            intent5.setType("text/plain");
                            intent5.putExtra("android.intent.extra.TEXT", listeningText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent5 != null) {
                        this.startActivity(intent5);
                    }
                }
                return true;
            }
            case 11: {
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem item = this.playlist.getItem(order);
                if (item == null || !item.isDownloadable() || item.type.isLive()) {
                    return true;
                }
                // Two separate RequestCodes.next() values give the play and load PendingIntents
                // distinct request codes, so one does not replace the other.
                final int next = RequestCodes.next();
                final Playlist playlist = this.playlist;
                final String s = item.title;
                // The play request names the track index, player type 0, playlist id, manager
                // prefix and title. It also nests a PendingIntent that loads this screen's
                // playlist file, so the service can rebuild the playlist before playing the
                // download.
                final Intent intent = new Intent("com.synelin.masterkicau.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.synelin.masterkicau.extra.TRACK_INDEX", order);
                intent.putExtra("com.synelin.masterkicau.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    intent.putExtra("com.synelin.masterkicau.extra.PLAYLIST_ID", playlist.id);
                }
                intent.putExtra("com.synelin.masterkicau.extra.PLAYLIST_MANAGER_PREFIX", this.actionPrefix());
                if (s != null && !s.isEmpty()) {
                    intent.putExtra("com.synelin.masterkicau.extra.TITLE", s);
                }
                final Intent loadIntent = this.createLoadIntent(this.screenName() + "_playlist.json");
                intent.putExtra("com.synelin.masterkicau.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                final PendingIntent service = PendingIntent.getService(this, next, intent, 0);
                if (service == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // A bound cache service downloads directly with the play intent attached.
                // Otherwise a DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent to
                // the service.
                if (this.cacheService != null) {
                    this.cacheService.download(item.uri, false, true, service);
                }
                else {
                    final Intent intent2 = new Intent("com.synelin.masterkicau.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent2.putExtra("com.synelin.masterkicau.extra.FROM_URI", item.uri);
                    intent2.putExtra("com.synelin.masterkicau.extra.AUTOPLAY", true);
                    intent2.putExtra("com.synelin.masterkicau.extra.AUTOPLAY_INTENT", service);
                    this.startService(intent2);
                }
                break;
            }
            case 12: {
                // Download without playback, through the bound service or, unbound, by a DOWNLOAD
                // intent with AUTOPLAY false.
                if (this.playlist != null) {
                    final AudioItem item2 = this.playlist.getItem(order);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadSimple(item2.uri);
                            return true;
                        }
                        final Intent intent3 = new Intent("com.synelin.masterkicau.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent3.putExtra("com.synelin.masterkicau.extra.FROM_URI", item2.uri);
                        intent3.putExtra("com.synelin.masterkicau.extra.AUTOPLAY", false);
                        this.startService(intent3);
                    }
                }
                return true;
            }
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item3 = this.playlist.getItem(order);
                    if (item3 != null) {
                        this.cacheService.cancelDownload(item3.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                this.playTrackAt(order);
                break;
            }
            case 16: {
                // Pause and stop act only when this row is the current track of the playlist the
                // service is playing, as in the menu.
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(order)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(order)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 18: {
                // Restart on the current track seeks to 0 and resets stored progress. On another
                // track it resets only the stored progress, which needs the cache service. Rows
                // are redrawn when something changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean b = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(order)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(order), 0);
                        }
                        b = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(order), 0);
                        b = true;
                    }
                    if (b) {
                        final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                // Delete goes through the bound cache service when present, otherwise by a DELETE
                // intent.
                if (this.playlist != null) {
                    final AudioItem item4 = this.playlist.getItem(order);
                    if (item4 != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteFile(item4.uri);
                            return true;
                        }
                        final Intent intent4 = new Intent("com.synelin.masterkicau.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent4.putExtra("com.synelin.masterkicau.extra.FROM_URI", item4.uri);
                        this.startService(intent4);
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Reached only by the download-and-play and play entries, which break instead of
        // returning.
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
        return true;
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.synelin.masterkicau.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.synelin.masterkicau.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        // Every cache broadcast can change a row's download state, so the rows are redrawn.
        public void onReceive(final Context context, final Intent intent) {
            // An index read in after the service connected is checked against the files again.
            if ("com.synelin.masterkicau.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                Audio134718.this.startCacheSync();
            }
            final RecyclerView.Adapter adapter = Audio134718.this.trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    // Brings the cache states of the playlist's tracks in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute, and read from the background thread.
         */
        Audio134718 audio;
        
        /**
         * The rules kept here are these. A cached-file flag survives only while storage is
         * available (NetworkState's first flag) with the file present. A DOWNLOADED entry without
         * that flag is either promoted or reset to NONE. QUEUED entries are downloaded when
         * NetworkState.isConnected() allows it. PLAYING or STREAMING on a track that is not
         * current becomes STOPPED. The current track's status mirrors the player. The result tells
         * onPostExecute whether any row changed.
         */
        protected final Object doInBackground(final Object... params) {
            final Playlist playlist = this.audio.playlist;
            boolean changed = false;
            if (playlist != null && this.audio.cacheService != null) {
                final boolean wifi = NetworkState.isStorageAvailable();
                final boolean mobile = NetworkState.isConnected();
                if (this.audio.audioService != null) {
                    final boolean matches = this.audio.playlist.matches(this.audio.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in for the
                    // current item; the current-track status block also requires matches, so no
                    // row is treated as current then.
                    final AudioItem currentItem = matches ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.audio.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.audio.playlist.getItem(i);
                        if (item != null) {
                            final String location = item.uri;
                            final boolean sameAs = item.matches(currentItem);
                            if (this.audio.cacheService.isTracked(location)) {
                                final CacheItem cacheItem = this.audio.cacheService.getItem(location);
                                if (cacheItem.downloaded) {
                                    if (!(wifi && this.audio.isCachedFilePresent(cacheItem.fileName))) {
                                        this.audio.cacheService.setDownloaded(location, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && this.audio.isCachedFilePresent(cacheItem.fileName)) {
                                        this.audio.cacheService.setDownloaded(location, true);
                                    }
                                    else {
                                        this.audio.cacheService.setStatus(location, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                if (mobile && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        this.audio.cacheService.downloadSimple(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!matches || !sameAs)) {
                                    this.audio.cacheService.setStatus(location, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (matches && sameAs) {
                                CacheItem.CacheState playerState;
                                if (this.audio.audioService.isPlaying()) {
                                    if (this.audio.audioService.isStreaming()) {
                                        playerState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        playerState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    // A current track that is neither playing nor paused keeps the
                                    // status it already had.
                                    if (!this.audio.audioService.isPaused()) {
                                        continue;
                                    }
                                    playerState = CacheItem.CacheState.PAUSED;
                                }
                                this.audio.cacheService.setStatus(location, playerState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the downloaded-file checks run, and player
                    // states are left alone.
                    final int size = this.audio.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.audio.playlist.getItem(i);
                        if (item != null) {
                            final String location = item.uri;
                            if (this.audio.cacheService.isTracked(location)) {
                                final CacheItem cacheItem = this.audio.cacheService.getItem(location);
                                if (cacheItem.downloaded) {
                                    if (wifi && this.audio.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.audio.cacheService.setDownloaded(location, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && this.audio.isCachedFilePresent(cacheItem.fileName)) {
                                        this.audio.cacheService.setDownloaded(location, true);
                                    }
                                    else {
                                        this.audio.cacheService.setStatus(location, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.audio.playlist != null) {
                final AudioCacheService service = this.audio.cacheService;
            }
            return new Boolean(changed);
        }
        
        /**
         * Rows are redrawn only when the pass changed something and was not cancelled, so a
         * superseded pass does not touch the list.
         */
        protected final void onPostExecute(final Object o) {
            if (!this.isCancelled() && (boolean)o && this.audio.trackList != null) {
                final RecyclerView.Adapter adapter = this.audio.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        protected final void onCancelled() {
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored while the service is missing or plays another playlist, so
            // this list's bar shows only its own playback.
            if (!Audio134718.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.synelin.masterkicau.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.synelin.masterkicau.extra.STATE");
                intent.getIntExtra("com.synelin.masterkicau.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since valueOf rejects
                // anything else.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // resets elapsed time to "0:00".
                    case Preparing: {
                        if (Audio134718.this.audioService != null) {
                            Audio134718.this.setTrackTitle(Audio134718.this.audioService.getTitle());
                        }
                        Audio134718.this.updatePlayPauseButtons(true);
                        Audio134718.this.stopTimeBlink();
                        if (Audio134718.this.seekBar != null) {
                            Audio134718.this.seekBar.setProgress(0);
                        }
                        Audio134718.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio134718.this.seekBar == null) {
                            Audio134718.this.seekBar = (SeekBar)Audio134718.this.findViewById(R.id.seekbar);
                        }
                        if (Audio134718.this.seekBar != null) {
                            Audio134718.this.seekBar.setProgress(0);
                        }
                        Audio134718.this.setCurrentTimeText("0:00");
                        Audio134718.this.updatePlayPauseButtons(false);
                        Audio134718.this.stopTimeBlink();
                        // On stop a real title is cleared to blank, while the no_track placeholder
                        // stays.
                        if (Audio134718.this.statusText != null && !Audio134718.this.statusText.equals(Audio134718.this.getString(R.string.no_track))) {
                            Audio134718.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    case Playing: {
                        // Playing redraws the whole bar, which restarts the progress updater with
                        // the new duration.
                        Audio134718.this.refreshPlaybackUi();
                        Audio134718.this.updatePlayPauseButtons(true);
                        Audio134718.this.stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        Audio134718.this.updatePlayPauseButtons(false);
                        if (Audio134718.this.blinker != null) {
                            Audio134718.this.blinker.start();
                            break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // After any state change the rows are redrawn so they show the new playback state.
                final RecyclerView.Adapter adapter = Audio134718.this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.synelin.masterkicau.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio134718.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.synelin.masterkicau.extra.SEEK_POSITION", 0);
                    Audio134718.this.seekBar.setProgress(seekPosition);
                    Audio134718.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.synelin.masterkicau.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the placeholder. Non-empty text arriving while stopped, with
                // a real title shown, is blanked, matching how Stopped clears the title.
                String nowPlayingText = intent.getStringExtra("com.synelin.masterkicau.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Audio134718.this.audioService != null && Audio134718.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio134718.this.statusText != null && !Audio134718.this.statusText.equals(Audio134718.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = Audio134718.this.getString(R.string.no_track);
                }
                Audio134718.this.setTrackTitle(nowPlayingText);
                return;
            }
            if (!"com.synelin.masterkicau.broadcast.TRACK_CHANGED".equals(action) && "com.synelin.masterkicau.broadcast.ERROR".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("com.synelin.masterkicau.extra.ERROR_MESSAGE");
                if (stringExtra2 != null) {
                    Audio134718.this.setTrackTitle(stringExtra2);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ((Audio134718.this.actionPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
                // Computed before the playlist is replaced. True when the service exists and holds
                // no playlist or one matching the old screen playlist, and only then does the
                // service get the new one at the end.
                final boolean b = !(Audio134718.this.audioService == null || (Audio134718.this.audioService.getPlaylist() != null && !Audio134718.this.audioService.getPlaylist().matches(Audio134718.this.playlist)));
                final Playlist.RepeatMode savedRepeatMode = Audio134718.this.getSavedRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = Audio134718.this.getSavedShuffleMode();
                final Playlist currentPlaylist = Audio134718.this.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // Adopts the manager's playlist, then imposes the saved modes so the file's
                    // modes do not override the user's choice.
                    Audio134718.this.playlist = currentPlaylist;
                    Audio134718.this.playlist.repeatMode = savedRepeatMode;
                    Audio134718.this.playlist.shuffleMode = savedShuffleMode;
                    Audio134718.this.syncServicePlaylist(Audio134718.this.playlist);
                    Audio134718.this.refreshTrackList();
                    Audio134718.this.updateShuffleIcon(Audio134718.this.getSavedShuffleMode());
                    Audio134718.this.updateRepeatIcon(Audio134718.this.getSavedRepeatMode());
                    // Saves right away, so the loaded playlist is written back through the
                    // manager.
                    Audio134718.this.savePlaylist();
                    if (b) {
                        Audio134718.this.audioService.setPlaylist(Audio134718.this.playlist);
                        Audio134718.this.audioService.startIndex = 0;
                    }
                    Audio134718.this.refreshPlaybackUi();
                    if (Audio134718.this.audioService != null && Audio134718.this.isPlayingThisPlaylist() && Audio134718.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio134718.this.blinker != null) {
                        Audio134718.this.blinker.start();
                    }
                }
            }
            else {
                if ((Audio134718.this.actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                    // No usable saved file, so the playlist is built by expansion instead.
                    Audio134718.this.expandPlaylist();
                    return;
                }
                if ((Audio134718.this.actionPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                    // Same handling as a load, except that the manager already saved the result
                    // and the refresh spinner is stopped.
                    final boolean b2 = !(Audio134718.this.audioService == null || (Audio134718.this.audioService.getPlaylist() != null && !Audio134718.this.audioService.getPlaylist().matches(Audio134718.this.playlist)));
                    final Playlist.RepeatMode savedRepeatMode2 = Audio134718.this.getSavedRepeatMode();
                    final Playlist.ShuffleMode savedShuffleMode2 = Audio134718.this.getSavedShuffleMode();
                    final Playlist currentPlaylist2 = Audio134718.this.getCurrentPlaylist();
                    if (currentPlaylist2 != null) {
                        Audio134718.this.playlist = currentPlaylist2;
                        Audio134718.this.playlist.repeatMode = savedRepeatMode2;
                        Audio134718.this.playlist.shuffleMode = savedShuffleMode2;
                        Audio134718.this.syncServicePlaylist(Audio134718.this.playlist);
                        Audio134718.this.refreshTrackList();
                        Audio134718.this.updateShuffleIcon(Audio134718.this.getSavedShuffleMode());
                        Audio134718.this.updateRepeatIcon(Audio134718.this.getSavedRepeatMode());
                        if (b2) {
                            Audio134718.this.audioService.setPlaylist(Audio134718.this.playlist);
                            Audio134718.this.audioService.startIndex = 0;
                        }
                    }
                    Audio134718.this.stopRefreshSpinner();
                }
                else {
                    if ((Audio134718.this.actionPrefix() + "broadcast.PLAYLIST_SAVED").equals(action)) {
                        return;
                    }
                    // Only an expansion error stops the spinner; load and save errors change
                    // nothing on screen.
                    if ((Audio134718.this.actionPrefix() + "broadcast.ERROR").equals(action)) {
                        final String stringExtra = intent.getStringExtra("com.synelin.masterkicau.PlaylistManager.extra.STATUS");
                        if (stringExtra != null) {
                            switch (PlaylistStatus.valueOf(stringExtra)) {
                                case ERROR_SAVING:
                                case ERROR_LOADING:
                                    break;
                                case ERROR_EXPANDING:
                                    Audio134718.this.stopRefreshSpinner();
                                    return;
                                default:
                                    return;
                            }
                        }
                    }
                }
            }
        }
    }
}
