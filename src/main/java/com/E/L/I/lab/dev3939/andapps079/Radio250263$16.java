package com.E.L.I.lab.dev3939.andapps079;

/**
 * Fills the radio's info fields for one item from the track info result, then shows dialog 2 in
 * place of dialog 3.
 */
final class Radio250263$16 implements TrackInfoListener {
   final Radio250263 radio;
   final AudioItem item;

   Radio250263$16(Radio250263 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.radio.removeDialog(3);
      this.radio.clearTrackInfo();
      this.radio.infoItemTitle = this.item.title;
      // Every info field is overwritten, so values from an earlier item never show.
      if(trackInfo != null) {
         this.radio.infoTitle = trackInfo.title;
         this.radio.infoArtist = trackInfo.artist;
         this.radio.infoAlbum = trackInfo.album;
      } else {
         this.radio.infoTitle = "";
         this.radio.infoArtist = "";
         this.radio.infoAlbum = "";
      }

      this.radio.infoComment = "";
      this.radio.infoItemUrl = this.item.url;
      this.radio.updateTrackInfoViews();
      // infoAvailable is set before showDialog so the dialog finds the fields filled.
      this.radio.infoAvailable = true;
      this.radio.updateDisplay();
      this.radio.showDialog(2);
   }
}
