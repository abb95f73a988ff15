/*
 * Robolectric tests of the start-up sync and AllUnitsMapActivity. Each test logs in and syncs
 * through StandIn, then opens the map with the intent MainActivity started. The test then acts as
 * the map page: it finishes the page load by hand and calls the JavaScript interface's methods,
 * while StandIn.lastScript reads the scripts the activity sends back to the WebView. Some tests
 * restart the server with changed data and restore it with StandIn.start() at the end.
 */
package com.zenvavel.busRiderML.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

/** The start-up sync and the all-units map, with the test playing the map page's part. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
	ActivityController<AllUnitsMapActivity> controller;
	AllUnitsMapActivity map;
	MapWebView webView;
	AllUnitsMapActivity.MapJavaScriptInterface page;

	@Before
	public void openMap() throws Exception {
		Intent next = StandIn.loginAndSync();
		assertEquals(AllUnitsMapActivity.class.getName(), next.getComponent().getClassName());
		controller = Robolectric.buildActivity(AllUnitsMapActivity.class, next).setup();
		map = controller.get();
		webView = map.findViewById(R.id.unitMap);
		ShadowWebView shadowWebView = shadowOf(webView);
		// Waits until the activity has loaded its HTML page into the WebView; that page's data
		// must reference the bundled leaflet.js.
		StandIn.waitFor("the page", () -> shadowWebView.getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowWebView.getLastLoadDataWithBaseURL().data.contains("file:///android_asset/leaflet/leaflet.js"));
		// Robolectric's WebView runs no page, so onPageFinished is called directly; after the
		// looper idles, the activity has sent getMap(1).
		shadowWebView.getWebViewClient().onPageFinished(webView, "file:///android_assets/");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:getMap(1)", StandIn.lastScript(webView));
		// The object registered under the name "Android", through which the tests call what the
		// page would call.
		page = (AllUnitsMapActivity.MapJavaScriptInterface) shadowWebView.getJavascriptInterface("Android");
	}

	@After
	public void closeMap() {
		// A test that has already destroyed the map is not destroyed again.
		if (!map.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void syncFillsTablesAndLaterStartsReadThem() throws Exception {
		// The sync leaves 2 routes, 6 stops, 3 schedules and 3 vehicles in memory, and it writes
		// stops into the database, as stop 102's row shows.
		assertEquals(2, MountainLineApplication.routeList.size());
		assertEquals(6, MountainLineApplication.stopList.size());
		assertEquals(3, MountainLineApplication.scheduleList.size());
		assertEquals(3, MountainLineApplication.vehicleList.size());
		Cursor stops = MountainLineDBOpenHelper.getInstance(map).getReadableDatabase().rawQuery("SELECT stop_name FROM stops WHERE stop_id = ?", new String[] { "102" });
		assertTrue(stops.moveToFirst());
		assertEquals("Orange and Spruce", stops.getString(0));
		stops.close();

		StandInServer server = StandIn.start();
		int routeCalls = server.calls("BA_gRt");
		int vehicleCalls = server.calls("gUList");
		// Clearing the auth result and the route list makes this MainActivity log in and load
		// routes again.
		MountainLineApplication.session2.setAuthResult(null);
		MountainLineApplication.routeList.clear();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		StandIn.waitFor("the map screen", () -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(2, MountainLineApplication.routeList.size());
		// Unchanged BA_gRt and gUList counts show the routes were refilled without those server
		// requests.
		assertEquals(routeCalls, server.calls("BA_gRt"));
		assertEquals(vehicleCalls, server.calls("gUList"));
	}

	/** A two-finger touch with the fingers this far apart, as the pinch's event at this time. */
	MotionEvent fingers(long start, long time, int action, int count, float apart) {
		// Builds one MotionEvent with count pointers, ids 0 to count-1, all at y 400.
		PointerProperties[] ids = new PointerProperties[count];
		PointerCoords[] places = new PointerCoords[count];
		for (int i = 0; i < count; i++) {
			ids[i] = new PointerProperties();
			ids[i].id = i;
			ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			places[i] = new PointerCoords();
			// The first finger sits half the gap left of x 300 and the others half the gap right
			// of it; apart 300 gives x 150 and 450.
			places[i].x = 300 + (i == 0 ? -apart : apart) / 2;
			places[i].y = 400;
		}
		return MotionEvent.obtain(start, time, action, count, ids, places, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	@Test
	public void pinchingOutZoomsTheMapIn() {
		long start = SystemClock.uptimeMillis();
		webView.dispatchTouchEvent(fingers(start, start, MotionEvent.ACTION_DOWN, 1, 300));
		// The second finger goes down as pointer index 1, which is shifted into the action bits.
		webView.dispatchTouchEvent(fingers(start, start + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 300));
		for (int step = 1; step <= 10; step++) {
			// Each move widens the gap by 40 every 16 ms, from 340 at step 1 to 700 at step 10.
			webView.dispatchTouchEvent(fingers(start, start + 10 + 16 * step, MotionEvent.ACTION_MOVE, 2, 300 + 40 * step));
		}
		assertTrue(webView.getZoomLevel() > 14);
		// The zoom the WebView reached is also the last one sent to the page through map.setView.
		assertEquals("javascript:map.setView({zoom:" + webView.getZoomLevel() + "})", StandIn.lastScript(webView));
	}

	@Test
	public void mapShowsFirstRouteItsUnitsAndTheirMoves() {
		assertEquals("Route 1 Downtown", ((Button) map.findViewById(R.id.switchRouteButton)).getText().toString());
		// mapReady draws the first route in Route.toJSON2 form, followed by its stops as
		// Stop2.toJSON objects, in one addRouteWithStops call.
		page.mapReady();
		shadowOf(Looper.getMainLooper()).idle();
		String route = StandIn.lastScript(webView);
		assertTrue(route, route.startsWith("javascript:addRouteWithStops({id:1,name:'Route 1 Downtown',color:'#D32F2F',points:'46.8721 -113.994,"));
		assertTrue(route, route.contains(",[{id:101,name:'Higgins and Broadway',latitude:46.8721, longitude:-113.994},{id:102,"));
		// routeReady then sends that route's units to setUnits, numbered from 0, leaving out Bus
		// 601 of the other route.
		page.routeReady();
		shadowOf(Looper.getMainLooper()).idle();
		String units = StandIn.lastScript(webView);
		assertTrue(units, units.startsWith("javascript:setUnits({0:{unitName:'Bus 501',latitude:"));
		assertTrue(units, units.contains("1:{unitName:'Bus 502'") && !units.contains("Bus 601"));
		StandIn.waitFor("unit moves", () -> StandIn.lastScript(webView).startsWith("javascript:updateUnit("));
		String move = StandIn.lastScript(webView);
		assertFalse(move, move.contains(", 0.0, 0.0, "));
	}

	@Test
	public void switchingRouteRedrawsItWithItsUnits() {
		map.switchRoute(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = dialog.getListView();
		assertEquals("Route 2 University", items.getAdapter().getItem(1).toString());
		// Picking list item 1, the second route, redraws the map with that route and its stop 201
		// before its units are asked for.
		shadowOf(items).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(StandIn.lastScript(webView).startsWith("javascript:addRouteWithStops({id:2,name:'Route 2 University'"));
		assertTrue(StandIn.lastScript(webView).contains("{id:201,"));
		page.routeReady();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(StandIn.lastScript(webView).startsWith("javascript:setUnits({0:{unitName:'Bus 601'"));
	}

	@Test
	public void switchingGroupShowsThatGroupsUnits() {
		// The group chooser is opened only once two groups are loaded.
		StandIn.waitFor("groups", () -> MountainLineApplication.groupList.size() == 2);
		map.switchGroup(null);
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals("Campus Fleet", items.getAdapter().getItem(1).toString());
		shadowOf(items).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Choosing a group renames the route button to the group and shows only that group's
		// units.
		assertEquals("Campus Fleet", ((Button) map.findViewById(R.id.switchRouteButton)).getText().toString());
		String units = StandIn.lastScript(webView);
		assertTrue(units, units.startsWith("javascript:setUnits({0:{unitName:'Bus 601'") && !units.contains("Bus 50"));
	}

	@Test
	public void stopDetailsShowAndClose() {
		// Calls the page's stop-click callback for stop 102, in the "x,<id>" form the page uses.
		page.showStopDetail("x,102");
		shadowOf(Looper.getMainLooper()).idle();
		View panel = map.findViewById(R.id.stopinfo_content_layout);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// The panel shows the stop's display number, name and full address.
		assertEquals("1B", ((TextView) map.findViewById(R.id.stopinfo_displayname_value_textview)).getText().toString());
		assertEquals("Orange and Spruce", ((TextView) map.findViewById(R.id.stopinfo_name_value_textview)).getText().toString());
		assertEquals("300 N Orange St, Missoula, MT 59802", ((TextView) map.findViewById(R.id.stopinfo_address_value_textview)).getText().toString());
		map.findViewById(R.id.stopinfo_close_button).performClick();
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void myLocationShowsThenClears() {
		// Permission is granted before the click so the button can start location updates.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locationManager = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
		View button = map.findViewById(R.id.currentLocationImageButton);
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(46.87);
		here.setLongitude(-113.99);
		// A simulated GPS fix is passed on to showUserLocation; a second click clears it.
		shadowOf(locationManager).simulateLocation(here);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:showUserLocation(46.87,-113.99)", StandIn.lastScript(webView));
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:clearUserLocation()", StandIn.lastScript(webView));
	}

	@Test
	public void myLocationStopsWhenTheMapCloses() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locationManager = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
		map.findViewById(R.id.currentLocationImageButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The click registers a location listener, and destroying the map removes it.
		assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
		controller.pause().stop().destroy();
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void chosenRouteStaysChosenWhenANewRouteComesFirst() throws Exception {
		map.switchRoute(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		Button button = map.findViewById(R.id.switchRouteButton);
		assertEquals("Route 2 University", button.getText().toString());
		StandInServer server = StandIn.start();
		int routeCalls = server.calls("BA_gRt");
		// Restarts the server with a new route 3 line placed before route 1, so route 3 comes
		// first, and gets back the changed data file.
		File changed = StandIn.startReplacing("route|1|", "route|3|Route 3 Express|#2E7D32|46.87210 -113.99400,46.86200 -113.98500\nroute|1|");
		// Its change time is set 200 seconds ahead of now so the resume's check treats the routes
		// as changed, as in changedRoutesAreFetchedAgainOnResume.
		assertTrue(changed.setLastModified(System.currentTimeMillis() + 200000));
		Object page = shadowOf(webView).getLastLoadDataWithBaseURL();
		controller.pause().resume();
		// Waits for a new route fetch and for a loaded page object other than the earlier one,
		// compared by reference.
		StandIn.waitFor("the page drawn again", () -> server.calls("BA_gRt") > routeCalls && shadowOf(webView).getLastLoadDataWithBaseURL() != page);
		assertEquals("Route 3 Express", MountainLineApplication.routeList.get(0).getName());
		// The button still names the second route although a new route now sits first, so the
		// choice is not kept as a list position.
		assertEquals("Route 2 University", button.getText().toString());
		StandIn.start();
	}

	@Test
	public void changedRoutesAreFetchedAgainOnResume() throws Exception {
		StandInServer server = StandIn.start();
		int routeCalls = server.calls("BA_gRt");
		int checks = server.calls("GetLastModified");
		controller.pause().resume();
		// With nothing changed, a resume brings at least three more GetLastModified requests but
		// no BA_gRt.
		StandIn.waitFor("route check", () -> server.calls("GetLastModified") >= checks + 3);
		assertEquals(routeCalls, server.calls("BA_gRt"));
		ShadowWebView shadowWebView = shadowOf(webView);
		Object page = shadowWebView.getLastLoadDataWithBaseURL();
		// Moving StandIn.data's change time 100 seconds ahead makes the next resume fetch routes
		// again and reload the page.
		assertTrue(StandIn.data.setLastModified(System.currentTimeMillis() + 100000));
		controller.pause().resume();
		StandIn.waitFor("routes fetched again", () -> server.calls("BA_gRt") > routeCalls);
		StandIn.waitFor("the page drawn again", () -> shadowWebView.getLastLoadDataWithBaseURL() != page);
	}

	@Test
	public void switchToListOpensTheList() {
		// Opens UnitListActivity and finishes the map.
		map.switchToList(null);
		assertEquals(UnitListActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		assertTrue(map.isFinishing());
	}
}
