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
    public final void onInfoLoaded(ShoutcastInfo info)
    {
        Audio134724.access$3300(outer, item, info);
    }

    @Override
    public final void onLoadError(String html, int errorId)
    {
        // Only error IDs -1 and -3 keep the returned HTML in outer.lastHtml. Other IDs are
        // ignored.
        if ((errorId == -3) ||
            (errorId == -1))
        {
            outer.lastHtml = html;
        }
    }
}
