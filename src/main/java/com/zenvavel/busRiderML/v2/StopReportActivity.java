/*
 * Shows the stop report for one vehicle: the stops read from the data source, each with its
 * address, timestamp and stop duration. onResume asks the data source for the unit's tracks.
 * refresh reads the stops back into Track.stopReportTracks, binds a StopReportListAdapter and
 * starts background lookups for stops that lack an address. Each lookup calls a geocoding URL,
 * saves the address through the data source, writes it onto the Track and has the list redrawn on
 * the UI thread.
 */
package com.zenvavel.busRiderML.v2;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavel.base.model.Vehicle;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class StopReportActivity extends ReportActivity {
	private int unitId;
	private int itemIndex;
	private StopReportListAdapter adapter;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stop_report);
		// UnitDetail passes this index into MountainLineApplication.vehicleList. Without the extra, -1
		// reaches get() and it throws.
		itemIndex = getIntent().getIntExtra(MainActivity.UNITINDEX,-1);
		Vehicle selectedVehicle = MountainLineApplication.vehicleList.get(itemIndex);
		unitId = selectedVehicle.getUnitId();
	}

	protected void onResume() {
		super.onResume();
		datasource.getVehicleTracks(this,unitId);	
	}
	
	public void refresh() {
		ListView stopReportListView = (ListView) findViewById(R.id.stopReportView);
		
		// The result goes into the static Track.stopReportTracks because
		// StopReportListAdapter.getView reads rows from that array, not from the adapter's own
		// items.
		Track.stopReportTracks = datasource.getStops(unitId,this);
		
		if (Track.stopReportTracks.length > 0) {		
			adapter = new StopReportListAdapter(this,R.layout.report_stops_list_item,Track.stopReportTracks);
		
			stopReportListView.setAdapter(adapter);
			findViewById(R.id.reportEmptyMessage).setVisibility(View.GONE);
			
			// Up to five lookups run at once, and every refresh makes a new pool.
			ExecutorService executorService = Executors.newFixedThreadPool(5);
			
			// Look up addresses in the background for stops that have none yet
			for(int i=0;i<adapter.getCount();i++) {
				Track loopTrack = adapter.getItem(i);
				// An address of zero or one character counts as missing: "" or "-" starts a
				// lookup, while any longer text is kept.
				if (loopTrack.address.length() <= 1) {
					Runnable geocodeTask = createGeocodeTask(i);
					executorService.submit(geocodeTask);
				}
			}
			// The submitted lookups still run; the threads end once they are done.
			executorService.shutdown();
			
		}
		else {
			stopReportListView.setAdapter(null);
			TextView noStopsMessage = (TextView) findViewById(R.id.reportEmptyMessage);
			noStopsMessage.setText("No stops found.");
			noStopsMessage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds a background lookup for the stop at trackIndex. The track and its coordinates are
	 * held in finals here, so the worker never goes back through the adapter, which a later
	 * refresh may replace.
	 */
	private Runnable createGeocodeTask(int trackIndex) {
		final Track currentTrack = adapter.getItem(trackIndex);
		// The stored integer coordinates are divided by 100000 for the request; for example, lat
		// 4659123 becomes 46.59123.
		final float pointLat = (float)currentTrack.lat/100000;
	 	final float pointLon = (float)currentTrack.lon/100000;
		
		Runnable geocodeTask = new Runnable() {
			public void run() {
				Log.d("Running task","attempting to get address for point...");
				String rtn = "";
				JSONObject bingInfo = null;

				// A zero latitude or longitude skips the request, which leaves bingInfo null, so
				// nothing is saved for that stop.
				if (pointLat != 0 && pointLon != 0) {
					try {
						String bingurl = getString(R.string.geocoder_url) + Float.toString(pointLat) +
								"," + Float.toString(pointLon) + "?key=" + getString(R.string.bing_map_key);
						
						URL locationURL = new URL(bingurl);						
						HttpURLConnection urlConnection = (HttpURLConnection) locationURL.openConnection();
						urlConnection.setRequestMethod("GET");
						urlConnection.connect();

						// The body is read one char at a time into rtn and then parsed as a single
						// JSON object. Any network or parse failure is only printed and leaves
						// bingInfo null.
						InputStreamReader in = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
						int nextChar;
						while ((nextChar = in.read()) != -1) {
							rtn += (char)nextChar;
						}						
						in.close();
						urlConnection.disconnect();
						
						bingInfo = new JSONObject(rtn);						
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (bingInfo != null) {
					String reverseLocation = "";
					try {
						// Takes the first resource of the first resource set. If that path is
						// missing, the exception is printed and the empty reverseLocation is still
						// saved below.
						reverseLocation = bingInfo.getJSONArray("resourceSets").getJSONObject(0).getJSONArray("resources").getJSONObject(0).getJSONObject("address").getString("formattedAddress");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					Log.d("Done Running task","Address is set to " + reverseLocation);
					// The address is written to the database and to the held Track.
					// notifyDataSetChanged is then posted to the UI thread, because Android list
					// adapters must be updated there.
					Track trackToUpdate = currentTrack;
					datasource.updateTrackAddress(trackToUpdate.unitId,trackToUpdate.gid,reverseLocation);
					trackToUpdate.address = reverseLocation;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
				}
			}
		};

		return geocodeTask;
	}
}
