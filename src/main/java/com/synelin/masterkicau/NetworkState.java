/*
 * Static-only helpers over Environment.getExternalStorageState; the private constructor prevents
 * instances.
 */
package com.synelin.masterkicau;

import android.os.Environment;

/**
 * The cache conditions. The audio files live on external storage, so both flags read its state:
 * they need no Context and no network permission.
 */
public final class NetworkState {
  private NetworkState() {
  }

  /**
   * True when external storage can be read, so a downloaded file still counts as cached.
   */
  public static boolean isStorageAvailable() {
    final String state = Environment.getExternalStorageState();
    // Read-only media passes here, for reading cached files, but fails isConnected.
    return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
  }

  /**
   * True when external storage can be written, so files may be downloaded or deleted.
   */
  public static boolean isConnected() {
    // Only MEDIA_MOUNTED passes; read-only, removed or shared storage returns false.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
