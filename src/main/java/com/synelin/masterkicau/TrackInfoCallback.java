package com.synelin.masterkicau;

final class TrackInfoCallback implements TagInfoCallback {
    final Audio134718 owner;
    final AudioItem item;

    TrackInfoCallback(Audio134718 owner_, AudioItem item_) {
        owner = owner_;
        item = item_;
    }

    @Override
    public final void onLoaded(TagInfo tagInfo) {
        owner.removeDialog(3);
        Audio134718.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // Missing tags become empty strings, so no field keeps a value from a track shown earlier.
        if(tagInfo != null)
        {
            owner.trackInfoArtist = tagInfo.artist;
            owner.trackInfoAlbum = tagInfo.album;
            owner.trackInfoYear = tagInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Tag data has no shoutcast value, so this field is always cleared before dialog 2 opens.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio134718.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio134718.access$5500(owner);
        owner.showDialog(2);
    }
}
