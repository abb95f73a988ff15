/*
 * Lists alerts for the vehicle picked on the main screen: onCreate resolves its unit id, onResume
 * asks the datasource for that unit's alerts, and refresh stores them in Alert.reportAlerts and
 * shows either the list or an empty message.
 */
package com.zenvavel.busRiderML.v2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavel.base.model.Vehicle;

public class AlertReportActivity extends ReportActivity {

	private int unitId;
	private ArrayAdapter<Alert> adapter;
	private int itemIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stop_report);
		
		Intent intent = getIntent();
		// A missing extra gives -1, which is not a valid list index, so callers must pass the
		// vehicle's position.
		itemIndex = intent.getIntExtra(MainActivity.UNITINDEX, -1);
		Vehicle selectedVehicle = MountainLineApplication.vehicleList.get(itemIndex);
		unitId = selectedVehicle.getUnitId();
	}
	
	
    @Override
    protected void onResume() {
        super.onResume();  // Always call the superclass method first
        this.datasource.getVehicleAlerts(this, unitId);
   }
	
	
	@Override
	public void refresh() {
		
		ListView reportListView = (ListView) findViewById(R.id.stopReportView);
		Alert.reportAlerts = datasource.getAlerts(unitId, this);

		if(Alert.reportAlerts.length > 0){
		    // Each row shows the alert's toString: subject, message and local time on three lines.
		    adapter = new ArrayAdapter<Alert>(this, R.layout.report_list_item, Alert.reportAlerts);
		    reportListView.setAdapter(adapter);
		    findViewById(R.id.reportEmptyMessage).setVisibility(View.GONE);
		}
		else {
			// An empty result shows the message in place of the list.
			reportListView.setAdapter(null);
			TextView noAlertsMessage = (TextView)findViewById(R.id.reportEmptyMessage);
			noAlertsMessage.setText("No alerts found.");
			noAlertsMessage.setVisibility(View.VISIBLE);
		}
	}


}
