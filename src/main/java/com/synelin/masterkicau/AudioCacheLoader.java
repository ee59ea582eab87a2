/*
 * Handles each request intent on the service's worker thread, reads one index file and answers
 * with a local broadcast whose action ends in the result word.
 */
package com.synelin.masterkicau;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the index file FILENAME from internal storage, one request at a time, and registers the
 * map with AudioCacheService.putCacheMap before it broadcasts LOADED. A missing file gives
 * FILE_NOT_FOUND, any other failure ERROR. Every broadcast echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override protected void onHandleIntent(final Intent intent) {
    // A null intent gets no broadcast at all.
    if (intent == null) {
      return;
    }

    final String filename = intent.getStringExtra("com.synelin.masterkicau.extra.FILENAME");
    String result = "LOADED";

    try {
      // The map is registered only when the read finishes without throwing; a failed read
      // registers nothing.
      AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
    } catch (final FileNotFoundException exception) {
      result = "FILE_NOT_FOUND";
    } catch (final Exception exception) {
      result = "ERROR";
    }

    final Intent resultIntent = new Intent("com.synelin.masterkicau.AudioCacheLoader.broadcast." + result);
    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    resultIntent.putExtra("com.synelin.masterkicau.extra.FILENAME", filename);
    // The flag defaults to false when the request lacks it.
    resultIntent.putExtra("com.synelin.masterkicau.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.synelin.masterkicau.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
  }
}
