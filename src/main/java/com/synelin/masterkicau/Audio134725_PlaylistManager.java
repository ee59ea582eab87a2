/*
 * Loads, expands and saves a playlist on an IntentService worker thread, and reports each outcome
 * as a local broadcast. A request is an explicit intent whose action is the shared prefix plus a
 * suffix, and onHandleIntent sends it to one of three paths. Loading reads a file through
 * Playlist.PlaylistLoader and checks its age. Expansion feeds string-array resources into a
 * Playlist.PlaylistBuilder. Saving writes through a loader built from the playlist. The latest
 * playlist lives in a static field that saving and other components read, and AudioService is told
 * of each loaded or expanded playlist. Each step records a PlaylistStatus in a volatile field and
 * in private shared preferences, which the static query helpers read. A cancel intent is caught in
 * onStartCommand on the main thread: it sets flags on the running loader or builder and stops the
 * service.
 */
package com.synelin.masterkicau;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio134725_PlaylistManager extends IntentService {
    
    /**
     * IntentService uses the name passed to super to name its worker thread.
     */
    public Audio134725_PlaylistManager() {
        super("Audio134725_PlaylistManager");
        
    }
    
    /**
     * Builds an explicit intent for a load request. Its max age is 0, which turns off the
     * staleness check in loadPlaylist, so a file of any age is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent;
        intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context,
                Audio134725_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    /**
     * Reads the status that setStatus last stored, not the live field of a running instance, so it
     * works without a reference to the service. It returns UNKNOWN when the preferences are null
     * or hold no status yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status;
        SharedPreferences pref;
        
        status = PlaylistStatus.UNKNOWN;
        
        pref = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        
        if (pref != null) {
            if (pref.contains(STATUS)) {
                // The stored enum name is turned back into a PlaylistStatus with valueOf.
                status = PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }
    
    /**
     * Like the helpers below, this checks the persisted status; expansion counts as busy for both
     * loading and saving.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final boolean result;
        final PlaylistStatus status;
        
        status = getStatus(contextWrapper);
        result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        
        return result;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final boolean result;
        final PlaylistStatus status;
        
        status = getStatus(contextWrapper);
        result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        
        return result;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final boolean result;
        final PlaylistStatus status;
        
        status = getStatus(contextWrapper);
        result = status == PlaylistStatus.EXPANDING;
        
        return result;
    }
    
    /**
     * The static field is shared with every instance of the service, so the playlist outlives the
     * service that loaded it.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Every broadcast below goes through this manager, so it must be set before any intent is
        // handled; IntentService calls onCreate first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        String action;
        
        // A null action matches none of the branches, so the intent is ignored.
        if (intent != null) {
            action = intent.getAction();
            
            if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the age limit defaults to one day in milliseconds;
                // createLoadIntent always sets it to 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                
                // A null or empty filename skips the loader entirely and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist sets the status itself: FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING. If the loader was cancelled, it leaves the status at LOADING.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    
                    // A cancel request that arrives while loadPlaylist runs sets either the flag
                    // or the loader's state. Either one routes to CANCELLED_LOADING here, even if
                    // a playlist came back.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Broadcast to other components that the load completed.
                                final Intent intentResult;
                                
                                intentResult = new Intent();
                                intentResult.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_LOADED);
                                intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist is stored for later SAVE and EXPAND requests
                                // and for other components.
                                loadedPlaylist = playlist;
                                intentResult.putExtra(EXTRA_FILENAME, filename);
                                intentResult.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                
                                broadcastManager.sendBroadcast(intentResult);
                            }
                        }
                        else {
                            // Broadcast to other components that the load failed.
                            final Intent intentResult;
                            
                            intentResult = new Intent();
                            intentResult.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            intentResult.putExtra(EXTRA_STATUS, status.name());
                            intentResult.putExtra(EXTRA_FILENAME, filename);
                            
                            broadcastManager.sendBroadcast(intentResult);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcastError reads the status field, so the status has to be set
                        // before the call for the broadcast to carry CANCELLED_LOADING.
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                final Playlist currentPlaylist;
                
                // Expansion works only on the playlist already held in the static field. If a LOAD
                // has not succeeded and setLoadedPlaylist was not called, the request reports
                // ERROR_EXPANDING with no ids.
                currentPlaylist = loadedPlaylist;
                
                if (currentPlaylist != null) {
                    Playlist expandedPlaylist;
                    final String playlistId;
                    final int filesResId;
                    final int titlesResId;
                    final int descriptionsResId;
                    final int trackTypesResId;
                    String filename;
                    final boolean saveAfterExpand;
                    
                    expandedPlaylist = null;
                    
                    playlistId = currentPlaylist.id;
                    
                    // Each resource id defaults to 0 when its extra is missing.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both the extra set to true and a filename other
                    // than the empty string.
                    saveAfterExpand = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources;
                        final String[] files;
                        final String[] titles;
                        final String[] descriptions;
                        final String[] trackTypes;
                        
                        resources = getResources();
                        
                        if (resources != null) {
                            // A fresh builder with the current id and name. It is stored in the
                            // field so that onStartCommand and onDestroy can cancel it mid-build.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            
                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                
                                // Transfer the files, descriptions, titles and track
                                // types from the loaded playlist to the expander.
                                expander.files = currentPlaylist.files;
                                expander.descriptions = currentPlaylist.descriptions;
                                expander.titles = currentPlaylist.titles;
                                expander.trackTypes = currentPlaylist.trackTypes;
                                
                                // Build the expanded playlist from the resource arrays.
                                expandedPlaylist = expander.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Cancellation wins over success: a playlist built while a cancel arrived is
                    // discarded and reported as CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast goes out, so receivers
                        // reacting to it find the service already updated.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        
                        if (expandedPlaylist != null) {
                            // Broadcast to other components that the expansion completed.
                            final Intent intentResult;
                            
                            intentResult = new Intent();
                            intentResult.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // request writes the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            intentResult.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            
                            broadcastManager.sendBroadcast(intentResult);
                        }
                        
                        if (saveAfterExpand) {
                            // savePlaylist sets SAVING, then SAVED or ERROR_SAVING, and broadcasts
                            // the matching result.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
                final String filename;
                
                setStatus(PlaylistStatus.SAVING);
                
                filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Saves whatever playlist the static field holds. If it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            }
            else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                // Nothing to do. Cancelling the service will happen in onStartCommand().
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        boolean cancel;
        
        cancel = false;
        
        if (intent != null) {
            final String action;
            
            action = intent.getAction();
            cancel = (getActionPrefix() + ACTION_CANCEL).equals(action);
        }
        
        // Example: during a long load, the cancel sets the loader's state to CANCELLED.
        // loadPlaylist then sees isCancelled, returns null, and onHandleIntent reports
        // CANCELLED_LOADING.
        if (cancel) {
            cancelled = true;
            
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
            
            if (expander != null) {
                expander.cancel();
            }
            
            // stopSelf asks the system to stop the service, which leads to onDestroy. The cancel
            // intent is still passed to super below and queued.
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is writing a file and is left untouched.
        // Otherwise a running or pending loader is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * Returns the playlist only when the file loads, is not cancelled or failed, and passes the
     * age check. Every other outcome returns null and, except on cancellation, records a status
     * explaining why.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        final long loadStartTime;
        Playlist playlist;
        
        playlist = null;
        
        // The field, not a local, holds the loader so that onStartCommand and onDestroy can mark
        // it cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            try {
                // The start time is taken before loading, so time spent reading the file does not
                // count toward the file's age.
                loadStartTime = System.currentTimeMillis();
                loader.load(this, filename);
                
                if (!loader.isCancelled()) {
                    if (!loader.isFailed()) {
                        final long actualAge;
                        
                        // Example: timestamp 1,000 and a start time of 86,402,000 give an age
                        // of 86,401,000 ms. That is just over the one-day default, so the file is
                        // STALE. A negative age, from a timestamp after the load started, is
                        // also stale unless the check is off.
                        actualAge = loadStartTime - loader.timestamp;
                        
                        // When the limit is 0 or negative, the age is not checked at all.
                        // Otherwise the age must lie between 0 and the limit inclusive, so a
                        // timestamp exactly maxAgeMillisecs old is still FRESH.
                        if (maxAgeMillisecs <= 0 || (actualAge >= 0 && actualAge <= maxAgeMillisecs)) {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            
                            // Keep a reference to the loaded playlist in the AudioService.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                        else {
                            setStatus(PlaylistStatus.STALE);
                            playlist = null;
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        playlist = null;
                    }
                }
                else {
                    playlist = null;
                }
            }
            catch (final FileNotFoundException fileNotFoundException) {
                // A missing file is reported as NOT_FOUND, apart from other I/O failures, which
                // become ERROR_LOADING below.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            }
            catch (final IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        
        return playlist;
    }
    
    /**
     * On success, returns right after the SAVED broadcast. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by one wrapping the playlist. That is why onDestroy
            // checks for SAVING before marking the loader cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader == null) {
                return;
            }
            
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                final Intent intent;
                
                intent = new Intent();
                intent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                
                broadcastManager.sendBroadcast(intent);
                
                return;
            }
            catch (final IOException ioException) {
                ioException.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Action strings are this prefix plus a suffix such as "action.LOAD". The extras use their own
     * full names and do not use the prefix.
     */
    public static String getActionPrefix() {
        return "com.synelin.masterkicau.Audio134725.PlaylistManager.";

    }
    /**
     * Updates the in-memory field first, then persists it. commit writes synchronously, so
     * getStatus sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        SharedPreferences prefs;
        
        this.status = status;
        
        prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        
        if (prefs != null) {
            final SharedPreferences.Editor editor;
            
            editor = prefs.edit();
            
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The error broadcast carries the current status name. The filename and the playlist id are
     * added only when not null, so a receiver has to allow for either being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent;
        
        intent = new Intent();
        intent.setAction(getActionPrefix() + ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);
    }
    
    static final String EXTRA_FILENAME = "com.synelin.masterkicau.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.synelin.masterkicau.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.synelin.masterkicau.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String ACTION_BROADCAST_ERROR = "broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_CANCEL = "action.CANCEL";
    private static final String ACTION_EXPAND = "action.EXPAND";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_LOAD = "action.LOAD";
    private static final String ACTION_SAVE = "action.SAVE";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.synelin.masterkicau.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.synelin.masterkicau.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.synelin.masterkicau.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.synelin.masterkicau.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.synelin.masterkicau.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.synelin.masterkicau.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SHARED_PREFS_NAME = "com.synelin.masterkicau.Audio134725.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * Shared across instances and exposed through the static getter and setter. It holds the
     * latest loaded or expanded playlist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * changes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Once set by a cancel request, this is never cleared in the code shown.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
}
