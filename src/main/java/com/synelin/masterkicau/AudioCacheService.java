/*
 * Runs an Android service that keeps the cache map for one current cache file in memory and drives
 * the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services through
 * intents. Four local-broadcast receivers, registered in onCreate and unregistered in onDestroy,
 * take those services' results and update the map, the counters and the outgoing broadcasts. Each
 * status change on the adopted map stamps lastChangeTime. A save records its start time, so
 * hasChanged tells whether anything is still unsaved. Maps are handed to the helpers through a
 * static registry keyed by cache filename. Queued downloads are counted in activeDownloads: the
 * service stays in the foreground while the count is above zero, and when it reaches zero it saves
 * if needed and leaves the foreground.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
  /**
   * Static registry shared by every instance, created lazily as a ConcurrentHashMap. startSaver
   * registers a map here before passing only its filename to the saver, and loader results are
   * read back from here by filename, so a map must be registered under a name before a helper is
   * asked to work on that name.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  /**
   * Name under which cacheMap is the current map. It stays empty until switchFile or a LOADED
   * result adopts a file, and saveIfChanged does nothing while it is empty.
   */
  private String currentFilename = "";
  /**
   * When non-empty, this name is loaded as soon as the running save finishes, fails or is
   * cancelled. It is cleared whenever a load for that same name starts or completes.
   */
  private String pendingFilename = "";
  /*package*/ LocalBroadcastManager localBroadcastManager;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Attached to every map the service adopts, so removals reported by any of them become DELETED
   * or ERROR broadcasts from this service.
   */
  private AudioCacheMap.FileRemovalListener removalListener = new AudioCacheMap.FileRemovalListener() {
    @Override public final void onFileRemoved(String key, String filename, boolean success) {
      if (success) {
        broadcastDeleted(key, filename);
      } else {
        broadcastErrorFor(key, getString(R.string.unable_to_delete_file, filename));
      }
    }
  };
  /**
   * The current map. onCreate replaces it if it is null or AudioCacheMap.EMPTY, and it is null
   * after onDestroy, which is why every public accessor checks for null.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(removalListener);
  /**
   * Optional extra listener that receives each status change after the local broadcast has been
   * sent.
   */
  private AudioCacheApi.StatusListener listener;
  /**
   * Name of the save in flight, or empty. SAVED, CANCELLED and ERROR results for any other name
   * are ignored, so starting a save for a different name makes results for the earlier one go
   * unhandled.
   */
  private String savingFilename;
  /**
   * Name of the plain (non-merge) load in flight, or empty. Loader CANCELLED, FILE_NOT_FOUND and
   * ERROR results are acted on only when they match it.
   */
  private String loadingFilename;
  /**
   * Wall-clock milliseconds. Set only on SAVED, to saveStartTime rather than to the time the save
   * finished.
   */
  private long lastSaveTime;
  private long lastChangeTime;
  private long saveStartTime;
  /**
   * Counts the downloads that download() queued. It is decremented on each terminal event for a
   * current or in-flight key, and is clamped at zero.
   */
  private int activeDownloads;
  /**
   * Keys with a download in flight. It is created on first use and set back to null whenever it
   * becomes empty, so every reader checks for null.
   */
  private Set<String> downloadingFiles;
  private NotificationManager notificationManager;
  /**
   * Built once and reused, so progress updates only change the text and the progress bar.
   */
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Ignores a null or empty name. A null map removes the registration instead of storing null,
   * which ConcurrentHashMap would reject.
   */
  public static void putCacheMap(final String filename, final AudioCacheMap cacheMap) {
    if (filename != null && filename.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }

      if (cacheMaps != null) {
        if (cacheMap != null) {
          cacheMaps.put(filename, cacheMap);
        } else {
          cacheMaps.remove(filename);
        }
      }
    }
  }

  public static AudioCacheMap getCacheMap(final String filename) {
    // Returns null for a null or empty name, or if nothing has been registered yet.
    return (filename != null && filename.length() > 0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
  }

  private void saveIfChanged() {
    // With currentFilename empty, startSaver rejects the call, so nothing is saved before a file
    // has been adopted.
    if (hasChanged()) {
      startSaver(currentFilename, cacheMap);
    }
  }

  /**
   * Reuses a map already registered under the name, or else starts with a new map and a loader.
   * The listeners are reattached every time because the registered map may come from another
   * instance, or may have had them cleared in onDestroy. When mergeExisting is set, the entries of
   * the outgoing map are copied into the registered or the new one.
   */
  private void setCurrentFile(final String filename, boolean mergeExisting) {
    final AudioCacheMap existing = getCacheMap(filename);

    if (existing == null) {
      // The outgoing map stays registered under its old name (switchFile registers it before
      // saving), so keeping this reference is only needed for the merge below.
      final AudioCacheMap outgoing = cacheMap;
      cacheMap = new AudioCacheMap(removalListener);
      cacheMap.statusListener = statusListener;

      if (mergeExisting && outgoing != null) {
        cacheMap.mergeFrom(outgoing);
      }

      // The new map is registered before the loader starts. When the loader's LOADED arrives for
      // this name, setCurrentFile runs again with merging and adopts whatever map is registered
      // under the name at that point.
      putCacheMap(filename, cacheMap);
      startLoader(filename);
    } else {
      existing.removalListener = removalListener;
      existing.statusListener = statusListener;

      // The identity check keeps a map from being merged into itself, which happens when LOADED
      // arrives and the loader left the same map registered.
      if (mergeExisting && cacheMap != null && existing != cacheMap) {
        existing.mergeFrom(cacheMap);
      }

      cacheMap = existing;
    }

    currentFilename = filename;
  }

  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if ("com.synelin.masterkicau.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String filename = intent.getStringExtra("com.synelin.masterkicau.extra.FILENAME");

        // Results for a name other than the save in flight are ignored.
        if (filename != null && filename.equals(savingFilename)) {
          // lastSaveTime is only set on SAVED, to the time the save started, so a change made while
          // it ran is still saved later. After CANCELLED or ERROR, hasChanged stays true and the
          // next saveIfChanged tries again.
          lastSaveTime = saveStartTime;
          broadcastSaved(filename);
          savingFilename = "";

          // A pending load is held back until the save ends, so the file is read only after the
          // write has finished.
          if (pendingFilename != null && pendingFilename.length() > 0) {
            startLoader(pendingFilename);
            pendingFilename = "";
          }
        }
      } else if ("com.synelin.masterkicau.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra("com.synelin.masterkicau.extra.FILENAME");

        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";

          if (pendingFilename != null && pendingFilename.length() > 0) {
            startLoader(pendingFilename);
            pendingFilename = "";
          }
        }
      } else if ("com.synelin.masterkicau.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        // broadcastError sends an empty FILE and no message, so listeners cannot tell which save
        // failed.
        final String filename = intent.getStringExtra("com.synelin.masterkicau.extra.FILENAME");

        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";

          if (pendingFilename != null && pendingFilename.length() > 0) {
            startLoader(pendingFilename);
            pendingFilename = "";
          }
        }
      }
    }
  }

  /**
   * Both times are wall-clock milliseconds. A change in the same millisecond as the start of a
   * save counts as saved.
   */
  private boolean hasChanged() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Records the name in the service's private preferences under "notfound_" plus the name.
   * loadAndMerge reads this flag and skips the file from then on. A null or empty name is ignored.
   */
  private static void markNotFound(final Context context, final String filename) {
    if (filename != null && filename.length() > 0) {
      final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

      if (preferences != null) {
        final SharedPreferences.Editor editor = preferences.edit();

        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  private void startSaver(final String filename, AudioCacheMap cacheMap) {
    // A second save for the name already being saved is refused. Because hasChanged stays true, a
    // later saveIfChanged picks up any newer changes.
    if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
      final Intent intent = new Intent(this, AudioCacheSaver.class);
      // Registering first lets the saver find the map using only the filename extra.
      putCacheMap(filename, cacheMap);
      intent.putExtra("com.synelin.masterkicau.extra.FILENAME", filename);
      savingFilename = filename;
      // Taken before the saver starts. For example, if the save starts at 1000, a change lands at
      // 1005 and SAVED arrives at 1010, then lastSaveTime becomes 1000. Since 1005 > 1000,
      // hasChanged stays true and the change is saved next time.
      saveStartTime = System.currentTimeMillis();
      // Started as a foreground service, so it can run even when the app is in the background on
      // newer Android versions.
      ContextCompat.startForegroundService(this, intent);
    }
  }

  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if ("com.synelin.masterkicau.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String filename = intent.getStringExtra("com.synelin.masterkicau.extra.FILENAME");

        if (filename != null && filename.length() > 0) {
          // A merge load folds another cache file into the current one. The current map's entries
          // are merged into the loaded map, that map becomes current, and the other file is then
          // deleted and forgotten.
          if (intent.getBooleanExtra("com.synelin.masterkicau.extra.MERGE_AND_DELETE", false)) {
            boolean changed = false;

            // Merging the current file into itself is skipped. A missing registry entry for the
            // name also leaves changed false, so nothing is broadcast.
            if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
              final AudioCacheMap loadedMap = getCacheMap(filename);

              if (loadedMap != null) {
                if (loadedMap != null) {
                  loadedMap.removalListener = removalListener;
                  loadedMap.statusListener = statusListener;

                  // The current entries are merged into the loaded map, not the other way round,
                  // and that map is then adopted under the current name.
                  if (loadedMap != cacheMap && cacheMap != null) {
                    loadedMap.mergeFrom(cacheMap);
                  }

                  cacheMap = loadedMap;
                  putCacheMap(currentFilename, cacheMap);
                }

                // getFileStreamPath resolves the name inside the app's private files directory,
                // which is where the merged cache file is expected.
                final File file = getFileStreamPath(filename);
                final String oldFilename = file.getAbsolutePath();

                if (file.exists()) {
                  // The result of the deletion is ignored. markNotFound below applies in either
                  // case, so the file is not merged again.
                  new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override public final void onDeleted(boolean success) {
                    }
                  }).execute(oldFilename);
                }

                markNotFound(AudioCacheService.this, filename);

                // The other name is dropped from the registry, so its entries now live only in the
                // current map and persist with its next save.
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                  cacheMaps.remove(filename);
                }

                changed = true;
              }
            }

            if (changed) {
              // Stamping a change makes hasChanged true, so the merged entries are written on the
              // next saveIfChanged.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else {
            // A plain load is acted on only if its file is still current. A load for a file
            // switched away from in the meantime is not adopted.
            if (filename.equals(currentFilename)) {
              // Merging keeps statuses recorded on the placeholder map while the file was loading,
              // by folding them into the map the loader registered.
              setCurrentFile(filename, true);

              if (filename.equals(pendingFilename)) {
                pendingFilename = "";
              }

              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
              loadingFilename = "";
            }
          }
        }
      } else if ("com.synelin.masterkicau.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra("com.synelin.masterkicau.extra.FILENAME");

        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      } else if ("com.synelin.masterkicau.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        final String filename = intent.getStringExtra("com.synelin.masterkicau.extra.FILENAME");

        // For a merge load, a missing file is only remembered, so loadAndMerge stops asking for
        // it. No error is broadcast.
        if (intent.getBooleanExtra("com.synelin.masterkicau.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, filename);
        } else if (filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      } else if ("com.synelin.masterkicau.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra("com.synelin.masterkicau.extra.FILENAME");

        // Failures of merge loads are silent. Only the tracked plain load reports an error.
        if (!intent.getBooleanExtra("com.synelin.masterkicau.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      }
    }
  }

  /**
   * This listener is the only place in the service that stamps a status change. It keeps
   * hasChanged accurate for every map it is attached to, and it is detached in onDestroy.
   */
  private final AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
    @Override public final void onStatusChanged(final String key, final CacheItem.CacheState newStatus) {
      lastChangeTime = System.currentTimeMillis();
      broadcastStatusChange(key, newStatus);

      if (listener != null) {
        listener.onStatusChanged(key, newStatus);
      }
    }
  };

  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      // Uses the "audio_cache" channel, which onCreate creates on Android O and later. The
      // notification is ongoing, alerts only once so progress updates make no sound, and shows no
      // timestamp.
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    }

    return notificationBuilder;
  }

  private void saveFile(final String filename) {
    // Always saves the current map, registering it under the given name whatever file is current.
    startSaver(filename, cacheMap);
  }

  /*package*/ final void startLoader(final String filename) {
    // A load for the name already loading is not started again. Starting one clears a matching
    // pendingFilename, so the same load is not started a second time after a save.
    if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
      final Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.synelin.masterkicau.extra.FILENAME", filename);
      loadingFilename = filename;
      startService(intent);

      if (filename.equals(pendingFilename)) {
        pendingFilename = "";
      }
    }
  }

  public final void setProgress(final String key, final int progress) {
    // These three delegates do nothing when there is no map, for example after onDestroy.
    if (cacheMap != null) {
      cacheMap.setProgress(key, progress);
    }
  }

  public final void setStatus(final String key, final CacheItem.CacheState status) {
    if (cacheMap != null) {
      cacheMap.setStatus(key, status);
    }
  }

  /**
   * ArraySet ignores duplicates, so adding a key twice still needs only one removal.
   */
  private void addDownloading(final String key) {
    if (downloadingFiles == null) {
      downloadingFiles = new ArraySet<>();
    }

    downloadingFiles.add(key);
  }

  public final void setDownloaded(final String key, final boolean downloaded) {
    if (cacheMap != null) {
      cacheMap.setDownloaded(key, downloaded);
    }
  }

  /*package*/ final void broadcastStatusChange(final String key, final CacheItem.CacheState newState) {
    // newState must not be null, because its name() is what gets sent. All outgoing broadcasts use
    // LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in this app process see them.
    final Intent intent = new Intent();
    intent.setAction("com.synelin.masterkicau.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.synelin.masterkicau.extra.STATUS", newState.name());
    intent.putExtra("com.synelin.masterkicau.extra.FILE", key);
    localBroadcastManager.sendBroadcast(intent);
  }

  /*package*/ final void broadcastLoaded(final String filename) {
    final Intent intent = new Intent();
    intent.setAction("com.synelin.masterkicau.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.synelin.masterkicau.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /*package*/ final void broadcastCancelled(final String filename) {
    final Intent intent = new Intent();
    intent.setAction("com.synelin.masterkicau.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.synelin.masterkicau.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /*package*/ final void broadcastDownloaded(final String key, final String filename) {
    // The DOWNLOADED and DELETED broadcasts share the FROM_URI and TO_PATH extras, so one receiver
    // can read both.
    final Intent intent = new Intent();
    intent.setAction("com.synelin.masterkicau.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.synelin.masterkicau.extra.FROM_URI", key);
    intent.putExtra("com.synelin.masterkicau.extra.TO_PATH", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /*package*/ final void broadcastDeleted(final String key, final String filename) {
    final Intent intent = new Intent();
    intent.setAction("com.synelin.masterkicau.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.synelin.masterkicau.extra.FROM_URI", key);
    intent.putExtra("com.synelin.masterkicau.extra.TO_PATH", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /*package*/ final void broadcastErrorFor(final String key, final String message) {
    final Intent intent = new Intent();
    intent.setAction("com.synelin.masterkicau.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.synelin.masterkicau.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.synelin.masterkicau.extra.FILE", key);
    localBroadcastManager.sendBroadcast(intent);
  }

  /*package*/ final void broadcastError() {
    // An empty FILE and no ERROR_MESSAGE mark an error that is not tied to an item.
    final Intent intent = new Intent();
    intent.setAction("com.synelin.masterkicau.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.synelin.masterkicau.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastSaved(final String filename) {
    final Intent intent = new Intent();
    intent.setAction("com.synelin.masterkicau.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.synelin.masterkicau.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Events are matched to the current file through AUDIO_CACHE_FILENAME. Events for other cache
   * files are still applied when their key is tracked in the current map.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      final String sourceFilename = intent.getStringExtra("com.synelin.masterkicau.extra.AUDIO_CACHE_FILENAME");
      final boolean isCurrent = sourceFilename != null && sourceFilename.equals(currentFilename);

      if ("com.synelin.masterkicau.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String key = intent.getStringExtra("com.synelin.masterkicau.extra.FROM_URI");

        // DOWNLOADING marks the key as in flight but does not touch activeDownloads. Only
        // download() increments the counter.
        if (key != null && key.length() > 0 && (isCurrent || cacheMap.isTracked(key))) {
          final String filename = intent.getStringExtra("com.synelin.masterkicau.extra.TO_PATH");
          cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
          addDownloading(key);
          broadcastDownloading(key, filename);
        }
      }

      if ("com.synelin.masterkicau.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String key = intent.getStringExtra("com.synelin.masterkicau.extra.FROM_URI");

        if (key != null && key.length() > 0) {
          final String filename = intent.getStringExtra("com.synelin.masterkicau.extra.TO_PATH");
          // Set when AudioCacheUpdater is started below. Its SAVED then autoplays and broadcasts.
          final boolean updating = !isCurrent && sourceFilename != null && sourceFilename.length() > 0 && filename != null && filename
            .length() > 0;

          // This branch updates the current map. When the event belongs to another file, autoplay
          // and the DOWNLOADED broadcast are left to the updater's SAVED result.
          if (isCurrent || cacheMap.isTracked(key)) {
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

            if (!updating && intent.getBooleanExtra("com.synelin.masterkicau.extra.AUTOPLAY", false)) {
              final PendingIntent pendingIntent = intent.getParcelableExtra("com.synelin.masterkicau.extra.AUTOPLAY_INTENT");

              if (pendingIntent != null) {
                try {
                  pendingIntent.send();
                } catch (final PendingIntent.CanceledException exception) {
                  // A cancelled pending intent is ignored.
                }
              }
            }

            // Computed before the key is removed below, because after removal isDownloading would
            // return false and the counter would not be decremented.
            boolean active = isCurrent || isDownloading(key);

            if (downloadingFiles != null) {
              downloadingFiles.remove(key);

              if (downloadingFiles.isEmpty()) {
                downloadingFiles = null;
              }
            }

            if (!updating) {
              broadcastDownloaded(key, filename);
            }

            if (active) {
              // Example: two queued downloads make the counter 2. The first DOWNLOADED brings it
              // to 1 and nothing else happens. The second brings it to 0, which saves if anything
              // changed and removes the foreground notification.
              --activeDownloads;

              if (activeDownloads <= 0) {
                // The clamp keeps extra terminal events, such as a current-file event for a key
                // this service never queued, from leaving the counter negative.
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }

          // The download belongs to another cache file, so AudioCacheUpdater records it there. All
          // original extras are copied, including AUTOPLAY and AUTOPLAY_INTENT, so its SAVED
          // broadcast can still trigger autoplay. A tracked key that is not current goes through
          // both the branch above, which then leaves autoplay and DOWNLOADED to SAVED, and this one.
          if (updating) {
            // An explicit component intent whose action tells AudioCacheUpdater to record the
            // downloaded path in the other cache file.
            final Intent updateIntent = new Intent("com.synelin.masterkicau.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

            if (intent != null) {
              updateIntent.putExtras(intent.getExtras());
            }

            // These are set after the copy, so they win over same-named extras copied from the
            // downloader's intent.
            updateIntent.putExtra("com.synelin.masterkicau.extra.AUDIO_CACHE_FILENAME", sourceFilename);
            updateIntent.putExtra("com.synelin.masterkicau.extra.KEY", key);
            updateIntent.putExtra("com.synelin.masterkicau.extra.PATH", filename);
            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
          }
        }
      } else if ("com.synelin.masterkicau.FileDownloader.broadcast.PROGRESS".equals(action)) {
        final String key = intent.getStringExtra("com.synelin.masterkicau.extra.FROM_URI");
        // Progress for untracked keys of other files is ignored.
        boolean active = key != null && key.length() > 0 && (isCurrent || cacheMap.isTracked(key));

        if (active) {
          final long progress = intent.getLongExtra("com.synelin.masterkicau.extra.PROGRESS_BYTES", 0);
          final long total = intent.getLongExtra("com.synelin.masterkicau.extra.TOTAL_BYTES", 0);
          final String filename = intent.getStringExtra("com.synelin.masterkicau.extra.TO_PATH");
          String trimmedFilename = "";

          // Keeps only the last path segment, split on '/' or, if there is none, on '\'. For
          // example, "/data/audio/song.mp3" becomes "song.mp3".
          if (filename != null) {
            String result = filename;
            int index = result.lastIndexOf('/');

            if (index < 0) {
              index = result.lastIndexOf('\\');
            }

            if (index >= 0) {
              result = result.substring(index + 1);
            }

            trimmedFilename = result;
          }

          // Byte counts are cast to int for the progress bar, and the bar is determinate
          // (indeterminate is false).
          final Notification notification = getNotificationBuilder()
            .setContentText(trimmedFilename)
            .setProgress((int) total, (int) progress, false)
            .build();

          // Uses the same id as startForeground in download(), so each update replaces the
          // foreground notification instead of adding another one.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      } else if ("com.synelin.masterkicau.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String key = intent.getStringExtra("com.synelin.masterkicau.extra.FROM_URI");

        if (key != null && key.length() > 0 && (isCurrent || cacheMap.isTracked(key))) {
          // Cancellation is recorded on the item, but no broadcast is sent from here.
          cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);

          // The counter bookkeeping is the same as in the DOWNLOADED branch.
          if (isCurrent || isDownloading(key)) {
            if (downloadingFiles != null) {
              downloadingFiles.remove(key);

              if (downloadingFiles.isEmpty()) {
                downloadingFiles = null;
              }
            }

            --activeDownloads;

            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.synelin.masterkicau.FileDownloader.broadcast.ERROR".equals(action)) {
        final String key = intent.getStringExtra("com.synelin.masterkicau.extra.FROM_URI");

        if (key != null && key.length() > 0 && (isCurrent || cacheMap.isTracked(key))) {
          cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
          final String error = intent.getStringExtra("com.synelin.masterkicau.extra.ERROR_MESSAGE");

          // A non-empty downloader message is forwarded with the key. Otherwise the generic error,
          // with an empty FILE, is sent.
          if (error != null && error.length() > 0) {
            final Intent errorIntent = new Intent();
            errorIntent.setAction("com.synelin.masterkicau.AudioCache.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("com.synelin.masterkicau.extra.ERROR_MESSAGE", error);
            errorIntent.putExtra("com.synelin.masterkicau.extra.FILE", key);
            localBroadcastManager.sendBroadcast(errorIntent);
          } else {
            broadcastError();
          }

          if (isCurrent || isDownloading(key)) {
            if (downloadingFiles != null) {
              downloadingFiles.remove(key);

              if (downloadingFiles.isEmpty()) {
                downloadingFiles = null;
              }
            }

            --activeDownloads;

            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  public final boolean downloadSimple(final String key) {
    // No overwrite, no autoplay and no success intent.
    return download(key, false, false, null);
  }

  public final void cancelDownload(final String key) {
    if (cacheMap != null && key != null && key.length() > 0) {
      final CacheItem.CacheState status = cacheMap.getStatus(key);

      // Only QUEUED or DOWNLOADING items are cancelled. The outcome comes back as the downloader's
      // CANCELLED broadcast, which is handled above.
      if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
        final Intent intent = new Intent("com.synelin.masterkicau.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.synelin.masterkicau.extra.FROM_URI", key);
        intent.putExtra("com.synelin.masterkicau.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.synelin.masterkicau.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intent);
      }
    }
  }

  /**
   * Without a map, these accessors return false, false, an empty path and CacheItem.empty().
   */
  public final boolean isTracked(final String key) {
    if (cacheMap != null) {
      return cacheMap.isTracked(key);
    } else {
      return false;
    }
  }

  public final boolean isCached(final String key) {
    if (cacheMap != null) {
      return cacheMap.isCached(key);
    } else {
      return false;
    }
  }

  public final String getFilePath(final String key) {
    if (cacheMap != null) {
      return cacheMap.getFilePath(key);
    } else {
      return "";
    }
  }

  public final CacheItem getItem(final String key) {
    if (cacheMap != null) {
      return cacheMap.getItem(key);
    } else {
      return CacheItem.empty();
    }
  }

  /**
   * Works only when external storage is writable (NetworkState.isConnected) and the key is cached;
   * otherwise it returns false. A file already gone is treated as deleted with no broadcast. An
   * empty path returns true and changes nothing. Otherwise deletion runs asynchronously and
   * reports through DELETED or ERROR.
   */
  public final boolean deleteFile(final String key) {
    // Every condition is checked before any path is looked up, so a null key or a missing map
    // returns false.
    if (cacheMap != null && key != null && key.length() > 0 && NetworkState.isConnected() && cacheMap.isCached(key)) {
      final String filename = cacheMap.getFilePath(key);

      if (filename != null && filename.length() > 0) {
        final File file = new File(filename);

        if (!file.exists()) {
          cacheMap.setDownloaded(key, false);
          cacheMap.setStatus(key, CacheItem.CacheState.READY);
          return true;
        }

        // The callback runs after the deletion finishes. Only on success does it reset the item to
        // READY and broadcast DELETED.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
          @Override public final void onDeleted(boolean success) {
            if (success) {
              cacheMap.setDownloaded(key, false);
              cacheMap.setStatus(key, CacheItem.CacheState.READY);
              broadcastDeleted(key, filename);
            } else {
              broadcastErrorFor(key, getString(R.string.unable_to_delete_file, filename));
            }
          }
        }).execute(filename);
        return true;
      } else {
        return true;
      }
    }

    return false;
  }

  /*package*/ final boolean isDownloading(final String key) {
    // Null-safe, and false when no download is in flight at all.
    return (downloadingFiles != null && key != null && downloadingFiles.contains(key));
  }

  private void broadcastDownloading(final String key, final String filename) {
    final Intent intent = new Intent();
    intent.setAction("com.synelin.masterkicau.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.synelin.masterkicau.extra.FROM_URI", key);
    intent.putExtra("com.synelin.masterkicau.extra.TO_PATH", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Returns true if the key is already downloading, is already cached with its file on disk
   * (ALREADY_IN_CACHE broadcast), or was queued. Returns false for a null or empty key, a null
   * map, or no writable external storage. Only a queued download increments activeDownloads and
   * goes foreground.
   */
  public final boolean download(final String key, final boolean overwriteIfExists, boolean autoplay, final PendingIntent onSuccessPendingIntent) {
    // Checked before the null checks, and isDownloading(null) is false. A key already in flight is
    // not queued a second time.
    if (isDownloading(key)) {
      return true;
    }

    if (cacheMap != null && key != null && key.length() > 0) {
      // A cached key whose file has gone missing falls through and is downloaded again.
      if (!overwriteIfExists && cacheMap.isCached(key)) {
        final String filename = cacheMap.getFilePath(key);

        if (new File(filename).exists()) {
          cacheMap.setStatus(key, CacheItem.CacheState.READY);
          final Intent cachedIntent = new Intent();
          cachedIntent.setAction("com.synelin.masterkicau.AudioCache.broadcast.ALREADY_IN_CACHE");
          cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          cachedIntent.putExtra("com.synelin.masterkicau.extra.FROM_URI", key);
          cachedIntent.putExtra("com.synelin.masterkicau.extra.TO_PATH", filename);
          localBroadcastManager.sendBroadcast(cachedIntent);
          return true;
        }
      }

      if (NetworkState.isConnected()) {
        final Notification notification = getNotificationBuilder()
          .setContentText("")
          .build();

        // The counter rises before startForeground, so the matching terminal event brings it back
        // down.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
        cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
        final File dir = new File(cacheMap.getDirectory());
        dir.mkdirs();
        // The generated path is stored on the item first, and the intent then reads it back from
        // the map.
        final String filename = cacheMap.generateFilePath(key);
        cacheMap.setFilePath(key, filename);
        final Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.synelin.masterkicau.extra.FROM_URI", key);
        intent.putExtra("com.synelin.masterkicau.extra.TO_PATH", cacheMap.getFilePath(key));
        intent.putExtra("com.synelin.masterkicau.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.synelin.masterkicau.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.synelin.masterkicau.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.synelin.masterkicau.extra.TIMESTAMP", System.currentTimeMillis());

        if (onSuccessPendingIntent != null) {
          intent.putExtra("com.synelin.masterkicau.extra.AUTOPLAY_INTENT", onSuccessPendingIntent);
        }

        intent.putExtra("com.synelin.masterkicau.extra.OVERWRITE", false);
        final ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        // text/html is passed to the downloader as an unacceptable MIME type.
        intent.putStringArrayListExtra("com.synelin.masterkicau.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        startService(intent);
        // The key is added only after the downloader has been started. The guard at the top then
        // stops a second queue for the same key.
        addDownloading(key);
        return true;
      }
    }

    return false;
  }

  public final void switchFile(final String filename) {
    // A null filename throws here, and an empty one is ignored.
    if (filename.length() > 0) {
      if (cacheMap != null) {
        if (filename.equals(currentFilename)) {
          return;
        }

        // When no file is current yet, the new file is adopted with merging, so entries recorded
        // before any file was chosen are kept.
        if (currentFilename == null || currentFilename.length() <= 0) {
          setCurrentFile(filename, true);
          return;
        }

        // The outgoing map is registered and saved under its own name before the switch. For
        // example, switching from "a" to "b" saves a's map as "a", then takes b's map from the
        // registry or creates one and loads it.
        putCacheMap(currentFilename, cacheMap);
        saveFile(currentFilename);
      }

      // No merge here, so a's entries do not leak into b. Without a map, for example after
      // onDestroy, the save is skipped and the new file is simply adopted.
      setCurrentFile(filename, false);
    }
  }

  public final void loadAndMerge(final String filename) {
    if (filename.length() > 0) {
      boolean notFound = false;

      if (filename.length() > 0) {
        final SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

        if (preferences != null) {
          notFound = preferences.getBoolean("notfound_" + filename, false);
        }
      }

      // Files flagged by markNotFound and the current file are skipped. The result arrives as
      // LOADED or FILE_NOT_FOUND with MERGE_AND_DELETE set.
      if (!notFound && !filename.equals(currentFilename)) {
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.synelin.masterkicau.extra.FILENAME", filename);
        intent.putExtra("com.synelin.masterkicau.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
    }
  }

  /*
   * Service
   */

  @Override public IBinder onBind(final Intent intent) {
    // A new binder wrapping this service is created for each bind.
    return new ServiceBinder<>(this);
  }

  @Override public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // Notification channels exist only on Android O and later. Low importance, a hidden
    // lock-screen entry, no badge, no lights and no vibration keep the download notification
    // quiet.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      final NotificationChannel channel = new NotificationChannel(
        "audio_cache",
        getString(R.string.audio_manager_notification_channel),
        NotificationManager.IMPORTANCE_LOW
      );

      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // Keeps a map that already exists, but never adopts the shared EMPTY map, because listeners
    // are attached to it next.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(removalListener);
    }

    cacheMap.statusListener = statusListener;

    if (downloaderReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.synelin.masterkicau.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.synelin.masterkicau.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.synelin.masterkicau.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.synelin.masterkicau.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.synelin.masterkicau.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();

      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
      }
    }

    if (saverReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.synelin.masterkicau.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.synelin.masterkicau.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.synelin.masterkicau.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();

      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
        // No save can be in flight for a receiver that has only just been registered, so the name
        // is reset.
        savingFilename = "";
      }
    }

    if (loaderReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.synelin.masterkicau.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.synelin.masterkicau.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.synelin.masterkicau.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.synelin.masterkicau.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();

      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
        loadingFilename = "";
      }
    }

    if (updaterReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.synelin.masterkicau.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("com.synelin.masterkicau.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.synelin.masterkicau.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();

      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
      }
    }
  }

  /**
   * Handles the results of updates sent for downloads that belong to another cache file.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if ("com.synelin.masterkicau.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String key = intent.getStringExtra("com.synelin.masterkicau.extra.KEY");

        if (key != null && key.length() > 0) {
          final String filename = intent.getStringExtra("com.synelin.masterkicau.extra.PATH");

          // Autoplay and its intent arrive here because the downloader's extras were copied into
          // the update intent.
          if (intent.getBooleanExtra("com.synelin.masterkicau.extra.AUTOPLAY", false)) {
            final PendingIntent pendingIntent = intent.getParcelableExtra("com.synelin.masterkicau.extra.AUTOPLAY_INTENT");

            if (pendingIntent != null) {
              try {
                pendingIntent.send();
              } catch (final PendingIntent.CanceledException exception) {
                // A cancelled pending intent is ignored.
              }
            }
          }

          // A key that was already removed by the DOWNLOADED handler above only gets the
          // broadcast, so the counter is not decremented twice for the same download.
          if (isDownloading(key)) {
            if (downloadingFiles != null) {
              downloadingFiles.remove(key);

              if (downloadingFiles.isEmpty()) {
                downloadingFiles = null;
              }
            }

            broadcastDownloaded(key, filename);
            --activeDownloads;

            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(key, filename);
          }
        }
      } else if ("com.synelin.masterkicau.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        final String key = intent.getStringExtra("com.synelin.masterkicau.extra.KEY");

        // Cancellations and errors from the updater only settle the counter. Nothing is broadcast.
        if (key != null && key.length() > 0 && isDownloading(key)) {
          if (downloadingFiles != null) {
            downloadingFiles.remove(key);

            if (downloadingFiles.isEmpty()) {
              downloadingFiles = null;
            }
          }

          --activeDownloads;

          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      } else if ("com.synelin.masterkicau.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        final String key = intent.getStringExtra("com.synelin.masterkicau.extra.KEY");

        if (key != null && key.length() > 0 && isDownloading(key)) {
          if (downloadingFiles != null) {
            downloadingFiles.remove(key);

            if (downloadingFiles.isEmpty()) {
              downloadingFiles = null;
            }
          }

          --activeDownloads;

          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }

  @Override public void onDestroy() {
    // Receivers are unregistered first, so no results arrive while the service is shutting down.
    // The result of the save started below is therefore not received by this instance.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }

    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }

    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // This must run before cacheMap is set to null, because the save reads the current map and
    // name.
    saveIfChanged();

    // The map may stay in the static registry, so its listeners are cleared to stop it from
    // calling back into this destroyed service.
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.removalListener = null;
    }

    cacheMap = null;
    super.onDestroy();
  }

  @Override public void onLowMemory() {
    super.onLowMemory();
  }

  @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // A null intent or action throws here, so every start command must carry an action.
    final String action = intent.getAction();

    if (action.equals("com.synelin.masterkicau.AudioCache.action.START")) {
      //init command
    } else if (action.equals("com.synelin.masterkicau.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.synelin.masterkicau.extra.FILENAME");

      // An empty or missing FILENAME falls back to the current file. With ONLY_IF_CHANGED set, the
      // save runs only if hasChanged.
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
        filename = currentFilename;
      }

      if (!intent.getBooleanExtra("com.synelin.masterkicau.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
        saveFile(filename);
      }
    } else if (action.equals("com.synelin.masterkicau.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.synelin.masterkicau.extra.FILENAME");

      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
        filename = currentFilename;
      }

      startLoader(filename);
    } else if (action.equals("com.synelin.masterkicau.AudioCache.action.SET_ITEM")) {
      //do nothing
    } else if (action.equals("com.synelin.masterkicau.AudioCache.action.DOWNLOAD")) {
      final String key = intent.getStringExtra("com.synelin.masterkicau.extra.FROM_URI");
      final boolean overwrite = intent.getBooleanExtra("com.synelin.masterkicau.extra.OVERWRITE", false);
      final boolean autoplay = intent.getBooleanExtra("com.synelin.masterkicau.extra.AUTOPLAY", false);
      final PendingIntent pendingIntent = intent.getParcelableExtra("com.synelin.masterkicau.extra.AUTOPLAY_INTENT");
      // The boolean result is dropped. The outcome is reported through the broadcasts.
      download(key, overwrite, autoplay, pendingIntent);
    } else if (action.equals("com.synelin.masterkicau.AudioCache.action.DELETE")) {
      final String key = intent.getStringExtra("com.synelin.masterkicau.extra.FROM_URI");
      deleteFile(key);
    }

    // START_NOT_STICKY means Android does not restart the service after killing it unless new
    // start intents are pending.
    return START_NOT_STICKY;
  }

  @Override public boolean onUnbind(final Intent intent) {
    // Returning true makes Android call onRebind, rather than onBind, when clients bind again.
    return true;
  }

  @Override public void onTaskRemoved(final Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }
}
