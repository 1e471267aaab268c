/*
 * Shows a Radio87614 screen's track info dialog built only from a track's own title and
 * description, with artist, album, year and the Shoutcast text left empty.
 */
package com.mivorio.dev137436.app238949;

final class Radio87614AssetInfoFallback implements Runnable {
   final Radio87614 radio;
   final AudioItem item;

   Radio87614AssetInfoFallback(Radio87614 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      radio.removeDialog(Radio87614.DIALOG_ID_LOADING_TRACK_INFO);
      Radio87614.clearTrackInfoTask(radio);
      Radio87614.clearTrackInfoItem(radio);
      radio.trackInfoTitle = item.title;
      // Empty strings rather than null, since no lookup supplied these fields.
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      Radio87614.resetTrackInfoScroll(radio);
      radio.showingTrackInfo = true;
      radio.showDialog(Radio87614.DIALOG_TRACK_INFO);
   }
}
