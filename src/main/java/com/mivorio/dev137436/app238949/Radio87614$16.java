package com.mivorio.dev137436.app238949;

final class Radio87614$16 implements TrackInfoCallback {
   final Radio87614 this$0;
   final AudioItem val$item;

   Radio87614$16(Radio87614 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.this$0.removeDialog(3);
      Radio87614.clearTrackInfo(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Radio87614.populateTrackInfo(this.this$0);
      this.this$0.showingTrackInfo = true;
      Radio87614.resetTrackInfoState(this.this$0);
      this.this$0.showDialog(2);
   }
}
