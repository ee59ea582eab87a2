/*
 * Plays the shared playlist and keeps the screens informed. onStartCommand dispatches each
 * command. play either resumes the current player or calls load, which builds a fresh MediaPlayer
 * and prepares it asynchronously. onPrepared starts it, and onCompletion advances the playlist and
 * loads again. Every state change goes through setState, which updates the playlist, the position
 * timer and the notification, then broadcasts. A PLAY for another playlist goes through
 * awaitPlaylist, which takes the playlist a manager stored in loadedPlaylist.
 */
package com.synelin.masterkicau;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one Playlist with a MediaPlayer. Screens bind to it (action START), hand it
 * their Playlist instance, which it shares with them, and start it with the actions of
 * getPlayAction() and the other getters. It keeps the playlist's current index and playbackState
 * up to date and reports through local broadcasts (category DEFAULT). While a track is loaded it
 * runs in the foreground, with a notification that reopens the playlist's screen. Whenever it is
 * stopped it calls stopSelf, so it ends once no screen is bound.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused mean the player
     * holds a ready track.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.synelin.masterkicau.audio.action.";
    private static final String EXTRA_PREFIX = "com.synelin.masterkicau.extra.";
    private static final String BROADCAST_PREFIX = "com.synelin.masterkicau.broadcast.";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The playlist of the last playlist-manager load. The managers set it on their worker thread
     * before they broadcast PLAYLIST_LOADED.
     */
    private static volatile Playlist loadedPlaylist;

    /**
     * The track to play once the playlist asked for by a PLAYLIST_LOAD_INTENT has loaded, if
     * autoStart is still set then. A screen that hands over its own playlist resets both.
     */
    public int startIndex;
    private boolean autoStart;
    /**
     * Non-null only during a wait. While it is set, stopIfIdle keeps the service running even when
     * Stopped.
     */
    private String awaitedPlaylistId;
    /**
     * Registered only between awaitPlaylist and endWait.
     */
    private BroadcastReceiver playlistReceiver;

    private Playlist playlist;
    /**
     * Null when nothing is loaded. Each load creates a new player, so callbacks from an older one
     * are told apart by identity.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    /** The id of the playlist currentItem was loaded from. */
    private String currentPlaylistId;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    /**
     * stopSelf with this id ends the service only if no later start command has arrived.
     */
    private int lastStartId;
    private LocalBroadcastManager broadcastManager;
    /**
     * The position broadcasts are posted to the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionUpdater = new Runnable() {
        @Override public void run() {
            broadcastPosition(getPosition());
            // Reposts itself every second until setState removes it. It therefore runs only while
            // Playing and first fires one second after playback starts.
            handler.postDelayed(this, 1000L);
        }
    };

    public static void onPlaylistLoaded(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * An expansion of a playlist replaces an earlier load of it.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        // Read once, so the volatile field cannot change between the check and the assignment.
        final Playlist loaded = loadedPlaylist;

        if (loaded != null && loaded.matches(playlist)) {
            loadedPlaylist = playlist;
        }
    }

    /**
     * The downloaded file of a remote track, or null when the download cache has none.
     */
    static String getCachedFile(final String uri) {
        // The cache map registered under the download cache's index file name, or null when none
        // is registered.
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");

        if (cacheMap != null && cacheMap.isCached(uri)) {
            final String path = cacheMap.getFilePath(uri);

            // The downloaded flag alone is not enough: the file must still exist, or the track
            // streams from its URL.
            if (path != null && new File(path).exists()) {
                return path;
            }
        }

        return null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the instance, so the screen and the service share it. A playlist that is replaced is no
     * longer played.
     */
    public void setPlaylist(final Playlist playlist) {
        // Handing over the same instance again leaves its state as it is.
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playbackState = PlaybackState.Stopped;
        }

        this.playlist = playlist;
    }

    public void setAutoStart(final boolean autoStart) {
        this.autoStart = autoStart;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * A track is loaded, so its position and duration are known.
     */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public String getTitle() {
        return currentItem != null && !TextUtils.isEmpty(currentItem.title) ? currentItem.title : getString(R.string.no_track);
    }

    /**
     * Milliseconds, -1 when no track is loaded.
     */
    public int getPosition() {
        // Preparing is excluded because the player has no ready track to measure yet.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Milliseconds, -1 when no track is loaded.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(final int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // Reports the target position at once instead of waiting for the next timed update.
            broadcastPosition(position);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // These defaults apply when no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * The loaded track plays from the network, not from an asset or a downloaded file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    /**
     * Plays the track at index (the first one for an invalid index). The paused track resumes, and
     * the track already playing or preparing goes on, if it is the same track of the same playlist.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }

        // For example, a missing TRACK_INDEX arrives as -1 and plays track 0.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }

        // Example: while track 2 of playlist "A" is Paused, PLAY with index 2 resumes it without
        // reloading. Index 3, another playlist id or a Stopped state reloads instead.
        if (state != PlaybackState.Stopped && TextUtils.equals(currentPlaylistId, playlist.id)
                && AudioItem.sameTrack(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);

            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // Setting the unchanged state still rebroadcasts it and rebuilds the notification,
                // so the screens redraw the row of the index just set.
                setState(state);
            }
        } else {
            load(index);
        }
    }

    /**
     * Prepares the track at index: an asset from the playlist's folder, a remote track from its
     * downloaded file if there is one, else from its URL.
     */
    private void load(final int index) {
        final AudioItem item = playlist != null ? playlist.getItem(index) : null;

        // Playback stops when there is no playlist or no item at that index, which is how running
        // past the end stops it.
        if (item == null) {
            stop();
            return;
        }

        // The old player is released first, so at most one exists and its late callbacks fail the
        // mp == player check.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Recorded for play's same-track test.
        currentPlaylistId = playlist.id;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (item.isAsset()) {
                final String folder = playlist.folder;
                // Example: folder "birds" and uri "a.mp3" open the asset "birds/a.mp3"; an empty
                // folder opens "a.mp3".
                final AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);

                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // Closed in finally, so a failed setDataSource does not leave it open.
                    fd.close();
                }

                streaming = false;
            } else {
                final String cachedFile = getCachedFile(item.uri);
                streaming = cachedFile == null;
                player.setDataSource(streaming ? item.uri : cachedFile);
            }

            // Sent before the Preparing state, so the screens know the new track when the state
            // arrives.
            broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED").addCategory(Intent.CATEGORY_DEFAULT));
            setState(PlaybackState.Preparing);
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (final IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    private void pause() {
        // Only a playing track pauses; a Preparing one is left to start.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();

        // An already Stopped service sends no second Stopped broadcast.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }

        // Removes the notification as well as the foreground state.
        stopForeground(true);
        stopIfIdle();
    }

    /**
     * Stops the track and reports it as the error message (after the Stopped state, which clears
     * the screens' title).
     */
    private void fail() {
        // Taken before stop. Without a loaded item, the message gets an empty title.
        final String title = currentItem != null ? currentItem.title : "";
        stop();
        final Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, title));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Ends the started state when nothing plays or waits to play. A bound service lives on until
     * its last client unbinds.
     */
    private void stopIfIdle() {
        if (state == PlaybackState.Stopped && awaitedPlaylistId == null) {
            stopSelf(lastStartId);
        }
    }

    /**
     * The playlist's current index and state are set before the broadcast, so the screens' rows
     * show them when they redraw.
     */
    private void setState(final PlaybackState newState) {
        // The state, timer and notification are all updated before the broadcast, so receivers
        // that query the service see the new state.
        state = newState;

        if (playlist != null) {
            playlist.playbackState = newState;
        }

        handler.removeCallbacks(positionUpdater);

        if (newState == PlaybackState.Playing) {
            handler.postDelayed(positionUpdater, 1000L);
        }

        if (newState != PlaybackState.Stopped) {
            // Called on every change except to Stopped, so the notification with the same id is
            // replaced with the current title and icon.
            startForeground(NOTIFICATION_ID, buildNotification());
        }

        final Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(final int position) {
        final Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The content intent opens the playlist's screen (its id is the screen's class name) with
     * "fromNotification" set.
     */
    private Notification buildNotification() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
            .setContentTitle(getTitle())
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);

        if (playlist != null && playlist.id != null) {
            try {
                // playlist.id must be a fully qualified class name; otherwise
                // ClassNotFoundException leaves the notification without a content intent.
                final Intent intent = new Intent(this, Class.forName(playlist.id));
                intent.putExtra("fromNotification", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
                // its extras.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            } catch (final ClassNotFoundException e) {
                // A playlist that belongs to no screen opens nothing.
            }
        }

        return builder.build();
    }

    /**
     * Fires the manager's load intent and plays startIndex of the loaded playlist once the manager
     * broadcasts PLAYLIST_LOADED for it. A failed load ends the wait.
     */
    private void awaitPlaylist(final String playlistId, final String managerPrefix, final PendingIntent loadIntent, final int index) {
        // Without a manager prefix or a load intent, the PLAY request is dropped and nothing
        // waits.
        if (managerPrefix == null || loadIntent == null) {
            return;
        }

        // Ends any earlier wait, so only the newest request is answered.
        endWait();
        awaitedPlaylistId = playlistId;
        startIndex = index;
        autoStart = true;
        final IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new BroadcastReceiver() {
            @Override public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();

                if ((managerPrefix + "broadcast.ERROR").equals(action)) {
                    final String status = intent.getStringExtra("com.synelin.masterkicau.PlaylistManager.extra.STATUS");

                    // Errors of other jobs, such as a save, leave the load running.
                    if (!PlaylistStatus.ERROR_LOADING.name().equals(status) && !PlaylistStatus.CANCELLED_LOADING.name().equals(status)) {
                        return;
                    }
                }

                final Playlist loaded = loadedPlaylist;
                // Computed before endWait, which clears autoStart and awaitedPlaylistId. Example:
                // awaiting id "X" while loadedPlaylist has id "Y" ends the wait without playing.
                final boolean start = autoStart && (managerPrefix + "broadcast.PLAYLIST_LOADED").equals(action)
                    && loaded != null && awaitedPlaylistId.equals(loaded.id);
                endWait();

                if (start) {
                    setPlaylist(loaded);
                    play(startIndex);
                }

                // When nothing started playing, the started state ends here.
                stopIfIdle();
            }
        };
        broadcastManager.registerReceiver(playlistReceiver, filter);

        try {
            // Sent after the receiver is registered, so a quick answer cannot be missed.
            loadIntent.send();
        } catch (final PendingIntent.CanceledException e) {
            // A cancelled load intent ends the wait, and onStartCommand's stopIfIdle then applies.
            endWait();
        }
    }

    private void endWait() {
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        awaitedPlaylistId = null;
        autoStart = false;
    }

    /*
     * MediaPlayer
     */

    @Override public void onPrepared(final MediaPlayer mp) {
        // Ignores the callback of a player that has since been replaced or released.
        if (mp == player) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * The playlist picks the next track by its repeat mode (the same one under ONE_TRACK, none past
     * the end under OFF).
     */
    @Override public void onCompletion(final MediaPlayer mp) {
        if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
            // load stops playback when the playlist gives no item at the new index.
            load(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /*
     * Service
     */

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Channels exist only from API level O on; LOW importance posts without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.audio_player_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );

            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override public boolean onUnbind(final Intent intent) {
        // Returning true makes later binds go through onRebind.
        return true;
    }

    /**
     * PLAY carries TRACK_INDEX. When it also names a playlist (PLAYLIST_ID) other than the one held,
     * as the deferred "download and play" intent does, that playlist is loaded first through
     * PLAYLIST_LOAD_INTENT.
     */
    @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
        lastStartId = startId;
        final String action = intent != null ? intent.getAction() : null;

        if (getPlayAction().equals(action)) {
            // -1 when the extra is absent, which play turns into the first track.
            final int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            final String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");

            // Example: holding playlist "A", PLAY with PLAYLIST_ID "B" waits for B's load, while
            // PLAY with "A" or with no id plays from A at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                awaitPlaylist(playlistId, intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX"),
                    (PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT"), index);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                // load picks up the index that advance chose.
                load(playlist.getCurrentIndex());
            }
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                load(playlist.getCurrentIndex());
            }
        }

        // Runs after every command. After PLAY or PAUSE the state is not Stopped, so the service
        // stays started; with nothing playing or awaited it ends.
        stopIfIdle();
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // Stops the position updates and unregisters any wait receiver before releasing the
        // player. It then marks the shared playlist Stopped for the screens.
        handler.removeCallbacks(positionUpdater);
        endWait();
        releasePlayer();

        if (playlist != null) {
            playlist.playbackState = PlaybackState.Stopped;
        }

        super.onDestroy();
    }
}
