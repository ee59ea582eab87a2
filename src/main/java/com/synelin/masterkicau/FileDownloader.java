/*
 * IntentService that fetches one HTTP resource per queued intent on its single worker thread and
 * writes it to a local file. onStartCommand records cancels in cancelTimes on the main thread.
 * onHandleIntent checks that map before connecting and before every buffer write. Every status is
 * broadcast as a copy of the request intent, so listeners can tell which request it belongs to.
 */
package com.synelin.masterkicau;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads FROM_URI to exactly TO_PATH, one request at a time, and reports through local
 * broadcasts (category DEFAULT) that carry all the request's extras: DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE). A non-2xx
 * status or a Content-Type listed in UNACCEPTABLE_MIME_TYPES is an error. On CANCELLED or ERROR
 * the partial file is removed.
 */
public class FileDownloader extends IntentService {
  /**
   * Cancel times by key. A download of that key requested no later than the cancel stops before
   * its next write, or does not start if still queued.
   */
  private final Map<String, Long> cancelTimes = Collections.synchronizedMap(new HashMap<String, Long>());

  public FileDownloader() {
    super("FileDownloader");
  }

  /**
   * CANCEL is recorded here, on the main thread, so it acts at once instead of waiting behind the
   * running download. It is still queued, as a no-op, so IntentService's stopSelf bookkeeping
   * stays right.
   */
  @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null && "com.synelin.masterkicau.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      // Keyed by FROM_URI. A cancel without TIMESTAMP uses the current time, so it covers every
      // download of that URI requested up to now. A later cancel of the same URI replaces the
      // earlier time.
      cancelTimes.put(intent.getStringExtra("com.synelin.masterkicau.extra.FROM_URI"), intent.getLongExtra("com.synelin.masterkicau.extra.TIMESTAMP", System.currentTimeMillis()));
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override protected void onHandleIntent(final Intent intent) {
    // A cancel intent was already recorded in onStartCommand, so here it only completes its queue
    // entry.
    if (intent == null || "com.synelin.masterkicau.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      return;
    }

    // A request cancelled while queued gets CANCELLED without a DOWNLOADING broadcast, and its
    // TO_PATH file is not touched.
    if (isCancelled(intent)) {
      broadcast(intent, "CANCELLED");
      return;
    }

    broadcast(intent, "DOWNLOADING");
    final File file = new File(intent.getStringExtra("com.synelin.masterkicau.extra.TO_PATH"));
    String error = null;
    boolean cancelled = false;
    HttpURLConnection connection = null;

    try {
      connection = (HttpURLConnection) new URL(intent.getStringExtra("com.synelin.masterkicau.extra.FROM_URI")).openConnection();
      // A connect or read that stalls for 30 s throws an IOException, whose text becomes the ERROR
      // message.
      connection.setConnectTimeout(30000);
      connection.setReadTimeout(30000);
      final String accept = intent.getStringExtra("com.synelin.masterkicau.extra.ACCEPT_HEADER");

      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }

      final int code = connection.getResponseCode();
      final String type = connection.getContentType();
      // The Content-Type is cut at ';', trimmed and lowercased before the lookup: "Text/HTML;
      // charset=UTF-8" becomes "text/html". List entries therefore match only when written in
      // lowercase.
      final List<String> unacceptable = intent.getStringArrayListExtra("com.synelin.masterkicau.extra.UNACCEPTABLE_MIME_TYPES");

      if (code < 200 || code >= 300) {
        error = "HTTP " + code;
      } else if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
        error = "Unacceptable content type " + type;
      } else {
        // getContentLength gives -1 when the length is unknown, which skips the completeness check
        // after the loop.
        final long total = connection.getContentLength();
        long progress = 0;
        long lastBroadcast = 0;

        // FileOutputStream truncates any existing file at TO_PATH, and both streams close when the
        // block exits, including on break.
        try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file)) {
          final byte[] buffer = new byte[8192];
          int count;

          while ((count = input.read(buffer)) != -1) {
            // Checked after each read and before its write, so the chunk just read is dropped on
            // cancel.
            if (isCancelled(intent)) {
              cancelled = true;
              break;
            }

            output.write(buffer, 0, count);
            progress += count;

            // At most two PROGRESS broadcasts a second.
            if (System.currentTimeMillis() - lastBroadcast >= 500) {
              lastBroadcast = System.currentTimeMillis();
              final Intent progressIntent = new Intent(intent);
              progressIntent.putExtra("com.synelin.masterkicau.extra.PROGRESS_BYTES", progress);
              progressIntent.putExtra("com.synelin.masterkicau.extra.TOTAL_BYTES", total);
              broadcast(progressIntent, "PROGRESS");
            }
          }
        }

        // A stream that ends early without an exception, such as 1000 of 5000 bytes, becomes an
        // error, and the file is deleted.
        if (!cancelled && total >= 0 && progress < total) {
          error = "Incomplete download";
        }
      }
    } catch (final IOException | RuntimeException exception) {
      // RuntimeException is caught too, for example the ClassCastException from a non-HTTP URL
      // such as file:, so it ends in an ERROR broadcast instead of escaping the worker.
      error = exception.toString();
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }

    if (cancelled || error != null) {
      // The partial file is deleted before the result broadcast is sent.
      file.delete();
      final Intent failedIntent = new Intent(intent);
      // For a plain cancel, error is null, so the message extra is null.
      failedIntent.putExtra("com.synelin.masterkicau.extra.ERROR_MESSAGE", error);
      broadcast(failedIntent, cancelled ? "CANCELLED" : "ERROR");
    } else {
      broadcast(intent, "DOWNLOADED");
    }
  }

  private boolean isCancelled(final Intent intent) {
    // A request without TIMESTAMP counts as time 0, so any recorded cancel of its URI stops it.
    final Long cancelTime = cancelTimes.get(intent.getStringExtra("com.synelin.masterkicau.extra.FROM_URI"));
    return cancelTime != null && cancelTime >= intent.getLongExtra("com.synelin.masterkicau.extra.TIMESTAMP", 0);
  }

  /**
   * Sends a copy of the request, so every result echoes FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
   * AUTOPLAY and AUTOPLAY_INTENT.
   */
  private void broadcast(final Intent request, final String result) {
    final Intent intent = new Intent(request);
    // The copied request may carry the service component. Clearing it leaves the action and
    // category for receivers' filters to match.
    intent.setComponent(null);
    intent.setAction("com.synelin.masterkicau.FileDownloader.broadcast." + result);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
