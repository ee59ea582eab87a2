/*
 * AsyncTask that opens a MediaMetadataRetriever on a worker thread and reads the shared tag set
 * through MetadataTask.readTags. The finally block releases the retriever on every path, and the
 * result reaches the callback on the main thread.
 */
package com.synelin.masterkicau;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/**
 * Reads the tags of a track given by uri: a local path, or an http(s) address read over the
 * network. The callback gets null when there are no tags or the read fails.
 */
final class FileTrackInfoTask extends MetadataTask<String> {
    private final TrackInfoCallback callback;

    FileTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // The network overload of setDataSource takes a header map; passing it empty adds
                // no request headers.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Runtime failures from setDataSource or extraction are reported the same way as a
            // source without tags.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }
}
