/*
 * Closes dialog 3, clears the activity's pending info lookup, fills its track-info fields from the
 * item's title and description alone with the other fields blank and scroll reset, then opens
 * dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps079;

final class Radio250260_NoTagsCallback implements Runnable {

	Radio250260_NoTagsCallback(Radio250260 radio, AudioItem audioitem) {
		activity = radio;
		item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";		
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Radio250260 activity;
	final AudioItem item;
}
