/*
 * Shows the track-info dialog using only the item's own title and description. It closes the
 * progress dialog, clears the pending lookup's task and item, and blanks the artist, album, year
 * and stream fields. It then resets the scroll and opens the dialog.
 */
package com.mivorio.dev137436.app238949;

final class Radio87616AssetInfoFallback implements Runnable
{
    final Radio87616 radio;
    final AudioItem item;

    Radio87616AssetInfoFallback(Radio87616 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(Radio87616.DIALOG_GETTING_TRACK_INFO);
        Radio87616.clearTrackInfoTask(radio);
        Radio87616.clearTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio87616.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(Radio87616.DIALOG_TRACK_INFO);
    }
}
