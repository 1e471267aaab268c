/*
 * Turns the tags read for a file item into the track-info dialog. The progress dialog is closed,
 * the task is cleared and the fields are filled, and only then is the item cleared and the dialog
 * shown.
 */
package com.mivorio.dev137436.app238949;

final class Radio87616FileInfoCallback implements TrackInfoCallback
{
    final Radio87616 radio;
    final AudioItem item;

    Radio87616FileInfoCallback(Radio87616 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(Radio87616.DIALOG_GETTING_TRACK_INFO);
        Radio87616.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        // A null result means the tags could not be read, so artist, album and year are blanked
        // rather than left with the previous lookup's values.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio87616.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio87616.clearTrackInfoItem(radio);
        radio.showDialog(Radio87616.DIALOG_TRACK_INFO);
    }
}
