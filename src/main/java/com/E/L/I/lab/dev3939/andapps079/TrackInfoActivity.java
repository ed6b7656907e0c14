package com.E.L.I.lab.dev3939.andapps079;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * The track-info dialog (2) and the wait dialog (3) of the screens whose track-info callbacks are
 * all they hold, built as the station screens build them.
 */
abstract class TrackInfoActivity extends AppCompatActivity {

    private View trackInfoView;

    /** Dialog 2 was closed with its button or cancelled. */
    abstract void onTrackInfoClosed();

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog wait = new ProgressDialog(this);
            wait.setMessage(getString(R.string.getting_track_info));
            wait.setIndeterminate(true);
            return wait;
        }
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onTrackInfoClosed();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            onTrackInfoClosed();
                        }
                    }).create();
        }
        return super.onCreateDialog(id);
    }

    /** Puts the fields into dialog 2, once it exists; a row whose field is empty is hidden. */
    void showTrackInfoFields(String title, String artist, String album, String year, String shoutcast, String description) {
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                title == null || title.isEmpty() ? getString(R.string.track_has_no_title) : title);
        String[] values = {artist, album, year, shoutcast, description};
        int[][] rows = {
            {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
            {R.id.album_heading, R.id.album_line, R.id.album_text},
            {R.id.year_heading, R.id.year_line, R.id.year_text},
            {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
            {R.id.description_heading, R.id.description_line, R.id.description_text},
        };
        for (int i = 0; i < rows.length; i++) {
            int visibility = values[i] == null || values[i].isEmpty() ? View.GONE : View.VISIBLE;
            for (int id : rows[i]) {
                trackInfoView.findViewById(id).setVisibility(visibility);
            }
            ((TextView) trackInfoView.findViewById(rows[i][2])).setText(values[i]);
        }
    }

    /** Names a row of dialog 2 after what the screen puts in it. */
    void setTrackInfoHeading(int headingId, int textId) {
        if (trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(headingId)).setText(textId);
        }
    }

    /** Opens dialog 2 at its top. */
    void scrollTrackInfoToTop() {
        if (trackInfoView != null) {
            trackInfoView.scrollTo(0, 0);
        }
    }

    /** The item's title, and the song on its stream when a status names one. */
    static String titleWithSong(AudioItem item, StreamInfo info) {
        String newline = System.getProperty("line.separator");
        return info != null && info != StreamInfo.empty() && info.getStreamTitle().length() > 0
                ? item.title + newline + newline + info.getStreamTitle() : item.title;
    }

    /** The status lines of a live stream, as the station screens write them; none without a status. */
    String streamDetails(StreamInfo info) {
        if (info == null || info == StreamInfo.empty()) {
            return "";
        }
        String newline = System.getProperty("line.separator");
        return getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                + getString(R.string.metadata_bitrate, info.bitrate);
    }
}
