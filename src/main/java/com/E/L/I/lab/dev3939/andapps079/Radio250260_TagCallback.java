/*
 * Receives the tag lookup result for one item on the Radio250260 screen and copies it, with the
 * item's title and description, into the activity's track info fields before opening dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps079;

final class Radio250260_TagCallback implements TrackInfoListener {

	Radio250260_TagCallback(Radio250260 radio, AudioItem audioitem) {
		activity = radio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed and the old details cleared first, so nothing from a previous track
		// shows in dialog 2.
		activity.removeDialog(3);
		// Nulling infoTask here, and pendingTrackInfoItem below, ends the lookup state before the
		// dialog opens.
		activity.infoTask = null;
		activity.trackInfoTitle = item.title;
		// A null result gives empty strings, not nulls, for artist, album and year.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Tag results never fill the Shoutcast text, so it is blanked on both paths.
		activity.trackInfoShoutcast = "";		
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackInfoItem = null;
		activity.showDialog(2);
	}

	final Radio250260 activity;
	final AudioItem item;
}
