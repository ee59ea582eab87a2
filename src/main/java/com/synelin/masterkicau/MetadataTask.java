/*
 * Abstract AsyncTask base whose result type is Object, with two static helpers for subclasses.
 * readTags turns a retriever's title, artist, album and year into a TrackInfo, and release frees a
 * retriever.
 */
package com.synelin.masterkicau;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Common type of the track info tasks, so one field can hold whichever is running and cancel it.
 * Results are delivered in onPostExecute only, so nothing arrives after cancel.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {

    /** Reads the tags the track info dialog shows; null when the source has none of them. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Any single tag is enough: a source with only a year still yields a TrackInfo, with the
        // other fields null.
        if (info.title == null && info.artist == null && info.album == null && info.year == null) {
            return null;
        }
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Catching Exception means a failing release inside a finally block cannot replace the
            // task's result.
            retriever.release();
        } catch (Exception e) {
            // Nothing is left to free.
        }
    }
}
