package com.E.L.I.lab.dev3939.andapps079;

/**
 * Listener for one item's stream lookup. It hands stream info to the radio and keeps some status
 * messages.
 */
final class Radio250263$15 implements MetadataLoadTask.LoaderListener {
   final Radio250263 radio;
   final AudioItem item;

   Radio250263$15(Radio250263 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onLoaded(StreamInfo streamInfo) {
      this.radio.showTrackInfo(this.item, streamInfo);
   }

   @Override
   public final void onError(String message, int code) {
      switch(code) {
      // Only codes -3 and -1 record the message. All other codes are ignored.
      case -3:
      case -1:
         this.radio.streamStatusMessage = message;
      default:
      }
      // Without a status there is nothing to show: the wait ends with a toast.
      new Radio250263$18(this.radio).run();
   }
}
