/*
 * Shows live vehicles in a list and asks the data source for locations only for the rows currently
 * on screen. onCreate opens the data source, and dataReady builds the list before passing on to
 * LiveActivity. refresh redraws the rows and lets the next update through. Scroll callbacks keep
 * the visible range in firstListPosition and lastListPosition (end exclusive), hold off updates
 * while the list moves and request data when it stops. An empty list stops the update executor and
 * shows an empty message.
 */
package com.zenvavel.busRiderML.v2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

public class UnitListActivity extends LiveActivity {
	/**
	 * Index of the first visible row and one past the last visible row; updateVisibleInfo requests
	 * every index in between.
	 */
	private int firstListPosition = 0;
	private int lastListPosition = 0;
	private VehicleListAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unit_list);
		openDataSource();
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Value 1 is what switchToMap stores, so once the user has chosen the map, later starts
		// open it directly and close this list.
		if (MountainLineApplication.getConfiguredStartupActivity() == 1) {
			Intent startUpIntent = new Intent(this, AllUnitsMapActivity.class);
			startActivity(startUpIntent);
			finish();
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	public void populateVehicleListView() {
		final ListView vehicleListView = (ListView) findViewById(R.id.vehicleListView);
		adapter = new VehicleListAdapter(this, R.layout.unit_list_item, MountainLineApplication.vehicleList);
		vehicleListView.setAdapter(adapter);
		vehicleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				showVehicleDetails(position);
			}
		});
		// Posted so it runs after the list has laid out its rows. With no rows,
		// getLastVisiblePosition gives -1, so lastListPosition becomes 0 and the empty-list path
		// runs.
		vehicleListView.post(new Runnable() {
	        @Override
	        public void run() {
	            // one past the last visible row, as onScroll sets it
	            lastListPosition = vehicleListView.getLastVisiblePosition() + 1;
	            // if list view has any visible items                          
	            if (lastListPosition > 0) {
	                // get first and last values
	                updateVisibleInfo();
	            } else {
	            	noLiveUnitsFound();
	            }
	        }
	    });
		vehicleListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Updates are held off while the list moves. State 0 is SCROLL_STATE_IDLE, so
				// updates resume and the now-visible rows are fetched once scrolling ends.
				setCanUpdate(false);
				if (scrollState == 0) {
					setCanUpdate(true);
					updateVisibleInfo();
				}
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				firstListPosition = firstVisibleItem;
				// Exclusive end: first 3 with 4 visible gives 7, covering rows 3 to 6.
				lastListPosition = firstVisibleItem + visibleItemCount;
				
			}
		});
	}
	@Override
	public void updateVisibleInfo() {
		Log.d("unitlistactivity", "sending message to update.");
		// Stays blocked until refresh or an idle scroll turns updates back on.
		setCanUpdate(false);
		// Example: first 3 and last 7 give the array {3, 4, 5, 6}.
		int visibleItemCount = lastListPosition - firstListPosition;
		int[] visibleVehicles = new int[visibleItemCount];
		for (int i = 0; i < visibleItemCount; i++) {
			visibleVehicles[i] = firstListPosition + i;
		}
		dataSource.getVehicleLocation(this, visibleVehicles);
	}
	public void noLiveUnitsFound() {
		updateTaskExecutor.shutdownNow();
		TextView unitListEmptyMessage = (TextView) findViewById(R.id.unitListEmptyMessage);
		unitListEmptyMessage.setVisibility(View.VISIBLE);
		ImageButton switchToMapButton = (ImageButton) findViewById(R.id.switchToMapButton);
		switchToMapButton.setClickable(false);
	}
	@Override
	public void dataReady() {
		// Sets adapter, which refresh needs, before the superclass handling runs.
		populateVehicleListView();
		super.dataReady();
	}
	@Override
	public void refresh() {
		// Re-enables updates and redraws every row from the shared vehicle list.
		setCanUpdate(true);
		adapter.notifyDataSetChanged();
	}
	public void switchToMap(View view) {
		// Stored so that onStart opens the map first on later starts.
		MountainLineApplication.setConfiguredStartupActivity(1);
		Intent startUpIntent = new Intent(this, AllUnitsMapActivity.class);
		startActivity(startUpIntent);
		finish();
		// Called after startActivity and finish so the rotate animations replace the default
		// transition.
		overridePendingTransition(R.anim.rotate_in_view, R.anim.rotate_out_view);
	}
	private void showVehicleDetails(int listPosition) {
		Intent detailIntent = new Intent(this, UnitDetail.class);
		// UnitMap reads this same extra as an index into MountainLineApplication.vehicleList.
		detailIntent.putExtra(MainActivity.UNITINDEX, listPosition);
		startActivity(detailIntent);
	}
	public void showDebug(String debugText) {
		Log.d("UnitList debuging", debugText);
	}
}
