package com.mivorio.dev137436.app238949;

import android.widget.Toast;

final class Radio87615$18 implements Runnable {
   final Radio87615 this$0;

   Radio87615$18(Radio87615 radio) {
      this.this$0 = radio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
