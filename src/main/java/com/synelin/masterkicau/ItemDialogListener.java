package com.synelin.masterkicau;

/**
 * Receives the metadata result for item and hands it back to outer.
 */
final class ItemDialogListener
implements RemoteMetadataTask.PlaylistLoadListener
{
    final Audio134724 outer;
    final AudioItem item;

    ItemDialogListener(Audio134724 outer, AudioItem item2)
    {
        this.outer = outer;
        item = item2;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info)
    {
        outer.onTrackInfoReady(item, info);
    }

    @Override
    public final void onError(String html, int errorId)
    {
        // Only error IDs -1 and -3 keep the stream URL in outer.lastBadHtml. Other IDs are
        // ignored.
        if ((errorId == -3) ||
            (errorId == -1))
        {
            outer.lastBadHtml = html;
        }
    }
}
