package com.mivorio.dev137436.app238949;

final class Radio87614$15 implements MetadataFetchTask.Listener {
   final Radio87614 this$0;
   final AudioItem val$item;

   Radio87614$15(Radio87614 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void onLookupError(String html, int code) {
      if(code == -3 || code == -1) {
         this.this$0.lastBadHtml = html;
      }

   }

   @Override
   public final void onLookupResult(ShoutcastInfo info) {
      Radio87614.showTrackInfo(this.this$0, this.val$item, info);
   }
}
