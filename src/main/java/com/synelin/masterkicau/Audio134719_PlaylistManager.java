/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work from the intent's action string. Each step records its progress through
 * setStatus, which keeps the status in a field and in SharedPreferences so the static is* helpers
 * can read it without an instance. Results go out as local broadcasts. The static currentPlaylist
 * links the actions: a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it, so they
 * need an earlier LOAD, EXPAND or setCurrentPlaylist. CANCEL is handled on the main thread in
 * onStartCommand by flagging the loader, the expander and the cancelled field, which the worker
 * thread checks.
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

public class Audio134719_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance. Components in the same process reach it
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, so it is volatile.
     * No shown code resets it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager mBroadcastManager;

    /**
     * Kept in fields so that onStartCommand and onDestroy can cancel whichever loader or builder
     * the worker is using.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Mirrors the last value given to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio134719_PlaylistManager() {
        super("Audio134719_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
     * gets 86400000 ms, one day, in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.synelin.masterkicau.Audio134719.PlaylistManager.action.LOAD", null, context, Audio134719_PlaylistManager.class);
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws. Only a successful read
     * sets FRESH and notifies AudioService. A cancelled loader that throws nothing leaves the
     * status at LOADING; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.playlistLoader != null) {
            PlaylistStatus failureStatus;
            try {
                // The current time is taken before load, so age is measured from when loading
                // started. Example with one day: a timestamp 90000000 ms before now gives age
                // 90000000 > 86400000, which is STALE.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed()) {
                    long age = now - this.playlistLoader.timestamp;
                    // a positive max age rejects playlists that are too old or dated in the future
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // The playlist is only taken from the loader after the age check passes.
                    playlist = this.playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A cancelled loader that has not failed leaves the status unchanged and returns
                // null.
                if (this.playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failureStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any context. It
     * gives UNKNOWN when no status has been stored. valueOf throws if the stored text is not a
     * constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.synelin.masterkicau.Audio134719.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        return status;
    }

    /**
     * Matches the start of the action and broadcast names used here, but not the extra keys, which
     * lack the Audio134719 part.
     */
    public static String getActionPrefix() {
        return "com.synelin.masterkicau.Audio134719.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
     * broadcast. An IOException also falls through to that path. A successful save returns early
     * so that path is skipped.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field, like the load path's loader. onDestroy leaves it alone while
            // the status is SAVING.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.synelin.masterkicau.Audio134719.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", filename);
                this.mBroadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously on the calling thread, so the new status is in preferences
     * before the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.synelin.masterkicau.Audio134719.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so each caller sets the failure status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.synelin.masterkicau.Audio134719.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
            intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.mBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This helper and the two below read the persisted status. A status stays as stored until the
     * next setStatus call, even after this instance is destroyed.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast manager is set by the time
        // onHandleIntent uses it.
        this.mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a running or pending loader or builder is cancelled. The loader is left alone while
        // the status is SAVING.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isRunning()) || (this.playlistLoader.isPending())))
            this.playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending())))
            this.playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.synelin.masterkicau.Audio134719.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the filename is checked, so a missing filename moves
            // straight from LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME");
            long maxAgeMillis = intent.getLongExtra("com.synelin.masterkicau.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after loading and outranks a returned playlist. If CANCEL
            // arrives after a successful read, AudioService has already been notified and FRESH
            // stored, but CANCELLED_LOADING replaces it.
            if (this.cancelled || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.synelin.masterkicau.Audio134719.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                // currentPlaylist is replaced before the broadcast, so receivers that call
                // getCurrentPlaylist see the new playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.mBroadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            // At this point the status is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when
            // the loader was cancelled without throwing.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.synelin.masterkicau.Audio134719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.STATUS", this.status.name());
            broadcastIntent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", filename);
            this.mBroadcastManager.sendBroadcast(broadcastIntent);
            return;
        }
        if ("com.synelin.masterkicau.Audio134719.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // A local copy keeps the source fixed even if setCurrentPlaylist runs on another
            // thread during expansion.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = sourcePlaylist.id;
            boolean saveAfterExpanding = false;
            // These four ids name string-array resources that addTracks receives together. A
            // missing extra gives 0.
            int filesResId = intent.getIntExtra("com.synelin.masterkicau.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.synelin.masterkicau.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.synelin.masterkicau.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.synelin.masterkicau.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME");
            // Only an empty filename blocks the save here. A null filename passes this check, and
            // savePlaylist then reports ERROR_SAVING.
            if ((!"".equals(filename)) && (intent.getBooleanExtra("com.synelin.masterkicau.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
                saveAfterExpanding = true;
            Playlist expandedPlaylist;
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // The builder takes the source's id and name, and the lines below copy its
                    // other metadata, so the expanded playlist keeps the source's identity.
                    this.playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                    if (this.playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder expander = this.playlistExpander;
                        expander.author = sourcePlaylist.author;
                        expander.description = sourcePlaylist.description;
                        expander.created = sourcePlaylist.created;
                        expander.version = sourcePlaylist.version;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
            }
            // The builder may have been cancelled from the main thread while tracks were being
            // added. That is checked before the result is used.
            if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.synelin.masterkicau.Audio134719.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                // Replaced before PLAYLIST_EXPANDED is sent. Any save follows that broadcast, so
                // receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                this.mBroadcastManager.sendBroadcast(broadcastIntent);
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if ("com.synelin.masterkicau.Audio134719.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist stores SAVING again once its arguments pass the check. A failed check
            // changes SAVING to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME"));
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while earlier
     * work is still running. The intent is then queued like any other, and onHandleIntent matches
     * no action for it. stopSelf leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ("com.synelin.masterkicau.Audio134719.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistLoader != null)
                this.playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            if (this.playlistExpander != null)
                this.playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
