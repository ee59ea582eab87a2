/*
 * Forwards the outcome of a stream metadata lookup to an Audio562697 owner: stream info for the
 * stored item goes to onTrackInfoReady, and two error codes record the failing URL.
 */
package com.synelin.masterkicau;

final class ShoutcastInfoListener implements RemoteMetadataTask.StreamInfoListener
{
    final Audio562697 owner;
    final AudioItem item;
    
    ShoutcastInfoListener(Audio562697 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info)
    {
        // The item captured at construction is passed along with the info.
        owner.onTrackInfoReady(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        switch (code)
        {
            // For these two codes only, the stream URL is kept on owner.lastBadUrl; other codes are
            // ignored.
            case RemoteMetadataTask.ERROR_NOT_SHOUTCAST:
            case RemoteMetadataTask.ERROR_BAD_HTML:
            {
                owner.lastBadUrl = url;
                break;
            }
            default:
            {
                break;
            }
        }
    }
}
