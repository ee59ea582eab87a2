/*
 * Declares only the nested listener type, which reports a key with its new cache state.
 */
package com.synelin.masterkicau;

/**
 * Implemented by AudioCacheService. StatusListener hears every change of a tracked key.
 */
public interface AudioCacheApi {
  interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
  }
}
