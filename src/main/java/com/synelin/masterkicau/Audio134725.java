/*
 * Shows one screen's playlist as a scrolling track list with a playback bar, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. On creation the
 * playlist is either built at once from resource arrays or requested from the screen's playlist
 * manager service, whose PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts hand the result back
 * through the manager's loaded-playlist slot. onStart binds both services and registers four local
 * broadcast receivers, and onStop undoes all of it, so the playlist, audioService and cacheService
 * fields are only partly valid between those calls. User actions mostly become intents sent to the
 * services with startService. Track info dialogs and the ringtone, notification and alarm setters
 * are multi-step flows that keep their progress in fields while permission screens and async tasks
 * run.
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
 * Acts as the click listener for its own control buttons and as both listeners of the track list
 * adapter, so a row tap reaches onItemClick and a long press reaches onCreateTrackContextMenu with
 * the row position.
 */
public class Audio134725
extends AndromoActivity
implements View.OnClickListener,
             TrackListAdapter.TrackClickListener,
             TrackListAdapter.ContextMenuListener
{
    // What the screens built on this one (Audio134723) override: their playlist manager,
    // resources, file and playlist names, and track info helpers.
    String screenName() { return "Audio134725"; }
    /**
     * Used as the builder name both when the playlist is built from resources in onCreate and when
     * an empty template is prepared in expandPlaylist.
     */
    String playlistName() { return "Audio134725/playlist_595786_591227_134725"; }
    int titleRes() { return R.string.Audio134725_activity_title; }
    int filesRes() { return R.array.Audio134725_track_files; }
    int titlesRes() { return R.array.Audio134725_track_titles; }
    int descriptionsRes() { return R.array.Audio134725_track_descriptions; }
    int typesRes() { return R.array.Audio134725_track_types; }
    /**
     * Row layout handed to TrackListAdapter when updateTrackList creates the adapter.
     */
    int rowLayout() { return R.layout.audio_list_row_audio134725; }
    Class<?> managerClass() { return Audio134725_PlaylistManager.class; }
    /**
     * The prefix starts both the action names sent to the manager service and the broadcast names
     * PlaylistManagerReceiver filters on, so requests and replies of different screens stay apart.
     */
    String actionPrefix() { return Audio134725_PlaylistManager.getActionPrefix(); }
    /**
     * Wrapped in a PendingIntent by createPlayIntentForCache so the audio service can later reload
     * the saved playlist file itself.
     */
    Intent createLoadIntent(String filename) { return Audio134725_PlaylistManager.createLoadIntent(this, filename); }
    PlaylistStatus getStatus() { return Audio134725_PlaylistManager.getStatus(this); }
    boolean isLoadingOrExpanding() { return Audio134725_PlaylistManager.isLoadingOrExpanding(this); }
    boolean isExpanding() { return Audio134725_PlaylistManager.isExpanding(this); }
    boolean isSavingOrExpanding() { return Audio134725_PlaylistManager.isSavingOrExpanding(this); }
    /**
     * The playlist moves between this activity and the manager service through this static slot
     * rather than through intent extras: savePlaylist and expandPlaylist fill it before starting
     * the service, and PlaylistManagerReceiver reads it after a LOADED or EXPANDED broadcast.
     */
    Playlist getLoadedPlaylist() { return Audio134725_PlaylistManager.getLoadedPlaylist(); }
    void setLoadedPlaylist(Playlist playlist) { Audio134725_PlaylistManager.setLoadedPlaylist(playlist); }
    /**
     * The four factories below create the callbacks that onPrepareDialog gives to the metadata
     * tasks for the track info flow; each receives this activity or the item so it can report back
     * through showTrackInfo.
     */
    RemoteMetadataTask.StreamInfoListener streamListener(AudioItem item) { return new ShoutcastLoadListener(this, item); }
    TrackInfoCallback tagCallback(AudioItem item) { return new TrackInfoTagListener(this, item); }
    Runnable fallbackRunnable(AudioItem item, TrackInfoCallback callback) { return new TrackInfoFallbackRunnable(callback); }
    Runnable errorRunnable() { return new TrackInfoErrorRunnable(this); }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The checker is a static field, so one instance serves every Audio134725 screen.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same string resource as the toolbar title set in onCreate.
        return getString(this.titleRes());
    }

    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances of this screen because it is static.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
    private static String getEventName() {
        // Yields "audio_event", the lower-cased type plus a suffix.
        return ("Audio".toLowerCase() +  "_event");
    }

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field stays null while unregistered; onStart creates and registers one only
     * when its field is null, and onStop unregisters it and nulls the field, so a receiver is
     * never registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The metadata task started by the progress dialog; it is cancelled when that dialog is
     * cancelled or the activity is destroyed, and cleared by showTrackInfo once a result arrives.
     */
    MetadataTask infoTask;

    /**
     * Reconciles cache states in the background; startCacheSync replaces a running one, and onStop
     * cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set by the audio connection callback once the binder arrives; serviceBinding below covers
     * the gap between bindService and that callback.
     */
    private boolean serviceBound = false;
    /**
     * Holds bindService's return value, then true again when the cache connection arrives; onStop
     * unbinds only when it is set.
     */
    private boolean cacheBound;
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Last text put into the title view, kept even when the view is missing so it survives
     * recreation; several methods compare it with the no_track string to tell a real title from
     * the placeholder.
     */
    private String statusText;
    /**
     * Live-stream URIs equal to this value skip the remote station query in onPrepareDialog; it is
     * written to and read from the saved state under the "LastBad7Html" key. Being volatile, a
     * write from another thread is seen by the main thread.
     */
    volatile String lastBadUrl;

    private AudioService audioService;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * Together with autoPlayTrack this remembers a start request until both the service and the
     * playlist are available; onServiceConnected and updateTrackList each consume it once and
     * reset it.
     */
    private boolean autoPlayPending;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, -1 when none; it is read only on a
     * fresh start, never after recreation.
     */
    private int autoPlayTrack = -1;
    /**
     * Set before bindService is called so onStart does not bind a second time while the connection
     * is pending; onStop unbinds if either this or serviceBound is set.
     */
    private boolean serviceBinding = false;

    /**
     * Flipped on every blink tick so consecutive ticks alternate between shown and hidden.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Both start at the same value and are replaced by applyThemeColors, which onCreate calls
     * before any shuffle or repeat icon is tinted.
     */
    private int activeColor = -536870913; private int inactiveColor = -536870913;
    /**
     * -1 means not resolved yet; onCreate fills in the station id.
     */
    int stationId = -1;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here by
     * showTrackInfo and the dialog error paths run on the main thread.
     */
    private final Handler handler = new Handler();
    private boolean isRetainingInstance;
    /**
     * Remembers that the refresh spinner was requested while the refresh menu item did not exist
     * yet; onCreateOptionsMenu starts it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu entry is kept; it is set only for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist's track types call for expansion by the manager service; it decides
     * whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Null while no menu exists or the refresh entry was removed; the animation helpers check for
     * that.
     */
    private MenuItem refreshMenuItem;

    /**
     * True while the track info dialog is meant to be visible; cleared by its OK button or
     * cancellation and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Root view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, restored by a post after the description is
     * set.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the content of the track info dialog; showTrackInfo fills
     * them, onPrepareDialog displays them and the saved state carries them through recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Swatch color from the toolbar, also used as the background of the control bar.
     */
    private int toolbarColor;
    private int lastRotation = -1;

    private AudioCacheApi pendingLoad;
    /**
     * Item whose info the progress dialog is fetching; it is saved as a parcelable and cleared
     * when the fetch ends, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;

    // blinks the current time while playback is paused
    private BlinkController titleBlinker = new BlinkController(new Runnable(){

        @Override
        public void run() {
            // Each tick flips the current time view; INVISIBLE keeps the view's space in the
            // layout, so the rest of the playback bar does not shift while it blinks.
            if (Audio134725.this.currentTimeView != null) {
                if (Audio134725.this.titleBlinkVisible) {
                    Audio134725.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio134725.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio134725.this.titleBlinkVisible = !Audio134725.this.titleBlinkVisible;
            }
        }
    });

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater usualInflater = getMenuInflater();
        // Items are inflated first and then pinned or removed, so the options menu resource must
        // contain the share and refresh entries for the lookups below.
        usualInflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // With showShareAction set the share entry is always shown in the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (this.showShareAction) {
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
        
        // The refresh entry exists only for expandable playlists; a spinner requested before the
        // menu was built is started now that the item is known.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(usualInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Shuffle choices return false so the base class also sees the selection; repeat choices
        // return false when there is no playlist yet, leaving the mode unchanged.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist == null) {
                    result = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist == null) {
                    result = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist == null) {
                    result = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position and current track are saved before the manager rebuilds the
                // playlist, so updateTrackList can scroll back to the same row afterwards.
                this.savePlaylistState();
                this.expandPlaylist();
                Audio134725.getEventName();
                this.getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.share: {
                // The share text is built in three tiers: the service's title and remote URI when
                // it has a prepared track, else the playlist's current item, else the station
                // name. Example: service title "Song" on a remote track with uri "u" gives the
                // listening_to text for "Song" followed by " u".
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlayingText = this.audioService.getTitle();
                    // Excludes the no_track placeholder so the share text never claims the
                    // placeholder is playing.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{nowPlayingText});
                    }
                    AudioItem track = this.audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + track.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                // The station name is the last resort.
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{AccentColors.getStationName(this, this.stationId)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    // Stop goes through startService with the service's own stop action instead of
                    // a direct call, so it takes the same path as the other commands.
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                result = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            default: {
                result = false;
            }
        }
        // Unhandled or declined selections fall through to the base class.
        return result ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem checkedItem;
        SubMenu subMenu;
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        // The checked shuffle entry follows getShuffleMode, which reads the persisted preference
        // first.
        if (modeItem != null && (subMenu = modeItem.getSubMenu()) != null && (checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on)) != null) {
            checkedItem.setChecked(true);
        }
        if ((modeItem = menu.findItem(R.id.repeat_mode)) != null && (subMenu = modeItem.getSubMenu()) != null) {
            // OFF and any unknown value both leave the "off" entry checked.
            int itemId = R.id.repeat_mode_off;
            switch (this.getRepeatMode()) {
                case ONE_TRACK: {
                    itemId = R.id.repeat_mode_single;
                    break;
                }
                case ALL_TRACKS: {
                    itemId = R.id.repeat_mode_all;
                    break;
                }
                default: {
                    break;
                }
            }
            if ((checkedItem = subMenu.findItem(itemId)) != null) {
                checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receivers below are registered with this local manager, so they only receive broadcasts
        // sent inside this app process.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(this.titleRes());

        // The playback bar is inflated into the stub; with NO_ID the inflated root keeps the id
        // from its own layout.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View _controls = stub.inflate();
            if (_controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility; the other buttons only need listeners and stay local.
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
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Many methods below call trackList.getAdapter() directly, so the layout must contain the
        // recycler view for this screen to work.
        this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.listLayoutManager = new LinearLayoutManager((Context)this);
        this.trackList.setLayoutManager(this.listLayoutManager);

        // Resolved only once per instance; the station id feeds the share text fallback.
        if (this.stationId == -1) {
            this.stationId = AccentColors.getStationId(this);
        }

        // True when the track info dialog was showing or a fetch was running; it chooses a zero
        // maximum age for the playlist load below.
        boolean hasTrackInfo = false;
        if (savedInstanceState != null) {
            hasTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = hasTrackInfo;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // Restored so the progress dialog's preparation has an item to fetch again after
            // recreation; a non-null item counts as track info in progress.
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                hasTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored status line is written back to the title view right away, before the
            // service connects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }
        Intent it = this.getIntent();
        // The autoplay extra is honoured only on a fresh start, so rotating the screen does not
        // restart playback of that track.
        if (it != null && savedInstanceState == null) {
            this.autoPlayTrack = it.getIntExtra("AutoPlayTrack", -1);
            it.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // When the manager is idle, this instance decides how to obtain the playlist; when it is
        // busy, the running load or expansion will report back through the broadcast receiver.
        if (!this.isLoadingOrExpanding()) {
            this.playlistExpandable = Playlist.isExpandable(this, this.typesRes(), this.filesRes());
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Asks the manager for the saved playlist with a maximum age of 86400000 ms, which
                // is 24 hours, or 0 when track info was showing or being fetched.
                this.startPlaylistLoad(!this.showingTrackInfo && !hasTrackInfo ? 86400000L : 0L);
            } else {
                // Playlists that need no expansion are built synchronously from the four resource
                // arrays, with the persisted shuffle and repeat modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = this.playlistName();
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, this.filesRes(), this.titlesRes(), this.descriptionsRes(), this.typesRes());
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                // The class name becomes the playlist id, which createPlayIntentForCache later
                // passes to the audio service as PLAYLIST_ID.
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.updateTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the flags are recomputed from resources; after recreation the
                // saved values are kept.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, this.typesRes(), this.filesRes());
            }
            if (this.isExpanding()) {
                // Keeps the spinner on during an expansion that began before the activity was
                // recreated.
                this.startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            // The rotation at creation is recorded.
            this.lastRotation = display.getRotation();
        }
        // -1 means no toolbar swatch yet, so the colors come from the toolbar theme.
        Audio134725.this.applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 belongs to the write-settings screen opened by
        // requestWriteSettingsThenSet; if access was granted the stored request continues into the
        // storage permission step, otherwise it is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the ringtone, notification and alarm requests from
        // setSoundWithPermission; each runs setAsSound for the stored track only if the first
        // result is a grant.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, including ones passed to the base
        // class, so a later result cannot act on a stale track.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * The pending request code and track index survive across permission dialogs and the settings
     * screen; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart by the stored player preference.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Stores the request first so the permission callback can finish it. Example: choosing
     * notification sound on row 5 stores 2 and 5; if storage access is already granted,
     * setAsSound(5, TYPE_NOTIFICATION) runs at once, otherwise the answer arrives in
     * onRequestPermissionsResult with code 2.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        int permission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog appears only when the system reports that a rationale should
            // be shown, typically after an earlier denial; otherwise the permission is requested
            // directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Reuses the stored code, which equals the requestCode argument,
                                // so onRequestPermissionsResult maps it back to the sound type.
                                ActivityCompat.requestPermissions(Audio134725.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio134725.this.pendingRequestCode);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio134725.this.pendingRequestCode = -1;
                                Audio134725.this.pendingTrackIndex = -1;
                                return;
                            }
                        }

                        // Any other button value also drops the pending request.
                        Audio134725.this.pendingRequestCode = -1;
                        Audio134725.this.pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio134725.this.pendingRequestCode = -1;
                        Audio134725.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
            return;
        }
        // Storage access is already granted, so the sound is set immediately and the pending
        // values are cleared afterwards.
        switch (requestCode) {
            case 1: {
                this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so this is true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Stores the request and asks the user to open the system screen; the answer comes back in
     * onActivityResult with code 50.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent it = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the settings entry for this app rather than a list
                        // of all apps.
                        it.setData(Uri.parse("package:com.synelin.masterkicau"));
                        Audio134725.this.startActivityForResult(it, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio134725.this.pendingRequestCode = -1;
                        Audio134725.this.pendingTrackIndex = -1;
                        return;
                    }
                }

                Audio134725.this.pendingRequestCode = -1;
                Audio134725.this.pendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio134725.this.pendingRequestCode = -1;
                Audio134725.this.pendingTrackIndex = -1;
            }
        });
    }

    private void showPermissionDialog(String question, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and tells them apart by the button value;
        // dismissing the dialog goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(question).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        this.isRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // Cancelling with interruption keeps the task's result from being delivered to a destroyed
        // activity.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrackInfoItem = null;
        // The service reference is dropped; the binding itself was already released in onStop.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch is running, so a restored null means no
        // fetch to resume.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the dialog's view only while it is showing; otherwise no
        // offset is saved and restore falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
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

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (this.playlistExpandable && !this.isSavingOrExpanding()) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // bindService must be balanced by unbindService even when the connection has not arrived
        // yet, hence the check on the binding flag too.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            // The cache service reference is dropped with its binding so later code sees it as
            // unavailable.
            this.cacheService = null;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // View references are dropped and looked up again on demand; a null seekBar also stops the
        // progress ticker from reposting.
        this.titleView = null;
        this.seekBar = null;

        Audio134725.this.stopRefreshAnimation();
        // The next connection starts the blink again if the track is still paused.
        this.stopTitleBlink();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int fallBackColor) {
        // -1 means the toolbar produced no swatch; the bar keeps its color and only the fallback
        // is passed on for the icons and text.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        Audio134725.this.applyThemeColors(fallBackColor);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll position and current track even if the process is killed
        // while in the background.
        this.savePlaylistState();
        this.isRetainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is refreshed each time the screen becomes visible.
        this.playerType = PodcastPreferences.getPlayerType((Context)this);

        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service
            // if it is not running, and the connection callback fills audioService.
            Intent intent = new Intent("com.synelin.masterkicau.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.synelin.masterkicau.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // bindService returns false when the service cannot be bound, which leaves cacheBound
            // false so onStop does not unbind it.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when onStop has unregistered it; all four follow the
        // same pattern.
        if (this.audioReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.synelin.masterkicau.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.synelin.masterkicau.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.synelin.masterkicau.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.synelin.masterkicau.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.synelin.masterkicau.broadcast.ERROR");
            broadcastFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, broadcastFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.synelin.masterkicau.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.synelin.masterkicau.SetRingtoneService.ERROR");
            broadcastFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, broadcastFilter);
            }
        }

        if (this.playlistReceiver == null) {
            // The playlist manager broadcasts carry this screen's prefix, so another screen's load
            // or expansion is not handled here.
            IntentFilter broadcastFilter = new IntentFilter(this.actionPrefix() + "broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction(this.actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction(this.actionPrefix() + "broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction(this.actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction(this.actionPrefix() + "broadcast.ERROR");
            broadcastFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, broadcastFilter);
            }
        }

        if (this.cacheReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.synelin.masterkicau.AudioCache.broadcast.STATUS_CHANGE");
            broadcastFilter.addAction("com.synelin.masterkicau.AudioCache.broadcast.LOADED");
            broadcastFilter.addAction("com.synelin.masterkicau.AudioCache.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.synelin.masterkicau.AudioCache.broadcast.DELETED");
            broadcastFilter.addAction("com.synelin.masterkicau.AudioCache.broadcast.ERROR");
            broadcastFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.cacheReceiver, broadcastFilter);
        }

        // Until the service connection arrives this resets the bar to the no-track state.
        this.updatePlayerControls();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again into the same container once delayed ad loading is allowed.
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable playlist refreshes it: an EXPANDED status triggers a new
        // expansion, a SAVED status a load with a 24-hour maximum age, and any other status is
        // left alone.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = this.getStatus();
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's
     * private preferences; updateTrackList scrolls back to it. commit writes synchronously.
     */
    private void savePlaylistState() {
        if (this.listLayoutManager != null) {
            int listIndex = this.listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sp = this.getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        // The playback state and current index are written only when a playlist
                        // exists.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to write the playlist to "<screen>_playlist.json", for example
     * "Audio134725_playlist.json"; the playlist must be placed in the manager's slot before the
     * service starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent it = new Intent(this.actionPrefix() + "action.SAVE", null, this, this.managerClass());
        it.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", this.screenName() + "_playlist.json");
        this.setLoadedPlaylist(this.playlist);
        this.startService(it);
    }

    private boolean isPlayingCurrentPlaylist() {
        // Many controls act on the service only when this is true, that is, when the service holds
        // a playlist matching the one on screen.
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        // Only an explicit PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is
        // treated as a phone. The result hides the ringtone menu entry and blocks setting a
        // ringtone.
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    private void setTrackTitle(String text) {
        // The text is stored before the view lookup so it is saved in the instance state even if
        // the view is not found.
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText((CharSequence)text);
        }
    }

    private void startRefreshAnimation() {
        // The flag stays set when the menu item does not exist yet, so onCreateOptionsMenu can
        // start the spinner later; it is cleared once the progress view is attached.
        this.progressWhenReady = true;

        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressWhenReady = false;
        }
    }

    private void stopRefreshAnimation() {
        // Removing the action view restores the normal refresh icon.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressWhenReady = false;
    }

    private void updatePlayerControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // With no service, or a service playing another playlist, the bar is reset: seek bar
            // disabled at 0, play shown, times "0:00", placeholder title and no blinking. Rows are
            // redrawn so no row stays marked as playing.
            if (this.audioService == null || !this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                Audio134725.this.stopTitleBlink();
                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                // An unprepared track only gets its seek bar reset; duration, time and title are
                // read only from a prepared service.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    String titleText;
                    // An existing title is replaced only when it is the no-track placeholder; when
                    // the title view or status text is missing, the service's title is always
                    // applied.
                    if (this.titleView != null && this.statusText != null) {
                        if (this.statusText.equals(this.getString(R.string.no_track))) {
                            titleText = this.audioService.getTitle();
                            this.setTrackTitle(titleText);
                        }
                    } else {
                        titleText = this.audioService.getTitle();
                        this.setTrackTitle(titleText);
                    }
                    int pos = this.audioService.getPosition();
                    String timeText = "0:00";
                    // A position of -1 means unknown, which leaves the bar at 0 and the time at
                    // "0:00". Example: 75000 ms shows the seek bar at 75000 and the text from
                    // TimeFormatter.format(75000).
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                    }  else {
                        this.seekBar.setProgress(0);
                    }
                    this.setCurrentTime(timeText);
                    String totalTime = "0:00";
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    this.setTotalTime(totalTime);
                    if (this.audioService.isPlaying()) {
                        // Starts the one-second progress ticker, which keeps reposting itself
                        // while the service is playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh; only touches by the user seek.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A drag seeks the service only while it plays this playlist, but the time
                        // label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (Audio134725.this.isPlayingCurrentPlaylist()) {
                                Audio134725.this.audioService.seekTo(progress);
                            }
                            Audio134725.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible; pause is shown only when playback is running
        // and belongs to this playlist.
        boolean show = isPlaying && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (show) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (show) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTime(String text) {
        // Looked up lazily and cached; also used by the blinker and stopTitleBlink.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText((CharSequence)text);
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText((CharSequence)text);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info sheet and dialog 3 the progress dialog shown while track info
        // is fetched; other ids go to the base class.
        switch (id) {
            case 2: {
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                this.trackInfoView = LayoutInflater.from((Context)this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // OK and cancel both clear the flag, so the dialog is not reopened after
                        // recreation.
                        Audio134725.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio134725.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage((CharSequence)this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch, forgets the item and removes the managed dialog so
                // the next showDialog(3) builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio134725.this.infoTask != null) {
                            Audio134725.this.infoTask.cancel(true);
                            Audio134725.this.infoTask = null;
                            Audio134725.this.pendingTrackInfoItem = null;
                            Audio134725.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Preparation runs on every showDialog call, so the contents always reflect the current
        // trackInfo fields.
        switch (id) {
            case 2: {
                // Nothing is filled unless the sheet is meant to be showing and its view exists.
                if (!this.showingTrackInfo || this.trackInfoView == null) break;
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String titleText = this.trackInfoTitle;
                    // A null or empty title shows the track_has_no_title text instead.
                    if (titleText == null || titleText.length() <= 0) {
                        titleText = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText((CharSequence)titleText);
                }
                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, station and description sections share one pattern:
                // heading, divider line and text are shown together when the value is non-empty
                // and hidden with GONE otherwise, so empty sections take no space.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText((CharSequence)this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText((CharSequence)this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText((CharSequence)this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText((CharSequence)this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText((CharSequence)this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description has been
                            // laid out; scrolling earlier would be clamped to the old content
                            // height.
                            scrollView.post(new Runnable(){

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio134725.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    // With no description text view there is nothing left to hide.
                    if (descriptionTextView == null) break;
                    descriptionTextView.setVisibility(View.GONE);
                }
                break;
            }
            case 3: {
                // Case 3 starts the fetch that matches the item: station data for live streams,
                // tag reading for assets and files. Each route ends in a callback that leads to
                // showTrackInfo or a fallback.
                final AudioItem trackInfoItem = this.pendingTrackInfoItem;
                if (trackInfoItem != null) {
                    // Live items need station data, not file tags, so they take the remote task or
                    // go straight to the sheet with empty data.
                    if (trackInfoItem.type.isLive()) {
                        // A live stream whose URI equals lastBadUrl skips the remote query and
                        // shows the dialog with empty station data; a null URI is handled the same
                        // way. Any other URI is queried.
                        if (this.isNewUrl(trackInfoItem.uri)) {
                            this.pendingTrackInfoItem = trackInfoItem;
                            RemoteMetadataTask task = new RemoteMetadataTask(this.streamListener(trackInfoItem));
                            this.infoTask = task;
                            task.execute(new String[]{trackInfoItem.uri});
                            break;
                        }
                        this.showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
                        break;
                    }
                    // Re-stored so a rotation during the fetch can restart it from the saved
                    // state.
                    this.pendingTrackInfoItem = trackInfoItem;
                    // The tag callback runs on the main thread and fills artist, album and year
                    // from the tags that were read.
                    TrackInfoCallback listener = this.tagCallback(trackInfoItem);
                    // Assets are opened through the asset manager and passed as a file descriptor;
                    // other items are read by URI below.
                    if (trackInfoItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        this.infoTask = task;
                        try {
                            String fileName = trackInfoItem.uri;
                            String folderName = this.playlist != null ? this.playlist.folder : null;
                            // A null or empty folder means the asset sits at the root. Folder
                            // "sounds" and file "a.mp3" open "sounds/a.mp3". Right after a rotation
                            // the playlist may not be loaded yet.
                            String assetName = folderName != null && !"".equals(folderName) ? folderName + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetName)});
                        }
                        catch (IOException e) {
                            // An asset that cannot be opened ends the fetch and falls back to the
                            // basic item data.
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                // Shows only the item's title and description.
                                this.handler.post(this.fallbackRunnable(trackInfoItem, listener));
                            }
                        }
                        break;
                    }
                    // Non-asset items go to the file task with their URI.
                    FileTrackInfoTask task = new FileTrackInfoTask(listener);
                    this.infoTask = task;
                    task.execute(new String[]{trackInfoItem.uri});
                    break;
                }
                // With no pending item, the progress dialog is removed at once and the failure is
                // reported.
                if (this.handler != null) {
                    // The posted runnable runs after preparation has finished, on the main thread.
                    this.handler.post(this.errorRunnable());
                }
            }
        }
    }

    /**
     * Called by the metadata callbacks; it clears the task and pending item right away and posts
     * the dialog work to the main thread, so it may be called from another thread.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        this.infoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public void run() {
                    // The progress dialog is removed before the sheet opens so the two are never
                    // shown together.
                    Audio134725.this.removeDialog(3);
                    String metadataText = "";
                    // ShoutcastInfo.empty() is compared by reference, so only that shared instance
                    // counts as no station data. With data, a station title is appended after a
                    // blank line: item "Radio" with station title "Song" gives "Radio", two line
                    // breaks, then "Song".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        if (info.getTitle().length() > 0) {
                            Audio134725.this.trackInfoTitle = audioItem.title + lineBreak + lineBreak + info.getTitle();
                        } else {
                            Audio134725.this.trackInfoTitle = audioItem.title;
                        }
                        // Builds five lines joined by the platform line separator: online or
                        // offline, current and unique listeners, peak, maximum and bitrate, each
                        // from its format string.
                        metadataText = Audio134725.this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak + Audio134725.this.getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + lineBreak + Audio134725.this.getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + lineBreak + Audio134725.this.getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + lineBreak + Audio134725.this.getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
                    } else {
                        Audio134725.this.trackInfoTitle = audioItem.title;
                    }
                    Audio134725.this.trackInfoShoutcast = metadataText;
                    // Streams have no tag data, so artist, album and year are blanked and their
                    // sections are hidden when the sheet is prepared.
                    Audio134725.this.trackInfoArtist = "";
                    Audio134725.this.trackInfoAlbum = "";
                    Audio134725.this.trackInfoYear = "";
                    Audio134725.this.trackInfoDescription = audioItem.description;
                    // A new sheet always opens at the top; only a recreated sheet restores its
                    // saved scroll.
                    Audio134725.this.trackInfoScrollY = 0;
                    Audio134725.this.showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog case 2, which copies these fields into
                    // the views.
                    Audio134725.this.showDialog(2);
                    Audio134725.this.isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Example: with lastBadUrl null, any non-null URL counts as new.
     */
    private boolean isNewUrl(String url) {
        // True only for a non-null value that differs from lastBadUrl.
        if (url != null && !url.equals(this.lastBadUrl)) {
            return true;
        }
        return false;
    }

    /**
     * The reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * start an expansion instead.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent it = new Intent(this.actionPrefix() + "action.LOAD", null, this, this.managerClass());
        it.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", this.screenName() + "_playlist.json");
        it.putExtra("com.synelin.masterkicau.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(it);
    }

    /**
     * An empty template carrying name, modes and id is placed in the manager's slot first; the
     * manager expands it from the four resource ids, saves it to the screen's file and replies
     * with PLAYLIST_EXPANDED or an error. The application context outlives this activity for the
     * service start.
     */
    private void expandPlaylist() {
        Intent it = new Intent(this.actionPrefix() + "action.EXPAND", null, this.getApplicationContext(), this.managerClass());
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = this.playlistName();
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        this.setLoadedPlaylist(builder.build());
        it.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILES_RES_ID", this.filesRes());
        it.putExtra("com.synelin.masterkicau.PlaylistManager.extra.TITLES_RES_ID", this.titlesRes());
        it.putExtra("com.synelin.masterkicau.PlaylistManager.extra.DESCRIPTIONS_RES_ID", this.descriptionsRes());
        it.putExtra("com.synelin.masterkicau.PlaylistManager.extra.TRACK_TYPES_RES_ID", this.typesRes());
        it.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", this.screenName() + "_playlist.json");
        it.putExtra("com.synelin.masterkicau.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(it);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        this.startRefreshAnimation();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio134725.getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Play hands the service this screen's playlist and starts at its current index,
                // or 0 when there is no playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.synelin.masterkicau.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.synelin.masterkicau.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio134725.getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, previous and next go to the service;
            // otherwise only the local selection moves and the rows are redrawn to show it.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The button toggles between sequential and shuffle and shows a toast naming the new
            // mode.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (this.getRepeatMode()) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /* Service Stuff */
    private Playlist playlist;
    /**
     * Null while unbound; set by the cache connection callback and cleared in onStop.
     */
    private AudioCacheService cacheService;

    private ServiceConnection audioConnection  = new ServiceConnection(){

        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service instance, which is read directly
            // instead of going through an interface.
            ServiceBinder binder = (ServiceBinder)service;
            Audio134725.this.audioService = (AudioService)binder.serviceRef.get();
            Audio134725.this.serviceBound = true;
            // The controls are refreshed before the playlist reconciliation below, then the icons
            // are refreshed afterwards.
            Audio134725.this.updatePlayerControls();
            // Reopening the screen while this playlist is paused restarts the time blink.
            if (Audio134725.this.audioService != null && Audio134725.this.isPlayingCurrentPlaylist() && Audio134725.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio134725.this.titleBlinker != null) {
                    Audio134725.this.titleBlinker.start();
                }
            }
            if (Audio134725.this.playlist != null && Audio134725.this.audioService != null) {
                Playlist servicePlaylist = Audio134725.this.audioService.getPlaylist();
                // When the service already has a non-empty playlist that matches, this screen
                // adopts the service's object so both share its current index; a non-matching
                // service playlist is left alone. An empty or missing service playlist is replaced
                // by this screen's.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio134725.this.playlist.matches(servicePlaylist)) {
                        Audio134725.this.playlist = servicePlaylist;
                        Audio134725.this.audioService.startIndex = 0;
                        Audio134725.this.audioService.setAutoStart(false);
                        TrackListAdapter adapter = (TrackListAdapter)Audio134725.this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio134725.this.audioService.setPlaylist(Audio134725.this.playlist);
                    Audio134725.this.audioService.startIndex = 0;
                    Audio134725.this.audioService.setAutoStart(false);
                }
                // An explicit autoplay index wins over the generic pending flag, which starts
                // track 0; both are consumed only here or in updateTrackList.
                if (Audio134725.this.autoPlayTrack >= 0) {
                    Audio134725.this.playTrack(Audio134725.this.autoPlayTrack);
                    Audio134725.this.autoPlayTrack = -1;
                    Audio134725.this.autoPlayPending = false;
                } else if (Audio134725.this.autoPlayPending) {
                    Audio134725.this.playTrack(0);
                    Audio134725.this.autoPlayPending = false;
                }
            }
            Audio134725.this.updateShuffleIcon(Audio134725.this.getShuffleMode());
            Audio134725.this.updateRepeatIcon(Audio134725.this.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio134725.this.serviceBound = false;
        }
        
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            AudioCacheService cacheService = (AudioCacheService)binder.serviceRef.get();
            Audio134725.this.cacheService = cacheService;
            Audio134725.this.cacheBound = true;
            // The shared cache index is selected first, then this screen's own index file, for
            // example "Audio134725_cache.dat", is merged into it.
            Audio134725.this.cacheService.switchFile("audio_cache.dat");
            Audio134725.this.cacheService.loadAndMerge(Audio134725.this.screenName() + "_cache.dat");
            // The cache states are brought in line with the files and the player.
            Audio134725.this.startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio134725.this.cacheBound = false;
            Audio134725.this.pendingLoad = null;
        }
    };

    /* end Service stuff */

    private Runnable progressUpdater = new Runnable(){

        @Override
        public void run() {
            // The chain ends when the service is gone, the seek bar was dropped in onStop, or
            // playback is no longer running.
            if (Audio134725.this.audioService != null) {
                if (Audio134725.this.seekBar != null) {
                    int pos = Audio134725.this.audioService.getPosition();
                    String timeText = "0:00";
                    if (pos != -1) {
                        Audio134725.this.seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                    } else {
                        Audio134725.this.seekBar.setProgress(pos);
                    }
                    Audio134725.this.setCurrentTime(timeText);
                    if (Audio134725.this.audioService.isPlaying()) {
                        Audio134725.this.seekBar.postDelayed(Audio134725.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void updateTrackList() {
        // Called both at creation and after each playlist broadcast; without the recycler view it
        // does nothing.
        if (this.trackList == null) {
            return;
        }
        RecyclerView.Adapter adapter = this.trackList.getAdapter();
        if (adapter == null) {
            // The adapter is created once with this activity as both listeners; later playlists
            // are swapped in with setPlaylist so the same adapter is kept.
            adapter = new TrackListAdapter((Context)this, this, this, this.playlist, this.rowLayout());
            this.trackList.setAdapter(adapter);
        } else {
            TrackListAdapter audioListAdapter = (TrackListAdapter)adapter;
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences sp = this.getPreferences(MODE_PRIVATE);
        if (sp != null) {
            // Scrolls back to the row saved by savePlaylistState, 0 when nothing was saved.
            int listIndex = sp.getInt("listIndex", 0);
            if (this.listLayoutManager != null) {
                this.listLayoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist. Example: paused on this same playlist means no restart, so the paused
                // position is kept.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
                boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrack(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist get no menu at all.
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        AudioItem info = this.playlist.getItem(position);
        if (info != null) {
            menu.setHeaderTitle((CharSequence)info.title);
            // Group ids name the action and item ids carry the track position: 6 info, 1 ringtone,
            // 2 notification, 3 alarm, 4 share, and 11 to 19 for the download and playback actions.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices with telephony; the notification, alarm and
        // share entries depend only on their flags.
        if (this.showRingtoneMenu && this.hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.showNotificationMenu) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.showAlarmMenu) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.showShareMenu) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        if (info != null) {
            addTrackActions(menu, position, info, this.playlist, this.audioService, this.cacheService);
        }
    }

    /**
     * Download, playback and cache actions (groups 11 to 19), each offered where its handler
     * applies. Audio134726 and Audio562700 offer the same.
     */
    static void addTrackActions(ContextMenu menu, int position, AudioItem info, Playlist playlist, AudioService audioService, AudioCacheService cacheService) {
        // Downloading is offered only for downloadable items that are not live streams, and only
        // when no cached copy exists.
        boolean downloadable = info.isDownloadable() && !info.type.isLive();
        boolean cached = cacheService != null && cacheService.isCached(info.uri);
        // Null when the cache service is unbound or the URI is untracked, which hides the cancel
        // entry.
        CacheItem.CacheState cacheState = cacheService != null && cacheService.isTracked(info.uri) ? cacheService.getItem(info.uri).state : null;
        // True only for the row the service is currently on within this playlist; it requires a
        // non-null service, so the calls below are guarded.
        boolean current = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
        if (downloadable && !cached) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        // Cancelling needs the bound cache service.
        if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // Remote tracks without a downloaded file are streamed.
        if (!info.isAsset() && !cached) {
            menu.add(14, position, 0, R.string.audio_context_menu_stream);
        } else {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
        }
        if (current && audioService.isPlaying()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (current && !audioService.isStopped()) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // A live stream has no position to restart from.
        if (audioService != null && (current || cacheService != null) && !info.type.isLive()) {
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        if (cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position and the group id the action, as set in
        // onCreateTrackContextMenu.
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        boolean logEvent = false;
        switch (item.getGroupId()) {
            // Sound setting is two steps: write-settings access first on API 23 and up, then the
            // storage permission, then setAsSound.
            case 1: {
                if (this.showRingtoneMenu) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, menuItemIndex);
                    } else {
                        this.requestWriteSettingsThenSet(1, menuItemIndex);
                    }
                }
                break;
            }
            case 2: {
                if (this.showNotificationMenu) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, menuItemIndex);
                    } else {
                        this.requestWriteSettingsThenSet(2, menuItemIndex);
                    }
                }
                break;
            }
            case 3: {
                if (this.showAlarmMenu) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, menuItemIndex);
                    } else {
                        this.requestWriteSettingsThenSet(3, menuItemIndex);
                    }
                }
                break;
            }
            case 4: {
                if (this.showShareMenu) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(menuItemIndex);
                        if (track != null) {
                            // The share text comes from the chosen row, not from what the service
                            // is playing.
                            String shareText = this.buildNowPlayingText(track);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, new Object[]{AccentColors.getStationName(this, this.stationId)});
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            }
            case 6: {
                if (this.playlist != null) {
                    AudioItem trackInfoItem = this.playlist.getItem(menuItemIndex);
                    if (trackInfoItem != null) {
                        trackInfoItem.type.isLive();
                        this.pendingTrackInfoItem = trackInfoItem;
                        // Showing the progress dialog starts the fetch from onPrepareDialog case
                        // 3.
                        this.showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                if (this.playlist != null) {
                    AudioItem cachedItem = this.playlist.getItem(menuItemIndex);
                    if (cachedItem != null && cachedItem.isDownloadable() && !cachedItem.type.isLive()) {
                        // Each download gets a fresh request code; PendingIntents with flags 0 and
                        // an equal intent and code would be reused with their old extras, so a new
                        // code keeps each track's play intent.
                        int requestCode = RequestCodes.next();
                        Intent playIntent = this.createPlayIntentForCache(this.playlist, cachedItem, menuItemIndex);
                        PendingIntent contentIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (contentIntent != null) {
                            // With the cache service bound the download is queued directly;
                            // otherwise the same request goes as a DOWNLOAD intent, so a download
                            // also works before the binding arrives.
                            if (this.cacheService != null) {
                                this.cacheService.download(cachedItem.uri, false, true, contentIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.synelin.masterkicau.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.synelin.masterkicau.extra.FROM_URI", cachedItem.uri);
                                cacheIntent.putExtra("com.synelin.masterkicau.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.synelin.masterkicau.extra.AUTOPLAY_INTENT", contentIntent);
                                this.startService(cacheIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    AudioItem cachedItem = this.playlist.getItem(menuItemIndex);
                    if (cachedItem != null && cachedItem.isDownloadable() && !cachedItem.type.isLive()) {
                        // A plain download without autoplay, using the bound service when there is
                        // one and the DOWNLOAD intent otherwise.
                        if (this.cacheService != null) {
                            this.cacheService.downloadSimple(cachedItem.uri);
                            break;
                        }
                        Intent cacheIntent = new Intent("com.synelin.masterkicau.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.synelin.masterkicau.extra.FROM_URI", cachedItem.uri);
                        cacheIntent.putExtra("com.synelin.masterkicau.extra.AUTOPLAY", false);
                        this.startService(cacheIntent);
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound service; without it the selection does nothing.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem cachedItem = this.playlist.getItem(menuItemIndex);
                    if (cachedItem != null) {
                        this.cacheService.cancelDownload(cachedItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Stream and play both go through playTrack; the service decides whether to use a
                // cached copy.
                this.playTrack(menuItemIndex);
                logEvent = true;
                break;
            }
            case 16: {
                // Pause and stop act only when the row is the service's current track in this
                // playlist.
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean cacheChanged = false;
                    // For the current track the service seeks to 0 and the saved progress is
                    // reset; for another track only the saved progress is reset, which needs the
                    // cache service.
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            String uri = this.playlist.getUri(menuItemIndex);
                            this.cacheService.setProgress(uri, 0);
                        }
                        cacheChanged = true;
                    } else if (this.cacheService != null) {
                        String uri = this.playlist.getUri(menuItemIndex);
                        this.cacheService.setProgress(uri, 0);
                        cacheChanged = true;
                    }
                    // Rows are redrawn only when progress was actually reset, so their display
                    // updates.
                    if (cacheChanged) {
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (this.playlist != null) {
                    AudioItem cachedItem = this.playlist.getItem(menuItemIndex);
                    if (cachedItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteFile(cachedItem.uri);
                            break;
                        }
                        Intent cacheIntent = new Intent("com.synelin.masterkicau.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.synelin.masterkicau.extra.FROM_URI", cachedItem.uri);
                        this.startService(cacheIntent);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        if (logEvent) {
            Audio134725.getEventName();
            this.getActivityTitleForAnalytics();
        }
        // Every handled group reports the item as consumed.
        return true;
    }

    private void stopTitleBlink() {
        // After stopping, the time view is forced visible so a stop mid-blink never leaves it
        // hidden.
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Keeps the service's playlist and current track in step with a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is not the screen's current object but matches the
                // new one, the service's current track is located in the new playlist: first by
                // the service playlist's own index if that item is the playing one, then by item,
                // then by URI. A service playlist that matches neither leaves the service
                // untouched.
                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    if (serviceTrackIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(serviceTrackIndex), this.audioService.getCurrentItem())) {
                        AudioItem serviceTrackInfo = this.audioService.getCurrentItem();
                        if (serviceTrackInfo != null) {
                            serviceTrackIndex = newPlaylist.indexOf(serviceTrackInfo);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOfUri(serviceTrackInfo.uri);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    // An index not found, -1, leaves the new playlist's current index as it is.
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // The new playlist takes over the service's playback state so the rows show the
                // right status.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Unless the early return fired, the service switches to the new playlist object from
            // here on.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only with a bound cache service, a non-empty name and an existing file at the path
        // the cache service gives for it.
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    private String buildNowPlayingText(AudioItem track) {
        String nowPlaying = "";
        if (track != null) {
            String trackTitle = track.title;
            // Titled tracks get optional details in brackets. Example: title "Song", artist "A",
            // album "B" and no year give "Song (A, B)"; with only a year "Y" it gives "Song (Y)".
            if (trackTitle != null && trackTitle.length() > 0) {
                nowPlaying = trackTitle;
                String trackArtist = track.artist;
                String trackAlbum = track.album;
                String trackYear = track.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = nowPlaying + " (";
                    if (hasArtist) {
                        nowPlaying = nowPlaying + trackArtist;
                        if (hasAlbum) {
                            nowPlaying = nowPlaying + ", " + trackAlbum;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        nowPlaying = nowPlaying + trackAlbum;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + trackYear;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + trackYear;
                    }
                    nowPlaying = nowPlaying + ")";
                }
                // Remote tracks also carry their URI after a space so the shared text leads
                // somewhere.
                if (track.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + track.uri;
                }
            } else {
                // Untitled tracks fall back to their URI alone, or an empty string when that is
                // empty too.
                String streamUrl = track.uri;
                if (streamUrl != null && streamUrl.length() > 0) {
                    nowPlaying = track.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to format.
        return this.getString(R.string.listening_to, new Object[]{nowPlaying});
    }

    private void playTrack(int position) {
        if (this.playlist != null) {
            // The selection is moved even when the service is not bound, so the row is marked for
            // a later play.
            this.playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter)this.trackList.getAdapter();
        // The item is taken from the adapter, which must hold the same playlist for the index to
        // mean the same track.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.synelin.masterkicau.extra.TRACK_INDEX", position);
            this.startService(intent);
            // The title view is looked up again by the next setTrackTitle.
            this.titleView = null;
            // When unbound, the same play intent is used to bind so the connection callback
            // refreshes the controls; otherwise the controls are refreshed now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlayerControls();
        }
    }

    /**
     * Built for the cache service to start playback after a download finishes; it carries the
     * track index, playlist id, manager prefix, optional title and a PendingIntent that reloads
     * this screen's playlist file.
     */
    private Intent createPlayIntentForCache(Playlist playlist, AudioItem item, int trackNumber) {
        Intent playIntent = new Intent("com.synelin.masterkicau.audio.action.PLAY", null, this, AudioService.class);
        playIntent.putExtra("com.synelin.masterkicau.extra.TRACK_INDEX", trackNumber);
        playIntent.putExtra("com.synelin.masterkicau.extra.PLAYER_TYPE", 0);
        if (playlist != null) {
            playIntent.putExtra("com.synelin.masterkicau.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.synelin.masterkicau.extra.PLAYLIST_MANAGER_PREFIX", this.actionPrefix());
        String title = item.title;
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.synelin.masterkicau.extra.TITLE", title);
        }
        Intent loadIntent = this.createLoadIntent(this.screenName() + "_playlist.json");
        // A fresh request code keeps this PendingIntent from replacing an earlier one with the
        // same intent.
        playIntent.putExtra("com.synelin.masterkicau.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService((Context)this, RequestCodes.next(), loadIntent, 0));
        return playIntent;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The mode is applied to the service, the local playlist and the icon, then persisted in
        // the shared preference file under REPEAT_MODE.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode ret = null;
        SharedPreferences prefs = this.getPrefs();
        // The stored preference decides, defaulting to OFF; the playlist or service value is used
        // only when no preferences are available.
        ret = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (ret == null) {
            ret = this.playlist != null ? this.playlist.repeatMode : (this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return ret;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Choosing shuffle reshuffles the local playlist.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled on its own when there is no local playlist, or
            // when its order differs from the local one after the local shuffle.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null) {
                    servicePlaylist.shuffle();
                } else {
                    if (!servicePlaylist.hasSameOrder(this.playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode ret = null;
        SharedPreferences prefs = this.getPrefs();
        // The stored preference decides, defaulting to SEQUENTIAL; playlist and service are
        // consulted only without preferences.
        ret = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (ret == null) {
            ret = this.playlist != null ? this.playlist.shuffleMode : (this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return ret;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton ibShuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (ibShuffle != null) {
            // Sequential and unknown modes get the plain icon in the inactive color; shuffle only
            // changes the tint to the active color.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    ibShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ibShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    ibShuffle.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    ibShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ibShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView ibRepeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (ibRepeat != null) {
            // ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the plain icon but tints
            // it active, and the final tint is the active color.
            switch (repeatMode) {
                case OFF: {
                    ibRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ibRepeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    ibRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ibRepeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    ibRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ibRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    ibRepeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    ibRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ibRepeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named file, unlike getPreferences, so the shuffle and repeat modes are shared by every
        // screen that reads this file.
        return this.getSharedPreferences("com.synelin.masterkicau.AudioActivity", MODE_PRIVATE);
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused so rapid toggles replace its text instead of queueing several
            // messages.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Handles the manager's replies: a loaded or expanded playlist replaces the current one, a
     * failed load leads to an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if ((Audio134725.this.actionPrefix() + "broadcast.PLAYLIST_LOADED").equals(actionName)) {
                boolean keepServicePlaylist = true;
                // Decided before the playlist is replaced: the service keeps following this screen
                // only when it has no playlist or one that matches the old playlist.
                if (Audio134725.this.audioService == null || Audio134725.this.audioService.getPlaylist() != null && !Audio134725.this.audioService.getPlaylist().matches(Audio134725.this.playlist)) {
                    keepServicePlaylist = false;
                }
                // The persisted modes are read before the replacement and override the ones stored
                // in the loaded playlist.
                Playlist.RepeatMode repeatMode = Audio134725.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio134725.this.getShuffleMode();
                Playlist newPlaylist = Audio134725.this.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Audio134725.this.playlist = newPlaylist;
                    Audio134725.this.playlist.repeatMode = repeatMode;
                    Audio134725.this.playlist.shuffleMode = shuffleMode;
                    Audio134725.this.syncServicePlaylist(Audio134725.this.playlist);
                    Audio134725.this.updateTrackList();
                    Audio134725.this.updateShuffleIcon(Audio134725.this.getShuffleMode());
                    Audio134725.this.updateRepeatIcon(Audio134725.this.getRepeatMode());
                    // The loaded playlist is saved back through the manager after being put on
                    // screen.
                    Audio134725.this.savePlaylist();
                    if (keepServicePlaylist) {
                        Audio134725.this.audioService.setPlaylist(Audio134725.this.playlist);
                        Audio134725.this.audioService.startIndex = 0;
                    }
                    Audio134725.this.updatePlayerControls();
                    // Loading while this playlist is paused restarts the time blink.
                    if (Audio134725.this.audioService != null && Audio134725.this.isPlayingCurrentPlaylist() && Audio134725.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio134725.this.titleBlinker != null) {
                        Audio134725.this.titleBlinker.start();
                    }
                }
            } else if ((Audio134725.this.actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(actionName)) {
                // No usable saved playlist exists, so it is rebuilt from resources.
                Audio134725.this.expandPlaylist();
            } else if ((Audio134725.this.actionPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(actionName)) {
                boolean keepServicePlaylist = true;
                if (Audio134725.this.audioService == null || Audio134725.this.audioService.getPlaylist() != null && !Audio134725.this.audioService.getPlaylist().matches(Audio134725.this.playlist)) {
                    keepServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio134725.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio134725.this.getShuffleMode();
                Playlist newPlaylist = Audio134725.this.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Audio134725.this.playlist = newPlaylist;
                    Audio134725.this.playlist.repeatMode = repeatMode;
                    Audio134725.this.playlist.shuffleMode = shuffleMode;
                    Audio134725.this.syncServicePlaylist(Audio134725.this.playlist);
                    Audio134725.this.updateTrackList();
                    Audio134725.this.updateShuffleIcon(Audio134725.this.getShuffleMode());
                    Audio134725.this.updateRepeatIcon(Audio134725.this.getRepeatMode());
                    if (keepServicePlaylist) {
                        Audio134725.this.audioService.setPlaylist(Audio134725.this.playlist);
                        Audio134725.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not an expanded playlist was available.
                Audio134725.this.stopRefreshAnimation();
            } else if ((Audio134725.this.actionPrefix() + "broadcast.PLAYLIST_SAVED").equals(actionName)) {
            } else if ((Audio134725.this.actionPrefix() + "broadcast.ERROR").equals(actionName)) {
                String statusString = intent.getStringExtra("com.synelin.masterkicau.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only an expansion error changes the screen, by stopping the spinner; load
                    // and save errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio134725.this.stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if (!"com.synelin.masterkicau.SetRingtoneService.RINGTONE_SET".equals(actionName)) {
                "com.synelin.masterkicau.SetRingtoneService.ERROR".equals(actionName);
            }
        }
    }

    // Brings the cache states in line with the files and the player, replacing a sync that still runs.
    private void startCacheSync() {
        // A running sync is cancelled before a new one starts, so only one reconciles at a time.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        // The task reads the playlist and both services through this reference, so it must be set
        // before execute.
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An index read in after the service connected is checked against the files again.
            if ("com.synelin.masterkicau.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                Audio134725.this.startCacheSync();
            }
            // A download, deletion or status change redraws the rows.
            RecyclerView.Adapter adapter = Audio134725.this.trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            // Service events for another playlist are ignored so this screen's controls are not
            // changed by them.
            if (!Audio134725.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.synelin.masterkicau.broadcast.STATE_CHANGED".equals(actionName)) {
                String stateName = intent.getStringExtra("com.synelin.masterkicau.extra.STATE");
                intent.getIntExtra("com.synelin.masterkicau.extra.PLAYER_TYPE", 0);
                String staticText = "0:00";
                // The state name from the extra is turned back into the enum.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Paused shows the play button and starts blinking the time.
                    case Paused: {
                        Audio134725.this.updatePlayPauseButtons(false);
                        if (Audio134725.this.titleBlinker != null) {
                            Audio134725.this.titleBlinker.start();
                        }
                        break;
                    }
                    // Preparing takes the new title, shows pause, stops blinking and resets the
                    // bar and time to zero.
                    case Preparing: {
                        if (Audio134725.this.audioService != null) {
                            Audio134725.this.setTrackTitle(Audio134725.this.audioService.getTitle());
                        }
                        Audio134725.this.updatePlayPauseButtons(true);
                        Audio134725.this.stopTitleBlink();
                        if (Audio134725.this.seekBar != null) {
                            Audio134725.this.seekBar.setProgress(0);
                        }
                        Audio134725.this.setCurrentTime(staticText);
                        break;
                    }
                    case Playing: {
                        // A full refresh reads duration and position and restarts the progress
                        // ticker.
                        Audio134725.this.updatePlayerControls();
                        Audio134725.this.updatePlayPauseButtons(true);
                        Audio134725.this.stopTitleBlink();
                        break;
                    }
                    case Stopped: {
                        // After onStop dropped the seek bar it is looked up again here.
                        if (Audio134725.this.seekBar == null) {
                            Audio134725.this.seekBar = (SeekBar)Audio134725.this.findViewById(R.id.seekbar);
                        }
                        if (Audio134725.this.seekBar != null) {
                            Audio134725.this.seekBar.setProgress(0);
                        }
                        Audio134725.this.setCurrentTime(staticText);
                        Audio134725.this.updatePlayPauseButtons(false);
                        Audio134725.this.stopTitleBlink();
                        // A real title is cleared on stop, but the no-track placeholder is kept.
                        if (Audio134725.this.statusText != null && !Audio134725.this.statusText.equals(Audio134725.this.getString(R.string.no_track))) {
                            Audio134725.this.setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows so the playing mark follows the service.
                RecyclerView.Adapter adapter = Audio134725.this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.synelin.masterkicau.broadcast.POSITION_CHANGED".equals(actionName)) {
                if (Audio134725.this.seekBar != null) {
                    int position = intent.getIntExtra("com.synelin.masterkicau.extra.SEEK_POSITION", 0);
                    Audio134725.this.seekBar.setProgress(position);
                    String positionText = TimeFormatter.format(position);
                    Audio134725.this.setCurrentTime(positionText);
                }
            } else if ("com.synelin.masterkicau.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
                String text = intent.getStringExtra("com.synelin.masterkicau.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the placeholder; a new text that arrives while stopped and
                // showing a real title is blanked.
                if (text == null || text.length() == 0) {
                    text = Audio134725.this.getString(R.string.no_track);
                } else if (Audio134725.this.audioService != null && Audio134725.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio134725.this.statusText != null && !Audio134725.this.statusText.equals(Audio134725.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio134725.this.setTrackTitle(text);
            } else if ("com.synelin.masterkicau.broadcast.TRACK_CHANGED".equals(actionName)) {
            } else if ("com.synelin.masterkicau.broadcast.ERROR".equals(actionName)) {
                String errorMessage = intent.getStringExtra("com.synelin.masterkicau.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A service error message replaces the title line.
                    Audio134725.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    private void applyThemeColors(int toolbarSwatchColor) {
        // -1 means no swatch color, so the active color is the foreground of the toolbar theme; a
        // resource id of 0 means no such theme, and the previous color stays.
        if (toolbarSwatchColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId((Context)this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext((Context)this, toolbarThemeResId));
            }
        } else {
            this.activeColor = toolbarSwatchColor;
        }
        // The inactive color equals the active one unless a toolbar theme exists to derive a
        // dimmer variant from.
        this.inactiveColor = this.activeColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId((Context)this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext((Context)this, toolbarThemeResId), this.activeColor);
        }
        ImageView iv = (ImageView)this.findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)this.findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)this.findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }
        tv = (TextView)this.findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }
        iv = (ImageView)this.findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)this.findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive color; updateShuffleIcon and updateRepeatIcon
        // later tint them by mode.
        iv = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)this.findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }
    }

    private void setAsSound(int itemIndex, int type) {
        AudioItem item = null;
        String state = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so nothing is set without writable
        // external storage.
        if ("mounted".equals(state)) {
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                // An index outside the playlist leaves the item null and gives the
                // could-not-get-item toast.
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (item.type.isLive()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The service receives the item, the playlist's asset folder and the
                    // RingtoneManager type, and reports through the RINGTONE_SET or ERROR
                    // broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.synelin.masterkicau.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.synelin.masterkicau.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.synelin.masterkicau.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                }
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        int res;
        // Only the three RingtoneManager types have a name; any other value throws, and the
        // callers in this class pass only those three.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                res = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                res = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                res = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return this.getString(res);
    }

    // Brings the cache state of every track in the playlist in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the background step reads the playlist and both
         * services through it.
         */
        Audio134725 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // Read once per run, so a storage change during the loop is seen only on the next
                // sync.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean storageWritable = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For another playlist the comparison is made against an empty item.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.matches(currentItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A track marked downloaded whose file is gone, or whose storage
                                // is unavailable, loses the flag.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are resubmitted only while storage is writable, and only for
                                // cacheable tracks that are not live streams.
                                if (storageWritable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLive()) {
                                        activity.cacheService.downloadSimple(track.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // it as it is.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked against the files;
                    // playback states are left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // Tracks whose file is confirmed, and untracked states
                                        // other than DOWNLOADED, skip the change flag.
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed as a Boolean and handed to onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Runs on the main thread; rows are redrawn only when something changed and the task
            // was not cancelled.
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
