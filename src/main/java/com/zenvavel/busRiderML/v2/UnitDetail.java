/*
 * Shows one vehicle's detail screen, taken from MountainLineApplication.vehicleList: its name,
 * location text, time since the last update, and whether it is moving or how long it has been
 * stopped. The list index from the launching intent is passed on unchanged to the map, stop report
 * and alert report screens. Through its overrides, updateVisibleInfo asks the data source for the
 * vehicle's position, and refresh redraws the address and speed state.
 */
package com.zenvavel.busRiderML.v2;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenvavel.base.model.Vehicle;

public class UnitDetail extends LiveActivity {
	private TextView unitname;
	private TextView unitnameShadow;
	private TextView realtime;
	private TextView groupid;
	private TextView unitSpeedUnitLabel;
	private TextView stopDuration;
	private TextView updateTime;
	private View speedBG;
	/**
	 * Last latitude and longitude string for which an address was requested. It starts empty, so
	 * the first refresh always requests one.
	 */
	private String location = "";
	private int itemIndex;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit_detail);

		// This index into MountainLineApplication.vehicleList is passed on unchanged to the map and report
		// screens.
		itemIndex = getIntent().getIntExtra(MainActivity.UNITINDEX,-1);
		Vehicle selectedVehicle = MountainLineApplication.vehicleList.get(itemIndex);
		
        unitname = (TextView) findViewById(R.id.detailUnitName);
        unitnameShadow = (TextView) findViewById(R.id.detailUnitNameShadow);
        realtime = (TextView) findViewById(R.id.detailUnitIsRealtime);
        groupid = (TextView) findViewById(R.id.detailUnitGroupId);
        unitSpeedUnitLabel = (TextView) findViewById(R.id.detailUnitSpeedUnit);
        stopDuration = (TextView) findViewById(R.id.detailUnitStopDuration);
        updateTime = (TextView) findViewById(R.id.detailUnitLastUpdate);
        speedBG = findViewById(R.id.unitDetailSpeedBG);

        unitnameShadow.setText(selectedVehicle.getUnitName());
        Paint textPaint = new Paint();
        // Vertical gradient from white at y 0 to translucent light grey at y 50, clamped beyond
        // that, painted onto the name text; unitnameShadow shows the same name without the shader.
        Shader textShader=new LinearGradient(0, 0, 0, 50,
          new int[]{Color.WHITE, Color.argb(100, 207, 207, 207)},
          null, Shader.TileMode.CLAMP);
        textPaint.setShader(textShader);
        unitname.getPaint().setShader(textShader);

        unitname.setText(selectedVehicle.getUnitName());
        groupid.setText(selectedVehicle.getLocation());

        // Elapsed time is the current GMT seconds minus the vehicle's update time, passed to the
        // fuzzy formatter.
        updateTime.setText("Last updated " + ZENVAVELTime.getFuzzyTimeSince(ZENVAVELTime.getGMTSeconds() - selectedVehicle.getUpdateTime()));
        
    	// Only a speed of exactly 0 counts as stopped; the stop time runs from the vehicle's move
    	// time to now.
    	if(selectedVehicle.getSpeed() == 0) {
    		speedBG.setBackgroundResource(R.drawable.unit_detail_stopped_background);
    		stopDuration.setText("Stopped for " + ZENVAVELTime.getFormattedDurationForSeconds(ZENVAVELTime.getGMTSeconds()-selectedVehicle.getMoveTime()));
    	}
    	else {
    		stopDuration.setText("");
    		speedBG.setBackgroundResource(R.drawable.unit_detail_moving_background);
    	}
        
        openDataSource();
	}
	
	public void showOnMap(View view) {
		Intent mapIntent = new Intent(this, UnitMap.class);
		mapIntent.putExtra(MainActivity.UNITINDEX,itemIndex);
		startActivity(mapIntent);
	}
	
	public void showStopReport(View view) {
		Intent reportIntent = new Intent(this, StopReportActivity.class);
		reportIntent.putExtra(MainActivity.UNITINDEX,itemIndex);
		startActivity(reportIntent);
	}

	public void showAlertReport(View view) {
		Intent reportIntent = new Intent(this, AlertReportActivity.class);
		reportIntent.putExtra(MainActivity.UNITINDEX,itemIndex);
		startActivity(reportIntent);
	}

	@Override
    protected void updateVisibleInfo() {
    	// Passes the list index, not the unit id, to the data source.
    	dataSource.getVehicleLocation(this,itemIndex);
    }
    
	@Override
    public void refresh() {
		Vehicle selectedVehicle = MountainLineApplication.vehicleList.get(itemIndex);
		// Joins the two floats with no separator: 46.59 and -112.03 give "46.59-112.03", and a
		// vehicle at 0,0 gives "0.00.0", which the test below leaves out of the missing-address
		// retry.
		String latestLocation = Float.toString(selectedVehicle.getLatitude()) + Float.toString(selectedVehicle.getLongitude());
		// Re-fetch the address when the position changed or a known position still lacks an address
		if (latestLocation.compareTo(location) != 0 ||
				((latestLocation.compareTo("0.00.0") != 0) && selectedVehicle.getLocation().compareTo("...") == 0)) {
			// Stored before the request, so later refreshes at the same position ask again only
			// while the address text is still "...".
			location = latestLocation;
			dataSource.getVehicleAddress(this,itemIndex);
		}
		groupid.setText(selectedVehicle.getLocation());    		
    	
    	if(selectedVehicle.getSpeed() == 0) {
    		speedBG.setBackgroundResource(R.drawable.unit_detail_stopped_background);
    		stopDuration.setText("Stopped for " + ZENVAVELTime.getFormattedDurationForSeconds(ZENVAVELTime.getGMTSeconds()-selectedVehicle.getMoveTime()));
    	}
    	else {
    		speedBG.setBackgroundResource(R.drawable.unit_detail_moving_background);
    		stopDuration.setText("");
    	}
    }    
}
