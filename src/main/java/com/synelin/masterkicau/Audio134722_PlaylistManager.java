/*
 * Runs playlist load, expand, save and cancel requests one at a time on an IntentService worker
 * thread and reports each outcome through local broadcasts. Each step writes a PlaylistStatus both
 * to a field and to shared preferences, so static readers such as readStatus, isExpanding and
 * isSavingOrExpanding can check progress from any context. A loaded or expanded playlist becomes
 * the static current playlist, which the expand and save actions work from, so a load or
 * setCurrentPlaylist must come before either or they end in ERROR_EXPANDING or ERROR_SAVING.
 * Cancel requests are caught in onStartCommand on the main thread, where they set a flag and mark
 * the active loader or builder cancelled while the worker may still be busy, then stop the
 * service. Expansion appends tracks from four string-array resources to the current playlist and
 * can save the result straight after.
 */
package com.synelin.masterkicau;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.synelin.masterkicau.Playlist.PlaylistBuilder;
import com.synelin.masterkicau.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class manages playlist related actions using services.
 */
public class Audio134722_PlaylistManager extends IntentService {

    /**
     * Name of the shared-preferences file that holds the status under STATUS_KEY; setStatus and
     * readStatus must use the same name to see each other's value.
     */
    private static final String PREFERENCES = "com.synelin.masterkicau.Audio134722.PlaylistManager";
    private static final String PLAYLIST_PREFIX = "com.synelin.masterkicau.Audio134722.PlaylistManager.";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Actions handled by onHandleIntent; CANCEL is also intercepted earlier, in onStartCommand,
     * before the intent is queued.
     */
    private static final String PLAYLIST_LOAD_ACTION = "com.synelin.masterkicau.Audio134722.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_EXPAND_ACTION = "com.synelin.masterkicau.Audio134722.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_SAVE_ACTION = "com.synelin.masterkicau.Audio134722.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_CANCEL_ACTION = "com.synelin.masterkicau.Audio134722.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String PLAYLIST_SAVED_INTENT = "com.synelin.masterkicau.Audio134722.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_INTENT = "com.synelin.masterkicau.Audio134722.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_LOADED_INTENT = "com.synelin.masterkicau.Audio134722.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_INTENT = "com.synelin.masterkicau.Audio134722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_INTENT = "com.synelin.masterkicau.Audio134722.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Intent extra keys; STATUS carries a PlaylistStatus name() string and MAX_AGE a long in
     * milliseconds.
     */
    private static final String PLAYLIST_FILENAME_EXTRA = "com.synelin.masterkicau.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MAX_AGE_EXTRA = "com.synelin.masterkicau.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_STATUS_EXTRA = "com.synelin.masterkicau.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = "com.synelin.masterkicau.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_EXTRA = "com.synelin.masterkicau.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_EXTRA = "com.synelin.masterkicau.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_EXTRA = "com.synelin.masterkicau.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_EXTRA = "com.synelin.masterkicau.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "com.synelin.masterkicau.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 hours (86,400,000 ms); used only when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    /**
     * Static so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty; the expand and save actions read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader = null;
    private volatile PlaylistBuilder expander = null;
    private volatile boolean cancelled = false;
    /**
     * Set in onCreate, which runs before any onHandleIntent call.
     */
    private LocalBroadcastManager broadcastManager = null;

    /**
     * Default constructor
     */
    public Audio134722_PlaylistManager() {
        super("Audio134722_PlaylistManager");
    }

    /**
     * Sends a max age of 0, which turns off the staleness check, so a load started with this
     * intent accepts a playlist of any age.
     */
    static Intent buildLoadIntent(Context context, String srcFilename) {
        final Intent serviceIntent = new Intent(PLAYLIST_LOAD_ACTION, null,
                context, Audio134722_PlaylistManager.class);
        serviceIntent.putExtra(PLAYLIST_FILENAME_EXTRA, srcFilename);
        serviceIntent.putExtra(PLAYLIST_MAX_AGE_EXTRA, 0L);
        return serviceIntent;
    }

