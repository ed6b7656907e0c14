package com.E.L.I.lab.dev3939.andapps079;

/**
 * Used when no track info is available. It shows the item's title and URL with empty track
 * details.
 */
final class Radio250263$17 implements Runnable {
   final Radio250263 radio;
   final AudioItem item;

   Radio250263$17(Radio250263 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      this.radio.clearTrackInfo();
      this.radio.updateDisplay();
      // All fields are reset so nothing from a previous item remains.
      this.radio.infoItemTitle = this.item.title;
      this.radio.infoTitle = "";
      this.radio.infoArtist = "";
      this.radio.infoAlbum = "";
      this.radio.infoComment = "";
      this.radio.infoItemUrl = this.item.url;
      this.radio.updateTrackInfoViews();
      this.radio.infoAvailable = true;
      this.radio.showDialog(2);
   }
}
