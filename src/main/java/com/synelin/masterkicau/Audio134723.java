/*
 * Binds the shared playlist screen to this data set. Each override either returns a fixed screen
 * name, playlist path, resource id or row layout, or forwards to a static method of its own
 * playlist manager. Status, busy checks and the loaded playlist therefore come from that manager,
 * and since the playlist getter takes no activity, every instance of this screen sees the same
 * playlist. The helper factories create new objects tied to this activity.
 */
package com.synelin.masterkicau;

import android.content.Intent;

/**
 * Playlist screen that works like Audio134725 with its own playlist manager, resources and track
 * info helpers.
 */
public class Audio134723 extends Audio134725 {
    @Override String screenName() { return "Audio134723"; }
    @Override String playlistName() { return "Audio134723/playlist_595786_591227_134723"; }
    @Override int titleRes() { return R.string.Audio134723_activity_title; }
    @Override int filesRes() { return R.array.Audio134723_track_files; }
    @Override int titlesRes() { return R.array.Audio134723_track_titles; }
    @Override int descriptionsRes() { return R.array.Audio134723_track_descriptions; }
    @Override int typesRes() { return R.array.Audio134723_track_types; }
    @Override int rowLayout() { return R.layout.audio_list_row_audio134723; }
    @Override Class<?> managerClass() { return Audio134723_PlaylistManager.class; }
    @Override String actionPrefix() { return Audio134723_PlaylistManager.getActionPrefix(); }
    @Override Intent createLoadIntent(String filename) { return Audio134723_PlaylistManager.createLoadIntent(this, filename); }
    /**
     * Status is queried with this activity as the context on every call; nothing is cached here.
     */
    @Override PlaylistStatus getStatus() { return Audio134723_PlaylistManager.getStatus(this); }
    @Override boolean isLoadingOrExpanding() { return Audio134723_PlaylistManager.isLoadingOrExpanding(this); }
    @Override boolean isExpanding() { return Audio134723_PlaylistManager.isExpanding(this); }
    @Override boolean isSavingOrExpanding() { return Audio134723_PlaylistManager.isSavingOrExpanding(this); }
    @Override Playlist getLoadedPlaylist() { return Audio134723_PlaylistManager.getLoadedPlaylist(); }
    @Override void setLoadedPlaylist(Playlist playlist) { Audio134723_PlaylistManager.setLoadedPlaylist(playlist); }
    /**
     * Every call creates a new listener bound to the item it was given.
     */
    @Override RemoteMetadataTask.StreamInfoListener streamListener(AudioItem item) { return new TrackInfoLoadListener(this, item); }
    @Override TrackInfoCallback tagCallback(AudioItem item) { return new TrackInfoReadyCallback(this, item); }
    @Override Runnable fallbackRunnable(AudioItem item, TrackInfoCallback callback) { return new TrackInfoFallbackTask(this, item); }
    @Override Runnable errorRunnable() { return new TrackInfoErrorTask(this); }
}
