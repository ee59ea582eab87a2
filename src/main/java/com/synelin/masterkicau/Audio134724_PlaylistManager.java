/*
 * Runs playlist work in the background. A load reads a playlist file and checks its age, an expand
 * rebuilds the current playlist with tracks from resource string arrays, and a save writes a
 * playlist to a file. IntentService handles requests one at a time on its worker thread, while a
 * cancel is caught earlier on the main thread in onStartCommand and flags whichever loader or
 * builder is in use. Each step is stored both in the volatile status field and in
 * SharedPreferences, so the static isLoading, isExpanding and isSaving checks work from other
 * components. Expand and save both work on the shared static currentPlaylist, so a successful load
 * or a call to setCurrentPlaylist must come first.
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

public class Audio134724_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.synelin.masterkicau.Audio134724.PlaylistManager";

    /**
     * The action prefix doubles as the preferences file name, and the status is kept there under
     * key STATUS as an enum constant name.
     */
    private static final String SETTINGS_NAME = ACTION_PREFIX;
    private static final String SETTINGS_KEY_STATUS = "STATUS";

    /**
     * Set in onCreate; every result goes out through this app-local broadcaster.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * CANCEL is acted on in onStartCommand, and the other three actions run in onHandleIntent.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    /**
     * ERROR and PLAYLIST_NOT_LOADED carry EXTRA_STATUS so a receiver can tell which step ended the
     * request.
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX +  ".ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +  ".PLAYLIST_NOT_LOADED";

    private static final String EXTRA_PREFIX = "com.synelin.masterkicau.PlaylistManager.extra";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    /**
     * Load age limit in milliseconds; a value of 0 or less turns off the staleness check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    /**
     * Resource ids of the four string arrays read during expand; an absent extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    /**
     * Ignored when the filename extra is the empty string; otherwise the expanded playlist is then
     * saved to that filename.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";


    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * The builder and loader in use are kept as fields so a cancel or onDestroy can reach them
     * from the main thread.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Static, so it outlives any one service instance and is shared with other classes through the
     * two accessors below.
     */
    private static Playlist currentPlaylist;

    public Audio134724_PlaylistManager()
    {
        // Name passed to IntentService for its worker thread.
        super("Audio134724_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX + ".";
    }

    /**
     * A max age of 0L disables the freshness check, so any readable file counts as FRESH. When the
     * extra is absent, onHandleIntent applies a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio134724_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted value rather than the instance field, so it works with no service
     * instance at hand; it returns UNKNOWN if the key was never written.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        if(sharedPreferences != null && sharedPreferences.contains(SETTINGS_KEY_STATUS))
        {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(SETTINGS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * EXPANDING counts here and in isSaving, so while an expand runs both methods return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * commit writes synchronously, so once this returns, getStatus in another component already
     * sees the new value before any following broadcast is sent.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor spEditor = sharedPreferences.edit();
            if(spEditor != null)
            {
                spEditor.putString(SETTINGS_KEY_STATUS, status.name());
                spEditor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers set the status first. For example,
     * an empty load filename sends ERROR_LOADING.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is left to finish; in any other status, a running or pending
        // loader is marked CANCELLED.
        if(status != PlaylistStatus.SAVING)
        {
            if(playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
            {
                playlistStore.state =  Playlist.PlaylistLoader.FileState.CANCELLED ;
            }
        }

        // The builder is cancelled whatever the status is.
        if(playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
        {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action))
            {
                // Runs before the queued intents are handled, so the work in progress sees the cancel
                cancelled = true;

                if(playlistStore != null)
                {
                    playlistStore.state = Playlist.PlaylistLoader.FileState.CANCELLED ;
                }
                if(playlistBuilder != null)
                {
                    playlistBuilder.cancel();
                }

                // stopSelf with no start id stops the service outright, so onDestroy runs and
                // intents still waiting in the queue are not handled.
                stopSelf();
            }
        }

        // The cancel intent is still handed to IntentService, and onHandleIntent ignores it if it
        // is ever reached.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
	protected void onHandleIntent(Intent intent)
	{
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the file is read, so isLoading is true for the whole
                // read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;

                if(filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A cancelled load returns null with status still LOADING, and this check turns
                // that into CANCELLED_LOADING. A cancelled builder left from an earlier expand
                // also takes this path.
                if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if(playlist != null)
                {
                    if(playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so a receiver
                        // calling getCurrentPlaylist gets the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else // The status tells whether the playlist was stale, missing or failed to load
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // A local copy, so the playlist stays the same through the steps below even if
                // setCurrentPlaylist replaces the static meanwhile.
                Playlist currentPlaylist = Audio134724_PlaylistManager.currentPlaylist;
                if(currentPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept for the error broadcasts sent after the builder has run.
                String currentPlaylistId = currentPlaylist.id;

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename gives false whatever the flag says, while a null filename with
                // the flag set still reaches savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before building skips the resource reads entirely.
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if(currentPlaylist != null)
                {
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        // Id, name and the metadata below are copied from the current playlist;
                        // only the tracks come from the resource arrays.
                        playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                        if(playlistBuilder != null)
                        {
                            String[] mediaFiles = resources.getStringArray(filesResId);
                            String[] mediaTitles = resources.getStringArray(titlesResId);
                            String[] mediaDescriptions = resources.getStringArray(descriptionsResId);
                            String[] mediaTrackTypes = resources.getStringArray(trackTypeResId);

                            playlistBuilder.description  = currentPlaylist.description;
                            playlistBuilder.copyright = currentPlaylist.copyright;
                            playlistBuilder.author = currentPlaylist.author;
                            playlistBuilder.website = currentPlaylist.website;

                            playlist = playlistBuilder
                                        .addTracks(mediaFiles, mediaTitles, mediaDescriptions, mediaTrackTypes)
                                        .build();
                        }
                    }
                }

                // A cancel seen during building wins over any result, and the built playlist is
                // discarded.
                if(playlistBuilder != null && playlistBuilder.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
                else if(playlist != null)
                {
                    // Order here: status EXPANDED, then AudioService is told, then the static
                    // playlist is replaced and broadcast, and last the optional save moves the
                    // status on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if(playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio134724_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                     if(saveAfterExpanding)
                     {
                         savePlaylist(playlist, filename);
                     }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // savePlaylist checks its inputs and sets the status again. With no current
                // playlist, the status ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand(Intent, int, int)
            }
        }
    }

    /**
     * Returns a playlist only when it is fresh. Otherwise it returns null with status STALE,
     * NOT_FOUND or ERROR_LOADING. A cancelled load without an exception leaves status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist playlist = null;

        // The loader field is replaced, so a cancel from this point on marks this load.
        playlistStore = new Playlist.PlaylistLoader();
        if(playlistStore != null)
	     {
            PlaylistStatus exceptionStatus = null;
            try
            {
                // Age is measured from the start of the request. With a one-day limit, a timestamp
                // one hour back is fresh, while a timestamp later than now gives a negative age
                // and is stale.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled loader falls through both branches and sets no status.
                if(!playlistStore.isCancelled() && !playlistStore.isFailed())
                {
                    long age = now - playlistStore.timestamp;
                    // A max age of 0 or less disables the check; a negative age counts as stale
                    if(maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Status FRESH is stored before AudioService is told of the loaded
                        // playlist.
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if(playlistStore.isFailed())
                {
                    exceptionStatus = PlaylistStatus.ERROR_LOADING;
                }
            }
            catch(FileNotFoundException e)
            {
                exceptionStatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException e)
            {
                e.printStackTrace();
                exceptionStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Both the failure branch and the exception paths share this single status write.
            if(exceptionStatus != null)
            {
                setStatus(exceptionStatus);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null or empty filename and a null playlist all end as ERROR_SAVING with an error
        // broadcast.
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // This loader wraps the playlist to write and replaces the field, so onDestroy leaves it
        // running while the status is SAVING.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if(playlistStore != null)
        {
            try
            {
                playlistStore.save(this, filename);
                // The status becomes SAVED before the broadcast, so receivers that check isSaving
                // already see false.
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
}
