/*
 * Binds stop Tracks to rows of the stop report list, with the stop's address on one line and its
 * formatted time and duration on the other. Row views are reused through a StopRow holder kept in
 * each view's tag.
 */
package com.zenvavel.busRiderML.v2;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class StopReportListAdapter extends ArrayAdapter<Track> {
    Context context; 
    int layoutId;

    public StopReportListAdapter(Context context, int textViewResourceId,
            Track[] objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        layoutId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        StopRow nextRow;

        if (row == null) {
            // The context is cast to Activity to get its inflater, so the adapter must be built
            // with an Activity.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutId, parent, false);
            nextRow = new StopRow();
            nextRow.stopAddress = (TextView) row.findViewById(R.id.stopReportAddress);
            nextRow.stopDetail = (TextView) row.findViewById(R.id.stopReportDetails);

            row.setTag(nextRow);

        } else {
            nextRow = (StopRow) row.getTag();
        }

        // Rows are read from Track.stopReportTracks, not from getItem. That array must therefore
        // hold the same tracks, in the same order, as the array passed to the constructor.
        Track currentStop = Track.stopReportTracks[position];

        nextRow.stopAddress.setText(currentStop.address);
        nextRow.stopDetail.setText(currentStop.getFormattedTimestamp() + "  Duration: " + currentStop.getFormattedDuration());

        return row;
    }

    /**
     * Holds the two text views found once at inflation, so a recycled row skips findViewById.
     */
    static class StopRow {
        TextView stopAddress;
        TextView stopDetail;
    }	

}
