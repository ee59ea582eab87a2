/*
 * Stream-info listener tied to one audio item: a successful lookup goes to the activity's
 * showTrackInfo together with that item, and two error statuses record the failing URL in the
 * activity.
 */
package com.synelin.masterkicau;

import com.synelin.masterkicau.RemoteMetadataTask.StreamInfoListener;

final class TrackInfoLoadListener implements
        StreamInfoListener {
    final Audio134723 activity;
    final AudioItem item;

    TrackInfoLoadListener(Audio134723 audioActivity,
                          AudioItem audioItem) {
        activity = audioActivity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        // Passes the item given at construction, so the result stays tied to the track that was
        // asked about.
        activity.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int errorStatus) {
        // Only error statuses -3 and -1 keep the stream URL in activity.lastBadUrl. Any other
        // status is ignored.
        switch (errorStatus) {
            case RemoteMetadataTask.ERROR_NOT_SHOUTCAST:
            case RemoteMetadataTask.ERROR_BAD_HTML:
                activity.lastBadUrl = url;
                break;
        }
    }
}
