/*
 * Base for the report screens. On creation it registers a logout receiver and opens a
 * MountainLineDBDataSource, and each subclass supplies refresh. While resumed, the activity is the
 * data source's report requestor; onPause clears it, so between onPause and the next onResume the
 * data source holds no requestor.
 */
package com.zenvavel.busRiderML.v2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

public abstract class ReportActivity extends Activity {
	protected BroadcastReceiver logoutReceiver;
	protected MountainLineDBDataSource datasource;
	public abstract void refresh();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);				
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.zenvavel.shadowTrackerMobile.ACTION_LOGOUT");
		logoutReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				Log.d("onReceive", "Logout in progress");
		        // The first receiver to handle the logout sees a result code other than 99 and
		        // opens MainActivity, then sets 99. Later receivers of the same broadcast that
		        // read that code only finish.
		        if (getResultCode() != 99) {
		            Intent startUpIntent = new Intent(ReportActivity.this, MainActivity.class);		           
		            startActivity(startUpIntent);
		        }
	            finish();
		        setResultCode(99);
		    }
		};
		registerReceiver(logoutReceiver, intentFilter);
		
		datasource = new MountainLineDBDataSource(this);
		datasource.open();
		datasource.setReportRequestor(this);
	}
	
	/**
	 * Checks the session and reopens the data source before registering again as requestor, so a
	 * screen coming back from pause receives results again.
	 */
	protected void onResume() {		
		MountainLineApplication shadowTrackerApplication = (MountainLineApplication) getApplication();
		shadowTrackerApplication.checkSession();
		datasource.open();
		datasource.setReportRequestor(this);
		super.onResume();
	}
	
	protected void onPause() {
		datasource.setReportRequestor(null);
		super.onPause();
	}

	/**
	 * Removes the receiver registered in onCreate, pairing the two calls over the activity's life.
	 */
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(logoutReceiver);
	}

}
