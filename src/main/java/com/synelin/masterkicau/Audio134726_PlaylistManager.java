/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist with an optional
 * age limit, expanding the current playlist with tracks from string-array resources, and saving it
 * to a file. The action of each request Intent selects a branch in onHandleIntent, and results go
 * out as local broadcasts carrying the filename, playlist id or status name. The current playlist
 * lives in a static field shared by all service instances, so an expand or save acts on whatever
 * the last load, expand or setCurrentPlaylist left there. Progress is kept both in a volatile
 * field and in private SharedPreferences, which the static is* helpers read from any context. A
 * cancel request is caught in onStartCommand on the main thread and flags the loader or builder
 * the worker is using.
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

public class Audio134726_PlaylistManager extends IntentService
{
    /**
     * Called while the static constants below are initialised, so every action and broadcast name
     * shares this prefix.
     */
    public static String getActionPrefix()
    {
        return "com.synelin.masterkicau.Audio134726.PlaylistManager.";
    }
    
    /**
     * Action names that select a branch in onHandleIntent; ACTION_CANCEL_LOADING does its work in
     * onStartCommand instead.
     */
    private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL_LOADING = getActionPrefix() + "action.CANCEL";    

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app process get them; each
     * broadcast also adds CATEGORY_DEFAULT.
     */
    private static final String PLAYLIST_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR";
    
    /**
     * Private preferences file that holds the last status name under STATUS_KEY; setStatus writes
     * it and readStatus reads it.
     */
    private static final String PREFERENCES_FILENAME = "com.synelin.masterkicau.Audio134726.PlaylistManager";
    
    private static final String STATUS_KEY = "STATUS";
    
