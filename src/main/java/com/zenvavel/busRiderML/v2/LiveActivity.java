package com.zenvavel.busRiderML.v2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.zenvavel.base.model.BaseApplication;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Base activity holding the data source, the logout receiver and the periodic
 * update of the visible information.
 */
public abstract class LiveActivity extends Activity {
	private static final String TAG = "LiveActivity";
	
	/**
	 * Static, so one flag gates updates in every LiveActivity. The background task reads it on
	 * each tick.
	 */
	protected static boolean canUpdate = false;

	protected BroadcastReceiver logoutReceiver;
	protected MountainLineDBDataSource dataSource = null;
    
	protected ScheduledThreadPoolExecutor updateTaskExecutor = null;

	// value of the "HAS_FILE" intent extra
	protected int loadFromFile = 0;
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	   	super.onCreate(savedInstanceState);
		
		// Defaults to 0 when the extra is absent.
		loadFromFile = getIntent().getIntExtra("HAS_FILE", 0);

		// register for the logout custom broadcast
		IntentFilter intentFilter = new IntentFilter();
		// Every instance registers, so one logout broadcast reaches each open activity.
		intentFilter.addAction("com.zenvavel.shadowTrackerMobile.ACTION_LOGOUT");
		       
		logoutReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
					
				Log.d("onReceive", "Logout in progress");
					
				// The result code 99 marks the broadcast as already handled,
				// so the main screen is relaunched only once.
				if (this.getResultCode() != 99) {	// only do it once.
					Intent startUpIntent = new Intent(LiveActivity.this, MainActivity.class);
					startUpIntent.putExtra("WASLOGGEDOUT", true);
					startActivity(startUpIntent);
				}
					
				// Runs whatever the result code is, so every registered activity closes.
				finish();
				setResultCode(99);
	  	 	}		// end onReceive
		};			// end new BroadcastReceiver
		
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(logoutReceiver, intentFilter);
		
		
	}	// end onCreate
	
	


	
	/**
	 * When the vehicle list is empty, data is downloaded first. Otherwise dataReady starts updates
	 * right away.
	 */
	protected void openDataSource() {

	   // get the data source
	   dataSource = new MountainLineDBDataSource(this);
	   dataSource.setDataRequestor(this);

	// if the vehicle list is empty, download now
	if (BaseApplication.vehicleList.isEmpty()) {
		Log.d(TAG, "getting latest.");
		dataSource.getLatest(this);
	} else {
		this.dataReady();
	}
	
	}


	/**
	 * the MountainLineDBDataSource 'dataReady' callback method. This begins periodic updating of the GUI
	 * and/or map.
	 */
	public void dataReady() {
		Log.d(TAG, "data ready");
		// The guard keeps a repeated dataReady call from scheduling a second task.
		if (updateTaskExecutor == null || updateTaskExecutor.isShutdown()) {
			// updateVisibleInfo runs on this pool thread, not the UI thread.
			updateTaskExecutor = new ScheduledThreadPoolExecutor(1);
			// Starts at once, then waits 3 s after each run ends, so slow updates never overlap.
			updateTaskExecutor.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					if (canUpdate) {
						updateVisibleInfo();
					}
				}
			},
			0L, 3L, TimeUnit.SECONDS
		);
		}
	
	}	// end dataReady


	
	@Override
	protected void onResume(){
		
		super.onResume();
		// A screen in front updates itself, whatever state the screen before it left the flag in.
		setCanUpdate(true);
		
		// Only restarts a task shut down in onPause. If dataReady never ran, the executor is null
		// and nothing starts.
		if (updateTaskExecutor != null && updateTaskExecutor.isShutdown()) {
			updateTaskExecutor = new ScheduledThreadPoolExecutor(1);
			updateTaskExecutor.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    if (canUpdate) {
                        updateVisibleInfo();
                    }
                }
            },
                    0L, 3L, TimeUnit.SECONDS
            );
			
		}
		
		
	}	// end onResume
	
 	

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		if(updateTaskExecutor != null){
			// By default a periodic task does not run again after shutdown.
			updateTaskExecutor.shutdown();		
		}
		if (dataSource != null){
			// Clears the requestor that openDataSource set.
			dataSource.setDataRequestor(null);
		}
		super.onPause();
		
		
	}	// end onPause
	
	
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	
	
	@Override
	protected void onDestroy() {
		
		// Unregisters before super.onDestroy, matching the registration in onCreate.
		unregisterReceiver(logoutReceiver);

		super.onDestroy();
		
	}


	protected abstract void updateVisibleInfo();


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;
		
		switch(item.getItemId()){
			case R.id.menu_settings:
			{
				Intent settingsIntent = new Intent(this, SettingsActivity.class);
				startActivity(settingsIntent);
				isHandled = true;
				break;
			}
			
			default:
				isHandled = super.onOptionsItemSelected(item);
		}
		
		return isHandled;
	}


	public static boolean isCanUpdate() {
		return canUpdate;
	}


	public static void setCanUpdate(boolean canUpdate) {
		LiveActivity.canUpdate = canUpdate;
	}


	public MountainLineDBDataSource getDataSource() {
		return dataSource;
	}


	public void setDataSource(MountainLineDBDataSource dataSource) {
		this.dataSource = dataSource;
	}
	

	/**
	 * Refreshes the GUI in this context.
	 */
	public abstract void refresh();
		
}	// end class LiveActivity
