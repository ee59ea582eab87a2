/*
 * Persists a registered cache map on a background worker and reports the outcome by local
 * broadcast. onStartCommand puts the service in the foreground before IntentService queues the
 * intent. onHandleIntent then looks up the map by the FILENAME extra, writes it and broadcasts the
 * result action.
 */
package com.synelin.masterkicau;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that index file in
 * internal storage and broadcasts SAVED or ERROR with FILENAME. It is started with
 * startForegroundService, so it goes foreground as each start arrives.
 */
public class AudioCacheSaver extends IntentService {
  private static final int NOTIFICATION_ID = 0x0CAC4E01;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // The "audio_cache" channel is created by AudioCacheService, which starts this service.
    startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
    // The superclass queues the intent for onHandleIntent, which runs on its worker thread one
    // intent at a time.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override protected void onHandleIntent(final Intent intent) {
    if (intent == null) {
      // Nothing is written or broadcast.
      return;
    }

    final String filename = intent.getStringExtra("com.synelin.masterkicau.extra.FILENAME");
    final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
    // Stays ERROR when no map is registered under filename or when the write throws.
    String result = "ERROR";

    if (cacheMap != null) {
      try {
        cacheMap.write(this, filename);
        result = "SAVED";
      } catch (final IOException exception) {
        // Reported as ERROR.
      }
    }

    // The action ends in SAVED or ERROR, and the FILENAME extra lets receivers tell saves of
    // different index files apart.
    final Intent resultIntent = new Intent("com.synelin.masterkicau.AudioCacheSaver.broadcast." + result);
    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    resultIntent.putExtra("com.synelin.masterkicau.extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
  }
}
