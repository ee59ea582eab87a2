/*
 * Marks one key as downloaded in a cache index file from a background worker and broadcasts the
 * result. The registered map is preferred, so the in-memory instance and its listeners get the
 * change. Otherwise a map is read or created just for this update. The three setters run in order,
 * and the map is then written whole.
 */
package com.synelin.masterkicau;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED: records a finished download into another index file, AUDIO_CACHE_FILENAME. It
 * takes the map registered under that name, or else reads the file (a missing one starts empty),
 * marks KEY downloaded at PATH and saves. SAVED or ERROR carries all the request's extras (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT). Started with startForegroundService, so it goes foreground as
 * each start arrives.
 */
public class AudioCacheUpdater extends IntentService {
  private static final int NOTIFICATION_ID = 0x0CAC4E02;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // The "audio_cache" channel is created by AudioCacheService, which starts this service.
    startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
    return super.onStartCommand(intent, flags, startId);
  }

  @Override protected void onHandleIntent(final Intent intent) {
    // Other actions are ignored, with no broadcast.
    if (intent == null || !"com.synelin.masterkicau.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
      return;
    }

    final String filename = intent.getStringExtra("com.synelin.masterkicau.extra.AUDIO_CACHE_FILENAME");
    final String key = intent.getStringExtra("com.synelin.masterkicau.extra.KEY");
    // Any exception below turns this into ERROR: a failed read other than a missing file, a
    // failing setter or a failing write.
    String result = "SAVED";

    try {
      AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

      if (cacheMap == null) {
        try {
          cacheMap = AudioCacheMap.read(this, filename);
        } catch (final FileNotFoundException exception) {
          // A fresh map has no listeners, so the setters below notify nobody.
          cacheMap = new AudioCacheMap(null);
        }
      }

      cacheMap.setFilePath(key, intent.getStringExtra("com.synelin.masterkicau.extra.PATH"));
      cacheMap.setDownloaded(key, true);
      cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
      // The file is written even for the registered map, so the file matches it at once.
      cacheMap.write(this, filename);
    } catch (final Exception exception) {
      result = "ERROR";
    }

    final Intent resultIntent = new Intent(intent);
    // The copy keeps every extra of the request. Its component, which named this service, is
    // cleared, so only the action and category identify the broadcast.
    resultIntent.setComponent(null);
    resultIntent.setAction("com.synelin.masterkicau.AudioCacheUpdater.broadcast." + result);
    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
  }
}
