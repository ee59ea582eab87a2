/*
 * Binds the shared playlist screen to one data set. Each override either returns this screen's
 * name, playlist path, string and array resources and row layout, or forwards to a static method
 * of its own playlist manager. Since the playlist getter takes no activity, every instance of this
 * screen gets the same playlist. The last four overrides build fresh helpers tied to this
 * activity, so lookup results write back into its track info fields.
 */
package com.synelin.masterkicau;

import android.content.Intent;

/**
 * Playlist screen that works like Audio134718 with its own playlist manager, resources and track
 * info helpers.
 */
public class Audio134719 extends Audio134718 {
    @Override String screenName() { return "Audio134719"; }
    /**
     * The playlist name is a relative path with the screen name as its folder.
     */
    @Override String playlistName() { return "Audio134719/playlist_595786_591227_134719"; }
    @Override int titleRes() { return R.string.Audio134719_activity_title; }
    @Override int filesRes() { return R.array.Audio134719_track_files; }
    @Override int titlesRes() { return R.array.Audio134719_track_titles; }
    @Override int descriptionsRes() { return R.array.Audio134719_track_descriptions; }
    @Override int typesRes() { return R.array.Audio134719_track_types; }
    @Override int rowLayout() { return R.layout.audio_list_row_audio134719; }
    @Override Class<?> managerClass() { return Audio134719_PlaylistManager.class; }
    @Override String actionPrefix() { return Audio134719_PlaylistManager.getActionPrefix(); }
    @Override Intent createLoadIntent(String filename) { return Audio134719_PlaylistManager.createLoadIntent(this, filename); }
    @Override PlaylistStatus readStatus() { return Audio134719_PlaylistManager.getStatus(this); }
    @Override boolean isLoadingOrExpanding() { return Audio134719_PlaylistManager.isLoadingOrExpanding(this); }
    @Override boolean isExpanding() { return Audio134719_PlaylistManager.isExpanding(this); }
    @Override boolean isSavingOrExpanding() { return Audio134719_PlaylistManager.isSavingOrExpanding(this); }
    @Override Playlist getCurrentPlaylist() { return Audio134719_PlaylistManager.getCurrentPlaylist(); }
    @Override void setCurrentPlaylist(Playlist playlist) { Audio134719_PlaylistManager.setCurrentPlaylist(playlist); }
    /**
     * Each call builds a new helper for the given item, so a helper always reports about the item
     * it was made for.
     */
    @Override RemoteMetadataTask.StreamInfoListener streamListener(AudioItem item) { return new Audio134719StreamInfoListener(this, item); }
    @Override TrackInfoCallback tagCallback(AudioItem item) { return new Audio134719TrackInfoCallback(this, item); }
    @Override Runnable fallbackRunnable(AudioItem item) { return new Audio134719TrackInfoFallbackRunnable(this, item); }
    @Override Runnable errorRunnable() { return new Audio134719TrackInfoErrorRunnable(this); }
}
