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

/**
 * LOAD, EXPAND and SAVE run one at a time on the IntentService worker thread. CANCEL is caught in
 * onStartCommand on the main thread, because a queued intent would only run after the current work
 * ends. Status is kept in shared preferences so that the static getters can read it from any
 * context.
 */
public class Audio134719_PlaylistManager extends IntentService {
    /**
     * This is static, so it outlives each service instance. Only a successful load or expand
     * replaces it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These are volatile because onStartCommand and onDestroy write them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager mBroadcastManager;

    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio134719_PlaylistManager() {
        super("Audio134719_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist. Without this extra, onHandleIntent
     * falls back to 86400000 ms, which is 24 hours.
     */
    static Intent createLoadIntent(Context paramContext, String paramString) {
        Intent localIntent = new Intent("com.synelin.masterkicau.Audio134719.PlaylistManager.action.LOAD", null, paramContext, Audio134719_PlaylistManager.class);
        localIntent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", paramString);
        localIntent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return localIntent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws. Only a successful read
     * sets FRESH and notifies AudioService. A cancelled loader that throws nothing leaves the
     * status at LOADING; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String paramString, long paramLong) {
        this.playlistLoader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader loader = this.playlistLoader;
        Playlist localPlaylist = null;
        if (loader != null) {
            PlaylistStatus failureStatus;
            try {
                long l1 = System.currentTimeMillis();
                this.playlistLoader.load(this, paramString);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed()) {
                    // With a max age of 86400000 and a timestamp 90000000 ms old, the age exceeds
                    // the limit and the result is STALE. A timestamp 5000 ms in the future gives
                    // an age of -5000, which is also STALE.
                    long age = l1 - this.playlistLoader.timestamp;
                    // a positive max age rejects playlists that are too old or dated in the future
                    if (paramLong > 0L && (age < 0L || age > paramLong)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    localPlaylist = this.playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(localPlaylist);
                    return localPlaylist;
                }
                if (this.playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return localPlaylist;
            } catch (FileNotFoundException localFileNotFoundException) {
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException localIOException) {
                localIOException.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failureStatus);
        }
        return localPlaylist;
    }

    /**
     * A missing key gives UNKNOWN. A stored name that matches no PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException. The preferences name must match the one used in
     * setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.synelin.masterkicau.Audio134719.PlaylistManager", 0);
        if (localSharedPreferences != null)
            if (localSharedPreferences.contains("STATUS")) {
                String str = localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                localPlaylistStatus = PlaylistStatus.valueOf(str);
            }
        return localPlaylistStatus;
    }

    public static String getActionPrefix() {
        return "com.synelin.masterkicau.Audio134719.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist paramPlaylist) {
        currentPlaylist = paramPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and reports ERROR_SAVING. An
     * IOException falls through to the same error path. Only success sets SAVED and broadcasts
     * PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist paramPlaylist, String paramString) {
        if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString))) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(paramPlaylist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, paramString);
                setStatus(PlaylistStatus.SAVED);
                Intent localIntent = new Intent();
                localIntent.setAction("com.synelin.masterkicau.Audio134719.PlaylistManager.broadcast.PLAYLIST_SAVED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                localIntent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", paramString);
                this.mBroadcastManager.sendBroadcast(localIntent);
                return;
            } catch (IOException localIOException) {
                localIOException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(paramString, null);
    }

    /**
     * commit() writes synchronously, so the status is stored before any broadcast that follows.
     * Receivers that call getStatus therefore see the new value.
     */
    private void setStatus(PlaylistStatus paramPlaylistStatus) {
        this.status = paramPlaylistStatus;
        SharedPreferences localSharedPreferences = getSharedPreferences("com.synelin.masterkicau.Audio134719.PlaylistManager", 0);
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("STATUS", paramPlaylistStatus.name());
                localEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the current field, so setStatus must be called before this.
     */
    private void broadcastError(String paramString1, String paramString2) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.synelin.masterkicau.Audio134719.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.STATUS", this.status.name());
        if (paramString1 != null)
            localIntent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", paramString1);
        if (paramString2 != null)
            localIntent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.PLAYLIST_ID", paramString2);
        this.mBroadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper paramContextWrapper) {
        return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
        return localPlaylistStatus == PlaylistStatus.LOADING || localPlaylistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
        return localPlaylistStatus == PlaylistStatus.SAVING || localPlaylistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running or pending loader is left alone while the status is SAVING. An expander is
     * cancelled in every status.
     */
    @Override
    public void onDestroy() {
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isRunning()) || (this.playlistLoader.isPending())))
            this.playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending())))
            this.playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent paramIntent) {
        // A null intent does nothing and leaves the stored status unchanged.
        if (paramIntent == null) {
            return;
        }
        String str1 = paramIntent.getAction();
        if ("com.synelin.masterkicau.Audio134719.PlaylistManager.action.LOAD".equals(str1)) {
            setStatus(PlaylistStatus.LOADING);
            String str3 = paramIntent.getStringExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME");
            // LOADING is stored before the filename is checked, so an empty name moves from
            // LOADING to ERROR_LOADING.
            long l = paramIntent.getLongExtra("com.synelin.masterkicau.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((str3 == null) || ("".equals(str3))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(str3, null);
                return;
            }
            Playlist localPlaylist = loadPlaylist(str3, l);
            // Cancellation is checked after the load returns. A cancelled run reports
            // CANCELLED_LOADING even if a playlist was read.
            if (this.cancelled || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(str3, null);
                return;
            }
            if (localPlaylist != null) {
                Intent localIntent = new Intent();
                localIntent.setAction("com.synelin.masterkicau.Audio134719.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                // currentPlaylist is replaced before the broadcast, so receivers that call
                // getCurrentPlaylist get the new playlist.
                currentPlaylist = localPlaylist;
                localIntent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", str3);
                localIntent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
                this.mBroadcastManager.sendBroadcast(localIntent);
                return;
            }
            // At this point the status is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when
            // the loader was cancelled without throwing.
            Intent localIntent = new Intent();
            localIntent.setAction("com.synelin.masterkicau.Audio134719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            localIntent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.STATUS", this.status.name());
            localIntent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", str3);
            this.mBroadcastManager.sendBroadcast(localIntent);
            return;
        }
        if ("com.synelin.masterkicau.Audio134719.PlaylistManager.action.EXPAND".equals(str1)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works only on a playlist already set by a load, a previous expand or
            // setCurrentPlaylist.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String str2 = sourcePlaylist.id;
            boolean bool1 = false;
            // A missing resource id defaults to 0. Resources.getStringArray throws
            // Resources.NotFoundException for an id that does not exist.
            int j = paramIntent.getIntExtra("com.synelin.masterkicau.PlaylistManager.extra.FILES_RES_ID", 0);
            int k = paramIntent.getIntExtra("com.synelin.masterkicau.PlaylistManager.extra.TITLES_RES_ID", 0);
            int m = paramIntent.getIntExtra("com.synelin.masterkicau.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int n = paramIntent.getIntExtra("com.synelin.masterkicau.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String str4 = paramIntent.getStringExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME");
            // A null filename passes this check. savePlaylist then reports ERROR_SAVING after the
            // expand has succeeded.
            if ((!"".equals(str4)) && (paramIntent.getBooleanExtra("com.synelin.masterkicau.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
                bool1 = true;
            Playlist localObject;
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else {
                Resources localResources = getResources();
                if (localResources != null) {
                    this.playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                    if (this.playlistExpander != null) {
                        String[] arrayOfString1 = localResources.getStringArray(j);
                        String[] arrayOfString2 = localResources.getStringArray(k);
                        String[] arrayOfString3 = localResources.getStringArray(m);
                        String[] arrayOfString4 = localResources.getStringArray(n);
                        Playlist.PlaylistBuilder expander = this.playlistExpander;
                        expander.author = sourcePlaylist.author;
                        expander.description = sourcePlaylist.description;
                        expander.created = sourcePlaylist.created;
                        expander.version = sourcePlaylist.version;
                        localObject = expander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
                    } else {
                        localObject = null;
                    }
                } else {
                    localObject = null;
                }
            }
            // An expander cancelled during build overrides a non-null result.
            if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, str2);
                return;
            }
            if (localObject != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(localObject);
                Intent localIntent = new Intent();
                localIntent.setAction("com.synelin.masterkicau.Audio134719.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = localObject;
                localIntent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.PLAYLIST_ID", localObject.id);
                this.mBroadcastManager.sendBroadcast(localIntent);
                // The save runs after the EXPANDED broadcast, so the status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (bool1) {
                    savePlaylist(localObject, str4);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, str2);
            }
            return;
        }
        if ("com.synelin.masterkicau.Audio134719.PlaylistManager.action.SAVE".equals(str1)) {
            // savePlaylist sets SAVING again only when its arguments are valid. Otherwise the
            // status goes straight from SAVING to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME"));
        }
    }

    /**
     * CANCEL acts here immediately, not in queue order. The intent still reaches onHandleIntent,
     * which matches no action for it and does nothing.
     */
    @Override
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
        if ((paramIntent != null) && ("com.synelin.masterkicau.Audio134719.PlaylistManager.action.CANCEL".equals(paramIntent.getAction()))) {
            this.cancelled = true;
            if (this.playlistLoader != null)
                this.playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            if (this.playlistExpander != null)
                this.playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(paramIntent, paramInt1, paramInt2);
    }
}
