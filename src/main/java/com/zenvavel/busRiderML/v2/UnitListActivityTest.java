/*
 * Bare list screen over the shared vehicle list: it sets the adapter in onCreate but opens no data
 * source, its update hook only logs, and its refresh does nothing.
 */
package com.zenvavel.busRiderML.v2;

import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

public class UnitListActivityTest extends LiveActivity {
	private VehicleListAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unit_list);
		
		final ListView vehicleListView = (ListView) findViewById(R.id.vehicleListView);
		adapter = new VehicleListAdapter(this, R.layout.unit_list_item, MountainLineApplication.vehicleList);
		vehicleListView.setAdapter(adapter);
	}
	@Override
	protected void updateVisibleInfo() {
		Log.d("getting", "getting it...");
	}
	@Override
	public void refresh() {
	}

}