    /**
     * Loads the playlist file, rejecting it as stale when a positive maximum
     * age is given and the stored playlist is older than that.
     */
    private Playlist loadPlaylistFile(String playlistFilename,
                                      long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field rather than a local so a cancel in onStartCommand or onDestroy can
        // reach this loader while load() runs.
        loader = new PlaylistLoader();
        if (loader != null) {
            // This local shadows the status field and is stored through setStatus only after an
            // exception.
            PlaylistStatus status = PlaylistStatus.UNKNOWN;
            try {
                // Taken before load() so the time spent reading the file does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                // No status is set here. The caller checks loader.isFailed() and the cancel flag
                // right after this returns.
                if (loader.isFailed() || loader.isCancelled()) {
                    return playlist;
                }
                // Example: saved at 1,000 ms and loaded at 90,000,000 ms with the default
                // 86,400,000 limit gives an age of 89,999,000, over the limit, so STALE; a
                // negative age, from a timestamp ahead of the clock, is stale too.
                final long playlistAge = now - loader.timestamp;
                // A max age of zero or less skips the age check.
                if (maxAgeMillis > 0) {
                    if (playlistAge < 0 || playlistAge > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told of the new playlist here; onHandleIntent separately stores
                // it as currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }

    /**
     * Reads the <code>PlaylistStatus</code> from
     * <code>SharedPreferences</code> using the given <code>Context</code>
     *
     * @param context The Context to read preferences from
     * @return The currently stored <code>PlaylistStatus</code>
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Static so UI code can poll progress from any ContextWrapper without binding to the
        // service.
        final SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String statusName = prefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name());
            // The stored string must be a PlaylistStatus constant name, since valueOf throws
            // IllegalArgumentException otherwise; setStatus writes only name() values.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Gets the prefix for actions in the form
     * com.synelin.masterkicau.Audio134722.PlaylistManager.
     */
    public static String getActionPrefix() {
        // The action and broadcast constants start with this prefix; the extra keys do not.
        return PLAYLIST_PREFIX;
    }

    /**
     * Sets playlist as the current active playlist
     *
     * @param playlist The playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first, so a broadcastError call placed after setStatus sends the
        // new status; commit() writes to storage before returning, unlike apply().
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES,
                MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING without touching storage;
     * otherwise success broadcasts SAVED with the filename and an IOException broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null
                || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field while status is SAVING means onDestroy leaves this save
            // running.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(PLAYLIST_SAVED_INTENT);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(PLAYLIST_FILENAME_EXTRA,
                            playlistFilename);
                    broadcastManager.sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFilename, null);
                }
            }
        }
    }

    /**
     * Broadcasts an error for waiting listeners
     *
     * @param playlistFilename The playlist filename (if applicable)
     * @param playlistId       The ID of the playlist (if applicable)
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(PLAYLIST_ERROR_INTENT);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra reads the field, so callers set the error status first; the filename
        // and id extras are added only when given.
        errorIntent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
        if (playlistFilename != null) {
            errorIntent.putExtra(PLAYLIST_FILENAME_EXTRA, playlistFilename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Gets the loaded playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns <code>true</code> if the playlist is currently being expanded
     *
     * @param context The <code>Context</code> to read preferences from
     * @return true if the playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns <code>true</code> if the playlist is currently being loaded or
     * expanded
     *
     * @param context The <code>Context</code> to read preferences from
     * @return true if the playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // These read shared preferences rather than the field, so they reflect the last status
        // written by any instance of the service.
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns <code>true</code> if the playlist is currently being saved
     * or expanded
     *
     * @param context The <code>Context</code> to read preferences from
     * @return true if the playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needs the service's attached Context, which exists by onCreate but not in the
        // constructor.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a running or pending load is marked cancelled by
        // setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = PlaylistLoader.FileState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on one worker thread with one queued intent at a time, so load,
        // expand and save requests never overlap inside the service.
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_LOAD_ACTION.equals(action)) {
                // Status goes to LOADING before the filename is checked, so even a rejected
                // request passes through LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent
                        .getStringExtra(PLAYLIST_FILENAME_EXTRA);
                // A missing extra falls back to 24 hours; buildLoadIntent always sends 0.
                final long maxAgeMillis = intent.getLongExtra(
                        PLAYLIST_MAX_AGE_EXTRA,
                        DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                if (playlistFilename == null
                        || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist playlist = this.loadPlaylistFile(playlistFilename,
                            maxAgeMillis);
                    // Cancellation and loader failure outrank the result; any other null playlist
                    // reaches the NOT_LOADED branch, whose status extra holds the reason set in
                    // loadPlaylistFile, such as STALE or NOT_FOUND.
                    if (cancelled
                            || (loader != null && loader.isFailed())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else {
                        if (playlist == null) {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent
                                    .setAction(PLAYLIST_NOT_LOADED_INTENT);
                            notLoadedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(PLAYLIST_STATUS_EXTRA,
                                    status.name());
                            notLoadedIntent.putExtra(
                                    PLAYLIST_FILENAME_EXTRA, playlistFilename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        } else {
                            if (playlist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent
                                        .setAction(PLAYLIST_LOADED_INTENT);
                                playlistLoadedIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent so receivers that call
                                // getCurrentPlaylist get the new playlist.
                                Audio134722_PlaylistManager.currentPlaylist = playlist;
                                playlistLoadedIntent.putExtra(
                                        PLAYLIST_FILENAME_EXTRA,
                                        playlistFilename);
                                playlistLoadedIntent.putExtra(
                                        PLAYLIST_ID_EXTRA, playlist.id);
                                broadcastManager
                                        .sendBroadcast(playlistLoadedIntent);
                            }
                        }
                    }
                }
            } else if (PLAYLIST_EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the static field; the rest of this branch keeps using it even
                // after currentPlaylist is replaced below.
                final Playlist currentPlaylist = Audio134722_PlaylistManager.currentPlaylist;
                String currentPlaylistId = null;
                if (currentPlaylist != null) {
                    currentPlaylistId = currentPlaylist.id;
                    Playlist playlist = null;
                    // Each of the four ids must name a string-array resource; getStringArray
                    // throws Resources.NotFoundException for an id with no resource, such as the
                    // default 0.
                    final int fileResourceId = intent.getIntExtra(
                            FILES_RES_EXTRA, 0);
                    final int titleResourceId = intent.getIntExtra(
                            TITLES_RES_EXTRA, 0);
                    final int descriptionResourceId = intent.getIntExtra(
                            DESCRIPTIONS_RES_EXTRA, 0);
                    final int trackTypeResourceId = intent.getIntExtra(
                            TRACK_TYPES_RES_EXTRA, 0);
                    final String playlistFilename = intent.
                            getStringExtra(PLAYLIST_FILENAME_EXTRA);
                    // An empty filename turns saving off, but a null one does not, so with the
                    // flag set savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(playlistFilename) && intent
                            .getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    // The cancel flag is checked once before building; a cancel arriving later is
                    // caught through expander.isCancelled() below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Assigned to the field before building so onStartCommand can call
                            // cancel() on it mid-build.
                            expander = new PlaylistBuilder(
                                    currentPlaylist.id,
                                    currentPlaylist.name);
                            if (expander != null) {
                                final String[] files = res
                                        .getStringArray(fileResourceId);
                                final String[] titles = res
                                        .getStringArray(titleResourceId);
                                final String[] descriptions = res
                                        .getStringArray(descriptionResourceId);
                                final String[] trackTypes = res
                                        .getStringArray(trackTypeResourceId);
                                // Reads the volatile field once so the calls below all use the
                                // same builder.
                                final PlaylistBuilder expander = this.expander;
                                // The expander starts from the current playlist's lists. The
                                // resource arrays are passed separately to addTracks().
                                expander.files = currentPlaylist.files;
                                expander.descriptions = currentPlaylist.descriptions;
                                expander.titles = currentPlaylist.titles;
                                expander.trackTypes = currentPlaylist.trackTypes;
                                playlist = expander.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked first, so a cancelled run is reported as cancelled
                    // even if build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent
                                    .setAction(PLAYLIST_EXPANDED_INTENT);
                            playlistExpandedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            Audio134722_PlaylistManager.currentPlaylist = playlist;
                            playlistExpandedIntent.putExtra(PLAYLIST_ID_EXTRA,
                                    playlist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        // Saving runs in this same worker call after the EXPANDED broadcast, so
                        // listeners get EXPANDED first and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // With no current playlist, expansion fails at once and the error carries no
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (PLAYLIST_SAVE_ACTION.equals(action)) {
                // savePlaylist sets SAVING again; it saves whatever playlist was last loaded,
                // expanded or set.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(PLAYLIST_FILENAME_EXTRA));
            } else if (PLAYLIST_CANCEL_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
        return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because the worker may still be busy with an earlier request; the flags
            // it sets are read by that running request.
            if (PLAYLIST_CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service brings onDestroy, which repeats the cancel for a loader or
                // builder still running or pending.
                stopSelf();
            }
        }
        // The super call queues the intent for onHandleIntent, a cancel intent included.
        return super.onStartCommand(intent, flags, startId);
    }
}
