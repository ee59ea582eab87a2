/*
 * Loads, expands and saves a Playlist on an IntentService worker thread and reports each outcome
 * by local broadcast. LOAD, EXPAND and SAVE intents run one at a time in onHandleIntent. CANCEL is
 * acted on in onStartCommand on the main thread, where it sets a flag, cancels the active loader
 * or expander and stops the service. Status is held in a volatile field and also saved to
 * SharedPreferences, so the static readStatus helpers can query it from other components. The
 * static currentPlaylist is shared state: a successful LOAD sets it, EXPAND builds from it and
 * replaces it, and SAVE writes it out.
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

public class Audio134718_PlaylistManager extends IntentService {

    /**
     * 24 * 60 * 60 * 1000 ms, which is one day. It is used when a LOAD intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Static, so it outlives a single service instance and is shared with setCurrentPlaylist and
     * getCurrentPlaylist.
     */
    static private Playlist currentPlaylist;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by CANCEL in onStartCommand and checked by the LOAD and EXPAND paths.
     */
    private volatile boolean cancelled;
    /**
     * Each load or save replaces this field. onStartCommand and onDestroy reach the running
     * operation through it to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio134718_PlaylistManager() {
        super("Audio134718_PlaylistManager");
    }

    /**
     * Puts max age 0 in the intent, which turns off the staleness check in loadPlaylist, so a file
     * of any age is accepted.
     */
    static Intent createLoadIntent(final Context ctx, String filename) {
        Intent intent =
                new Intent(getActionPrefix() + "action.LOAD", null, ctx, Audio134718_PlaylistManager.class);
        intent.putExtra(getExtraPrefix() + "FILENAME", filename);
        intent.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, read failure, stale file, missing file or I/O error. All but the
     * cancel set a status; then the caller's LOADING remains.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field before load starts, so a CANCEL that arrives during the load can
        // mark this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from when loading began.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                final long age = now - loader.timestamp;
                if (maxAgeMillis > 0L) {
                    // A negative age, meaning the file timestamp is in the future, also counts as
                    // stale. Example: with a max of 86,400,000 and a file written 90,000,000 ms
                    // ago, age > max gives STALE.
                    if (age < 0L || age > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The preferences name is the action prefix without its trailing dot, and it must match
        // the name setStatus writes to.
        final SharedPreferences prefs = ctx.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored string must be the name of a PlaylistStatus constant, because valueOf
            // rejects any other value.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The prefix ends with a dot, and readStatus and setStatus drop that last character to form
     * the preferences name.
     */
    public static String getActionPrefix() {
        return "com.synelin.masterkicau.Audio134718.PlaylistManager.";
    }

    private static String getExtraPrefix() {
        return "com.synelin.masterkicau.PlaylistManager.extra.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio134718_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist p, final String filename) {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING.
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // While status is SAVING, onDestroy leaves this loader running.
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent bi = new Intent();
                    bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    bi.putExtra(getExtraPrefix() + "FILENAME", filename);
                    broadcastManager.sendBroadcast(bi);
                    // Returning here skips the error status and error broadcast below.
                    return;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached on invalid arguments or an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, then saved with a synchronous commit, so readStatus sees the new
     * value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent bi = new Intent();
        bi.setAction(getActionPrefix() + "broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so each caller sets the status before calling this.
        bi.putExtra(getExtraPrefix() + "STATUS", status.name());
        if (filename != null) {
            bi.putExtra(getExtraPrefix() + "FILENAME", filename);
        }
        if (playlistId != null) {
            bi.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(bi);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A running save is left to finish when the service is destroyed, while a load is
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // If loadPlaylist returns null because of a cancel, it sets no status, and the
                // cancel branch below sets CANCELLED_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(getExtraPrefix() + "FILENAME");
                // A missing extra defaults to one day, while createLoadIntent always sends 0.
                final long maxAgeMillis =
                        intent.getLongExtra(getExtraPrefix() + "MAX_AGE_MILLISECS",
                                DEFAULT_PLAYLIST_MAX_AGE_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after the load and wins over any playlist that was
                    // returned.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent bi = new Intent();
                            bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only after a successful load.
                            currentPlaylist = playlist;
                            bi.putExtra(getExtraPrefix() + "FILENAME", filename);
                            bi.putExtra(getExtraPrefix() + "PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(bi);
                        }
                    } else {
                        // Reached without cancellation. STATUS is whatever loadPlaylist set.
                        Intent bi = new Intent();
                        // The STATUS extra carries whatever loadPlaylist set, such as NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        bi.putExtra(getExtraPrefix() + "STATUS", status.name());
                        bi.putExtra(getExtraPrefix() + "FILENAME", filename);
                        broadcastManager.sendBroadcast(bi);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId;
                Playlist playlist = null;

                // EXPAND needs a loaded playlist, and without one it reports ERROR_EXPANDING with
                // no playlist id.
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;

                    // The ids of string-array resources whose parallel arrays are passed to
                    // addTracks. Each defaults to 0 when the extra is missing.
                    final int filesId =
                            intent.getIntExtra(getExtraPrefix() + "FILES_RES_ID", 0);
                    final int titlesId =
                            intent.getIntExtra(getExtraPrefix() + "TITLES_RES_ID", 0);
                    final int descriptionsId =
                            intent.getIntExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId =
                            intent.getIntExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
                    // Saving after expansion needs the flag and a filename that is not empty. A
                    // null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename) && intent.getBooleanExtra(getExtraPrefix()
                                    + "SAVE_AFTER_EXPANDING", false));

                    // A cancel received before the build starts returns at once, with no playlist
                    // built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources res = getResources();

                        if (res != null) {
                            // Stored in the field so that a CANCEL can call expander.cancel()
                            // while the build runs.
                            expander =
                                    new Playlist.PlaylistBuilder(currentPlaylist.id,
                                            currentPlaylist.name);

                            if (expander != null) {
                                final String[] files = res.getStringArray(filesId);
                                final String[] titles = res.getStringArray(titlesId);
                                final String[] descriptions = res.getStringArray(descriptionsId);
                                final String[] trackTypes = res.getStringArray(trackTypesId);

                                // The id and name come through the constructor, and the remaining
                                // metadata is copied from the current playlist.
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;
                                expander.version = currentPlaylist.version;
                                playlist =
                                        expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during the build wins over any result it produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and the
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent bi = new Intent();
                            bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            bi.putExtra(getExtraPrefix() + "PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(bi);
                        }

                        // The save runs in the same onHandleIntent call, so status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again on valid input, or ERROR_SAVING otherwise.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(getExtraPrefix() + "FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect while an earlier intent is still running on the worker.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which also cancels any running loader
                // or expander.
                stopSelf();
            }
        }

        // The super call still queues the CANCEL intent, and onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
