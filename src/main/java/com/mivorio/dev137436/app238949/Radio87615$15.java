package com.mivorio.dev137436.app238949;

final class Radio87615$15 implements MetadataFetchTask.Listener {
   final Radio87615 this$0;
   final AudioItem val$item;

   Radio87615$15(Radio87615 radio, AudioItem item) {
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
      Radio87615.showTrackInfo(this.this$0, this.val$item, info);
   }
}
