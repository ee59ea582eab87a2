/*
 * Runs a MediaMetadataRetriever over one asset descriptor and hands the tags from readTags to the
 * callback. The retriever is released and the descriptor closed whatever happened.
 */
package com.synelin.masterkicau;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset. The descriptor is closed here; the callback gets null when the
 * asset has no tags or cannot be read.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    private final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit reading to the asset's own bytes, since the descriptor may
            // point into a larger file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Runtime failures, such as an unreadable source, become a null result.
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (Exception e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }
}
