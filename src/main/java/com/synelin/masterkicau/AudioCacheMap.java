/*
 * Keeps the per-track state of the download cache in a map from key to CacheItem and persists the
 * whole object with Java serialization. Each setter finds or creates the key's item through obtain
 * and changes one field. It calls changed only when the value differs, so the status listener
 * hears of real changes only. The listeners are transient, so a map returned by read has neither
 * until they are set again.
 */
package com.synelin.masterkicau;

import android.content.Context;
import android.os.Environment;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache index: track key (its URL) to CacheItem. It is stored whole, with Java serialization,
 * in an index file in internal storage. The listeners are transient: AudioCacheService reattaches
 * them. Every change is reported to statusListener, which is how the service knows to save. The
 * entries are a ConcurrentHashMap because the saver writes them on its own thread.
 */
public class AudioCacheMap implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * A shared instance with no removal listener.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  public interface FileRemovalListener {
    void onFileRemoved(String key, String filename, boolean success);
  }

  /**
   * Transient, so both listeners are null in a map that read returns.
   */
  transient FileRemovalListener removalListener;
  transient AudioCacheApi.StatusListener statusListener;
  private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

  public AudioCacheMap(final FileRemovalListener removalListener) {
    this.removalListener = removalListener;
  }

  /**
   * Throws FileNotFoundException when the index file does not exist.
   */
  static AudioCacheMap read(final Context context, final String filename) throws IOException, ClassNotFoundException {
    try (ObjectInputStream input = new ObjectInputStream(context.openFileInput(filename))) {
      // The cast throws ClassCastException if the file holds an object of another type.
      return (AudioCacheMap) input.readObject();
    }
  }

  void write(final Context context, final String filename) throws IOException {
    // MODE_PRIVATE replaces any earlier contents of the file, so each write stores the full
    // current map.
    try (ObjectOutputStream output = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
      output.writeObject(this);
    }
  }

  /**
   * other's entries replace this map's entries for the same keys.
   */
  public void mergeFrom(final AudioCacheMap other) {
    // The other map's CacheItem objects are put in by reference, not copied, and no status
    // listener is told.
    items.putAll(other.items);
  }

  public boolean isTracked(final String key) {
    // Tracked means an entry exists, even one not yet downloaded. The null check comes first
    // because ConcurrentHashMap rejects null keys.
    return key != null && items.containsKey(key);
  }

  /**
   * Never null: an untracked key gives CacheItem.empty().
   */
  public CacheItem getItem(final String key) {
    final CacheItem item = key != null ? items.get(key) : null;
    // Callers can read the returned fields without a null check.
    return item != null ? item : CacheItem.empty();
  }

  public CacheItem.CacheState getStatus(final String key) {
    return getItem(key).state;
  }

  public boolean isCached(final String key) {
    return getItem(key).downloaded;
  }

  /**
   * The absolute file path of a tracked key. Any other argument, such as a CacheItem's fileName
   * (already absolute), is returned as it is.
   */
  public String getFilePath(final String key) {
    final CacheItem item = key != null ? items.get(key) : null;
    // A null key returns null.
    return item != null ? item.fileName : key;
  }

  /**
   * The app's own folder on external storage, so no Context is needed.
   */
  public String getDirectory() {
    return Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.synelin.masterkicau/cache/audio";
  }

  /**
   * The same key always gives the same file name.
   */
  public String generateFilePath(final String key) {
    return getDirectory() + "/" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
  }

  public void setStatus(final String key, final CacheItem.CacheState state) {
    final CacheItem item = obtain(key);

    // An unchanged value returns without notifying.
    if (item.state != state) {
      item.state = state;
      changed(key, item);
    }
  }

  public void setDownloaded(final String key, final boolean downloaded) {
    final CacheItem item = obtain(key);

    if (item.downloaded != downloaded) {
      item.downloaded = downloaded;
      changed(key, item);
    }
  }

  public void setProgress(final String key, final int progress) {
    final CacheItem item = obtain(key);

    if (item.progress != progress) {
      item.progress = progress;
      changed(key, item);
    }
  }

  public void setFilePath(final String key, final String fileName) {
    final CacheItem item = obtain(key);

    if (!item.fileName.equals(fileName)) {
      item.fileName = fileName;
      changed(key, item);
    }
  }

  /**
   * key must not be null, since ConcurrentHashMap rejects null keys. A new CacheItem is stored
   * before it is changed, so the first set call on a key also starts tracking it.
   */
  private CacheItem obtain(final String key) {
    CacheItem item = items.get(key);

    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }

    return item;
  }

  private void changed(final String key, final CacheItem item) {
    if (statusListener != null) {
      // Reports the item's state whatever field changed. For example, a progress update from 40 to
      // 41 arrives as onStatusChanged(key, current state).
      statusListener.onStatusChanged(key, item.state);
    }
  }
}
