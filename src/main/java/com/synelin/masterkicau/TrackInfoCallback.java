package com.synelin.masterkicau;

/**
 * Receives the result of AssetMetadataTask or FileTrackInfoTask on the main thread. info is null
 * when the file has no tags or could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
