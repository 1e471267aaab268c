/*
 * Handles a Shoutcast lookup for one Radio87614 track, passing a result to the screen's
 * showTrackInfo.
 */
package com.mivorio.dev137436.app238949;

final class Radio87614StreamInfoListener implements MetadataFetchTask.Listener {
   final Radio87614 radio;
   final AudioItem item;

   Radio87614StreamInfoListener(Radio87614 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onLookupError(String streamUri, int code) {
      // Only these two codes record the stream address in lastBadHtml; other errors leave nothing
      // set.
      if(code == MetadataFetchTask.ERROR_UNPARSABLE || code == MetadataFetchTask.ERROR_NOT_STATUS_PAGE) {
         radio.lastBadHtml = streamUri;
      }

   }

   @Override
   public final void onLookupResult(ShoutcastInfo info) {
      Radio87614.showTrackInfo(radio, item, info);
   }
}
