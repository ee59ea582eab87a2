/*
 * Plain mutable record with public fields and no logic: state starts at NONE and fileName at ""
 * rather than null, and the fixed serialVersionUID lets serialized instances be read back while
 * the fields stay compatible.
 */
package com.synelin.masterkicau;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap. fileName is the absolute path of the downloaded file, or "" before
 * a download is queued.
 */
public class CacheItem implements Serializable {
  private static final long serialVersionUID = 1L;

  public enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
  }

  public CacheState state = CacheState.NONE;
  public boolean downloaded;
  public String fileName = "";
  public int progress;

  /**
   * A fresh untracked item, so callers may read it without null checks.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
