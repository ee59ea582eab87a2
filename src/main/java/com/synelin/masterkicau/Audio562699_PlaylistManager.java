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
 * This class (sub-classed from {@link IntentService}) performs playlist loading
 * and expanding on a separate thread. Initializations are performed in
 * {@link #onCreate},
 * playlist loading is initiated with a {@link #ACTION_LOAD} {@link Intent},
 * playlist expansion is initiated with a {@link #ACTION_EXPAND} {@link Intent},
 * playlist saving is initiated with a {@link #ACTION_SAVE} {@link Intent}, and
 * cancellation can be initiated with a {@link #ACTION_CANCEL} {@link Intent}
 * using {@link #onStartCommand}. Loading completion is signaled with a
 * {@link #PLAYLIST_LOADED_BROADCAST} broadcast, expansion completion is
 * signaled with a {@link #PLAYLIST_EXPANDED_BROADCAST} broadcast, saving
 * completion is signaled with a {@link #PLAYLIST_SAVED_BROADCAST} broadcast, an
 * error is signaled with a {@link #ERROR_BROADCAST} broadcast, and load
 * failure is signaled with a {@link #PLAYLIST_NOT_LOADED_BROADCAST} broadcast.
 * Information on the loaded playlist can be found in broadcast extras. The
 * current playlist is stored in a field which can be queried by calling the
 * static {@link #getCurrentPlaylist} method.
 */
public class Audio562699_PlaylistManager extends IntentService {

    // Actions (requests for loading, expanding, saving, and cancelling)
    private static final String ACTION_PREFIX =
            "com.synelin.masterkicau.Audio562699.PlaylistManager.action.";

    /**
     * Action that can be sent in an {@link Intent} in order to load a playlist.
     * Two extras can be included:
     * <ul>
     * <li>{@link #EXTRA_FILENAME FILENAME}: the playlist file name</li>
     * <li>{@link #EXTRA_MAX_AGE_MILLISECS MAX_AGE_MILLISECS}: maximum age
     * of the desired playlist</li>
     * </ul>
     */
    static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

    /**
     * Action that can be sent in an {@link Intent} in order to expand the
     * current playlist. Four extras should be included:
     * <ul>
     * <li>{@link #EXTRA_FILES_RES_ID FILES_RES_ID}: resource id for the file
     * string array</li>
     * <li>{@link #EXTRA_TITLES_RES_ID TITLES_RES_ID}: resource id for the
     * title string array</li>
     * <li>{@link #EXTRA_DESCRIPTIONS_RES_ID DESCRIPTIONS_RES_ID}: resource id
     * for the descriptions string array</li>
     * <li>{@link #EXTRA_TRACK_TYPES_RES_ID TRACK_TYPES_RES_ID}: resource id
     * for the track types string array</li>
     * </ul>
     */
    static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    /**
     * Action that can be sent in an {@link Intent} in order to save the current
     * playlist. One extra should be included:
     * <ul>
     * <li>{@link #EXTRA_FILENAME FILENAME}: the playlist file name</li>
     * </ul>
     */
    static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    /**
     * Action that can be sent in an {@link Intent} in order to cancel playlist
     * loading or expanding.
     */
    static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    // Action extras
    private static final String EXTRA_PREFIX =
            "com.synelin.masterkicau.PlaylistManager.extra.";

    /** Resource id for file name string array. */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    /** Resource id for track title string array. */
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    /** Resource id for track description string array. */
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /** Resource id for track type string array. */
    static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    /**
     * If true, the playlist should be saved to a file after expansion.
     * Defaults to false.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /** Playlist file name, for saving a playlist or loading a playlist. */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /** Playlist status, sent with error and not-loaded broadcasts. */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /** Maximum playlist age in milliseconds, for validating a loaded playlist. */
    static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // General extras
    /** New playlist id. */
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";

    // Broadcast message when playlist is loaded successfully
    static final String PLAYLIST_LOADED_BROADCAST =
            "com.synelin.masterkicau.Audio562699.PlaylistManager" +
                    ".broadcast.PLAYLIST_LOADED";

    // Broadcast message when playlist is saved to a file
    static final String PLAYLIST_SAVED_BROADCAST =
            "com.synelin.masterkicau.Audio562699.PlaylistManager" +
                    ".broadcast.PLAYLIST_SAVED";

    // Broadcast message when playlist has not been successfully loaded
    static final String PLAYLIST_NOT_LOADED_BROADCAST =
            "com.synelin.masterkicau.Audio562699.PlaylistManager" +
                    ".broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast message after playlist expansion has finished
    static final String PLAYLIST_EXPANDED_BROADCAST =
            "com.synelin.masterkicau.Audio562699.PlaylistManager" +
                    ".broadcast.PLAYLIST_EXPANDED";

    // Error broadcast contains a playlist file name or id of unsuccessful load
    static final String ERROR_BROADCAST =
            "com.synelin.masterkicau.Audio562699.PlaylistManager" +
                    ".broadcast.ERROR";

    /** Preference key for playlist status. */
    private static final String STATUS = "STATUS";

    // Preferences
    private static final String PREFERENCES_FILE =
            "com.synelin.masterkicau.Audio562699.PlaylistManager";

    // File to be loaded
    private volatile Playlist.PlaylistLoader playlistFile;

    // Task object for building playlists
    private volatile Playlist.PlaylistBuilder expandTask;

    // Current playlist status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Last current playlist
    private static Playlist currentPlaylist;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Set when cancellation has been requested
    private volatile boolean cancelled;

    /** Public constructor. */
    public Audio562699_PlaylistManager() {
        // The name passed to IntentService is used for its worker thread, on which onHandleIntent
        // runs one queued intent at a time.
        super("Audio562699_PlaylistManager");
    }

    /**
     * Static method to create a LOAD {@link Intent}.
     *
     * @param context A {@link Context} object whose application package will be
     *        used to create the {@link Intent}.
     * @param filename Name of playlist file.
     * @return The LOAD {@link Intent} object.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio562699_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist (maxAge <= 0). Without this extra,
        // onHandleIntent falls back to a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename Name of playlist file.
     * @param maxAge Expiration time for a playlist file, in milliseconds. If
     *        maxAge is less than or equal to zero, no validation is performed.
     * @return The loaded playlist. May be null for a bad file, old file,
     *         or file not found.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in a field rather than a local so onStartCommand and onDestroy, which run off the
        // worker thread, can mark this loader cancelled mid-read.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            // Try to load the playlist from a file
            try {
                // Taken before reading, so the age is measured from when the load started, not
                // from when it finished.
                long t0 = System.currentTimeMillis();

                // Open and read input file, throws IOException
                playlistFile.load(this, filename);

                // Exit if the task was cancelled or failed
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    // A cancel returns null without changing the status, so it stays LOADING; a
                    // failure sets ERROR_LOADING. onHandleIntent then checks for cancellation and
                    // otherwise sends PLAYLIST_NOT_LOADED with that status.
                    if (playlistFile.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Make sure the playlist is not expired
                long dt = t0 - playlistFile.timestamp;
                // Example with maxAge 86400000: a timestamp 90000000 ms before t0 gives dt =
                // 90000000 > maxAge, so the playlist is STALE. A timestamp after t0 (dt < 0) is
                // also STALE. With maxAge <= 0 any timestamp passes.
                if ((maxAge > 0) && ((dt < 0) || (dt > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Get the playlist from the completed task
                playlist = playlistFile.getPlaylist(this);
                // FRESH is persisted before AudioService is notified, so anything it triggers that
                // reads readStatus sees FRESH.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                // A missing file is expected and is not logged. The method returns null, and the
                // caller reports NOT_FOUND in its not-loaded broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the current playlist status for sharing with other components.
     *
     * @param context Context from which to access preferences.
     * @return Current playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Get the playlist preferences
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the persisted status, not the instance field, so callers need no running service.
        // Missing preferences or key yield UNKNOWN.
        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES_FILE,
                        Context.MODE_PRIVATE);

        // Read the playlist status
        if ((preferences != null) && (preferences.contains(STATUS))) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name.
            // setStatus only ever writes name() values.
            status = PlaylistStatus.valueOf(
                    preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name())
            );
        }
        return status;
    }

    /** Returns the prefix string of the playlist manager. */
    public static String getPrefix() {
        // Matches the action and broadcast name prefixes. The extra keys use EXTRA_PREFIX, which
        // has no "Audio562699" segment.
        return "com.synelin.masterkicau.Audio562699.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist The new current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a copy of the current playlist.
     *
     * @param playlist The playlist to save.
     * @param filename Name of file to save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Report an error if the playlist is null
        // or the file name is bad
        if ((playlist == null)
                || (filename == null)
                || ("".equals(filename))) {
            // Persisted before broadcastError, because the broadcast reads the status field. A
            // null filename is simply left out of the extras.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set initial playlist status
        setStatus(PlaylistStatus.SAVING);

        // Save the current playlist
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            // Create file, throws IOException
            playlistFile.save(this, filename);
            // SAVED is persisted before the broadcast, so receivers querying readStatus already
            // see it.
            setStatus(PlaylistStatus.SAVED);

            // Broadcast playlist-saved message
            Intent broadcast = new Intent();
            broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
            // Returns so that the error handling below runs only when save threw IOException.
            return;

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Handle unsuccessful saving
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Update playlist status preference.
     *
     * @param newStatus New version of playlist status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Assign the field first: broadcastError and the not-loaded broadcast read it right after
        // callers set a new status.
        status = newStatus; // update status variable

        // Get the playlist preferences
        SharedPreferences preferences;
        preferences = getSharedPreferences(PREFERENCES_FILE,
                Context.MODE_PRIVATE);

        // Write the new playlist status to preferences
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS, newStatus.name());
                // commit() writes synchronously on this worker thread, so a readStatus call made
                // after setStatus returns sees the new value.
                editor.commit();
            }
        }

    }

    /**
     * Broadcasts an error.
     *
     * @param filename Name of playlist file to load.
     * @param playlistId New playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status the caller last set; every caller sets an error or cancel status
        // just before calling.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * Returns the current playlist for sharing with other components.
     *
     * @return Current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if the current playlist is being expanded and false
     * if the expanding completed or was cancelled.
     *
     * @param context Context from which to access preferences.
     * @return True if the playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is being loaded or expanded and false
     * if loading or expanding completed or was cancelled.
     *
     * @param context Context from which to access preferences.
     * @return True if the playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the playlist is being saved or expanded and false
     * if saving or expanding completed or was cancelled.
     *
     * @param context Context from which to access preferences.
     * @return True if the playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }

    /** Preparations for running playlist manager. */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this field. onCreate runs before any
        // onHandleIntent, so the field is set in time.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** Stop any tasks that are running. */
    @Override
    public void onDestroy() {

        // Mark open stream for closing
        if ((status != PlaylistStatus.SAVING) &&
                (playlistFile != null) &&
                (playlistFile.isRunning() || playlistFile.isPending())) {
            // Skipped while SAVING so a save in progress is not cut off. Otherwise an open read or
            // write is flagged to stop.
            playlistFile.state =
                    Playlist.PlaylistLoader.FileState.CANCELLED;
        }

        // Cancel a running expanding task
        if ((expandTask != null) &&
                (expandTask.isPending() || expandTask.isRunning())) {
            // Only a pending or running builder is cancelled; a finished one is left as is.
            expandTask.cancel();
        }

        // Called after the local tasks are flagged; IntentService then ends its worker thread.
        super.onDestroy();
    }

    /**
     * Retrieves input parameters from the start command Intent,
     * and then starts the loading, expanding or saving task.
     *
     * @param intent The Intent supplied to context.startService(Intent), which
     *               specifies the work to be done.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Check argument
        if (intent == null) {
            // A null intent carries no action, so there is nothing to do.
            return;
        }

        // Initialize local variables
        Playlist playlist = null;
        String filename = "";
        String existingPlaylistId = "";
        String newPlaylistId = "";

        // Get the action
        String action = intent.getAction();

        // Load the specified playlist from a playlist file
        if (ACTION_LOAD.equals(action)) {

            // Set initial playlist status
            setStatus(PlaylistStatus.LOADING);

            // Get playlist file name and maximum age (default one day)
            String fileName =
                    intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms = 24 * 60 * 60 * 1000, one day. This default applies only to intents
            // without the extra; createLoadIntent always sends 0.
            long maxAgeParam =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                            86400000L);

            // Load the file with the given name, unless the name is bad
            if ((fileName == null) || ("".equals(fileName))) {
                // A null or empty name is rejected before any file access, with ERROR_LOADING
                // carried in the error broadcast.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // Null covers not found, stale, read error, and cancelled or failed loader; the status
            // field tells which.
            playlist = loadPlaylist(fileName, maxAgeParam);

            // Exit if the task was cancelled
            if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                    || (this.expandTask != null && expandTask.isCancelled())) {
                // Checked after loading, so a cancel that arrives during the read reports
                // CANCELLED_LOADING instead of a not-loaded result, even if a playlist was read.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // Broadcast successful results if the playlist
            // was successfully loaded
            if (playlist != null) {
                if (playlist != null) {
                    // Broadcast message with extras
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on a successful load, and before the broadcast,
                    // so receivers calling getCurrentPlaylist get the new list.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    newPlaylistId = playlist.id;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylistId);
                    broadcastManager.sendBroadcast(broadcast);
                }
                return;
            }

            // Send broadcast reporting file not loaded
            Intent notLoadedMessage = new Intent();
            notLoadedMessage.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
            notLoadedMessage.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is NOT_FOUND, STALE or ERROR_LOADING.
            notLoadedMessage.putExtra(EXTRA_STATUS, status.name());
            notLoadedMessage.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(notLoadedMessage);

            // Expand the current playlist
        } else if (ACTION_EXPAND.equals(action)) {

            // Set initial status
            setStatus(PlaylistStatus.EXPANDING);

            // Get current playlist, which should be loaded
            Playlist existingPlaylist = currentPlaylist;
            // Expansion works on the playlist set by an earlier load or by setCurrentPlaylist;
            // without one it ends with ERROR_EXPANDING.
            if (existingPlaylist != null) {
                // Get the playlist id
                existingPlaylistId = existingPlaylist.id;

                // Read the expansion parameters
                newPlaylistId = "";
                // A missing extra leaves 0, which is not a valid resource id, so getStringArray
                // below throws Resources.NotFoundException.
                int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a null filename with the save flag set still
                // requests a save. savePlaylist then reports ERROR_SAVING.
                boolean saveExpandedPlaylist = (!"".equals(filename) &&
                        intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false
                        )
                );

                // Check if cancelled before getting resources
                if (cancelled) {
                    // Checked before any resources are read. The error broadcast identifies the
                    // playlist by its existing id.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylist.id);
                    return;

                    // Expand the playlist
                } else if (existingPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {

                        // Perform the playlist expansion,
                        // generate new list of tracks
                        this.expandTask = new Playlist.PlaylistBuilder(existingPlaylist.id,
                                existingPlaylist.name);
                        if (this.expandTask != null) {

                            // Get string arrays
                            String[] trackFiles =
                                    resources.
                                            getStringArray(filesResId);
                            String[] titles =
                                    resources.
                                            getStringArray(titlesResId);
                            String[] descriptions =
                                    resources.
                                            getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    resources.
                                            getStringArray(trackTypesResId);

                            // Copy playlist parameters to new builder object
                            Playlist.PlaylistBuilder builder = expandTask;

                            // The builder is created with the existing id and name. Copying these
                            // settings keeps directory, extension, sort and repeat mode unchanged
                            // in the expanded list.
                            builder.directory = existingPlaylist.directory;
                            builder.extension = existingPlaylist.extension;
                            builder.sortMode = existingPlaylist.sortMode;
                            builder.repeatMode = existingPlaylist.repeatMode;

                            // Expand track file names to track items
                            playlist = builder.addTracks(trackFiles,
                                    titles,
                                    descriptions,
                                    trackTypes).build();
                        }
                    }
                }

                // Exit if the task was cancelled
                if ((expandTask != null) && expandTask.isCancelled()) {
                    // A cancel during building discards the result: currentPlaylist is left
                    // unchanged and no expanded broadcast is sent.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylistId);
                    return;
                }

                // Set status according to the expansion result
                if (playlist != null) {
                    // EXPANDED is persisted before the broadcast. A requested save below
                    // overwrites it with SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, existingPlaylistId);
                    return;
                }

                // Broadcast successful results if the new playlist
                // was successfully expanded
                if (playlist != null) {

                    // Broadcast message with extras
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before broadcasting so receivers calling getCurrentPlaylist see the
                    // expanded list.
                    currentPlaylist = playlist;
                    newPlaylistId = playlist.id;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylistId);
                    broadcastManager.sendBroadcast(broadcast);
                }

                // Save the expanded playlist if requested
                if (saveExpandedPlaylist) {
                    // Runs only after the expanded broadcast, so a save failure does not undo the
                    // expansion.
                    savePlaylist(playlist, filename);
                }

            } else {
                // No current playlist: the error broadcast carries neither file name nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // Set initial status
            setStatus(PlaylistStatus.SAVING);
            // A null current playlist or bad file name is rejected in savePlaylist with
            // ERROR_SAVING.
            playlist = currentPlaylist;
            filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand()
        }
    }

    /**
     * Records the fact that playlist loading or expanding has been cancelled.
     * Then calls the method in the super class.
     *
     * @param intent The Intent supplied to context.startService(Intent), which
     *               specifies the work to be done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread, while a CANCEL queued for onHandleIntent would
        // wait behind the running load or expand, so cancellation is handled here.
        if ((intent != null)
                && ACTION_CANCEL.equals(intent.getAction())) {
            // Volatile, so the worker thread sees it on its next check in onHandleIntent.
            cancelled = true;

            // Mark open stream for closing
            if (playlistFile != null) {
                playlistFile.state =
                        Playlist.PlaylistLoader.FileState.CANCELLED;
            }

            // Cancel a running expanding task
            if ((expandTask != null)) {
                expandTask.cancel();
            }

            // Stopping the service leads to onDestroy, which flags the loader and builder again.
            stopSelf();
        }

        // Required for every intent: the super call queues it for onHandleIntent, where CANCEL is
        // a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

}
