/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a playlist file and checks its
 * age against a limit. On success the playlist goes into a static field, which expand and save
 * later read. Expand rebuilds that playlist with tracks taken from string-array resources and can
 * save the result to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through the static status helpers. A cancel
 * intent is handled in onStartCommand on the main thread, which flags the worker and its current
 * loader or builder through volatile fields.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio134723_PlaylistManager extends IntentService
{
    /**
     * Shared prefix for actions and broadcasts. With its final dot removed, it also names the
     * SharedPreferences file that holds the status.
     */
    private static final String ACTION_PREFIX               =
            "com.synelin.masterkicau.Audio134723.PlaylistManager.";
    private static final String EXTRA_PREFIX                =
            "com.synelin.masterkicau.PlaylistManager.extra.";
    private static final String ACTION_LOAD                 = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND               = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE                 = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL               = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED   =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED    =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR             = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME              =
            EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID           =
            EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS                =
            EXTRA_PREFIX + "STATUS";
    /**
     * A value of 0 or below turns off the age check in loadPlaylist. When this extra is absent,
     * onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS     =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID          =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Has no effect when the filename extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING  =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Key under which setStatus stores the status enum name and getStatus reads it back.
     */
    private static final String STATUS_PREF                 = "STATUS";
    /**
     * These are volatile because onStartCommand and onDestroy write them on the main thread while
     * onHandleIntent reads them on the worker thread. Only onStartCommand sets cancelled, and it
     * stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static, so the playlist outlives each service instance. LOAD and EXPAND replace it on
     * success, and EXPAND and SAVE take their input from it.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value given to setStatus; the error and not-loaded broadcasts copy it into
     * their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio134723_PlaylistManager()
    {
        super("Audio134723_PlaylistManager");
    }

    /**
     * Builds an {@link Intent} for asynchronously loading a playlist. Emits
     * Broadcast Intents via a LocalBroadcastManager upon successful loading or
     * failure.
     * When successfully loading a playlist, the Broadcast Intent emitted
     * by this service will contain the playlist ID in its extra
     * EXTRA_PLAYLIST_ID.
     * If loading fails, an action of BROADCAST_PLAYLIST_NOT_LOADED
     * will be received in the emitted Intent.
     * The maximum age is set to 0, so the playlist is loaded whatever its age.
     *
     * @param context           the calling context
     * @param filename          the name of the playlist file to load
     * @return  the Intent
     */
    static Intent createLoadIntent(Context context,
                                   String filename)
    {
        Intent intent =
                new Intent(ACTION_LOAD,
                           null,
                           context,
                           Audio134723_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null when the file is missing, unreadable, cancelled, failed or
     * stale. Sets FRESH, STALE, NOT_FOUND or ERROR_LOADING (also on a failure that throws nothing),
     * but leaves the status unchanged on cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;
        PlaylistStatus errorStatus = PlaylistStatus.NOT_FOUND;

        // Kept in a field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The age is measured from when the load started, not from when it finished.
                long loadStartTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load matches neither branch, so the status stays LOADING until
                // onHandleIntent changes it to CANCELLED_LOADING.
                if ((!loader.isCancelled()) &&
                        (!loader.isFailed()))
                {
                    // Worked example: a file stamped two days before the load, with the default
                    // limit of 86,400,000 ms, has an age of 172,800,000. That is over the limit,
                    // so the status becomes STALE and null is returned. A timestamp later than the
                    // start time gives a negative age and is also treated as stale.
                    long ageMillis = loadStartTime - loader.timestamp;

                    // A limit of 0 or less accepts a file of any age.
                    if ((maxAgeMillis > 0) &&
                            ((ageMillis < 0) ||
                                    (ageMillis > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only the fresh branch notifies AudioService; a stale file never reaches
                        // it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // reports NOT_FOUND rather than ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
                setStatus(errorStatus);
            }
            catch (IOException e)
            {
                errorStatus = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
                setStatus(errorStatus);
            }
        }

        return result;
    }

    /**
     * Reads the value that setStatus persisted, so it works from any context of the app, not just
     * the running service. It returns UNKNOWN when nothing has been stored yet. The stored string
     * must be the name of a PlaylistStatus constant, as valueOf requires.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0,
                            ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if ((settings != null) &&
            settings.contains(STATUS_PREF))
        {
            result =
                PlaylistStatus.valueOf(settings.getString(STATUS_PREF,
                        PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts in both this check and isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code replace the playlist that EXPAND and SAVE read.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Null or empty input sets ERROR_SAVING and broadcasts an error without touching any file.
     * Otherwise the playlist is wrapped in a loader and written, and the method broadcasts
     * PLAYLIST_SAVED with the filename. If an IOException occurs, it sets ERROR_SAVING and sends
     * an error broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) ||
            (filename == null) ||
            "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            // SAVING is set before the write so that onDestroy leaves this loader's state alone.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field and persists the enum name. commit writes synchronously, so a getStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus aStatus)
    {
        status = aStatus;
        SharedPreferences settings =
                getSharedPreferences(ACTION_PREFIX.substring(0,
                        ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(STATUS_PREF, aStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field, so setStatus must run first for the broadcast to
     * report the right error. Filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast path depends on this manager, and onCreate runs before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader is left alone while the status is SAVING, so a write in progress is not
        // marked cancelled. A builder that is pending or running is cancelled regardless of
        // status.
        if ((status != PlaylistStatus.SAVING) &&
            (loader != null) &&
            (loader.isPending() ||
             loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if ((expander != null) &&
            (expander.isPending() ||
             expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, and dispatches on the action. A null intent
     * or an unrecognised action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename check, so getStatus reports it even for a
                // request that then fails.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 × 3600 × 1000 = 86,400,000 ms, computed in long arithmetic.
                // Intents built by createLoadIntent pass 0 instead.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                            24L * 3600L * 1000L);  // One day

                if ((filename == null) ||
                    "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is tested before the result, so a playlist that finished loading is
                // discarded here if the cancel flag was set in the meantime.
                if (cancelled ||
                    ((loader != null) &&
                     loader.isCancelled()) ||
                    ((expander != null) &&
                     expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    // Sending a message that the loading of the playlist is
                    // done, successful and the playlist ID
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored only on success, so a failed or stale load leaves the previous
                        // playlist in place.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // Sending a message that the loading of the playlist
                    // failed.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist origPlaylist = loadedPlaylist;
                // Expansion needs a prior successful load or a setLoadedPlaylist call.
                if (origPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String origPlaylistId = origPlaylist.id;

                Playlist playlist = null;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypeStrings;

                // All four resource IDs default to 0 when absent. Callers must pass real
                // string-array IDs, because each one is looked up with getStringArray.
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Example: a filename of "" turns saving off even when the flag is true. A null
                // filename passes this check, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                    ((!"".equals(filename)) &&
                     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Only the service flag is checked here. A cancel that arrives during building is
                // caught afterwards through the builder's own cancelled state.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylist.id);
                    return;
                }
                else if (origPlaylist != null)
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                        // Kept in a field so a cancel or onDestroy can stop it. The id and name
                        // come from the original, and the metadata copied below carries the
                        // remaining details over.
                        expander =
                            new Playlist.PlaylistBuilder(origPlaylist.id,
                                                         origPlaylist.name);
                        if (expander != null)
                        {
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypeStrings = res.getStringArray(trackTypesResId);
                            expander.description =
                                origPlaylist.description;
                            expander.copyright =
                                origPlaylist.copyright;
                            expander.author =
                                origPlaylist.author;
                            expander.date =
                                origPlaylist.date;
                            playlist =
                                expander.addTracks(files, titles, descriptions,
                                                   trackTypeStrings).build();
                        }
                    }
                }

                // A cancelled builder wins even if build returned a playlist.
                if ((expander != null) &&
                    expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylistId);
                }
                else if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast and before any save.
                    AudioService.onPlaylistExpanded(playlist);

                    // Broadcasting playlist expanded
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the shared playlist, so a later SAVE writes the expanded
                        // version.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                 playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding)
                    {
                        // Runs in the same worker call, so the SAVING, SAVED or ERROR_SAVING
                        // status it sets follows EXPANDED.
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, origPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // For valid input, savePlaylist sets SAVING again itself.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
     * cancel takes effect while an earlier request is still running. It sets the flag, marks the
     * current loader cancelled, cancels the builder and calls stopSelf. The cancel intent is still
     * passed on to the superclass and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) &&
            ACTION_CANCEL.equals(intent.getAction()))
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
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
