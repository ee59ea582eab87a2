/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Progress is kept as a PlaylistStatus that
 * setStatus writes both to a field and to SharedPreferences, so the static helpers can read it
 * without a service instance. The loaded or expanded playlist is held in a static field that
 * outlives the service: LOAD and EXPAND replace it, while EXPAND and SAVE read it, so EXPAND needs
 * an earlier load or setCurrentPlaylist. Cancel requests are handled in onStartCommand on the main
 * thread, which sets flags and loader or builder state that the worker checks after each task.
 */
package com.synelin.masterkicau;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio562700_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names start with PREFIX, while extras use the shorter EXTRA_PREFIX, so
     * getActionPrefix matches actions and broadcasts but not extra keys.
     */
    private static final String PREFIX = "com.synelin.masterkicau.Audio562700.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.synelin.masterkicau.PlaylistManager.";
    public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME = "com.synelin.masterkicau.Audio562700.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Used only when a load intent has no EXTRA_MAX_AGE; createLoadIntent always sets that extra
     * to 0.
     */
    private static final long DEFAULT_MAX_AGE = AlarmManager.INTERVAL_DAY; // default is 24 hours

    // intent actions handled by this service and their extras
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RESID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // intent actions broadcast upon completion of actions
    private static final String BROADCAST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    // extras of the broadcast intents
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Both are assigned on the worker thread and read on the main thread by onStartCommand and
     * onDestroy; volatile lets a cancel reach the task that is currently running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the persisted status; onDestroy and the error and not-loaded broadcasts read this
     * field rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    // the current playlist
    private static Playlist currentPlaylist;

    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public Audio562700_PlaylistManager() {
        super("Audio562700_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file loads whatever its
     * age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio562700_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }
    
    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error, and sets a
     * matching status in every case except a plain cancel, which the caller detects through
     * loader.isCancelled. On success it notifies AudioService before the caller stores and
     * broadcasts the playlist.
     */
    private Playlist loadPlaylist(String filename, long maxageInMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the age is measured from when loading started.
                long nowInMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // loading was cancelled or cannot go on.  Exit now
                    if (loader.isFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long ageInMillis = nowInMillis - loader.timestamp;
                // A max age of zero or less turns the staleness check off. A timestamp in the
                // future counts as stale. With the one-day default of 86,400,000 ms, a playlist
                // built 25 hours ago is 90,000,000 ms old and gives STALE.
                if (maxageInMillis > 0 && (ageInMillis < 0 || ageInMillis > maxageInMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any context without a running service. A
     * missing key gives UNKNOWN, and a stored name with no matching constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_STATUS)) {
            String statusName = settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio562700_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * SAVING is set before writing so that onDestroy will not cancel the loader mid-write. A null
     * playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING and
     * an error broadcast; only success returns early with a SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_SAVED);
                // Set the category for the intent
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                // Broadcast the completion
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after sees the new value.
     * Callers set the status before broadcastError, because that method reads this field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, this.status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is whatever setStatus stored last, so each caller sets its error status
     * first. The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        // Set the category for the intent
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        // Broadcast the completion
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three checks read the persisted status, so they reflect the last state this service
     * recorded, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        // onCreate runs before any intent is delivered, so every broadcast in the handlers can
        // rely on broadcaster being set.
        super.onCreate();
        // make sure the broadcaster is available.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if we're not saving, then go ahead and cancel the loader;
        // immediate termination of saving may result in corruption
        // of the playlist file.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles one queued intent at a time. Each branch first records a working status, then
     * finishes by setting a final status and broadcasting the result or an error.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A load intent without this extra uses the one-day default.
                final long maxageInMillis = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxageInMillis);
                // This check happens after loading because a cancel arrives on another thread. A
                // cancel wins even over a loaded playlist, which is then neither stored nor
                // broadcast as loaded.
                if (this.cancelled ||
                        (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    // loading was cancelled.  Exit now
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_LOADED);
                        // Set the category for the intent
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success, so a failed or stale load
                        // keeps the previous playlist.
                        Audio562700_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        // Broadcast the completion
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing was loaded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                    // Set the category for the intent
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on the playlist from an earlier load or setCurrentPlaylist.
                // Without one, it reports ERROR_EXPANDING with no filename or id.
                Playlist current = Audio562700_PlaylistManager.currentPlaylist;
                if (current == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = current.id;

                // Each resource id defaults to 0, which is never a valid resource, so
                // getStringArray would throw Resources.NotFoundException. All four ids must be
                // supplied.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test. If EXTRA_SAVE is true,
                // savePlaylist then reports ERROR_SAVING after a successful expansion.
                final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE, false);
                Playlist playlist = null;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The builder takes the current id and name, and the following lines copy
                        // location, format, category and options. The expanded playlist therefore
                        // keeps the same id, so playlistId stays valid for later error broadcasts.
                        this.expander = new Playlist.PlaylistBuilder(current.id, current.name);
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            this.expander.location = current.location;
                            this.expander.format = current.format;
                            this.expander.category = current.category;
                            this.expander.options = current.options;
                            playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during addTracks or build marks the builder as cancelled.
                // It is checked before the result is stored or announced.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    // Order of steps: set EXPANDED, notify AudioService, replace currentPlaylist,
                    // broadcast, then optionally save. Saving moves the status on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    this.setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_EXPANDED);
                        // Set the category for the intent
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio562700_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. If no playlist has been loaded, currentPlaylist
                // is null and the result is ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio562700_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for every start request before the intent is queued, so a cancel
     * takes effect while the worker is busy. Marking the loader CANCELLED and calling
     * expander.cancel let running tasks stop. The intent is still passed to super and queued,
     * where the CANCEL branch does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // if this is a cancel command, then cancel the appropriate task
        String action = (intent != null) ? intent.getAction() : null;
        if (action != null && ACTION_CANCEL.equals(action)) {
            this.cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf with no start id stops the service even if more intents are queued, which
            // leads to onDestroy.
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
