/*
 * Shows one vehicle on a Leaflet map in a WebView, picked by the list index passed under
 * MainActivity.UNITINDEX. The page is read from assets, given its asset URL prefix and loaded.
 * loadMap is exposed to the page as Android.loadMap and calls the page's getMap with the vehicle's
 * coordinates. Updates fetch only this vehicle, and refresh passes its new position and speed to
 * the page. toggleFollow keeps followToggleState and the button image in step with the page's
 * follow mode.
 */
package com.zenvavel.busRiderML.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.ImageButton;

import com.zenvavel.base.model.Vehicle;

import java.io.IOException;
import java.io.InputStream;

@SuppressLint("SetJavaScriptEnabled")
public class UnitMap extends LiveActivity {
	protected MapWebView webMapView;
	protected int itemIndex;
	protected Vehicle selectedVehicle;
	/**
	 * Must match the page's starting follow mode, because toggleFollow only flips both sides and
	 * never reads the page's state.
	 */
	protected Boolean followToggleState = true; // Default state initially set to on.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unit_map);
		// Index into MountainLineApplication.vehicleList; the caller must supply it, because the
		// -1 default is not a valid index.
		itemIndex = getIntent().getIntExtra(MainActivity.UNITINDEX, -1);
		selectedVehicle = MountainLineApplication.vehicleList.get(itemIndex);
		this.webMapView = (MapWebView) findViewById(R.id.unitMap);
		this.webMapView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings webSettings = this.webMapView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		String loadedPage = "";
		try {
			InputStream input;
			// The whole asset is read into one buffer. On IOException the page stays an empty
			// string.
			input = getAssets().open("leaflet_map.html");
			int size = input.available();
			byte[] buffer = new byte[size];
			input.read(buffer);
			input.close();
			loadedPage = new String(buffer).replaceAll("~url_prefix~", "file:///android_asset/");
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.webMapView.loadDataWithBaseURL("file:///android_assets/", loadedPage, "text/html", "UTF-8", null);
		// Makes this bridge reachable from the page's script as the global Android object.
		this.webMapView.addJavascriptInterface(new MapJavaScriptInterface(this), "Android");
		openDataSource();
	}
	@Override
	protected void updateVisibleInfo() {
		// Requests the location of this one vehicle only.
		dataSource.getVehicleLocation(this, itemIndex);
	}
	public class MapJavaScriptInterface {
	    Context mContext;

	    /** Instantiate the interface and set the context */
	    MapJavaScriptInterface(Context c) {
	        mContext = c;
	    }
	    @JavascriptInterface
	    public void loadMap() {
	    	// Builds a javascript: URL that calls the page's getMap with the selected vehicle's
	    	// latitude and longitude.
	    	String loadMapCall = "javascript:getMap(" + UnitMap.this.selectedVehicle.getLatitude() + ", " + UnitMap.this.selectedVehicle.getLongitude() + ")"; 
	    	UnitMap.this.webMapView.loadUrl(loadMapCall);
	    }
	}

	@Override
	public void refresh() {
		// Passes latitude, longitude and speed as an int to the page's updatePushpin.
		String pushpinCall = "javascript:updatePushpin(" + this.selectedVehicle.getLatitude() + ", " + this.selectedVehicle.getLongitude() + ", " + (int) this.selectedVehicle.getSpeed() + ")";
		this.webMapView.loadUrl(pushpinCall);
	}
	public void toggleFollow(View view) {
		String toggleFollowMapCall = "javascript:toggleFollowVehicle()";
		this.webMapView.loadUrl(toggleFollowMapCall);
		ImageButton followToggleButton = (ImageButton) findViewById(R.id.unitMapToggleFollowButton);
		// Flips the local state to match the toggle just sent to the page and shows the matching
		// button image.
		if (followToggleState) {
			followToggleButton.setImageResource(R.drawable.button_follow_off);
			followToggleState = false;
		} else {
			followToggleButton.setImageResource(R.drawable.button_follow_on);
			followToggleState = true;
		}
	}
}
