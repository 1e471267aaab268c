/*
 * Shows a Radio87615 screen's track info dialog built only from a track's own title and
 * description, with artist, album, year and the Shoutcast text left empty.
 */
package com.mivorio.dev137436.app238949;

final class Radio87615AssetInfoFallback implements Runnable {
   final Radio87615 radio;
   final AudioItem item;

   Radio87615AssetInfoFallback(Radio87615 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      radio.removeDialog(Radio87615.DIALOG_GET_TRACK_INFO);
      Radio87615.clearTrackInfoTask(radio);
      Radio87615.clearTrackInfoItem(radio);
      radio.trackInfoTitle = item.title;
      // Empty strings rather than null, since no lookup supplied these fields.
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      Radio87615.resetTrackInfoScroll(radio);
      radio.showingTrackInfo = true;
      radio.showDialog(Radio87615.DIALOG_TRACK_INFO);
   }
}
