/*
 * Receives the result of a track info lookup for one item and shows it in a Radio87614 screen's
 * track info dialog, taking the title and description from the item and artist, album and year
 * from the result.
 */
package com.mivorio.dev137436.app238949;

final class Radio87614FileInfoCallback implements TrackInfoCallback {
   final Radio87614 radio;
   final AudioItem item;

   Radio87614FileInfoCallback(Radio87614 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      radio.removeDialog(Radio87614.DIALOG_ID_LOADING_TRACK_INFO);
      Radio87614.clearTrackInfoTask(radio);
      radio.trackInfoTitle = item.title;
      // A null result still opens the dialog, with the three fields empty.
      if(info != null) {
         radio.trackInfoArtist = info.artist;
         radio.trackInfoAlbum = info.album;
         radio.trackInfoYear = info.year;
      } else {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }

      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      Radio87614.resetTrackInfoScroll(radio);
      radio.showingTrackInfo = true;
      Radio87614.clearTrackInfoItem(radio);
      radio.showDialog(Radio87614.DIALOG_TRACK_INFO);
   }
}
