/*
 * Builds each vehicle list row: name, speed with a unit label, a status icon, and how long the
 * vehicle has been stopped. Rows are recycled: when a row is first inflated, its child views are
 * cached in a VehicleRow tag, and later calls reuse them. Data is read by position from
 * MountainLineApplication.vehicleList, the same list UnitListActivity passes in as the adapter's
 * list.
 */
package com.zenvavel.busRiderML.v2;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavel.base.model.Vehicle;

import java.util.List;

public class VehicleListAdapter extends ArrayAdapter<Vehicle> {
	/**
	 * Must be an Activity, because getView casts it to get a layout inflater.
	 */
	Context context;
	/**
	 * The constructor's textViewResourceId is used here as the layout for the whole row.
	 */
	int layoutId;
	public VehicleListAdapter(Context context, int textViewResourceId,
			List<Vehicle> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.layoutId = textViewResourceId;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VehicleRow nextRow;
		View row = convertView;
		
        // With no recycled row to reuse, the row is inflated and its views are looked up once and
        // cached.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutId, parent, false);
            // Manually inflate each view in the row and put them in a convenience class for future reference.
            nextRow = new VehicleRow();
            nextRow.unitName = (TextView) row.findViewById(R.id.listItemVehicleName);
            nextRow.unitSpeed = (TextView) row.findViewById(R.id.listItemVehicleSpeed);
            nextRow.unitStatus = (ImageView) row.findViewById(R.id.listItemVehicleState);
            nextRow.unitStopDuration = (TextView) row.findViewById(R.id.listItemVehicleStopDuration);
            row.setTag(nextRow);
        } else {
            nextRow = (VehicleRow) row.getTag();
        }
        // Reads the shared list directly rather than through getItem, so position must be valid
        // for that list too.
        Vehicle unit = MountainLineApplication.vehicleList.get(position);
        // Populate views with values.
        nextRow.unitName.setText(unit.getUnitName());
        String convertedSpeedUnit = "mph";
        // Setting 1 labels speed kmh; any other value gives mph.
        if (MountainLineApplication.getConfiguredSpeedUnit() == 1) {
        	convertedSpeedUnit = "kmh";
        }
        nextRow.unitSpeed.setText(Short.toString(unit.getSpeed()) + " " + convertedSpeedUnit);
        // Icon rules: moving when speed is above 0; otherwise stopped if the last update is under
        // 900 s old; otherwise the default icon.
        if (unit.getSpeed() > 0) {
        	nextRow.unitStatus.setImageResource(R.drawable.list_item_indicator_moving);
        } else if ((ZENVAVELTime.getLocalGMTSeconds() - unit.getUpdateTime()) < 900 /* updated within the last 15 minutes */){
        	nextRow.unitStatus.setImageResource(R.drawable.list_item_indicator_stopped);
        } else {
        	nextRow.unitStatus.setImageResource(R.drawable.list_item_indicator_default);
        }
        String lastUpdateTimeFormatted = "Stopped";
        // Seconds since the vehicle last moved.
        int lastUpdateInSeconds = ZENVAVELTime.getGMTSeconds() - unit.getMoveTime();
        // Moving vehicles, or those with no move time, show nothing. Otherwise the text is
        // "Stopped" plus a coarse label past a day or a week, or an exact duration. If elapsed
        // time is 0 or less, plain "Stopped" stays.
        if (unit.getSpeed() > 0 || unit.getMoveTime() <= 0) {
        	lastUpdateTimeFormatted = "";
        } else if (lastUpdateInSeconds > 60 * 60 * 24 * 7) {
        	lastUpdateTimeFormatted += " for over a week.";
        } else if (lastUpdateInSeconds > 60 * 60 * 24) {
        	lastUpdateTimeFormatted += " for over a day.";
        } else if (lastUpdateInSeconds > 0) {
        	// Example: 3725 s gives 1 h, (3725 - 3600) / 60 = 2 min and 5 s, shown as "Stopped
        	// 01:02:05". Hours can reach 24, since exactly one day lands here.
        	int lastseenHours = lastUpdateInSeconds / 3600 > 0 ? lastUpdateInSeconds / 3600 : 0;
        	int lastseenMinutes = (lastUpdateInSeconds - (lastseenHours * 3600)) / 60;
        	int lastseenSeconds = lastUpdateInSeconds - (lastseenHours * 3600) - (lastseenMinutes * 60);
        	lastUpdateTimeFormatted += String.format(" %02d:%02d:%02d", lastseenHours, lastseenMinutes, lastseenSeconds);
        }
        nextRow.unitStopDuration.setText(lastUpdateTimeFormatted);
		return row;
	}
	/**
	 * View holder stored as the row's tag so findViewById runs only once per inflated row.
	 */
	static class VehicleRow {
		TextView unitName;
		TextView unitSpeed;
		TextView unitStopDuration;
		ImageView unitStatus;
	}
}