    /**
     * Extra keys use a fixed prefix of their own, not getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.synelin.masterkicau.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.synelin.masterkicau.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.synelin.masterkicau.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.synelin.masterkicau.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.synelin.masterkicau.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.synelin.masterkicau.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.synelin.masterkicau.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.synelin.masterkicau.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.synelin.masterkicau.PlaylistManager.extra.STATUS";
    
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;       // 24h in millisecs
    
    /**
     * In-memory copy of the last status passed to setStatus. It is volatile because the worker
     * thread writes it while onDestroy reads it on the main thread; broadcastError also sends its
     * value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Set only in onStartCommand and never cleared in this class, so after a cancel every later
     * load or expand in the same service instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * The most recent loader and builder, kept so onStartCommand and onDestroy can cancel one
     * still in use; savePlaylist also replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Static, so it outlives each service instance, which IntentService stops once its queue is
     * empty; other classes read it through getCurrentPlaylist.
     */
    private static Playlist loadedPlaylist;
    
    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, while a load Intent without
     * EXTRA_MAX_AGE gets the 24h default instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent load = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio134726_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE, 0L);
        return load;
    }

    /* 
     * Loads a stored playlist.
     * 
     * @param filename The filename of the playlist to load.
     * @param maxAgeMillis The maximum age of a saved playlist. If positive, any saved playlist older than this
     * value will result in a PlaylistStatus.STALE
     * @return The loaded playlist or null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;
        
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null)
        {
            try
            {
                // The clock is read before load, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                
                // A loader that was cancelled but did not fail leaves the status untouched and the
                // result null; onHandleIntent then reports the cancel.
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    long diff = now - loader.timestamp;

                    // A negative diff means the timestamp lies after the current clock, and it is
                    // treated as stale too. Example: maxAge 86,400,000 with a build 25 h old gives
                    // diff 90,000,000, so the result is STALE and null is returned.
                    if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = loader.getPlaylist(this);                        
                        setStatus(PlaylistStatus.FRESH);     
                        
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it in loadedPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnf)
            {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
       
        return result;        
    }
    
    /* package */ static void setCurrentPlaylist(Playlist playlist)
    {
        // Lets other classes replace the shared playlist directly; a later expand or save request
        // then works on it.
        loadedPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING and
        // an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // SAVING is set before loader is replaced, so onDestroy, which does not cancel during
            // SAVING, leaves this save running.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            IOException ioError = null;

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    
                    setStatus(PlaylistStatus.SAVED);
                    
                    // Playlist successfully saved.
                    Intent savedBroadcast = new Intent();
                    savedBroadcast.setAction(PLAYLIST_SAVED_BROADCAST);
                    savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    savedBroadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedBroadcast);
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                    ioError = ioe;
                }
            }
            
            // Only a completed save returns here; an IOException falls through to the shared error
            // path below.
            if (ioError == null)
            {
                return;
            }
        }
            
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * An IntentService must always have a constructor that calls the super constructor. The
     * string supplied to the super constructor is used to give a name to the IntentService's
     * background thread.
     */
    public Audio134726_PlaylistManager()
    {
        super("Audio134726_PlaylistManager");
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        
        // The name is written after the field, so the in-memory status and the preferences hold
        // the same value once this returns.
        SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            
            if (edit != null)
            {
                edit.putString(STATUS_KEY, newStatus.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                edit.commit();
            }
        }
    }
    
    /**
     * The EXTRA_STATUS sent is the current status field, so callers set the error status first. A
     * null filename or id is left out of the broadcast.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(ERROR_BROADCAST);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
        {
            errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null)
        {
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    /**
     * Reads preferences rather than the instance field, so it works with no service running. A
     * missing key gives UNKNOWN; a stored string that is not a PlaylistStatus name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        
        if (prefs != null && prefs.contains(STATUS_KEY))
        {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }

    static Playlist getCurrentPlaylist()
    {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }    

    /**
     * EXPANDING counts as both loading and saving; an expand can end with savePlaylist when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so broadcastManager is set
        // before any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is marked CANCELLED only when no save is in progress, while a running or
        // pending builder is cancelled either way.
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            if (loader.isRunning() || loader.isPending())
            {
                loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }            
        }

        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel();                
            }            
        }
        
        super.onDestroy();
    }
    
    /**
     * The IntentService calls this method from the default worker thread with the intent that started
     * the service. When this method returns, IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Requests run one at a time on the worker thread, so loader, expander and status belong
        // to a single request at a time.
        if (intent != null)
        {
            String action = intent.getAction();
            
            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: with the 24h default, a playlist saved 30 minutes ago gives diff
                // 1,800,000, which is under the limit, so it loads as FRESH.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
                
                Intent notLoadedBroadcast = null;
                Intent loadedBroadcast = null;
                
                // A null or empty filename is rejected as ERROR_LOADING before any loader is made.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any one of three signals counts as a cancel: the service-wide flag, this
                    // loader's state, or a builder left cancelled by an earlier expand.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                // Broadcast that the playlist was successfully loaded.
                                loadedBroadcast = new Intent();
                                loadedBroadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                                loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // loadedPlaylist is set before sending, so a receiver calling
                                // getCurrentPlaylist gets the new playlist.
                                loadedPlaylist = playlist;
                                loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                                loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedBroadcast);
                            }
                        }
                        else
                        {
                            // Broadcast that no playlist was loaded, with the resulting status.
                            notLoadedBroadcast = new Intent();
                            notLoadedBroadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                            notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedBroadcast);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expanding needs a playlist already in loadedPlaylist from a load, an earlier
                // expand or setCurrentPlaylist; without one the request ends as ERROR_EXPANDING.
                Playlist base = loadedPlaylist;
                Playlist expanded = null;
                
                
                if (base != null)
                {
                    String basePlaylistId = base.id;
                    // Each of the four ids must name a string-array resource; a missing extra
                    // reads as 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist still runs and reports ERROR_SAVING. Example: filename "list"
                    // with the flag true saves, and filename "" never saves.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // The cancel flag is checked before any resource is read, and the early return
                    // skips every branch below.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    }                    
                    else if (base != null)
                    {
                        Resources res = getResources();
                        
                        if (res != null)
                        {
                            // A new builder replaces expander, so a cancel that arrives during
                            // addTracks or build reaches this one.
                            expander = new Playlist.PlaylistBuilder(basePlaylistId, base.name);
                            
                            if (expander != null)
                            {
                                String[] expandedEntries = res.getStringArray(filesResId);
                                String[] expandedTitles = res.getStringArray(titlesResId);
                                String[] expandedDescriptions = res.getStringArray(descriptionsResId);
                                String[] expandedTrackTypes = res.getStringArray(trackTypesResId);
                                
                                // Initial entries are base entries
                                expander.files = base.files;
                                expander.descriptions = base.descriptions;
                                expander.titles = base.titles;
                                expander.trackTypes = base.trackTypes;
                                
                                expanded = expander.addTracks(expandedEntries, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
                            }
                        }
                    }
                    
                    // Cancellation is checked before the result, so a builder cancelled mid-build
                    // reports CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                    else if (expanded != null)
                    {
                        // Order: status, AudioService, shared playlist and broadcast, then the
                        // optional save, which moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        AudioService.onPlaylistExpanded(expanded);
                        
                        // Broadcast that the playlist was successfully expanded.
                        if (expanded != null)
                        {
                            Intent expandedBroadcast = new Intent();
                            expandedBroadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expanded;
                            expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(expandedBroadcast);
                        }
                        
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                // With no loaded playlist or no filename, savePlaylist ends in ERROR_SAVING and an
                // error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL_LOADING.equals(action))
            {
                // Cancel is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {    
            String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so a cancel acts
            // while the worker is still busy with an earlier request instead of waiting behind it.
            if (ACTION_CANCEL_LOADING.equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // stopSelf ends the service; onDestroy then checks again for any loader or builder
                // still running or pending.
                stopSelf();
            }
        }
        
        // The superclass still queues the cancel intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
