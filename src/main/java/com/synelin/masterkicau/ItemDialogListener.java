/*
 * Receives the outcome of a remote stream metadata lookup for one AudioItem. A successful result
 * goes to the outer screen's onTrackInfoReady together with that item, and certain errors store
 * the failing URL in outer.lastBadUrl.
 */
package com.synelin.masterkicau;

final class ItemDialogListener
implements RemoteMetadataTask.StreamInfoListener
{
    final Audio134724 outer;
    final AudioItem item;

    ItemDialogListener(Audio134724 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info)
    {
        outer.onTrackInfoReady(item, info);
    }

    @Override
    public final void onError(String url, int errorId)
    {
        // Only error IDs -1 and -3 keep the stream URL in outer.lastBadUrl. Other IDs are
        // ignored.
        if ((errorId == RemoteMetadataTask.ERROR_NOT_SHOUTCAST) ||
            (errorId == RemoteMetadataTask.ERROR_BAD_HTML))
        {
            outer.lastBadUrl = url;
        }
    }
}
