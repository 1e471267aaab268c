/*
 * Handles a Shoutcast lookup for one Radio87615 track, passing a result to the screen's
 * showTrackInfo.
 */
package com.mivorio.dev137436.app238949;

final class Radio87615StreamInfoListener implements MetadataFetchTask.Listener {
   final Radio87615 radio;
   final AudioItem item;

   Radio87615StreamInfoListener(Radio87615 radio, AudioItem item) {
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
      Radio87615.showTrackInfo(radio, item, info);
   }
}
