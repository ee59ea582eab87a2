/*
 * Binds the shared playlist screen to this data set by returning fixed names, resource ids and a
 * row layout. It forwards status, activity checks and the loaded playlist to static methods of its
 * own playlist manager. Loading, expanding and saving are reported by three separate checks rather
 * than combined ones. The helper factories return new objects bound to this activity and the
 * requested item.
 */
package com.synelin.masterkicau;

import android.content.Intent;

/**
 * Playlist screen that works like Audio562697 with its own playlist manager, resources and track
 * info helpers.
 */
public class Audio134724 extends Audio562697 {
  @Override String screenName() { return "Audio134724"; }
  /**
   * The path's folder part matches the screen name, and the file part ends in the same number.
   */
  @Override String playlistName() { return "Audio134724/playlist_595786_591227_134724"; }
  @Override int titleRes() { return R.string.Audio134724_activity_title; }
  @Override int filesRes() { return R.array.Audio134724_track_files; }
  @Override int titlesRes() { return R.array.Audio134724_track_titles; }
  @Override int descriptionsRes() { return R.array.Audio134724_track_descriptions; }
  @Override int typesRes() { return R.array.Audio134724_track_types; }
  @Override int rowLayout() { return R.layout.audio_list_row_audio134724; }
  @Override Class<?> managerClass() { return Audio134724_PlaylistManager.class; }
  @Override String actionPrefix() { return Audio134724_PlaylistManager.getActionPrefix(); }
  @Override Intent createLoadIntent(String filename) { return Audio134724_PlaylistManager.createLoadIntent(this, filename); }
  @Override PlaylistStatus readStatus() { return Audio134724_PlaylistManager.getStatus(this); }
  @Override boolean isLoading() { return Audio134724_PlaylistManager.isLoading(this); }
  @Override boolean isExpanding() { return Audio134724_PlaylistManager.isExpanding(this); }
  @Override boolean isSaving() { return Audio134724_PlaylistManager.isSaving(this); }
  /**
   * Read and written only through the manager's static methods; this screen keeps no copy of its
   * own.
   */
  @Override Playlist getCurrentPlaylist() { return Audio134724_PlaylistManager.getCurrentPlaylist(); }
  @Override void setCurrentPlaylist(Playlist playlist) { Audio134724_PlaylistManager.setCurrentPlaylist(playlist); }
  @Override RemoteMetadataTask.StreamInfoListener streamListener(AudioItem item) { return new ItemDialogListener(this, item); }
  @Override TrackInfoCallback tagCallback(AudioItem item) { return new ItemInfoCallback(this, item); }
  @Override Runnable fallbackRunnable(AudioItem item, TrackInfoCallback callback) { return new ItemDialogRunnable(this, item); }
}
